package com.syrevan.Academia20;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.ProgressBuilder;
import com.syrevan.Academia20.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a member's physical evaluation, edits one, or starts a new one from an old one
 * ("newFromOld"). The form holds the evaluation type, the measures and the texts; the list screen
 * shows the saved result when it resumes.
 */
public class VirtualGymEditPhyEvalActivity extends CustomAppCompatActivity {

    /**
     * The measures of an evaluation, as keys of its "valores" object, and their labels.
     * VirtualGymPhysicalCondictionData shows the same ones.
     */
    public static final String[] VALORES = {"peso", "altura", "massa_gorda", "massa_muscular"};
    public static final int[] VALORES_LABELS = {R.string.valor_peso, R.string.valor_altura, R.string.valor_massa_gorda, R.string.valor_massa_muscular};

    private Integer numSocio;
    /**
     * The evaluation whose values fill the form. It is null for "new"; for "newFromOld" it is the
     * old evaluation, which is copied but not changed.
     */
    private Integer idAvaliacaoFisica;
    private Integer tipoAvaliacaoFisica;
    /**
     * True for "new" and "newFromOld": the form is saved as a new evaluation.
     */
    private boolean newEvaluation;
    private ProgressBuilder progressDialog;

    TextView textViewDate;
    Spinner spinnerType;
    LinearLayout linearLayoutValores;
    EditText editTextObs;
    EditText editTextRecomendacoes;
    EditText editTextNotas;
    TextView textViewNextDate;
    TextView buttonSave;

