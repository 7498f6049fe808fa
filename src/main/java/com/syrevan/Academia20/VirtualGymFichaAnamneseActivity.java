/*
 * Loads a member's anamnesis questions and answers from the server, shows them in a list whose
 * adapter edits them in place, and posts every answer back on save. onCreate reads the member
 * number from the intent, wires the save button and starts getFichaAnamnese. The load callback
 * fills fichaAnamnese, sorts it, builds the adapter over that same list and counts risk factors.
 * save() later reads the answers from that list. The static changed flag decides whether leaving
 * asks first. One ProgressBuilder serves both requests; each callback dismisses it, and onDestroy
 * dismisses it again.
 */
package com.syrevan.Academia20;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.CustomListViewFichaAnamneseAdapter;
import com.syrevan.Academia20.library.FichaAnamnese;
import com.syrevan.Academia20.library.ProgressBuilder;
import com.syrevan.Academia20.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A member's anamnesis form: one row per question, answered in place through
 * CustomListViewFichaAnamneseAdapter, with the count of risk factors on top. Leaving with unsaved
 * answers asks first.
 */
public class VirtualGymFichaAnamneseActivity extends CustomAppCompatActivity {

    /**
     * Set by the adapter when an answer is edited; cleared when the form is loaded or saved.
     */
    public static boolean changed = false;

