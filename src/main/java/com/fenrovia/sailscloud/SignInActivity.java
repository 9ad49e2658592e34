/*
 * Collects an email and password, signs in through SailsCloudClient and returns the outcome to the
 * calling activity. The fields start from the "signin" shared preferences. A tap on sign-in
 * validates the fields and the network, shows a spinner and runs the login on a background thread.
 * The reply is a list of name/value pairs: "success" decides the outcome and updates the stored
 * credentials, while "cookie" and "response" are copied out. Success sets RESULT_OK with the
 * details and finishes; failure shows the message from the response JSON in an error dialog.
 */
package com.fenrovia.sailscloud;

import org.apache.http.NameValuePair;

import com.fenrovia.cloud.SailsCloudClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends Activity {
	private EditText emailField;
	private EditText passwordField;
	
	/**
	 * Values for the SignInType extra; TYPE_DEFAULT applies when that extra, or the whole extras
	 * bundle, is absent.
	 */
	public static int TYPE_DEFAULT = 0;
	public static int TYPE_SECOND = 1;
	public static int TYPE_THIRD = 2;
	
	/**
	 * Spinner created on the first sign-in attempt and reused on later ones; onPause and onStop
	 * dismiss it.
	 */
	private ProgressDialog progressDialog = null;
	
	private SailsCloudClient client;

	/**
	 * Returns true when an active network is connected or connecting. With showDialog set and no
	 * such network, it also shows a non-cancelable notice whose button only closes it.
	 */
	public boolean checkNetwork(boolean showDialog)
	{
		boolean ret = false;
		ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = connectMgr.getActiveNetworkInfo();

		// getActiveNetworkInfo returns null when there is no default network, which counts as
		// offline.
		if(mNetworkInfo != null)
		{
			if(mNetworkInfo.isConnectedOrConnecting())
				ret = true;
		}
		if(!ret && showDialog)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(ResourceIds.StringIds.dg_internet_need_title));
	        builder.setMessage(getString(ResourceIds.StringIds.dg_internet_need_text))
	               .setCancelable(false)
	               .setPositiveButton(getString(ResourceIds.StringIds.dg_yes), new DialogInterface.OnClickListener() {
	                   public void onClick(final DialogInterface dialog, final int id) {
	                        dialog.cancel();
	                   }
	               });
			AlertDialog alert = builder.create();
			alert.show();
		}
		return ret;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar();
		
		setContentView(ResourceIds.LayoutIds.signin);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		emailField = (EditText) findViewById(ResourceIds.ViewIds.editTextEmail);
		passwordField = (EditText) findViewById(ResourceIds.ViewIds.editTextPwd);
		
		// Mode 0 is MODE_PRIVATE; the fields start with whatever the last sign-in stored, or with
		// empty strings when nothing is stored.
		SharedPreferences pref = getSharedPreferences("signin", 0);
		emailField.setText(pref.getString("username", ""));
		passwordField.setText(pref.getString("password", ""));
		
		Bundle bundle = getIntent().getExtras();
		//获取登录请求页面类型
		int mSignInType;
		if (bundle!=null)
			mSignInType = bundle.getInt("SignInType", TYPE_DEFAULT);
		else
			mSignInType = TYPE_DEFAULT;
		
		client = new SailsCloudClient(this);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's home button acts as back.
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Dismissed whenever the activity leaves the foreground, so the spinner window does not
		// stay attached while the activity pauses or stops.
		if(progressDialog != null)
			progressDialog.dismiss();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if(progressDialog != null)
			progressDialog.dismiss();
	}
	
	public void onSignInClick(View view)
	{
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage(getString(ResourceIds.StringIds.processing));
		
		// Checks run in order: empty email, empty password, then connectivity, which shows its own
		// dialog on failure. A request starts only when all of them pass.
		if(emailField.getText().length() == 0)
			Toast.makeText(this, ResourceIds.StringIds.wrongemail, Toast.LENGTH_SHORT).show();
		else if(passwordField.getText().length() == 0)
			Toast.makeText(this, ResourceIds.StringIds.wrongpwd, Toast.LENGTH_SHORT).show();
		else if(checkNetwork(true) == true){       
			// the spinner runs while the request does; the failure dialog or finish() ends it
			progress.show();
			if(progressDialog != null)
				progressDialog.show();
			else
				progressDialog = ProgressDialog.show(this, "", getString(ResourceIds.StringIds.processing), true, true);

			// login waits on the network, so it runs on a new thread, one per tap.
			Thread reqThread = new Thread(new Runnable() {
				@Override
				public void run() {
					List<NameValuePair> list = SailsCloudClient.login(emailField.getText().toString(), passwordField.getText().toString());
					// Only a non-empty reply is acted on.
					if(list.size() > 0)
					{
						progressDialog.dismiss();
						boolean success = false;
						
						String message = "";
						String cookie = "";
						String response = "";
						for(NameValuePair e:list)
						{
							// A "success" of "true" keeps the username and removes any stored
							// password; "false" clears both, so the next visit starts with empty
							// fields.
							if(e.getName().equals("success") && e.getValue().equals("true"))
							{
								SharedPreferences pref = getSharedPreferences("signin", 0);
								pref.edit().putString("username", emailField.getText().toString()).commit();
								pref.edit().remove("password").commit();
								
								success = true;
							}
							if(e.getName().equals("success") && e.getValue().equals("false"))
							{
								SharedPreferences pref = getSharedPreferences("signin", 0);
								pref.edit().putString("username", "").commit();
								pref.edit().putString("password", "").commit();
							}
							// cookie and response are taken from their pairs wherever they appear
							// in the list.
							if(e.getName().equals("cookie"))
								cookie = e.getValue();
							if(e.getName().equals("response"))
								response = e.getValue();
						}

						if(success == true)
						{
							// The result goes back on the intent that started this activity, with
							// the entered credentials, cookie and raw response added as extras.
							Bundle bundle = new Bundle();
							bundle.putBoolean("success", true);
							bundle.putString("username", emailField.getText().toString());
							bundle.putString("password", passwordField.getText().toString());
							bundle.putString("cookie", cookie);
							bundle.putString("response", response);
							Intent intent = getIntent();
							intent.putExtras(bundle);
							setResult(RESULT_OK, intent);
							progress.dismiss();
							finish();
						}
						else
						{
							try {
								// The error text is the "message" field of the response JSON; if
								// parsing fails it stays empty and the dialog shows no message.
								JSONObject obj = new JSONObject(response);
								message = obj.getString("message");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							final AlertDialog.Builder builder = new AlertDialog.Builder(SignInActivity.this);
							builder.setTitle(ResourceIds.StringIds.error).setMessage(message).setPositiveButton(ResourceIds.StringIds.dg_yes, null);
		
							// Both the spinner dismissal and the dialog run on the UI thread,
							// which Android requires for showing windows.
							runOnUiThread(new Runnable() {
								public void run() {
									progress.dismiss();
									
									builder.show();
								}
							});
						}
					}
				}
			});
			reqThread.start();			
		}
	}
}
