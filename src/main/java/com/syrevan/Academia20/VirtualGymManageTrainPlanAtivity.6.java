package com.syrevan.Academia20;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.RestClient;
import com.syrevan.Academia20.library.TrainingPlanConfigSingleton;
import com.syrevan.Academia20.library.TrainingPlanInfo;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymManageTrainPlanAtivity extends CustomAppCompatActivity {

    ArrayList<TrainingPlanConfigSingleton.Item> aux;

    int indexTiposPlanos = 0;

    ArrayList<TrainingPlanConfigSingleton.Item> tiposPlanos = new ArrayList<TrainingPlanConfigSingleton.Item>();
    HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> exercises = new HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>>();

    TrainingPlanInfo trainingPlanInfo;

    ProgressDialog progressDialog;

    JSONObject jsonResponseTemp;

    TrainingPlanConfigSingleton trainingPlanConfigSingleton = TrainingPlanConfigSingleton.getSingletonInstance();

    /**
     * Offers to create a plan type, either from a default alternative not yet used or as a
     * brand-new one; both paths start from the objectives and parameters of the type at
     * indexTiposPlanos.
     */
    private void replicateType() {
        final ArrayList<String> namestoValidate = new ArrayList<>();
        for (TrainingPlanConfigSingleton.Item item : tiposPlanos) {
            // Names are upper-cased so that a default alternative differing only in case from an
            // existing type is treated as already present.
            namestoValidate.add(item.desc.toUpperCase());
        }
        final ArrayList<String> tiposPlanosAux = new ArrayList<>();
        for (TrainingPlanConfigSingleton.Item alt : trainingPlanConfigSingleton.defaultPlanAlternatives) {
            if (!namestoValidate.contains(alt.desc.toUpperCase())) {
                tiposPlanosAux.add(alt.desc);
            }
        }
        // This entry must stay last: the click handler identifies it by position (size - 1), not
        // by text.
        tiposPlanosAux.add(getString(R.string.add_new_type_plan));
        final ArrayList<Integer> objectives = new ArrayList<>();
        // The lists are copied up front so that both the direct path and the dialog callback pass
        // the current type's objectives and parameters as they were when the chooser opened.
        objectives.addAll(tiposPlanos.get(indexTiposPlanos).objetives);
        final ArrayList<Integer> parameters = new ArrayList<>();
        parameters.addAll(tiposPlanos.get(indexTiposPlanos).parameters);
        // Only the "add new type" entry is left when every default alternative is already in use
        // (names compared case-insensitively), so the chooser is skipped and the new-type screen
        // opens directly.
        if (tiposPlanosAux.size() == 1) {
            Intent VirtualGymManageTrainPlanGeneralInfoAtivity1 = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class);
            VirtualGymManageTrainPlanGeneralInfoAtivity1.putExtra("type", 6);
            VirtualGymManageTrainPlanGeneralInfoAtivity1.putExtra("name", tiposPlanos.get(indexTiposPlanos).desc);
            VirtualGymManageTrainPlanGeneralInfoAtivity1.putExtra("objectives", objectives);
            VirtualGymManageTrainPlanGeneralInfoAtivity1.putExtra("parameters", parameters);
            VirtualGymManageTrainPlanGeneralInfoAtivity1.putExtra("namestoValidate", namestoValidate);
            startActivityForResult(VirtualGymManageTrainPlanGeneralInfoAtivity1, 10000);
        } else {
            // Create an alert dialog to allow the user to choose the plan type
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.choose_plan)
                    .setItems(tiposPlanosAux.toArray(new CharSequence[tiposPlanosAux.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // User can choose add a new plan type or to replicate an already existing plan type
                            if (which == tiposPlanosAux.size() - 1) {
                                // Add a new plan type
                                Intent VirtualGymManageTrainPlanGeneralInfoAtivity2 = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                                VirtualGymManageTrainPlanGeneralInfoAtivity2.putExtra("type", 6);
                                VirtualGymManageTrainPlanGeneralInfoAtivity2.putExtra("name", tiposPlanos.get(indexTiposPlanos).desc);
                                VirtualGymManageTrainPlanGeneralInfoAtivity2.putExtra("objectives", objectives);
                                VirtualGymManageTrainPlanGeneralInfoAtivity2.putExtra("parameters", parameters);
                                VirtualGymManageTrainPlanGeneralInfoAtivity2.putExtra("namestoValidate", namestoValidate);
                                startActivityForResult(VirtualGymManageTrainPlanGeneralInfoAtivity2, 10000);
                            } else {
                                // Replicate an existing plan type
                                ArrayList<TrainingPlanConfigSingleton.Item> aux = new ArrayList<>();
                                // The exercises of the currently selected type are deep-copied
                                // through clone() before addType runs, because the copies are then
                                // stored under indexTiposPlanos after addType and changePlanType
                                // may have moved it to the new type.
                                for (TrainingPlanConfigSingleton.Item item : exercises.get(indexTiposPlanos)) {
                                    aux.add(item.clone());
                                }
                                addType(tiposPlanosAux.get(which), objectives, parameters);
                                // This relies on addType having advanced indexTiposPlanos to the
                                // newly added type; otherwise it would overwrite the source type's
                                // exercises with their own clones.
                                exercises.put(indexTiposPlanos, aux);
                                changePlanType();
                            }

                        }
                    });
            builder.create().show();
        }
    }

    public void getTrainingPlan() {
        getTrainingPlan(trainingPlanInfo.id_planoTreino);
    }

    public void getTrainingPlan(Integer id_planoTreino) {
        getTrainingPlan(id_planoTreino, false);
    }

    /**
     * Loads a training plan from the server. With saveInTemporyArray true the response is only
     * held in jsonResponseTemp and a pre-defined-plan dialog is shown; otherwise it is processed
     * straight away.
     */
    public void getTrainingPlan(Integer id_planoTreino, final Boolean saveInTemporyArray) {

        progressDialog = ProgressDialog.show(this, getString(R.string.VirtualGymTrainingDataActivity_1), getString(R.string.VirtualGymTrainingDataActivity_2));

        RequestParams params = new RequestParams();
        params.put("fk_idPlanoTreino", id_planoTreino);

        SharedPreferences userInfo = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

        // The token is read into the shared RestClient field before every request; "accessToken"
        // is the fallback when no token was stored.
        RestClient.currentToken = userInfo.getString("accessToken", "accessToken");

        RestClient.get("apiTrainingPlan.php?method=getTrainingPlan", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                // If decoding fails the string stays empty, so the JSONObject constructor throws
                // and the generic error dialog is shown.
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                JSONObject jsonResponse;

                try {

                    jsonResponse = new JSONObject(stringResponse);

                    // Any value other than 1 is treated as failure; a missing key throws
                    // JSONException and reaches the generic error dialog.
                    Integer res = jsonResponse.getInt("successGetTrainingPlan");

                    if (res == 1) {

                        if (saveInTemporyArray) {
                            jsonResponseTemp = jsonResponse;

                            showAlertDialogPreDefAlert("");

                        } else {
                            processJson(jsonResponse, false);

                        }

                    } else {

                        // Check if there is some message that reports an error
                        if (jsonResponse.has("title") && jsonResponse.has("message"))
                            showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
                        else
                            showAlertDialogMessage(getString(R.string.VirtualGymTrainingPlanHistoryActivity_4), getString(R.string.VirtualGymTrainingPlanHistoryActivity_6));

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.VirtualGymTrainingPlanHistoryActivity_4), getString(R.string.VirtualGymTrainingPlanHistoryActivity_6));
                }

                // Dismiss is guarded because the activity may already be gone when the response
                // arrives, and dismissing a detached dialog can throw.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
                showAlertDialogMessage(getString(R.string.VirtualGymTrainingPlanHistoryActivity_4), getString(R.string.VirtualGymTrainingPlanHistoryActivity_6));
            }

        });
    }

    /**
     * Builds a group-class item: category is always 0 and tag "groupclasses". elementId,
     * observations, weekday and hour are optional and only set when present.
     */
    private TrainingPlanConfigSingleton.Item getGCFromJSON(JSONObject getPlanElementsRow) throws JSONException {

        TrainingPlanConfigSingleton.Item gc = new TrainingPlanConfigSingleton.Item(0, getPlanElementsRow.getInt("fk_idAtividadesGrupo"), getPlanElementsRow.getString("descricaoElemento"), "groupclasses");

        // Get id of the element
        if (getPlanElementsRow.has("elementId"))
            gc.elementId = getPlanElementsRow.getInt("elementId");

        // Get observations
        if (getPlanElementsRow.has("observacoes"))
            gc.observacoes = getPlanElementsRow.getString("observacoes");

        // Get elements other params
        if (getPlanElementsRow.has("diaSemana"))
            gc.otherParams.put("dia_semana", getPlanElementsRow.getString("diaSemana"));

        // Get elements other params
        if (getPlanElementsRow.has("horas"))
            gc.otherParams.put("hora", getPlanElementsRow.getString("horas"));

        return gc;

    }

    /**
     * Builds an exercise item. "prescriptionValues" is mandatory and a missing key throws; media,
     * imagePath, observations and materials are optional.
     */
    private TrainingPlanConfigSingleton.Item getExerciseFromJSON(JSONObject getPlanElementsRow) throws JSONException {

        TrainingPlanConfigSingleton.Item exercise = new TrainingPlanConfigSingleton.Item(getPlanElementsRow.getInt("exerciseMainCategory"), getPlanElementsRow.getInt("fk_idExercicios"), getPlanElementsRow.getString("descricaoElemento"), "exercise");

        // Get the element id
        if (getPlanElementsRow.has("elementId"))
            exercise.elementId = getPlanElementsRow.getInt("elementId");

        // Get the exercise media
        if (getPlanElementsRow.has("media")) {

            JSONArray media = getPlanElementsRow.getJSONArray("media");

            // Only the first media entry is used
            if (media.length() > 0) {
                if (media.getJSONObject(0).has("imageDetails")) {
                    JSONObject imageDetails = media.getJSONObject(0).getJSONObject("imageDetails");
                    if (imageDetails.has("s3Filepath"))
                        exercise.otherParams.put("s3Filepath", imageDetails.getString("s3Filepath"));
                }
            }

        }

        // A direct image path overrides the media image
        if (getPlanElementsRow.has("imagePath"))
            exercise.otherParams.put("s3Filepath", getPlanElementsRow.getString("imagePath"));

        // Get the exercise sub items (preset parameters values)
        exercise.subItems = new ArrayList<>();

        // Each prescribed value becomes a sub item keyed by its parameter id, with the prescribed
        // value kept as a string in result.
        JSONArray prescriptionValues = getPlanElementsRow.getJSONArray("prescriptionValues");

        for (int i = 0; i < prescriptionValues.length(); i++) {

            JSONObject prescriptionValuesRow = prescriptionValues.getJSONObject(i);

            TrainingPlanConfigSingleton.Item value = new TrainingPlanConfigSingleton.Item(0, prescriptionValuesRow.getInt("fk_idParametrosPrescricaoTreino"), prescriptionValuesRow.getString("parametro"));

            value.result = prescriptionValuesRow.getString("valorPrescrito");

            exercise.subItems.add(value);

        }

        // Get exercise observations
        if (getPlanElementsRow.has("observacoes"))
            exercise.observacoes = getPlanElementsRow.getString("observacoes");

        // Get exercise associated materials
        if (getPlanElementsRow.has("materials")) {

            JSONArray materials = getPlanElementsRow.getJSONArray("materials");

            for (int i = 0; i < materials.length(); i++) {

                JSONObject materialsRow = materials.getJSONObject(i);

                exercise.materials.add(materialsRow.getInt("fk_idMateriaisTreino"));

            }

        }

        return exercise;

    }

    /**
     * Builds a set item. Unlike exercises, "setGlobalParameters", "observacoes", the round fields
     * and "setElementsList" are all required and throw when absent.
     */
    private TrainingPlanConfigSingleton.Item getSetFromJSON(JSONObject getPlanElementsRow) throws JSONException {

        TrainingPlanConfigSingleton.Item exercise = new TrainingPlanConfigSingleton.Item(0, getPlanElementsRow.getInt("fk_idConjuntosTreino"), getPlanElementsRow.getString("descricaoElemento"), "set");

        // Get the element id
        if (getPlanElementsRow.has("elementId"))
            exercise.elementId = getPlanElementsRow.getInt("elementId");

        // Get the set global parameters (objectives and parameters of the plan available in the set)
        JSONObject setGlobalParameters = getPlanElementsRow.getJSONObject("setGlobalParameters");
        JSONArray objetivesArray = setGlobalParameters.getJSONArray("objetives");
        ArrayList<Integer> objetives = new ArrayList<>();
        for (int i = 0; i < objetivesArray.length(); i++) {
            objetives.add(objetivesArray.getInt(i));
        }
        JSONArray globalParameters = setGlobalParameters.getJSONArray("globalParameters");
        ArrayList<Integer> parameters = new ArrayList<>();
        for (int i = 0; i < globalParameters.length(); i++) {
            parameters.add(globalParameters.getInt(i));
        }

        // Set the global parameters
        exercise.objetives = objetives;
        exercise.parameters = parameters;

        // Get the set observations
        exercise.observacoes = getPlanElementsRow.getString("observacoes");

        // Number of rounds
        exercise.nRondas = getPlanElementsRow.getString("numRondas").equals("null") ? 0 : getPlanElementsRow.getInt("numRondas");

        // Round duration
        exercise.durRondas = getPlanElementsRow.getString("tempoRonda").equals("null") ? 0 : getPlanElementsRow.getInt("tempoRonda");

        // Rounds intervals
        exercise.intRondas = getPlanElementsRow.getString("intervaloDescanso").equals("null") ? 0 : getPlanElementsRow.getInt("intervaloDescanso");

        // Get set exercises (its sub items)
        exercise.subItems = new ArrayList<>();

        // This local array shadows the exercises field; only set sub-elements are read here.
        JSONArray exercises = getPlanElementsRow.getJSONArray("setElementsList");

        for (int i = 0; i < exercises.length(); i++) {

            JSONObject exercisesRow = exercises.getJSONObject(i);

            // Only "exercise" and "groupClass" tags are kept; sub-elements with any other tag are
            // silently dropped.
            if (exercisesRow.getString("elementTag").equals("exercise")) {

                TrainingPlanConfigSingleton.Item aux = getExerciseFromJSON(exercisesRow);

                // Each child records the id of its enclosing set through idConjunto.
                aux.idConjunto = exercise.id;

                exercise.subItems.add(aux);

            } else if (exercisesRow.getString("elementTag").equals("groupClass")) {

                TrainingPlanConfigSingleton.Item aux = getGCFromJSON(exercisesRow);

                aux.idConjunto = exercise.id;

                exercise.subItems.add(aux);

            }

        }

        return exercise;

    }

    /**
     * Any exception while building or showing the dialog is swallowed, so calls made after the
     * activity has finished do not crash.
     */
    private void showAlertDialogMessage(String title, String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int id) {
                        }
                    });
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
        }
    }

}
