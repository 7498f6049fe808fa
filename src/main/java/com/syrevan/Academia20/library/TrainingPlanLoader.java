/*
 * Fetches one member's training plan from the web service and turns the JSON answer into the
 * exercise model that the list screens read. loadTrainingPlan sends the GET with the staff number
 * and token taken from the preferences; onSuccess decodes the body, checks the success flag and
 * hands the object to readPlan, which fills the shared plan list, the static openPlans and the
 * preferences. The observer gets initPlan(true, letter) after a full parse, and initPlan(false,
 * 'A') through failed on a transport error, a refused answer or a JSON or date parse error.
 * Because openPlans is static, every reader in the process sees the letters last read.
 */
package com.syrevan.Academia20.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.Academia20.R;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one training plan of a member for the exercise list. It rebuilds the ListaPlanoTreino
 * singleton (exercises of every plan letter, group classes under 'Z', the finish-time
 * evolutions), refills openPlans, stores the member's header values in the preferences and then
 * calls the observer with the letter to show first.
 *
 * GET api.php?method=getTrainingPlanOfClient with numSocio, id_planoTreino and numFuncionario.
 * Answer: successGetTrainingPlanOfClient (1 = success), clientInfo {numEsquema, inicioPlano,
 * fimPlano (yyyy-MM-dd), massa_gorda (number or "---"), idade, sexo ("M"/"F"), dataDeNascimento
 * (dd-MM-yyyy)}, plans ["A", ...], openPlans ["A", ...], exercises [...], groupClasses [...],
 * finalizationEvolutions [...] (keys as read below; text values should be "" rather than null).
 */
public class TrainingPlanLoader {

    /**
     * Told how a load ended; the letter matters only when success is true, since failed always
     * passes 'A'.
     */
    public interface Observer {
        void initPlan(Boolean success, char newPlan);
    }

    /**
     * Letters of the plans whose training has been started and not yet finished.
     */
    public static ArrayList<String> openPlans = new ArrayList<>();

    private Activity activity;
    private Observer observer;

    public TrainingPlanLoader(Activity activity, Observer observer) {
        this.activity = activity;
        this.observer = observer;
    }

