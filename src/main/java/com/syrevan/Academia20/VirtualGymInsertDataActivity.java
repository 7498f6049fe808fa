/*
 * Records a new value of one evolution parameter for an exercise of a member's plan, and lets
 * earlier values be browsed, corrected or deleted. onCreate reads the exercise and plan
 * identifiers from the intent, binds a spinner over parameters and calls loadHistoric.
 * loadHistoric rebuilds that list from the server and displays the selected parameter's values
 * through showHistoric. addRegist, updatRegisteredData and deleteRegisteredData only build JSON
 * bodies and hand them to saveRequest. On success saveRequest reloads everything, so the list
 * always reflects the server after a change. The progressDialog field is replaced on each request
 * and dismissed by that request's callbacks.
 */
package com.syrevan.Academia20;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.CustomListViewHistoricByParameter;
import com.syrevan.Academia20.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a value of one evolution parameter (load, repetitions, distance...) of an exercise of
 * the member's plan, and lists what was registered before for the chosen parameter, where the
 * adapter lets each value be corrected (updatRegisteredData) or deleted (deleteRegisteredData).
 *
 * GET api.php?method=getHistoricOfEvolutionsByParameter (numSocio, idExercicio,
 * exerciseMainCategory, tipoPlanoTreino, numFuncionario). Answer:
 * successGetHistoricOfEvolutionsByParameter (1 = success), getHistoricOfEvolutionsByParameter
 * [{idEvolucoesTreino, descricaoEvolucao, abreviatura, registos [{idRegisto, registo, dataRegisto
 * (yyyy-MM-dd)}] newest first}], one entry per parameter of the exercise.
 * A new value goes to the endpoint of the plan type (addBodyBuildingEvolutions,
 * addFunctionalTrainingEvolutions or addCardioEvolutions); corrections to
 * updateRegistInHistoricOfEvolutions, deletions to deleteRegistInHistoricOfEvolutions.
 */
public class VirtualGymInsertDataActivity extends CustomAppCompatActivity {

    /**
     * One registered value of the parameter shown.
     */
    public static class ListViewItem {
        /**
         * Server id of the value; corrections and deletions identify the value by it alone.
         */
        public Integer idRegisto;
        public String valorRegisto;
        /**
         * Not from the value row: copied from the parameter's abreviatura when the list is built.
         */
        public String unidadeRegisto;
        public String dataRegisto;

        public ListViewItem(Integer idRegisto, String valorRegisto, String unidadeRegisto, String dataRegisto) {
            this.idRegisto = idRegisto;
            this.valorRegisto = valorRegisto;
            this.unidadeRegisto = unidadeRegisto;
            this.dataRegisto = dataRegisto;
        }
    }

    /**
     * One evolution parameter of the exercise with its registered values; the spinner shows
     * toString.
     */
    private static class Parameter {
        Integer idEvolucoesTreino;
        String descricaoEvolucao;
        String abreviatura;
        /**
         * Filled in the order the server returns the values.
         */
        List<ListViewItem> registos = new ArrayList<>();

        @Override
        public String toString() {
            return descricaoEvolucao;
        }
    }

    private String numSocio;
    private String nomeExercicio;
    private String idExercicio;
    private String tipoPlanoTreino;
    private String sequence;
    private Integer id_planoTreino;
    private Integer exerciseMainCategory;
    /**
     * Read with getChar, so it is the zero char when the extra is absent.
     */
    private char plano;

    private SharedPreferences prefs;
    private Spinner spinnerParameter;
    private EditText editTextValue;
    private TextView textViewUnit;
    private TextView textViewNoRegists;
    private ListView listViewHistoric;
    private ProgressDialog progressDialog;

