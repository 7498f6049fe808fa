/*
 * Shows a web page inside the activity, either to fill in or review a questionnaire or to open a
 * URL the caller passes in. onCreate sets up the WebView and its clients and reads the intent
 * extras. It then registers as a token observer and asks AccessTokenUtilities to generate a token,
 * and pages are only loaded later, in onTokenChange, when the result is 1. The extras decide the
 * URL: directUrl is checked first, then idTipoQuestionario, then idTarefas. Pages report back
 * through console messages of the form "id##message", which open a dialog that can end the
 * activity with result 601 or 602.
 */
package com.syrevan.Academia20;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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

import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.RestClient;
import com.syrevan.Academia20.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.Academia20.library.tokenObserver.Subject;
import com.syrevan.Academia20.library.tokenObserver.TokenObserver;

import java.util.HashMap;
import java.util.Map;

public class GenericWebView extends CustomAppCompatActivity implements TokenObserver {

    private Subject mAccessTokenUtilities;

    String idTipoQuestionario;
    String numSocio;
    WebView webView;
    String idQuestionarios = null;
    String idTarefas = null;
    String directUrl = null;
    /**
     * Overwritten by the "edit" extra and sent as updateInquiry, but only when idQuestionarios is
     * also set.
     */
    int edit = 1;
    private ProgressDialog progressDialog;
    SharedPreferences prefs;


    /**
     * Must run after setContentView because it looks up R.id.webView. It also loads prefs, which
     * onTokenChange reads, so it has to run before the token is requested.
     */
    public void importAssets() {

        progressDialog = ProgressDialog.show(this, "", getString(R.string.GenericWebView_1));

        //chamar classe WebView
        webView = (WebView) findViewById(R.id.webView);
        // ativar plugins flash
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        //permitir javascript
        webView.getSettings().setJavaScriptEnabled(true);
        // transformar fundo em transparente
        webView.setBackgroundColor(Color.argb(0, 255, 255, 255));
        // Returning true after loadUrl keeps every link the page follows inside this WebView.
        webView.setWebViewClient(new WebViewClient() {
            // abrir todos os links no mesmo webview
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The dialog is shown once and closed by the first page that finishes loading.
                // Dismissal is skipped while the activity is finishing, and onDestroy closes the
                // dialog in that case.
                if (progressDialog != null && progressDialog.isShowing() && !GenericWebView.this.isFinishing()) {
                    progressDialog.dismiss();
                }
            }

        });

        // mensagens da consola no formato "id##mensagem"; id 1 fecha a atividade
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                try {
                    Log.d("CONSOLA", "onConsoleMessage: " + consoleMessage.message());
                    // Example: "1##Saved" gives id "1" and message "Saved". A console line without
                    // "##" makes messageSplit[1] throw; the catch below swallows that, so ordinary
                    // log output shows no dialog.
                    String[] messageSplit = consoleMessage.message().split("##");
                    String id = messageSplit[0];
                    String message = messageSplit[1];
                    Boolean close = false;
                    Boolean update = false;
                    // Any id other than "1" shows the dialog but leaves the activity open.
                    if (id.equals("1")) {
                        close = true;
                        update = true;
                    }
                    showAlertDialogMessage(getString(R.string.warning), message, close, update);
                } catch (Exception e) {

                }