    private Integer numSocio;
    private ProgressBuilder progressDialog;
    TextView textViewRiskFactor;
    ListView listViewFicha;
    TextView buttonSave;
    /**
     * Filled only by a successful load. The same list object is handed to the adapter, and both
     * calcRiskFator and save() read the answers from it.
     */
    private List<FichaAnamnese> fichaAnamnese = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ficha_anamnese);

        textViewRiskFactor = (TextView) findViewById(R.id.textViewRiskFactor);
        listViewFicha = (ListView) findViewById(R.id.listViewFicha);
        buttonSave = (TextView) findViewById(R.id.buttonSave);
        progressDialog = new ProgressBuilder(this, getString(R.string.VirtualGymTaskEditorActivity_21));

        // The extra is a string, not an int. A missing or non-numeric value throws here and the
        // screen does not open.
        numSocio = Integer.parseInt(getIntent().getExtras().getString("numSocio"));
        // The flag is static, so it outlives any single screen. It is reset so that a value left
        // by an earlier visit cannot trigger the leave prompt before anything is edited.
        changed = false;

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        getSupportActionBar().setTitle(R.string.ficha_anamnese_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getFichaAnamnese();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow goes through onBackPressed so it gets the same unsaved-changes prompt as
        // the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (!changed) {
            super.onBackPressed();
            return;
        }
        // Only reached with unsaved answers. "Yes" finishes without saving, while the empty "No"
        // listener just closes the dialog and stays.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.leave_without_save);
        builder.setMessage(R.string.leave_without_save_message);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.create().show();
    }

    @Override
    protected void onDestroy() {
        // Any exception from dismissing is swallowed so that super.onDestroy still runs.
        try {
            progressDialog.dismissProgressDialog();
        } catch (Exception e) {}
        super.onDestroy();
    }

    /**
     * Counts the risk-factor questions (answer type 9999) answered yes and shows the count.
     */
    public void calcRiskFator() {
        // Only answer rows of type 9999 holding "1" count; other types never count, whatever their
        // value. Example: risk rows answered "1", "0", "1" plus a text row holding "1" give 2.
        int riskFactors = 0;
        for (FichaAnamnese pergunta : fichaAnamnese) {
            for (FichaAnamnese.FichaAnamneseRespostas r : pergunta.respostas) {
                if (r.fk_idTipoPergunta == 9999 && r.resposta.equals("1"))
                    riskFactors++;
            }
        }
        // The count goes in as the integer argument of the localized format string.
        textViewRiskFactor.setText(String.format(getString(R.string.ficha_anamnese_risk), riskFactors));
    }

    private void getFichaAnamnese() {
        progressDialog.showProgressDialog();

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);

        // The token is re-read from preferences before every request. When none is stored, the
        // literal default "accessToken" is sent.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");

        RestClient.get("apiInquiries.php?method=getClientAnamnesis", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Dismissed first so the progress indicator closes on every path, including the
                // error dialogs below.
                progressDialog.dismissProgressDialog();
                try {
                    JSONObject jsonResponse = new JSONObject(new String(response, "UTF-8"));
                    // Any value other than 1 shows the communication error and leaves the current
                    // list as it was.
                    if (jsonResponse.getInt("successGetClientAnamnesis") != 1) {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        return;
                    }
                    // Cleared only after the success check, so a refused reply does not empty the
                    // form.
                    fichaAnamnese.clear();
                    JSONArray perguntas = jsonResponse.getJSONArray("getClientAnamnesis");
                    for (int i = 0; i < perguntas.length(); i++) {
                        JSONObject row = perguntas.getJSONObject(i);
                        // A missing key in any question or answer row throws JSONException. That
                        // aborts the rest of the load and goes to the error dialog below.
                        FichaAnamnese pergunta = new FichaAnamnese(row.getInt("idAnamnesePerguntas"), row.getString("pergunta"), row.getInt("order"));
                        JSONArray respostas = row.getJSONArray("respostas");
                        for (int j = 0; j < respostas.length(); j++) {
                            JSONObject r = respostas.getJSONObject(j);
                            // idAnamneseQuestionarioClientes is null until the member's form has
                            // been saved once.
                            pergunta.respostas.add(new FichaAnamnese.FichaAnamneseRespostas(r.getInt("fk_idTipoPergunta"), r.getInt("fk_idTipoAnamnese"),
                                    r.getInt("sexo"), r.isNull("idAnamneseQuestionarioClientes") ? null : r.getInt("idAnamneseQuestionarioClientes"),
                                    r.getInt("idAnamneseRespostas"), r.getString("placeHolder"), r.getString("resposta")));
                        }
                        fichaAnamnese.add(pergunta);
                    }
                    // Sorted with FichaAnamnese's own compareTo, so the order of the server's
                    // array does not decide the display order.
                    Collections.sort(fichaAnamnese);

                    // A new adapter is built on every load, over the same list object.
                    listViewFicha.setAdapter(new CustomListViewFichaAnamneseAdapter(VirtualGymFichaAnamneseActivity.this, fichaAnamnese, VirtualGymFichaAnamneseActivity.this));
                    calcRiskFator();
                    // A freshly loaded form counts as unchanged, so leaving right away asks
                    // nothing.
                    changed = false;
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

    /**
     * Sends every answer of the form; the server inserts the member's answers the first time and
     * updates them after.
     */
    private void save() {
        // Each answer row of each question becomes one flat entry carrying its question id. For
        // example, 2 questions with 3 and 1 answers send 4 entries.
        JSONObject jsonInput = new JSONObject();
        try {
            JSONArray respostas = new JSONArray();
            for (FichaAnamnese pergunta : fichaAnamnese) {
                for (FichaAnamnese.FichaAnamneseRespostas r : pergunta.respostas) {
                    JSONObject resposta = new JSONObject();
                    resposta.put("idAnamnesePerguntas", pergunta.idAnamnesePerguntas);
                    resposta.put("idAnamneseRespostas", r.idAnamneseRespostas);
                    // For a form never saved this value is null, and JSONObject.put with null
                    // removes the key. First-time entries are therefore sent without
                    // idAnamneseQuestionarioClientes.
                    resposta.put("idAnamneseQuestionarioClientes", r.idAnamneseQuestionarioClientes);
                    resposta.put("resposta", r.resposta);
                    respostas.put(resposta);
                }
            }
            jsonInput.put("numSocio", numSocio);
            jsonInput.put("respostas", respostas);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        progressDialog.showProgressDialog();
        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");

        // Posted as a UTF-8 JSON body to the base URL, with the method selected in the query
        // string.
        RestClient.postJson(this, Constants.BASE_URL, "apiInquiries.php?method=saveClientAnamnesis", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressDialog.dismissProgressDialog();
                try {
                    JSONObject jsonResponse = new JSONObject(new String(response, "UTF-8"));
                    // The flag is cleared before finishing because it is static and would
                    // otherwise carry over to the next time the form opens.
                    if (jsonResponse.getInt("successSaveClientAnamnesis") == 1) {
                        changed = false;
                        finish();
                    } else if (jsonResponse.has("message")) {
                        showAlertDialogMessage("Erro", jsonResponse.getString("message"));
                    } else {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }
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

    /**
     * A single-button alert whose "Ok" only closes it.
     */
    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // Replies that arrive while the screen is finishing show nothing.
        if (!isFinishing())
            builder.create().show();
    }
}
