/*
 * Shows a web form for closing a task inside a WebView and returns to its caller with result 601
 * or 602. onCreate sets up the WebView, reads the task id and optional repetition values from the
 * launching intent, then registers with the shared AccessTokenUtilities instance and asks it for a
 * token. When onTokenChange reports status 1, the form URL is built from those values, the stored
 * employee number and the token, and loaded. The page answers through console messages of the form
 * id##text, each of which becomes a warning dialog that may close the activity.
 */
package com.syrevan.Academia20;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.ProgressBuilder;
import com.syrevan.Academia20.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.Academia20.library.tokenObserver.Subject;
import com.syrevan.Academia20.library.tokenObserver.TokenObserver;

public class VirtualGymWebCloseTask extends CustomAppCompatActivity implements TokenObserver {


    /**
     * Assigned at the end of importAssets and read in onTokenChange, so importAssets must have run
     * before a token answer arrives.
     */
    SharedPreferences prefs;

    /**
     * Shown while the form loads; dismissed on onPageFinished or in onDestroy.
     */
    private ProgressBuilder progressDialog;

    /**
     * Registered in onCreate and removed in onDestroy; held as Subject and cast back to
     * AccessTokenUtilities to request the token.
     */
    private Subject mAccessTokenUtilities;


    WebView webView;
    String idTarefa;
    /**
     * Both stay null unless the intent extras carry them, and a null value is left out of the form
     * URL.
     */
    String repeticao = null;
    String dataTarefaRepeticao = null;

    /**
     * Needs the layout set first, since it looks up R.id.webView; onCreate calls it right after
     * setContentView.
     */
    public void importAssets() {
        progressDialog = new ProgressBuilder(this, getString(R.string.VirtualGymTaskEditorActivity_21));
        progressDialog.showProgressDialog();
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptEnabled(true);
        // With no cache, every load fetches the form from the server.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setBackgroundColor(Color.argb(0, 255, 255, 255));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation stays inside this WebView instead of going to an outside
                // browser.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // No dismiss while the activity is finishing; onDestroy takes care of the dialog
                // then.
                if (!VirtualGymWebCloseTask.this.isFinishing()) {
                    if (progressDialog != null) {
                        progressDialog.dismissProgressDialog();
                    }
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                try {
                    Log.d("RESTCLIENT", "onConsoleMessage: " + consoleMessage.message());

                    // The console text is split on ##: "1##Saved" gives id 1 and message Saved and
                    // closes with update, so the result is 601; id -2 closes with 602; any other
                    // id, such as 0, only shows the dialog. Text without ## fails at
                    // messageSplit[1] and is dropped by the catch, with no dialog.
                    String[] messageSplit = consoleMessage.message().split("##");
                    String id = messageSplit[0];
                    String message = messageSplit[1];

                    Boolean close = false;
                    Boolean update = true;

                    if (id.equals("-1") || id.equals("1") || id.equals("-2"))
                        close = true;

                    if (id.equals("-2"))
                        update = false;


                    showAlertDialogMessage(getString(R.string.warning), message, close, update);
                } catch (Exception ex) {

                }

                // Returning true marks every console message as handled by the app.
                return true;
            }
        });

        prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
    }

    @Override
    protected void onDestroy() {
        try {
            if (progressDialog != null)
                progressDialog.dismissProgressDialog();
        } catch (Exception ex) {

        }
        // Any dialog still showing is dismissed before the activity is destroyed. A failure during
        // the dismiss is ignored so that super.onDestroy always runs.
        // A token answer still on its way no longer reaches this activity.
        mAccessTokenUtilities.removeObserver(this);
        super.onDestroy();
    }

    /**
     * Without extras, all three fields keep their current values, so idTarefa stays null.
     */
    public void initVars() {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            idTarefa = b.getString("idTarefa");
            if (b.containsKey("repeticao")) {
                repeticao = b.getString("repeticao");
            }
            if (b.containsKey("dataTarefaRepeticao")) {
                dataTarefaRepeticao = b.getString("dataTarefaRepeticao");
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_close_task);

        importAssets();
        // Runs before the token request below, so the task values are in place when onTokenChange
        // builds the URL.
        initVars();

        // Masking screenLayout leaves only the size class: large and xlarge screens get landscape
        // that follows the sensor, and every other size gets portrait.
        int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getSupportActionBar().setTitle(R.string.VirtualGymWebCloseTask_2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AccessTokenUtilities.maxRequest = 0;
        this.mAccessTokenUtilities = AccessTokenUtilities.getInstance();
        this.mAccessTokenUtilities.registerObserver(this);

        AccessTokenUtilities tmpToken = (AccessTokenUtilities) mAccessTokenUtilities;
        // The answer reaches onTokenChange through the observer registered just above.
        tmpToken.generateAccessToken(this, getApplicationContext(), null);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Integer id = item.getItemId();
        // Up navigation finishes without update, giving result 602, then still falls through to
        // the superclass.
        if (id == android.R.id.home) {
            this.finishAction(false);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back works like up, giving result 602 and finishing, without the default back handling.
        this.finishAction(false);
    }

    /**
     * 601 when update is true and 602 otherwise, both with an empty intent, so the caller learns
     * only from the code.
     */
    public void finishAction(Boolean update) {
        if (update)
            setResult(601, new Intent());
        else
            setResult(602, new Intent());

        this.finish();
    }

    private void showAlertDialogMessage(String title, String message, Boolean close, Boolean update) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        // Not cancelable, so the dialog closes only through OK; whether OK finishes the activity
        // is fixed by close and update when the dialog is built.
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                if (close) {
                    finishAction(update);
                }

            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onTokenChange(Integer status) {
        // Other statuses load nothing and leave the progress dialog up.
        if (status == 1) {
            // Falls back to the literal text accessToken when no token is stored.
            String token = prefs.getString("accessToken", "accessToken");
            String numFuncionario = prefs.getString("numFuncionario", "");

            StringBuilder url = new StringBuilder();
            // The query opens with "?&": idTarefa 7 and employee 12 with no repetition values give
            // closeTaskForm/index.html?&idTarefa=7&numFuncionario=12&typeOS=8, followed by &token=
            // and the token.
            url.append(Constants.BASE_URL + "closeTaskForm/index.html?");
            url.append("&idTarefa=" + idTarefa);
            if (repeticao != null) {
                url.append("&repeticao=" + repeticao);
            }
            if (dataTarefaRepeticao != null) {
                url.append("&dataTarefaRepeticao=" + dataTarefaRepeticao);
            }
            url.append("&numFuncionario=" + numFuncionario);
            url.append("&typeOS=8");
            url.append("&token=" + token);


            // The access token is left out of the log
            Log.d("TESTE2", "RESTCLIENT -> " + url.substring(0, url.lastIndexOf("&token=")));

            webView.loadUrl(url.toString());
        }
    }


}
