/*
 * Fetches a member's latest physical-condition evaluation and lists its measures. onCreate reads
 * numSocio from the intent extras and starts the one request. A successful response fills the date
 * label and a plain list built by walking VirtualGymEditPhyEvalActivity's VALORES keys alongside
 * VALORES_LABELS. Every failure path dismisses the progress dialog and shows the same alert: an
 * HTTP error, a flag other than 1, malformed JSON or a decoding error.
 */
package com.syrevan.Academia20;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.ProgressBuilder;
import com.syrevan.Academia20.library.RestClient;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a member's physical-condition data: the measures of the latest evaluation.
 */
public class VirtualGymPhysicalCondictionData extends CustomAppCompatActivity {

    /**
     * The member whose evaluation is requested; it is sent as the numSocio query parameter.
     */
    private Integer numSocio;
    private ProgressBuilder progressDialog;
    TextView textViewDate;
    ListView listViewParameters;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.physical_condiction_data);

        textViewDate = (TextView) findViewById(R.id.textViewDate);
        listViewParameters = (ListView) findViewById(R.id.listViewParameters);
        // Shown when the request starts; it is dismissed in both callbacks and again in onDestroy.
        progressDialog = new ProgressBuilder(this, getString(R.string.VirtualGymTaskEditorActivity_21));

        // getExtras() must not be null, so the caller has to pass extras; a missing key reads as
        // 0.
        numSocio = getIntent().getExtras().getInt("numSocio");

        getSupportActionBar().setTitle(R.string.physical_condiction_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getLastPhysicalCondiction();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog still showing if the screen closes while loading; any exception is
        // ignored so destruction goes on.
        try {
            progressDialog.dismissProgressDialog();
        } catch (Exception e) {}
        super.onDestroy();
    }

    private void getLastPhysicalCondiction() {
        progressDialog.showProgressDialog();

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);

        // Mode 0 is MODE_PRIVATE, the same preferences file the other screens use for the token.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");

        RestClient.get(Constants.URL_GET_LAST_PHYSICALCONDICTION, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Dismissed first, so an alert never appears under the progress dialog.
                progressDialog.dismissProgressDialog();
                try {
                    JSONObject jsonResponse = new JSONObject(new String(response, "UTF-8"));
                    // Any flag other than 1 shows the alert, and the list stays empty.
                    if (jsonResponse.getInt("successGetLastPhysicConditionEvaluation") != 1) {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        return;
                    }
                    JSONObject evaluation = jsonResponse.getJSONObject("getLastPhysicConditionEvaluation");
                    textViewDate.setText(String.format(getString(R.string.physical_condiction_date), evaluation.getString("dataRegisto")));

                    // One line per measure, e.g. "Peso (kg): 79.8".
                    List<String> lines = new ArrayList<>();
                    JSONObject valores = evaluation.getJSONObject("valores");
                    // VALORES and VALORES_LABELS are read by the same index. Keys missing from
                    // valores are skipped, and rows follow VALORES order rather than the JSON
                    // order.
                    for (int i = 0; i < VirtualGymEditPhyEvalActivity.VALORES.length; i++) {
                        if (valores.has(VirtualGymEditPhyEvalActivity.VALORES[i]))
                            lines.add(getString(VirtualGymEditPhyEvalActivity.VALORES_LABELS[i]) + ": " + valores.getString(VirtualGymEditPhyEvalActivity.VALORES[i]));
                    }
                    listViewParameters.setAdapter(new ArrayAdapter<>(VirtualGymPhysicalCondictionData.this, android.R.layout.simple_list_item_1, lines));
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                progressDialog.dismissProgressDialog();
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        // The Ok button only closes the dialog.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // Android rejects a dialog on a closing activity, and a late response can arrive after the
        // user has left.
        if (!isFinishing())
            builder.create().show();
    }
}
