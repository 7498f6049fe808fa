/*
 * Composes a notification and posts it as JSON to one of two endpoints, chosen by how many
 * receivers the opening screen left in the preferences. onCreate reads the request type and the
 * receiver list once and shows the receivers. The send button runs sendNotification, which checks
 * the message, builds the body, shows a progress dialog and posts it. The response handler
 * dismisses the dialog. If the endpoint's success flag is 1 it closes the screen; otherwise it
 * shows a communication-error toast and keeps the typed text for another try.
 */
package com.syrevan.Academia20;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes and sends an app notification. The receivers are set by the screen that opens this one,
 * in the preferences: "TypeOfRequest" ("CLIENT" for members, otherwise employees) and
 * "arrayOfClientOrEmployee" (a JSON array of their numbers, e.g. "[101,102]"). One receiver goes
 * to sendNotificationToClientOrEmployee, several to sendNotificationToMultipleClients. An empty
 * message is not sent.
 */
public class VirtualGymNotificationSendNew extends CustomAppCompatActivity {

    /**
     * Preferences file that holds the receivers, the sender number and the access token; it is
     * read in onCreate and again on every send.
     */
    private SharedPreferences prefs;
    /**
     * "CLIENT" selects the member field names in the request body; any other value selects the
     * employee field names.
     */
    private String typeOfRequest;
    /**
     * Parsed once in onCreate; its length decides between the single and the multiple endpoint.
     */
    private JSONArray receivers;
    private EditText editTextSubject;
    private EditText editTextMessage;
    /**
     * A field so the anonymous response handler can dismiss it; both callbacks do.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_send_new);

        prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        // A missing key counts as members.
        typeOfRequest = prefs.getString("TypeOfRequest", "CLIENT");
        try {
            // A malformed stored value falls back to an empty array. Length 0 is not 1, so sending
            // then takes the multiple path with an empty list.
            receivers = new JSONArray(prefs.getString("arrayOfClientOrEmployee", "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
            receivers = new JSONArray();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.notification_send_new_title);

        editTextSubject = findViewById(R.id.editTextSubject);
        editTextMessage = findViewById(R.id.editTextMessage);
        try {
            ((TextView) findViewById(R.id.textViewReceivers)).setText(String.format(getString(R.string.notification_send_new_to), receivers.join(", ")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNotification();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every tap of the send button; nothing stops a second tap while a post is pending.
     */
    private void sendNotification() {
        String mensagem = editTextMessage.getText().toString();
        // A whitespace-only message counts as empty; the subject may be empty.
        if (mensagem.trim().equals("")) {
            Toast.makeText(this, R.string.notification_send_new_empty, Toast.LENGTH_LONG).show();
            return;
        }

        boolean client = typeOfRequest.equals("CLIENT");
        // Exactly one receiver means single. For example [101] posts numSocioDestino 101 to
        // URL_POST_SEND_NOTIFICATION, and [101,102] posts socios [101,102] to the multiple URL.
        boolean single = receivers.length() == 1;
        String url = single ? Constants.URL_POST_SEND_NOTIFICATION : Constants.URL_POST_SEND_MULTIPLE_NOTIFICATION;
        // Each endpoint answers with a differently named flag; it is final so the handler can read
        // it.
        final String successKey = single ? "successSendNotificationToClientManager" : "successSendNotificationToMultipleClients";

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("mensagem", mensagem);
            jsonParams.put("assunto", editTextSubject.getText().toString());
            // The sender is the logged-in employee number, or an empty string when it is absent.
            jsonParams.put("numFuncionarioRemetente", prefs.getString("numFuncionario", ""));
            if (single) {
                // get(0) keeps the stored JSON type, number or string, in the body.
                jsonParams.put(client ? "numSocioDestino" : "numFuncionarioDestino", receivers.get(0));
            } else {
                jsonParams.put(client ? "socios" : "funcionarios", receivers);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        progressDialog = ProgressDialog.show(this, "", getString(R.string.wait_please_label));
        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
        // currentToken is static and shared by every request, so it is set right before this post.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.postJson(this, Constants.BASE_URL, url, entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressDialog.dismiss();
                // If decoding fails the text stays empty, the JSON parse throws, and the error
                // toast follows.
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject json = new JSONObject(stringResponse);
                    // Only a flag equal to 1 is success; a missing flag throws and ends at the
                    // error toast.
                    if (json.getInt(successKey) == 1) {
                        // Uses the application context because the activity finishes right after.
                        Toast.makeText(getApplicationContext(), R.string.notification_send_new_sent, Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached both for a flag other than 1 and for any parse error.
                Toast.makeText(getApplicationContext(), R.string.no_comunication_message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.no_comunication_message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
