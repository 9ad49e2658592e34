/*
 * Hosts a preference fragment for the app's settings. It keeps the numeric text settings at or
 * above their minimums and mirrors their values in the summaries, and it handles activation keys
 * through LicenseChecker. onCreate installs the fragment, and onResume registers this activity as
 * a shared-preference listener, refreshes every summary and attaches click handlers to the
 * link-style entries. Edits made while the screen is in front reach onSharedPreferenceChanged,
 * which sends each key to its matching update method. The nested fragment owns the account entry:
 * it reads credentials from a separate "signin" preferences file and reports a logout or user
 * change to this activity's caller through the result intent.
 */
package com.fenrovia.buildngo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.fenrovia.sailscloud.SignInActivity;

public class SettingsActivity extends Activity implements
        OnSharedPreferenceChangeListener {
    /**
     * Assigned in onCreate. Every update method looks up its preference through it, so none of
     * them may run before onCreate.
     */
    private SettingsFragment fragment;

    /**
     * Parses the stored text and falls back to 1 when parsing throws, then raises anything below 1
     * to 1. For example, "abc" or "0" both become 1, the summary reads "testcount: 1", and the
     * stored text is rewritten to "1".
     */
    public void updateTestCountSummary() {
        EditTextPreference etp = (EditTextPreference) fragment
                .findPreference("testcount_edittext_preference");
        if (etp != null) {
            int v = 1;
            try {
                v = Integer.parseInt(etp.getText());
            } catch (Exception e) {
            }
            if (v < 1)
                v = 1;
            etp.setSummary("testcount: " + Integer.toString(v));
            // Writing the text persists it and fires onSharedPreferenceChanged, which calls this
            // method again. That second pass finds the text already equal to v and writes nothing,
            // which ends the loop.
            if (etp.getText().compareTo(Integer.toString(v)) != 0)
                etp.setText(Integer.toString(v));
        }
    }

    /**
     * Same parse-and-clamp pattern with a floor of 1; for example, "-3" is stored back as "1" and
     * the summary says to collect 1 samples.
     */
    public void updateSamplesSummary() {
        EditTextPreference etp = (EditTextPreference) fragment
                .findPreference("samples_edittext_preference");
        if (etp != null) {
            int v = 1;
            try {
                v = Integer.parseInt(etp.getText());
            } catch (Exception e) {
            }
            if (v < 1)
                v = 1;
            etp.setSummary("collect " + Integer.toString(v)
                    + " samples on each location");
            if (etp.getText().compareTo(Integer.toString(v)) != 0)
                etp.setText(Integer.toString(v));
        }
    }

    /**
     * Both the fallback and the floor are 100 ms here. For example, "50" becomes "100", while
     * "250" is kept and shown as "Wait 250 ms".
     */
    public void updateWaitingSummary() {
        EditTextPreference etp = (EditTextPreference) fragment
                .findPreference("waiting_edittext_preference");
        if (etp != null) {
            int v = 100;
            try {
                v = Integer.parseInt(etp.getText());
            } catch (Exception e) {
            }
            if (v < 100)
                v = 100;
            etp.setSummary("Wait " + Integer.toString(v)
                    + " ms going to next location");
            if (etp.getText().compareTo(Integer.toString(v)) != 0)
                etp.setText(Integer.toString(v));
        }
    }

    /**
     * The fallback (5) differs from the floor (1). Unparsable text such as "x" becomes 5, but "0"
     * becomes 1.
     */
    public void updateMeasurementPointsSummary() {
        EditTextPreference etp = (EditTextPreference) fragment
                .findPreference("measurementpoints_edittext_preference");
        if (etp != null) {
            int v = 5;
            try {
                v = Integer.parseInt(etp.getText());
            } catch (Exception e) {
            }
            if (v < 1)
                v = 1;
            etp.setSummary("Collect measurement points: " + Integer.toString(v));
            if (etp.getText().compareTo(Integer.toString(v)) != 0)
                etp.setText(Integer.toString(v));
        }
    }

    public void updateActivationStatus() {
        PreferenceScreen etp = (PreferenceScreen) fragment
                .findPreference("activation_status_preference");
        if (etp != null) {
            // The summary shows LicenseChecker's current status text for this context.
            etp.setSummary(LicenseChecker.getStatusMessage(this));
        }
    }

    /**
     * Reads the entered key and strips spaces, carriage returns and line feeds, so "AB CD\n" is
     * tried as "ABCD". It then empties the field, activates, shows the matching status message and
     * refreshes the status summary.
     */
    public void applyActivationKey() {
        EditTextPreference etp = (EditTextPreference) fragment
                .findPreference("activationkey_edittext_preference");
        if (etp != null) {
            String key = etp.getText();
            key = key.replace(" ", "");
            key = key.replace("\r", "");
            key = key.replace("\n", "");
            // Clearing the field persists an empty value and re-enters this method through the
            // change listener. That nested call sees an empty key and returns at the check below.
            etp.setText("");
            if (key.compareTo("") == 0)
                return;
            // The returned status is used directly as an index into STATUS_MESSAGES.
            int status = LicenseChecker.activate(this, key);
            Toast.makeText(this, LicenseChecker.STATUS_MESSAGES[status],
                    Toast.LENGTH_SHORT).show();
            updateActivationStatus();
        }
    }

    /**
     * Runs on each click of the advanced checkbox. Ticking it is reverted with a toast unless
     * LicenseChecker reports status code 0. Whenever the box ends up unchecked, including just
     * after such a revert, all summaries are refreshed.
     */
    public void updateAdvancedSetting() {

        CheckBoxPreference etp = (CheckBoxPreference) fragment
                .findPreference("advanced_setting_preference");
        if (etp != null) {
            if (etp.isChecked()) {
                if (LicenseChecker.getStatusCode(this) != 0) {

                    Toast.makeText(
                            this,
                            "To enable advanced setting, you need an activation key! Activation status:"
                                    + LicenseChecker.getStatusMessage(this),
                            Toast.LENGTH_LONG).show();
                    etp.setChecked(false);
                }
            }
            if (!etp.isChecked()) {
                updateSamplesSummary();
                updateWaitingSummary();
                updateTestCountSummary();
                updateMeasurementPointsSummary();
                updateActivationStatus();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment loads its preference XML in its own onCreate, after this transaction runs.
        fragment = new SettingsFragment();
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered while in front only: the editor clears the preferences when it resumes.
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Paired with the unregister in onPause, so summaries are only updated by the listener
        // while this screen is in front.
        prefs.registerOnSharedPreferenceChangeListener(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Edits made while the listener was unregistered are picked up here by refreshing every
        // summary.
        updateSamplesSummary();
        updateWaitingSummary();
        updateTestCountSummary();
        updateMeasurementPointsSummary();
        updateActivationStatus();

        PreferenceScreen pref = (PreferenceScreen) fragment
                .findPreference("activation_require_preference");
        if (pref != null) {
            pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The body is the string resource followed by the device identifier from
                    // LicenseChecker.getUuid.
                    String messageBody = getString(R.string.activation_key_email_content);
                    // Add device ID

                    messageBody += LicenseChecker.getUuid(SettingsActivity.this);
                    Intent emailIntent = new Intent(
                            android.content.Intent.ACTION_SEND);
                    // The message/rfc822 type limits the chooser to apps that handle mail.
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL,
                            new String[] { "admin@vendor.example" });
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                            getString(R.string.activation_key_request));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
                    try {
                        startActivity(Intent.createChooser(emailIntent,
                                getString(R.string.send_email)));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(SettingsActivity.this,
                                R.string.no_email_clients_installed,
                                Toast.LENGTH_SHORT).show();
                    }
                    // Returning false leaves the preference's default click handling in place.
                    return false;
                }
            });
        }

        CheckBoxPreference cbPref = (CheckBoxPreference) fragment
                .findPreference("advanced_setting_preference");
        if (cbPref != null) {
            cbPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    updateAdvancedSetting();
                    return false;
                }
            });
            // A box that was ticked earlier is unticked again whenever the activation status is
            // not 0 at resume.
            if (LicenseChecker.getStatusCode(this) != 0)
                cbPref.setChecked(false);
        }

        pref = (PreferenceScreen) fragment.findPreference("support");
        if (pref != null) {
            pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse("http://support.vendor.example/home"));
                    startActivity(browserIntent);
                    return false;
                }
            });
        }

        pref = (PreferenceScreen) fragment.findPreference("about");
        if (pref != null) {

            pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent i = new Intent(getBaseContext(), AboutUsActivity.class);
                    startActivity(i);
                    return false;
                }
            });
        }
        pref = (PreferenceScreen) fragment.findPreference("blog");
        if (pref != null) {

            pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(""));

                    try {
                        startActivity(browserIntent);
                    } catch (ActivityNotFoundException ex) {
                        // nothing opens the empty blog address
                    }
                    return false;
                }
            });
        }

        // Runs on every resume so the account title reflects a sign-in or logout made on another
        // screen.
        fragment.refreshAccountPreference();

    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the keys listed below get a response; changes to any other key are ignored here.
        if (key.equals("volume_preference")) {
            ListPreference rs = (ListPreference) fragment.findPreference(key);
            if (rs != null) {
                rs.setSummary("ff");
                rs.setSummary(R.string.pref_volume_summary);
            }
        } else if (key.equals("samples_edittext_preference")) {
            updateSamplesSummary();
        } else if (key.equals("waiting_edittext_preference")) {
            updateWaitingSummary();
        } else if (key.equals("testcount_edittext_preference")) {
            updateTestCountSummary();
        } else if (key.equals("measurementpoints_edittext_preference")) {
            updateMeasurementPointsSummary();
        } else if (key.equals("activation_status_preference")) {
            updateActivationStatus();
        } else if (key.equals("activationkey_edittext_preference")) {
            applyActivationKey();
        }

    }

    /**
     * Inflates the preference hierarchy and manages the account entry, whose behaviour depends on
     * whether a username is stored.
     */
    public static class SettingsFragment extends PreferenceFragment {

        private boolean loggedOut = false;

        /**
         * Titles the account entry with the stored username, or with the sign-in string when none
         * is stored. The click handler captures username and prefs at this call, so it keeps
         * acting on the values from the last refresh.
         */
        public void refreshAccountPreference() {
            final SharedPreferences prefs = getActivity()
                    .getSharedPreferences("signin", 0);
            final String username = prefs.getString("username", "");
            final String password = prefs.getString("password", "");

            PreferenceScreen prefAccount = (PreferenceScreen) findPreference("account");

            assert (prefAccount != null);

            if (username.length() != 0) {
                prefAccount.setTitle(username);

            } else {
                prefAccount.setTitle(R.string.signin);

            }
            prefAccount
                    .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // With no user, sign-in starts with request code 1, which
                            // onActivityResult matches. Otherwise a dialog offers logout, and its
                            // positive button only dismisses it.
                            if (username.length() == 0) {
                                Intent i = new Intent(getActivity(),
                                        SignInActivity.class);
                                startActivityForResult(i, 1);
                            } else {
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(username)
                                        .setNegativeButton(
                                                R.string.logout,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        // Both credentials are cleared before the activity
                                                        // finishes, so the next refresh shows the sign-in
                                                        // title.
                                                        prefs.edit()
                                                        .putString("username", "").commit();
                                                        prefs.edit()
                                                        .putString("password", "").commit();
                                                        loggedOut = true;
                                                        // The activity's own launch intent is reused as
                                                        // result data, so the caller receives the "logout"
                                                        // flag together with RESULT_OK.
                                                        Intent data = getActivity()
                                                                .getIntent();
                                                        data.putExtra("logout",
                                                                true);
                                                        getActivity()
                                                                .setResult(
                                                                        Activity.RESULT_OK,
                                                                        data);
                                                        getActivity().finish();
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

            // The "userChanged" flag and RESULT_OK are set even when sign-in was cancelled. The
            // screen only closes when sign-in returned RESULT_OK, and otherwise stays open with
            // that result already pending.
            case 1:
                Intent data1 = getActivity().getIntent();
                data1.putExtra("userChanged", true);
                getActivity().setResult(Activity.RESULT_OK, data1);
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
            // The preferences must be loaded before the refresh, because the refresh looks up the
            // "account" entry.
            addPreferencesFromResource(R.xml.preferences);
            refreshAccountPreference();
        }
    }

}