                // True marks every console message as handled, whether or not it was parsed.
                return true;
            }


        });
        // The same preferences file as LanguageSettingsActivity; here it supplies accessToken and
        // numFuncionario.
        prefs = getSharedPreferences(
                "com.ovg_manager", Context.MODE_PRIVATE);
    }

    /*
        VALORES RECEBIDOS DA ATIVIDADE INSTANCIADORA
     */
    public void initVars() {
        // Each extra is copied only if it is present, so a missing key keeps the field default:
        // null, or 1 for edit.
        Bundle b = this.getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("fk_idTipoQuestionario")) {
                this.idTipoQuestionario = b.getString("fk_idTipoQuestionario");
            }
            if (b.containsKey("numSocio")) {
                this.numSocio = b.getString("numSocio");
            }
            if (b.containsKey("idQuestionarios")) {
                this.idQuestionarios = b.getString("idQuestionarios");
            }
            if (b.containsKey("edit")) {
                this.edit = b.getInt("edit");
            }
            if (b.containsKey("idTarefas")) {
                this.idTarefas = b.getString("idTarefas");
            }

            if (b.containsKey("directUrl")) {
                this.directUrl = b.getString("directUrl");
            }


        }
    }

    @Override
    protected void onDestroy() {
        // Any exception while dismissing is ignored, so super.onDestroy still runs.
        try {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        } catch (Exception e) {

        }
        super.onDestroy();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_close_task);
        // Both calls must finish before token generation starts, because onTokenChange reads
        // webView, prefs and the extras they fill in.
        this.importAssets();
        this.initVars();
        // The mask keeps only the screen-size bits. Large and extra-large screens lock to sensor
        // landscape, and all others lock to portrait.
        int style = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (style >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (idQuestionarios != null) {
            // A title for opening an existing questionnaire; otherwise the default title below is
            // used.
            getSupportActionBar().setTitle(R.string.GenericWebView_2);
        } else {
            // title
            getSupportActionBar().setTitle(R.string.GenericWebView_3);
        }

        // receber extras de outra atividade
        Bundle b = this.getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("customBarName")) {
                // customBarName is read as an int string resource and replaces whichever title was
                // set above.
                getSupportActionBar().setTitle(b.getInt("customBarName"));
            }
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AccessTokenUtilities.maxRequest=0;
        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
        // Registering before generateAccessToken lets this activity receive the result through
        // onTokenChange.
        mAccessTokenUtilities.registerObserver(this);
        ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(this,getApplicationContext(),null);




    }

    /*
    BARRA DA ACTIVIDADE
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer id = item.getItemId();

        if (id == android.R.id.home) {
            this.finishAction(false);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // terminar com resultado sem atualização
        this.finishAction(false);
    }

    /**
     * Result 601 comes only from a console message with id "1"; back and home give 602. The other
     * console ids never close the activity.
     */
    public void finishAction(Boolean update) {
        if (update) {
            // terminar atividade
            this.setResult(601, new Intent());
        } else {
            // terminar atividade
            this.setResult(602, new Intent());
        }
        finish();
    }

    /*
    ALERTA DE AVISOS DE WEBVIEW
     */
    private void showAlertDialogMessage(String title, String message, final Boolean close, final Boolean update) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        // The dialog cannot be cancelled, so the user must press Ok, and Ok only closes the
        // activity when close is true.
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                if (close)
                    finishAction(update);

            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        final AlertDialog alertDialog = builder.create();
        // display dialog
        alertDialog.show();
    }

    @Override
    public void onTokenChange(Integer res) {
        // Any result other than 1 loads nothing, and the page stays blank behind the progress
        // dialog.
        if (res == 1) {
            // If no token is stored, the default string "accessToken" is used in its place.
            String token = prefs.getString("accessToken", "accessToken");
            String numFuncionario = prefs.getString("numFuncionario", "");
            // A direct URL gets the token as a Bearer header instead of a query parameter.
            if (directUrl != null) {
                final Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "Bearer " + prefs.getString("accessToken", "accessToken"));
                headers.put("Accept-Language", RestClient.lang);
                // The load is posted to the WebView's own thread.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(directUrl, headers);
                    }
                });
            } else if (idTipoQuestionario != null) {
                // Example: numSocio "12", numFuncionario "5" and idTipoQuestionario "3" give
                // closeInquiryForm/?numSocio=12&numFuncionario=5&idTipoQuestionario=3&typeOS=8&token=...,
                // with &lang= added at the end. The base comes from the academia20.inquiryUrl
                // system property or the built-in default host.
                StringBuilder url = new StringBuilder();

                url.append(System.getProperty("academia20.inquiryUrl", "https://" + "ClubApp".toLowerCase() +
                        ".gymhost.example/") + "closeInquiryForm/?numSocio=");
                url.append(numSocio);
                url.append("&numFuncionario=");
                url.append(numFuncionario);
                url.append("&idTipoQuestionario=");
                url.append(idTipoQuestionario);
                url.append("&typeOS=");
                url.append(8);
                url.append("&token=");
                url.append(token);

                // Only when editing an existing questionnaire are updateInquiry (the edit value)
                // and its id added.
                if (idQuestionarios != null) {
                    url.append("&updateInquiry=");
                    url.append(edit);
                    url.append("&idQuestionarios=");
                    url.append(idQuestionarios);
                }


                url.append("&lang=");
                url.append(RestClient.lang);
                // The logged copy replaces the token value with *** and leaves the rest of the URL
                // unchanged.
                Log.d("TESTE2", "RESTCLIENT -> " + url.toString().replace("&token=" + token, "&token=***"));
                final Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept-Language",RestClient.lang);

                final StringBuilder finalUrl = url;
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(finalUrl.toString(), headers);
                    }
                });

            } else if (idTarefas != null) {
                // The review page takes the task id with transparent=0 and typeOS=8 fixed, and is
                // loaded with no extra headers.
                StringBuilder url = new StringBuilder();

                url.append(System.getProperty("academia20.inquiryUrl", "https://" + "ClubApp".toLowerCase() +
                        ".gymhost.example/") + "checkInquiryReponses/?idTarefas=");
                url.append(idTarefas);
                url.append("&transparent=0&typeOS=8&token=");
                url.append(token);

                Log.d("TESTE2", "RESTCLIENT -> " + url.toString().replace("&token=" + token, "&token=***"));
                webView.loadUrl(url.toString());

            }

        }


    }
}
