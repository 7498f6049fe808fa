/*
 * Runs an account-creation screen that collects a username, a password typed twice and a
 * registration code, checks them on the device and posts them as JSON to the server's
 * createEmployeeAccount method. A click on the register button shows the progress bar and disables
 * the button, and every local or server failure then calls loginError, which hides the bar and
 * enables the button again. When the server answers with 1, a dialog appears whose OK button logs
 * in with the same credentials through LoginUtilities. The server may instead name another app
 * package, which the user is offered in the app store. Both the home button and Back return to
 * VirtualGymMainLoginActivity.
 */
package com.syrevan.Academia20;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.LayoutUtilities;
import com.syrevan.Academia20.library.LoginUtilities;
import com.syrevan.Academia20.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class VirtualGymRegistActivity extends CustomAppCompatActivity implements LoginUtilities.LoginClass {

    private String nome, numSocio, numEsquema, id_planoTreino, email, errorMsg, errorTitle;
    private ProgressDialog progressdialog;
    static final int DATE_DIALOG_ID = 100;
    ArrayList<String> AllGyms;
    private TextView textViewRequestCode;
    private Button spinner_gyms;
    private Button buttonRegist;
    private ProgressBar progressBar;
    private EditText editTextUsername, editTextPassword, editTextCustomerNumber, editTextCustomerRegistCode, editTextRepeatPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        LayoutUtilities.correctRotation(this);
        // show action bar
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // importarAssets must run before the lines below, because it assigns the view fields they
        // use; without it textViewRequestCode and spinner_gyms would still be null here.
        importarAssets();

        textViewRequestCode.setText("");

        /**
         * If the app is Demos, update the TextView to the right gym name
         * otherwise, treat the app as a normal version
         */
        if(getPackageName().equals("com.syrevan.Demos")) {
            // Only for the package checked above: when the registration code field loses focus
            // holding at least two characters, its first two characters go to
            // Constants.updateGymName, so "AB1234" passes "AB".
            editTextCustomerRegistCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(!hasFocus && editTextCustomerRegistCode.getText().toString().length() >= 2) {
                        Constants.updateGymName(VirtualGymRegistActivity.this, editTextCustomerRegistCode.getText().toString().substring(0, 2), getString(R.string.regist_code_message));
                    }
                }
            });
        }

        // Hide the gym selector
        spinner_gyms.setVisibility(View.INVISIBLE);

        // change the title
        getSupportActionBar().setTitle(R.string.criar_conta);
    }

    /**
     * Binds every view field and installs the register click handler, so it has to run before any
     * other method here touches those fields.
     */
    public void importarAssets() {

        editTextCustomerNumber  = (EditText) findViewById(R.id.editTextCustomerNumber);

        editTextUsername        = (EditText) findViewById(R.id.editTextUsername);

        // The 20 is in dp and is converted to pixels for the current screen density before the
        // icon is set as the field's left drawable.
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextUsername,
                R.drawable.text_field_icon_username_black_new,
                LayoutUtilities.dp2px(getApplicationContext(),
                        20));

        editTextPassword        = (EditText) findViewById(R.id.editTextPassword);

        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextPassword,
                R.drawable.text_field_icon_password_black_new,
                LayoutUtilities.dp2px(getApplicationContext(),
                        20)
        );

        editTextRepeatPassword  = (EditText) findViewById(R.id.editTextRepeatPassword);

        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextRepeatPassword,
                R.drawable.text_field_icon_password_black_new,
                LayoutUtilities.dp2px(getApplicationContext(),
                        20)
        );

        editTextCustomerRegistCode  = (EditText) findViewById(R.id.editTextCustomerRegistCode);

        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextCustomerRegistCode,
                R.drawable.text_field_icon_club_code_black,
                LayoutUtilities.dp2px(getApplicationContext(),
                        20)
        );

        textViewRequestCode     = (TextView) findViewById(R.id.textViewRequestCode);
        spinner_gyms = (Button) findViewById(R.id.spinner_gyms);

        buttonRegist            = (Button) findViewById(R.id.bt_registUser);

        progressBar             = (ProgressBar) findViewById(R.id.progressBarRegister);

        buttonRegist.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // The visible bar and the disabled button mark a request in progress, so every
                // early exit below calls loginError to undo both.
                progressBar.setVisibility(View.VISIBLE);

                buttonRegist.setEnabled(false);

                if(getPackageName().equals("com.onvirtualgym.Demos")) {
                    if("Academia20".equals("")) {
                        Toast.makeText(VirtualGymRegistActivity.this, R.string.regist_code_message, Toast.LENGTH_SHORT).show();
                        loginError();
                        return;
                    }
                }

                // Only these four fields are required; the customer number field is neither
                // checked nor sent.
                if (editTextUsername.length() != 0 &&
                        editTextPassword.length() != 0 &&
                            editTextRepeatPassword.length() != 0 &&
                                editTextCustomerRegistCode.length() != 0) {

                    // The code format is checked before the passwords are compared, so a bad code
                    // is reported even when the passwords also differ.
                    if(!isRegistCodeValid(editTextCustomerRegistCode.getText().toString())) {
                        showAlertDialogMessage(getString(R.string.VirtualGymRegistActivity_2), getString(R.string.VirtualGymRegistActivity_3) + " \n\n " + getString(R.string.VirtualGymRegistActivity_4));
                        loginError();
                        return;
                    }

                    // The comparison is exact and case-sensitive, so "Abc" and "abc" count as a
                    // mismatch.
                    if(editTextPassword.getText().toString().equals(editTextRepeatPassword.getText().toString())) {
                        buttonRegist.setEnabled(false);
                        regist();
                    } else {
                        Toast.makeText(VirtualGymRegistActivity.this, R.string.VirtualGymRegistActivity_5, Toast.LENGTH_SHORT).show();
                        loginError();
                    }
                } else {
                    Toast.makeText(VirtualGymRegistActivity.this, R.string.VirtualGymRegistActivity_1, Toast.LENGTH_SHORT).show();
                    loginError();
                }
            }
        });
    }

    public void regist() {

        // A JSONException from put is only printed, so the request can still go out with fewer
        // keys.
        JSONObject jsonInput = new JSONObject();
        try {
            jsonInput.put("codRegisto",         editTextCustomerRegistCode.getText().toString());
            jsonInput.put("username",           editTextUsername.getText().toString());
            jsonInput.put("password",           editTextPassword.getText().toString());
            jsonInput.put("typeOS",             8);
            jsonInput.put("appNameID",          getPackageName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The JSON text is sent as a UTF-8 encoded body.
        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

        // make POST request to the given URL
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiUsers.php?method=createEmployeeAccount", entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String stringResponse = "";
                // The button is re-enabled on every server response, but the progress bar is
                // hidden only on the paths that call loginError. It stays visible after a
                // successful creation.
                buttonRegist.setEnabled(true);

                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Any parsing problem here jumps to the catch at the end and shows the generic
                // error dialog. This covers a non-JSON body, a missing key or a non-numeric
                // successCreateEmployeeAccount.
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);

                    // check whether the account was created
                    int res = Integer.parseInt(jsonResponse.getString("successCreateEmployeeAccount"));

                    // Only 1 counts as success; any other number is treated as a refusal whose
                    // text comes from the server.
                    if (res == 1) {
                        getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
                        showAlertDialogMessageLogin(jsonResponse.getString("title"), jsonResponse.getString("message"));
                    }
                    else {

                        // the server asks to install a different app package
                        if(new JSONObject(stringResponse).has("message") && new JSONObject(stringResponse).has("newPackageName")) {

                            // The redirect case needs both "message" and "newPackageName". The
                            // dialog is not cancelable, so it closes only through its open button.
                            AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymRegistActivity.this);
                            builder.setTitle(R.string.warning);
                            builder.setMessage(new JSONObject(stringResponse).getString("message"));
                            final String finalStringResponse = stringResponse;
                            builder.setPositiveButton(R.string.open_label, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    String url = null;

                                    try {
                                        // The market: URI opens the store app. If starting it
                                        // throws, for example when no activity handles that
                                        // scheme, the catch below retries with the store's web
                                        // page for the same package id.
                                        url = "market://details?id=" + new JSONObject(finalStringResponse).getString("newPackageName");
                                        Intent storeintent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        storeintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                        startActivity(storeintent);
                                    } catch (Exception e) {
                                        try {
                                            url = "https://play.google.com/store/apps/details?id=" + new JSONObject(finalStringResponse).getString("newPackageName");
                                        }catch (JSONException jsonException) {
                                            jsonException.printStackTrace();
                                        }

                                        Intent storeintent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        storeintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                        startActivity(storeintent);
                                    }

                                    dialog.dismiss();
                                }
                            });
                            builder.setCancelable(false);
                            builder.show();

                            // The form is reset at once, while the redirect dialog stays on
                            // screen.
                            loginError();
                            return;
                        }

                        // Reached when a refusal carries no package redirect. A missing "title" or
                        // "message" throws into the catch below, which replaces this with the
                        // generic error dialog.
                        showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
                        loginError();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.VirtualGymRegistActivity_6), getString(R.string.VirtualGymRegistActivity_7));
                    loginError();
                }
            }

            // Called for network errors and non-success HTTP statuses; the user sees the same
            // generic error as for an unreadable response.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                buttonRegist.setEnabled(true);
                showAlertDialogMessage(getString(R.string.VirtualGymRegistActivity_6), getString(R.string.VirtualGymRegistActivity_7));
                loginError();
            }
        });

    }

    /**
     * Unlike showAlertDialogMessage, this dialog cannot be cancelled. Its OK button is the only
     * way on, and it starts an employee login with the username and password still in the form.
     */
    private void showAlertDialogMessageLogin(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymRegistActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            new LoginUtilities(VirtualGymRegistActivity.this).loginEmployee(editTextUsername.getText().toString(), editTextPassword.getText().toString(), null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * If no view has focus, getCurrentFocus returns null, and the resulting exception is caught
     * and only printed.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // check if no view has focus:
        try {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Integer id = item.getItemId();
        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing login screen lower in the task and
        // removes the activities above it, and finish removes this screen too. The super call
        // below still runs for every item.
        if (id == android.R.id.home) {
            Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginScreen);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes this activity. The login screen is then started
        // with the same flag as from the home button.
        super.onBackPressed();
        Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
        loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(loginScreen);
        finish();
    }

    /**
     * Shows an informational dialog whose OK button does nothing beyond the default dismissal; it
     * stays cancelable, so Back or an outside tap also closes it.
     */
    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymRegistActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * To validate a regist code
     */
    public static boolean isRegistCodeValid(String registCode) {
        // Uppercasing first lets lowercase letters pass: "ab12cd" becomes "AB12CD" and matches,
        // while "ab-123" (a hyphen) and "AB12C" (five characters) fail. A null code throws
        // NullPointerException.
        return registCode.toUpperCase().matches("^[A-Z0-9]{6,}$");
    }

    @Override
    public void loginError() {
        // Implements the LoginUtilities.LoginClass callback and resets the form after an error.
        // GONE also removes the bar from the layout instead of only hiding it.
        progressBar.setVisibility(View.GONE);
        buttonRegist.setEnabled(true);
    }
}
