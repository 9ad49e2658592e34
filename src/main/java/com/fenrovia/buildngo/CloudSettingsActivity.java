/*
 * Hosts a single preference fragment that shows the signed-in account and sends the user to
 * SignInActivity. The account entry's title is the stored username, or the sign-in string when
 * none is stored. Tapping it opens sign-in directly, or, when someone is signed in, opens a dialog
 * whose logout button clears the stored credentials before opening sign-in. Any return from
 * sign-in sets this activity's result to OK with a userChanged extra, and the activity finishes
 * only when sign-in itself returned OK.
 */
package com.fenrovia.buildngo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import com.fenrovia.sailscloud.SignInActivity;

public class CloudSettingsActivity extends PreferenceActivity {
	private AccountPreferenceFragment accountFragment = new AccountPreferenceFragment();

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
	
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
	    super.onPostCreate(savedInstanceState);
	    // The fragment is attached after creation, and onResume refreshes its account entry each
	    // time the user comes back.
	    getFragmentManager().beginTransaction()
                .replace(android.R.id.content, accountFragment)
                .commit();
	    getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		accountFragment.updateAccountPreference();
	}
	

	public static class AccountPreferenceFragment extends PreferenceFragment {
		private boolean logoutRequested = false;
		
		public void updateAccountPreference() {
			// username is read once here and captured by the click listener, so after logout the
			// entry keeps its old title and behaviour until this method runs again.
			final SharedPreferences prefs = getActivity().getSharedPreferences("signin", Context.MODE_PRIVATE);
			final String username = prefs.getString("username", "");
			prefs.getString("password", "");

			PreferenceScreen screen = (PreferenceScreen)findPreference("account");
			assert screen != null;
			
 			if(username.length() != 0) 
 				screen.setTitle(username);
 			else
 				screen.setTitle(R.string.signin);
 				
 			screen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					if(username.length() == 0) {
						Intent intent = new Intent(getActivity(), SignInActivity.class);
						startActivityForResult(intent, 1);
					} else {
						new AlertDialog.Builder(getActivity())
						.setTitle(username)
						.setNegativeButton(R.string.logout, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// commit writes before returning, so SignInActivity starts only
								// after the credentials are cleared.
								prefs.edit().putString("username", "").commit();
								prefs.edit().putString("password", "").commit();
								logoutRequested = true;

								Intent intent = new Intent(getActivity(), SignInActivity.class);
								startActivityForResult(intent, 1);
							}
						})
						.setPositiveButton(R.string.dg_yes, null)
						.show();	
					}
					return false;
				}
 			});
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);

			switch (requestCode) {
			case 1:
				Intent ret = getActivity().getIntent();
				// Reuses the intent that started this activity as the result, and flags the user
				// change whatever the sign-in outcome.
				ret.putExtra("userChanged", true);
				getActivity().setResult(RESULT_OK, ret);
				if (resultCode == RESULT_OK)
					getActivity().finish();
				break;
			default:
				break;
			}

		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Preferences must be loaded before updateAccountPreference looks up the account
			// screen.
			addPreferencesFromResource(R.xml.cloud_preferences);
			updateAccountPreference();
		}
	}
}
