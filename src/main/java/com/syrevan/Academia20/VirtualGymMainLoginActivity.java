/*
 * Shows the app's first screen, with a Login button and a Register button, and picks the language
 * and gym identity used for the rest of the app. onCreate restores the gym name from the
 * "com.ovg_manager" preferences and chooses a language. An intent extra is stored and wins over a
 * stored choice, which wins over the device locale. It applies that locale, stores it in
 * RestClient.lang, and then inflates the layout. On the first creation in a process it may log in
 * automatically with the stored credentials. loginError is the LoginUtilities.LoginClass callback
 * that turns the UI back on after a failed attempt.
 */
package com.syrevan.Academia20;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.ConstantsNew;
import com.syrevan.Academia20.library.LayoutUtilities;
import com.syrevan.Academia20.library.LoginUtilities;
import com.syrevan.Academia20.library.RestClient;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

public class VirtualGymMainLoginActivity extends Activity implements
		LoginUtilities.LoginClass {

	private Button buttonLogin;

	private Button buttonRegist;

	/**
	 * Static, so it lives across activity recreations in the same process; because onCreate always
	 * sets it to true, the automatic login is tried at most once per process.
	 */
	static Boolean automaticLoginDone = false;

	private ProgressBar progressBar;

	protected final ConnectionDetector mConnectionDetector = new ConnectionDetector();

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConstantsNew.setWEEKDAYS(this);

        // Mode 0 is Context.MODE_PRIVATE, so this is the same file that is read again later as
        // prefs.
        SharedPreferences sp = getSharedPreferences("com.ovg_manager", 0);

		// Constants is updated only when all three keys exist; a partial set leaves the gym name
		// unchanged.
		if (sp.contains("clubCode") && sp.contains("GYM_NAME") && sp.contains("GYM_NAME_LONG")){
		    Constants.updateGymName(getApplicationContext(), sp.getString("clubCode", ""), sp.getString("GYM_NAME", ""), sp.getString("GYM_NAME_LONG", ""));
        }

		Bundle b = getIntent().getExtras();
		if (b != null) {
            // A language passed in the intent is saved, so the getString call below prefers it on
            // this launch and on every later one.
            if (b.containsKey("lang")){
                sp.edit().putString("choosenLang", b.getString("lang")).apply();
            }
        }



		Date day = new Date();
		Calendar aux = Calendar.getInstance();
		aux.set(Calendar.YEAR, 2022);
		aux.set(Calendar.MONTH, 0);
		aux.set(Calendar.DATE, 17);
		Date toCheck = aux.getTime();

		String deviveLang = Locale.getDefault().toString();

		// Before a fixed calendar date, Portuguese is forced whatever the device says.
		if(day.before(toCheck)){
			deviveLang = "pt_PT";
		} else {
			// Locale.toString gives values such as "en_US", which contains "en" and maps to
			// "en_GB"; the checks run in order pt, en, es, and anything else falls back to pt_PT.
			if (deviveLang.contains("pt")){
				deviveLang = "pt_PT";
			} else if (deviveLang.contains("en")){
				deviveLang = "en_GB";
			} else if (deviveLang.contains("es")){
				deviveLang = "es_ES";
			} else {
				deviveLang = "pt_PT";
			}
		}

		// The device-derived value is only the default; a stored "choosenLang" always wins.
		String currentLang = sp.getString("choosenLang", deviveLang);

		RestClient.lang = currentLang;

		// For example, "pt_PT" splits into ["pt","PT"] and becomes Locale("pt","PT"), while a
		// value with no underscore gives a language-only Locale.
		String[] langSplit = currentLang.split("_");

		Locale myLocale;

		if (langSplit.length == 2){
			myLocale = new Locale(langSplit[0], langSplit[1]);
		} else {
			myLocale = new Locale(langSplit[0]);
		}

		// This must run before setContentView so the layout is inflated with the new locale's
		// strings; any failure is swallowed and the screen opens in the current locale.
		try {
			Resources res = getResources();
			// Change locale settings in the app.
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			conf.setLocale(myLocale);
			Locale.setDefault(myLocale);
			res.updateConfiguration(conf, dm);
		} catch (Exception e) {

		}

		setContentView(R.layout.main_login);
		LayoutUtilities.correctRotation(this);

		// check preferences destroy activities after exit
		Integer setting = Settings.System.getInt(
				this.getContentResolver(),
				Settings.System.ALWAYS_FINISH_ACTIVITIES, 0);
		// A value of 1 means the system "always finish activities" developer setting is on, so the
		// user is warned.
		if (setting == 1) {
			showAlertDialogMessage(getString(R.string.warning), getString(R.string.VirtualGymMainLoginActivity_1)
					+ "\n" + getString(R.string.VirtualGymMainLoginActivity_2));
		}

		// Buttons
		this.buttonLogin = (Button) findViewById(R.id.buttonLogin);
		this.buttonRegist = (Button) findViewById(R.id.buttonRegist);

		this.progressBar = (ProgressBar) findViewById(R.id.progressBarLogin);
		buttonRegist.setVisibility(View.VISIBLE);
		buttonLogin.setVisibility(View.VISIBLE);

		SharedPreferences prefs = getSharedPreferences("com.ovg_manager",
				Context.MODE_PRIVATE);
		// check if should login automatically
		if (prefs.getInt("autoLogin", 1) == 1 && !"Academia20".equals("")
				&& !automaticLoginDone && prefs.getString("password", "").length() > 0
				&& prefs.getString("username", "").length() > 0) {
			// Automatic login needs autoLogin (default 1) set to 1, a non-empty stored username
			// and password, and no earlier attempt in this process. Both buttons stay disabled and
			// the progress bar stays visible until loginError turns them back on.
			try {
				progressBar.setVisibility(View.VISIBLE);
				buttonLogin.setEnabled(false);
				buttonRegist.setEnabled(false);

				// The activity is passed as the LoginUtilities.LoginClass, so a failure reaches
				// loginError below.
				LoginUtilities objAsyncTaskLogin = new LoginUtilities(this);
				objAsyncTaskLogin.loginEmployee(prefs.getString("username", ""),
						prefs.getString("password", ""), null);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Set even when the conditions above failed, so a later onCreate in the same process never
		// tries to log in automatically.
		automaticLoginDone = true;

		this.buttonLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent loginScreen = new Intent(getApplicationContext(),
						VirtualGymLoginActivity.class);
				startActivity(loginScreen);
				// finish() removes this screen from the back stack, so Back from the next screen
				// does not return here.
				finish();
			}
		});

		this.buttonRegist.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent registScreen = new Intent(getApplicationContext(),
						VirtualGymRegistActivity.class);
				startActivity(registScreen);
				finish();
			}
		});
		// These calls only ask the VM to collect garbage; they guarantee nothing.
		System.gc();
		Runtime.getRuntime().gc();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		try {
			// unregisterReceiver throws when the receiver is not registered; the empty catch keeps
			// onPause from crashing in that case.
			unregisterReceiver(mConnectionDetector);
		} catch (Exception e) {

		}
	}

	protected class ConnectionDetector extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// If the extra is missing, the default false treats the broadcast as "connected" and
			// the Login button is turned back on.
			boolean noConnectivity = intent.getBooleanExtra(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			if (noConnectivity) {
				Log.i("Test", "No connection");
				showAlertDialogMessage(getString(R.string.VirtualGymMainLoginActivity_3), getString(R.string.VirtualGymMainLoginActivity_4));
				buttonLogin.setEnabled(false);
			} else {
				buttonLogin.setEnabled(true);
			}
		}
	}

	private void showAlertDialogMessage(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title);
		builder.setMessage(message);
		// The empty handler is enough, because clicking an AlertDialog button closes the dialog.
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	public void onDestroy() {
		super.onDestroy();
		System.gc();
		Runtime.getRuntime().gc();
	}

	@Override
	public void loginError() {
		progressBar.setVisibility(View.GONE);
		buttonLogin.setEnabled(true);
		buttonRegist.setEnabled(true);
	}
}