    /**
     * The spinner adapter holds this same list object. It must be changed in place and followed by
     * notifyDataSetChanged; replacing the reference would leave the spinner showing the old list.
     */
    private ArrayList<Parameter> parameters = new ArrayList<>();
    private ArrayAdapter<Parameter> parametersAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.insert_data);

        prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

        Bundle b = getIntent().getExtras();
        nomeExercicio = b.getString("nomeExercicio");
        // Serializable extras cast to Integer; an absent extra gives null, which is then sent as
        // is.
        id_planoTreino = (Integer) b.getSerializable("id_planoTreino");
        exerciseMainCategory = (Integer) b.getSerializable("exerciseMainCategory");
        idExercicio = b.getString("idExercicio");
        numSocio = b.getString("numSocio");
        tipoPlanoTreino = b.getString("tipoPlanoTreino");
        plano = b.getChar("plano");
        sequence = b.getString("sequence");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.insert_data_title);

        ((TextView) findViewById(R.id.textViewExerciseName)).setText(nomeExercicio);
        spinnerParameter = findViewById(R.id.spinnerParameter);
        editTextValue = findViewById(R.id.editTextValue);
        textViewUnit = findViewById(R.id.textViewUnit);
        textViewNoRegists = findViewById(R.id.textViewNoRegists);
        listViewHistoric = findViewById(R.id.listViewHistoric);

        // Dropdown rows show each Parameter's toString, which is its description.
        parametersAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, parameters);
        spinnerParameter.setAdapter(parametersAdapter);
        spinnerParameter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection change rebuilds the value list and the unit label for that
                // parameter.
                showHistoric(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ((Button) findViewById(R.id.buttonSaveValue)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addRegist();
            }
        });

        loadHistoric();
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
     * Fetches the parameters of the exercise with their values and shows the one selected before
     * (the first on the first load).
     */
    private void loadHistoric() {
        // Overwrites the field, so only the dialog of the latest request is referenced.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.wait_please_label));

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        params.put("idExercicio", idExercicio);
        params.put("exerciseMainCategory", exerciseMainCategory);
        params.put("tipoPlanoTreino", tipoPlanoTreino);
        // An empty string is sent when no employee number is stored.
        params.put("numFuncionario", prefs.getString("numFuncionario", ""));

        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get(Constants.URL_GET_HISTORIC_OF_EVOLUTIONS_BY_PARAMETER, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressDialog.dismiss();
                // If decoding fails, the empty string makes the JSONObject constructor below
                // throw, which ends in the communication toast.
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject json = new JSONObject(stringResponse);
                    if (json.getInt("successGetHistoricOfEvolutionsByParameter") != 1) {
                        Toast.makeText(getApplicationContext(), R.string.no_comunication_message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Cleared only after the success check, so a refused reply keeps the
                    // parameters already shown.
                    parameters.clear();
                    JSONArray rows = json.getJSONArray("getHistoricOfEvolutionsByParameter");
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        Parameter parameter = new Parameter();
                        parameter.idEvolucoesTreino = row.getInt("idEvolucoesTreino");
                        parameter.descricaoEvolucao = row.getString("descricaoEvolucao");
                        parameter.abreviatura = row.getString("abreviatura");
                        JSONArray registos = row.getJSONArray("registos");
                        for (int j = 0; j < registos.length(); j++) {
                            JSONObject registo = registos.getJSONObject(j);
                            parameter.registos.add(new ListViewItem(registo.getInt("idRegisto"), registo.getString("registo"),
                                    parameter.abreviatura, registo.getString("dataRegisto")));
                        }
                        parameters.add(parameter);
                    }
                    parametersAdapter.notifyDataSetChanged();

                    // The spinner does not call its listener again when the selection stays the
                    // same, so the list is refreshed here.
                    int position = spinnerParameter.getSelectedItemPosition();
                    // The position is -1 when nothing is selected, or past the end when the new
                    // list is shorter. Both fall back to 0. Example: position 2 was selected and
                    // the server now returns 2 parameters, so the first is shown.
                    if (position < 0 || position >= parameters.size())
                        position = 0;
                    showHistoric(position);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.no_comunication_message, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.no_comunication_message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showHistoric(int position) {
        // Reached with an empty parameter list (position 0). Only the "no values" text is shown;
        // the unit and the old list stay as they were.
        if (position >= parameters.size()) {
            textViewNoRegists.setVisibility(View.VISIBLE);
            return;
        }
        Parameter parameter = parameters.get(position);
        textViewUnit.setText(parameter.abreviatura);
        // A new adapter over the parameter's own registos list on each call.
        listViewHistoric.setAdapter(new CustomListViewHistoricByParameter(this, parameter.registos));
        textViewNoRegists.setVisibility(parameter.registos.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Sends the typed value of the selected parameter to the endpoint of the plan type.
     */
    private void addRegist() {
        String valor = editTextValue.getText().toString();
        int position = spinnerParameter.getSelectedItemPosition();
        // Rejects an empty field or a missing selection. Any other text is sent as typed, without
        // a numeric check.
        if (valor.equals("") || position < 0 || position >= parameters.size()) {
            Toast.makeText(this, R.string.historic_by_parameter_adapter_3, Toast.LENGTH_LONG).show();
            return;
        }

        String url;
        String successKey;
        // The plan type picks both the endpoint and the key that marks success in the reply. Any
        // type other than the two constants goes to the cardio endpoint.
        if (tipoPlanoTreino.equals(Constants.TIPO_PLANO_MUSCULACAO)) {
            url = Constants.EVOLUTION_BODYBUILDING_URL;
            successKey = "successAddBodyBuildingEvolutions";
        } else if (tipoPlanoTreino.equals(Constants.TIPO_PLANO_TREINO_FUNCIONAL)) {
            url = Constants.EVOLUTION_FUNCTIONALTRAINING_URL;
            successKey = "successAddFunctionalTrainingEvolutions";
        } else {
            url = Constants.EVOLUTION_CARDIO_URL;
            successKey = "successAddCardioEvolutions";
        }

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("numSocio", numSocio);
            jsonParams.put("id_planoTreino", id_planoTreino);
            // Converted to a String because JSONObject has no char overload; a raw char would be
            // widened to int and sent as its code number.
            jsonParams.put("plano", String.valueOf(plano));
            jsonParams.put("sequencia", sequence);
            jsonParams.put("idExercicio", idExercicio);
            jsonParams.put("idEvolucoesTreino", parameters.get(position).idEvolucoesTreino);
            jsonParams.put("registo", valor);
            jsonParams.put("numFuncionario", prefs.getString("numFuncionario", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        saveRequest(url, jsonParams, successKey);
    }

    /**
     * Called by CustomListViewHistoricByParameter with the corrected value of a registered one.
     */
    public void updatRegisteredData(Integer idRegisto, String value) {
        JSONObject jsonParams = new JSONObject();
        try {
            // Only the value id, the new text and the employee number are sent; the parameter and
            // exercise are not.
            jsonParams.put("idRegisto", idRegisto);
            jsonParams.put("registo", value);
            jsonParams.put("numFuncionario", prefs.getString("numFuncionario", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        saveRequest(Constants.URL_UPDATE_REGIST_IN_HISTORIC_OF_EVOLUTIONS, jsonParams, "successUpdateRegistInHistoricOfEvolutions");
    }

    /**
     * Called by CustomListViewHistoricByParameter once the deletion is confirmed.
     */
    public void deleteRegisteredData(Integer idRegisto) {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("idRegisto", idRegisto);
            jsonParams.put("numFuncionario", prefs.getString("numFuncionario", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This URL is composed by appending the method query to the training-plan URL, whereas the
        // other requests use URL constants as they are.
        saveRequest(Constants.TRAINING_PLAN_URL + "?method=deleteRegistInHistoricOfEvolutions", jsonParams, "successDeleteRegistInHistoricOfEvolutions");
    }

    /**
     * Posts a change and, when the answer's success key is 1, clears the typed value and loads the
     * values again.
     */
    private void saveRequest(String url, JSONObject jsonParams, final String successKey) {
        // Shared by add, correct and delete; the caller decides the endpoint and which reply key
        // means success.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.saving_train_data_progress_message));

        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
        // The token is re-read from preferences before every post; the literal default
        // "accessToken" is used when none is stored.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.postJson(this, Constants.BASE_URL, url, entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressDialog.dismiss();
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject json = new JSONObject(stringResponse);
                    // A missing success key throws, and any value other than 1 falls through. Both
                    // end in the error toast below; the early return on success skips it.
                    if (json.getInt(successKey) == 1) {
                        // The field is also cleared after a correction or deletion, even though
                        // those do not read it.
                        editTextValue.setText("");
                        // Reloading refreshes every parameter and keeps the current spinner
                        // position when it is still valid, so the change just made shows in the
                        // list.
                        loadHistoric();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Toast.makeText(getApplicationContext(), R.string.error_saving_train_data_toast_message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.error_saving_train_data_toast_message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
