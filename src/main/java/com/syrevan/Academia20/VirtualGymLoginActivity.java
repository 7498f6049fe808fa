/*
 * Username and password login screen. Both the button and the automatic start on open go through
 * login. login rejects a blank field with a toast, shows the progress bar, disables the button and
 * hands the pair to LoginUtilities. LoginUtilities reports failure through loginError, which
 * undoes those two view changes.
 */
package com.syrevan.Academia20;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.syrevan.Academia20.library.LoginUtilities;

import org.json.JSONException;

/**
 * Login with username and password. Notification taps land here too: with stored credentials it
 * logs in at once, and the notification's extras are handed on to the hub.
 */
public class VirtualGymLoginActivity extends Activity implements LoginUtilities.LoginClass {

	private EditText editTextUsername;
	private EditText editTextPassword;
	private Button buttonLogin;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		editTextUsername = (EditText) findViewById(R.id.editTextUsername);
		editTextPassword = (EditText) findViewById(R.id.editTextPassword);
		buttonLogin = (Button) findViewById(R.id.buttonLogin);
		progressBar = (ProgressBar) findViewById(R.id.progressBarLogin);

		SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		editTextUsername.setText(prefs.getString("username", ""));

		buttonLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the username is trimmed; the password is passed exactly as typed, spaces
				// included.
				login(editTextUsername.getText().toString().trim(), editTextPassword.getText().toString());
			}
		});

		// Any extras qualify, not just a notification's. If either stored value is empty, the form
		// simply waits for input, prefilled with the stored username.
		if (getIntent().getExtras() != null && prefs.getString("username", "").length() > 0
				&& prefs.getString("password", "").length() > 0) {
			login(prefs.getString("username", ""), prefs.getString("password", ""));
		}
	}

	private void login(String username, String password) {
		if (username.length() == 0 || password.length() == 0) {
			Toast.makeText(this, getString(R.string.LoginUtilities_1), Toast.LENGTH_LONG).show();
			return;
		}
		// Only loginError turns the button back on here, so a second tap cannot send another
		// request while one is pending.
		progressBar.setVisibility(View.VISIBLE);
		buttonLogin.setEnabled(false);
		try {
			// The messageToRead extra is null when absent and is handed on unchanged.
			new LoginUtilities(this).loginEmployee(username, password, getIntent().getStringExtra("messageToRead"));
		} catch (JSONException e) {
			// A JSONException is handled like a failed login, so the form becomes usable again.
			loginError();
		}
	}

	/** The hub, started by LoginUtilities.startApp, gets the notification's extras too. */
	@Override
	public void startActivity(Intent intent) {
		// Only an explicit intent naming MainActivity qualifies; an intent with no component
		// compares as null and keeps its own extras.
		if (getIntent().getExtras() != null && MainActivity.class.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())) {
			intent.putExtras(getIntent().getExtras());
		}
		super.startActivity(intent);
	}

	@Override
	public void loginError() {
		progressBar.setVisibility(View.GONE);
		buttonLogin.setEnabled(true);
	}
}