    /**
     * Returns at once; the outcome arrives later through the observer. numFuncionario is sent as
     * an empty string when none is stored.
     */
    public void loadTrainingPlan(int numSocio, Integer id_planoTreino) {
        SharedPreferences prefs = activity.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        params.put("id_planoTreino", id_planoTreino);
        params.put("numFuncionario", prefs.getString("numFuncionario", ""));

        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get(Constants.TRAINING_PLAN_URL + "?method=getTrainingPlanOfClient", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                char newPlan;
                try {
                    JSONObject json = new JSONObject(stringResponse);
                    // Any flag other than 1 counts as refused; a missing flag throws JSONException
                    // and also ends in failed.
                    if (json.getInt("successGetTrainingPlanOfClient") != 1) {
                        failed();
                        return;
                    }
                    // Changes readPlan made before throwing (plan list, openPlans) are not rolled
                    // back when it fails.
                    newPlan = readPlan(json);
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                    failed();
                    return;
                }
                // Called after the catch so that an exception thrown by the observer is not taken
                // for a parse error and reported a second time through failed.
                observer.initPlan(true, newPlan);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                failed();
            }
        });
    }

    private void failed() {
        // The toast is skipped for a closing activity, but the observer is told in both cases.
        if (!activity.isFinishing()) {
            Toast.makeText(activity, R.string.no_comunication_message, Toast.LENGTH_LONG).show();
        }
        observer.initPlan(false, 'A');
    }

    /**
     * Fills the singleton, openPlans and the preferences from the answer and returns the letter
     * to show first: the first open plan, else the first plan, else 'A'.
     */
    private char readPlan(JSONObject json) throws JSONException, ParseException {
        ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
        ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
        // Finish times come as yyyy-MM-dd HH:mm:ss; a value in another shape throws ParseException
        // and fails the whole load.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        JSONArray exercises = json.getJSONArray("exercises");
        for (int i = 0; i < exercises.length(); i++) {
            JSONObject row = exercises.getJSONObject(i);
            // Only the first character of plano is kept, so "A" and "AB" both file the exercise
            // under A.
            char plano = row.getString("plano").charAt(0);
            String tipo = row.getString("tipo");
            String nome = row.getString("nome");
            String sequencia = row.getString("sequencia");
            // Required keys use getString and abort the load when absent; optional ones use
            // optString with the default given.
            String figura = row.optString("figura", "");
            String especificacao = row.optString("especificacao", "");
            String idExercicio = row.getString("idExercicio");
            String musculoAgonista = row.optString("musculoAgonista", "");
            String observacoes = row.optString("observacoes", "");

            SubPlanoTreino exercicio;
            // tipo selects the model class and its own set of prescribed and registered fields;
            // arguments are positional, so a swapped pair such as carga and repeticoes would land
            // under the wrong getter without any error.
            if (tipo.equals(Constants.CLASS_PLANO_MUSCULACAO)) {
                exercicio = new Musculacao(plano, nome, sequencia, row.optString("series", ""), row.optString("carga", ""), row.optString("repeticoes", ""),
                        row.optString("intervalo", ""), figura, especificacao, idExercicio, musculoAgonista, row.optString("idExercicioAlongamento", ""),
                        row.optString("numeroMaquina", "0"), observacoes, row.optString("regCarga", ""), row.optString("regCargaRM", ""));
            } else if (tipo.equals(Constants.CLASS_PLANO_TREINO_FUNCIONAL)) {
                exercicio = new TreinoFuncional(plano, nome, sequencia, row.optString("series", ""), row.optString("carga", ""), row.optString("repeticoes", ""),
                        row.optString("intervalo", ""), row.optString("tempo", ""), figura, especificacao, idExercicio, musculoAgonista, observacoes,
                        row.optString("regCarga", ""), row.optString("regRepeticoes", ""));
            } else if (tipo.equals(Constants.CLASS_PLANO_CARDIO)) {
                exercicio = new CardioFitness(plano, nome, sequencia, row.optString("tempo", ""), row.optString("velocidade", ""), row.optString("inclinacaoNivel", ""),
                        row.optString("fct", ""), figura, especificacao, idExercicio, observacoes, row.optString("regDistancia", ""),
                        row.optString("regCalorias", ""), row.optString("regFrequenciaCardiaca", ""));
            } else if (tipo.equals(Constants.CLASS_PLANO_ALONGAMENTOS)) {
                exercicio = new Alongamentos(plano, nome, sequencia, row.optString("series", ""), row.optString("tempo", ""), figura, especificacao,
                        idExercicio, musculoAgonista, observacoes);
            } else {
                // Rows of any other type are dropped whole, before ids, records or images are
                // read.
                continue;
            }

            // id_planoExercicio and exerciseMainCategory are set only when present; a present but
            // non-numeric value throws JSONException.
            if (row.has("id_planoExercicio"))
                exercicio.setId_planoExercicio(row.getInt("id_planoExercicio"));
            if (row.has("exerciseMainCategory"))
                exercicio.exerciseMainCategory = row.getInt("exerciseMainCategory");
            exercicio.imageUrl = row.optString("imagem", "");
            exercicio.setVideo(row.optString("video", ""));
            // Only 1 marks the exercise finished; 0, a missing key or any other number leaves it
            // open.
            exercicio.setFinalizado(row.optInt("finalizado", 0) == 1);
            String dataFinalizado = row.optString("dataFinalizado", "");
            // org.json's optString gives the text "null" for a JSON null, so both that and an
            // empty value mean no finish date.
            if (!dataFinalizado.equals("") && !dataFinalizado.equals("null"))
                exercicio.setDatafinalizado(dateFormat.parse(dataFinalizado));

            // optJSONArray returns null when the key is missing or not an array, and then the
            // exercise gets no last records.
            JSONArray lastRecord = row.optJSONArray("lastRecord");
            if (lastRecord != null) {
                for (int j = 0; j < lastRecord.length(); j++) {
                    JSONObject record = lastRecord.getJSONObject(j);
                    exercicio.addLastRecord(new SubPlanoTreino.Record(record.getInt("id"), record.getInt("idRelacaoEvolucaoGruposTreino"),
                            record.getString("registo"), record.getInt("idEvolucoesTreino"), record.getString("descricao"),
                            record.getString("iconName"), record.getString("abreviatura")));
                }
            }
            planoTreino.insereExercicio(exercicio);
        }

        JSONArray groupClasses = json.getJSONArray("groupClasses");
        for (int i = 0; i < groupClasses.length(); i++) {
            JSONObject row = groupClasses.getJSONObject(i);
            // Group classes all go under the letter Z, and their sequence is their 1-based place
            // in the answer: the third class gets "3".
            AulasGrupo aula = new AulasGrupo('Z', row.getString("nome"), String.valueOf(i + 1), row.getString("diaSemana"), row.getString("hora"),
                    row.getString("duracao"), row.optString("gastoCalorico", ""), row.optString("localAtividade", ""), row.optString("nickname", ""),
                    row.getString("numFuncionario"), row.optString("figura", ""), row.optString("descricaoBreve", ""), row.optString("code", ""),
                    row.optString("lotacaoTotal", ""), "", row.optString("idAtividadesGrupo", ""), row.optString("observacoes", ""));
            // Group classes are never loaded as finished.
            aula.setFinalizado(false);
            planoTreino.insereExercicio(aula);
        }

        JSONArray evolutions = json.getJSONArray("finalizationEvolutions");
        for (int i = 0; i < evolutions.length(); i++) {
            JSONObject row = evolutions.getJSONObject(i);
            planoTreino.addEvolucoesFinalizarPlanoTreino(new EvolucaosPlanoTreino(row.getInt("idEvolucoesTreino"), row.getString("descricaoEvolucao"),
                    row.optString("abreviatura", ""), row.optString("tipoResposta", ""), row.optString("regex", "")));
        }

        // Emptied before refilling because the list is static; a failure earlier in readPlan
        // leaves the previous letters in it.
        openPlans.clear();
        JSONArray open = json.getJSONArray("openPlans");
        for (int i = 0; i < open.length(); i++)
            openPlans.add(open.getString(i));

        // plans ["A", "C"] gives "PLANO A;PLANO C"; the separator goes only between entries.
        StringBuilder listOfPlans = new StringBuilder();
        JSONArray plans = json.getJSONArray("plans");
        for (int i = 0; i < plans.length(); i++) {
            if (i > 0)
                listOfPlans.append(";");
            listOfPlans.append("PLANO ").append(plans.getString(i));
        }

        JSONObject clientInfo = json.getJSONObject("clientInfo");
        // numEsquema, inicioPlano and fimPlano are required, so a clientInfo without them fails
        // the load after the plan list and openPlans were already replaced. apply writes to disk
        // in the background, but the values are readable at once from these preferences.
        activity.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("numEsquema", clientInfo.getString("numEsquema"))
                .putString("inicioPlano", clientInfo.getString("inicioPlano"))
                .putString("fimPlano", clientInfo.getString("fimPlano"))
                .putString("massa_gorda", clientInfo.optString("massa_gorda", "---"))
                .putString("idade", clientInfo.optString("idade", ""))
                .putString("sexo", clientInfo.optString("sexo", ""))
                .putString("dataDeNascimento", clientInfo.optString("dataDeNascimento", "-"))
                .putString("listOfPlans", listOfPlans.toString())
                .apply();

        // With openPlans ["B"] and plans ["A", "B"] the screen starts on B; with no open plan it
        // starts on A, the first listed; with neither, on 'A'.
        if (!openPlans.isEmpty())
            return openPlans.get(0).charAt(0);
        if (plans.length() > 0)
            return plans.getString(0).charAt(0);
        return 'A';
    }
}