    private List<Integer> idsTipos = new ArrayList<>();
    private EditText[] editTextValores = new EditText[VALORES.length];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_phy_eval);

        textViewDate = (TextView) findViewById(R.id.textViewDate);
        spinnerType = (Spinner) findViewById(R.id.spinnerType);
        linearLayoutValores = (LinearLayout) findViewById(R.id.linearLayoutValores);
        editTextObs = (EditText) findViewById(R.id.editTextObs);
        editTextRecomendacoes = (EditText) findViewById(R.id.editTextRecomendacoes);
        editTextNotas = (EditText) findViewById(R.id.editTextNotas);
        textViewNextDate = (TextView) findViewById(R.id.textViewNextDate);
        buttonSave = (TextView) findViewById(R.id.buttonSave);
        progressDialog = new ProgressBuilder(this, getString(R.string.VirtualGymTaskEditorActivity_21));

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < VALORES.length; i++) {
            View vi = inflater.inflate(R.layout.edit_phy_eval_row, linearLayoutValores, false);
            ((TextView) vi.findViewById(R.id.textViewDesc)).setText(VALORES_LABELS[i]);
            editTextValores[i] = (EditText) vi.findViewById(R.id.editTextAnswer);
            linearLayoutValores.addView(vi);
        }

        Bundle b = getIntent().getExtras();
        numSocio = b.getInt("numSocio");
        newEvaluation = b.containsKey("new") || b.containsKey("newFromOld");
        if (b.containsKey("idAvaliacaoFisica")) {
            idAvaliacaoFisica = b.getInt("idAvaliacaoFisica");
            tipoAvaliacaoFisica = b.getInt("tipoAvaliacaoFisica");
            editTextObs.setText(b.getString("obj"));
            editTextRecomendacoes.setText(b.getString("ati"));
            editTextNotas.setText(b.getString("notes"));
            textViewNextDate.setText(b.getString("nextDate"));
        }

        // Only an edit keeps the evaluation's own date; a new one is dated today.
        String date = b.containsKey("dataAvaliacao") ? b.getString("dataAvaliacao") : new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        textViewDate.setText(String.format(getString(R.string.edit_phy_eval_date), date));

        textViewNextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                new DatePickerDialog(VirtualGymEditPhyEvalActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        textViewNextDate.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        getSupportActionBar().setTitle(newEvaluation ? R.string.edit_phy_eval_title_new : R.string.edit_phy_eval_title_edit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getPhysicalEvaluationTypes();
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
        try {
            progressDialog.dismissProgressDialog();
        } catch (Exception e) {}
        super.onDestroy();
    }

    /**
     * Loads the evaluation types for the spinner, then the measures of the evaluation in
     * idAvaliacaoFisica when there is one.
     */
    private void getPhysicalEvaluationTypes() {
        progressDialog.showProgressDialog();
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");

        RestClient.get("apiPhysicalEvaluation.php?method=getPhysicalEvaluationTypes", new RequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressDialog.dismissProgressDialog();
                try {
                    JSONObject jsonResponse = new JSONObject(new String(response, "UTF-8"));
                    if (jsonResponse.getInt("successGetPhysicalEvaluationTypes") != 1) {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        return;
                    }
                    List<String> descTipos = new ArrayList<>();
                    JSONArray tipos = jsonResponse.getJSONArray("getPhysicalEvaluationTypes");
                    for (int i = 0; i < tipos.length(); i++) {
                        idsTipos.add(tipos.getJSONObject(i).getInt("idTiposAvaliacaoFisica"));
                        descTipos.add(tipos.getJSONObject(i).getString("descricao"));
                    }
                    spinnerType.setAdapter(new ArrayAdapter<>(VirtualGymEditPhyEvalActivity.this, R.layout.spinner_item, descTipos));
                    if (tipoAvaliacaoFisica != null && idsTipos.contains(tipoAvaliacaoFisica))
                        spinnerType.setSelection(idsTipos.indexOf(tipoAvaliacaoFisica));

                    // Saving needs the types, so it is offered only once they are loaded.
                    buttonSave.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            save();
                        }
                    });

                    if (idAvaliacaoFisica != null)
                        getPhysicalEvaluationById();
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
     * Fills the measures from the evaluation being edited or copied; the texts come from the
     * extras.
     */
    private void getPhysicalEvaluationById() {
        progressDialog.showProgressDialog();

        RequestParams params = new RequestParams();
        params.put("idAvaliacaoFisica", idAvaliacaoFisica);

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");

        RestClient.get("apiPhysicalEvaluation.php?method=getPhysicalEvaluationById", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressDialog.dismissProgressDialog();
                try {
                    JSONObject jsonResponse = new JSONObject(new String(response, "UTF-8"));
                    if (jsonResponse.getInt("successGetPhysicalEvaluationById") != 1) {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        return;
                    }
                    JSONObject valores = jsonResponse.getJSONObject("getPhysicalEvaluationById").getJSONObject("valores");
                    for (int i = 0; i < VALORES.length; i++) {
                        if (valores.has(VALORES[i]))
                            editTextValores[i].setText(valores.getString(VALORES[i]));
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
     * Sends the form with addPhysicalEvaluation, or with updatePhysicalEvaluation when an existing
     * evaluation is edited, and closes the screen on success.
     */
    private void save() {
        final String method = newEvaluation ? "addPhysicalEvaluation" : "updatePhysicalEvaluation";
        JSONObject jsonInput = new JSONObject();
        try {
            jsonInput.put("numSocio", numSocio);
            if (!newEvaluation)
                jsonInput.put("idAvaliacaoFisica", idAvaliacaoFisica);
            jsonInput.put("fk_idTiposAvaliacaoFisica", idsTipos.get(spinnerType.getSelectedItemPosition()));
            jsonInput.put("observacoes", editTextObs.getText().toString());
            jsonInput.put("recomendacoes", editTextRecomendacoes.getText().toString());
            jsonInput.put("notas", editTextNotas.getText().toString());
            jsonInput.put("proximaAvaliacao", textViewNextDate.getText().toString());
            // Measures left empty are not sent.
            JSONObject valores = new JSONObject();
            for (int i = 0; i < VALORES.length; i++) {
                if (editTextValores[i].getText().length() > 0)
                    valores.put(VALORES[i], editTextValores[i].getText().toString());
            }
            jsonInput.put("valores", valores);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        progressDialog.showProgressDialog();
        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");

        RestClient.postJson(this, Constants.BASE_URL, "apiPhysicalEvaluation.php?method=" + method, entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressDialog.dismissProgressDialog();
                try {
                    JSONObject jsonResponse = new JSONObject(new String(response, "UTF-8"));
                    // The flag is named after the method, e.g. successAddPhysicalEvaluation.
                    if (jsonResponse.getInt("success" + method.substring(0, 1).toUpperCase() + method.substring(1)) == 1) {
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
        if (!isFinishing())
            builder.create().show();
    }
}
