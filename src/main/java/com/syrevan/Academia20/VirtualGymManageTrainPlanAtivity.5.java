package com.syrevan.Academia20;
import android.app.ProgressDialog;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.RestClient;
import com.syrevan.Academia20.library.TrainingPlanConfigSingleton;
import com.syrevan.Academia20.library.TrainingPlanInfo;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymManageTrainPlanAtivity extends CustomAppCompatActivity {

    public static int lastAddedId = -1;
	String name = "", inicio = "", fim = "", notasCliente = "", notasProf = "";
    TrainingPlanInfo trainingPlanInfo;
    Integer numSocio;
    ArrayList<Integer> globalParameters = new ArrayList<>();
    ArrayList<Integer> globalObjetives = new ArrayList<>();
    ArrayList<TrainingPlanConfigSingleton.Item> tiposPlanos = new ArrayList<>();
    HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> exercises = new HashMap<>();
    String preDefPlanName = "";
    Boolean clubPlan = false;
    ArrayList<String> preDefSelectedGyms;
    Boolean edit;
    ProgressDialog progressDialog;
    SharedPreferences prefs;

    private boolean isBeingSaved = false;


    private void save(Boolean preDef) {
        JSONObject object = new JSONObject();

        try {

            // Alternativas
            JSONArray planAlternatives = new JSONArray();

            int ordem = 1;
            for (TrainingPlanConfigSingleton.Item item : tiposPlanos) {
                JSONObject alternative = new JSONObject();

                JSONObject alternativeGlobalParameters = new JSONObject();

                JSONArray globalParameters = new JSONArray();
                for (Integer param : item.parameters) {
                    globalParameters.put(String.valueOf(param));
                }
                alternativeGlobalParameters.put("globalParameters", globalParameters);

                JSONArray objetives = new JSONArray();
                for (Integer integer : item.objetives) {
                    objetives.put(String.valueOf(integer));
                }
                alternativeGlobalParameters.put("objetives", objetives);

                alternative.put("alternativeGlobalParameters", alternativeGlobalParameters);

                alternative.put("descricaoAlternativa", item.desc);
                if (item.id > 0) {
                    alternative.put("idAlternativasPlanoTreino", String.valueOf(item.id));
                }
                alternative.put("ordem", String.valueOf(ordem - 1));
                planAlternatives.put(alternative);

                ordem++;
            }

            object.put("planAlternatives", planAlternatives);

            // Fases
            JSONArray planPhases = new JSONArray();

            // Dentro de cada alternativa, obter as suas fases
            int i = 0;
            for (TrainingPlanConfigSingleton.Item type : tiposPlanos) {

                int order = 1;
                for (TrainingPlanConfigSingleton.Item exe : exercises.get(i)) {
                    if (exe.tag.equals("fase")) {
                        JSONObject fase = new JSONObject();
                        fase.put("descricaoAlternativa", type.desc);
                        fase.put("descricaoFase", exe.desc);
                        fase.put("fk_idAlternativasPlanoTreino", type.id);
                        fase.put("idFasesPlanoTreino", exe.id);
                        fase.put("ordem", order);

                        // fase global parameters
                        JSONObject phaseGlobalParameters = new JSONObject();

                        JSONArray globalParameters = new JSONArray();
                        for (Integer integer : exe.parameters) {
                            globalParameters.put(String.valueOf(integer));
                        }
                        phaseGlobalParameters.put("globalParameters", globalParameters);

                        JSONArray objetives = new JSONArray();
                        for (Integer integer : exe.objetives) {
                            objetives.put(String.valueOf(integer));
                        }
                        phaseGlobalParameters.put("objetives", objetives);

                        fase.put("phaseGlobalParameters", phaseGlobalParameters);

                        planPhases.put(fase);
                    }

                    order++;
                }

                i++;
            }

            object.put("planPhases", planPhases);


            // JSON Global Info
            SharedPreferences prefs = this.getSharedPreferences("com.ovg_manager", 0);

            JSONObject planInfo = new JSONObject();


            if (!preDef) {
                planInfo.put("dataFim", fim);
                planInfo.put("dataInicio", inicio);
            }

            planInfo.put("descricao", name);

            // se é predefinido para academia grupo etc, o nome do plano é o nome destes
            if (preDef)
                planInfo.put("descricao", preDefPlanName);

            planInfo.put("fk_idTipoPlanoTreino", "1");
            planInfo.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));

            if (!preDef) {
                planInfo.put("fk_numSocio", numSocio);

                if (edit)
                    planInfo.put("idPlanoTreino", trainingPlanInfo.id_planoTreino);
            }

            planInfo.put("observacoes", notasCliente);
            planInfo.put("observacoesProfessor", notasProf);

            JSONObject planGlobalParameters = new JSONObject();

            JSONArray globalParameters = new JSONArray();
            for (Integer integer : this.globalParameters) {
                globalParameters.put(String.valueOf(integer));
            }
            planGlobalParameters.put("globalParameters", globalParameters);

            JSONArray objetives = new JSONArray();
            for (Integer integer : globalObjetives) {
                objetives.put(String.valueOf(integer));
            }
            planGlobalParameters.put("objetives", objetives);

            planInfo.put("planGlobalParameters", planGlobalParameters);

            // Se é plano predefinido
            if (preDef) {
                JSONObject trainingPlanAccess = new JSONObject();

                // É só academia/grupo
                if (!clubPlan) {
                    trainingPlanAccess.put("fk_numFuncionario", prefs.getString("numFuncionario", ""));
                }
                // É para o Club
                else {

                    JSONArray ginasios = new JSONArray();

                    for (String gym : preDefSelectedGyms) {
                        String idGinasio = prefs.getString(gym, "");
                        if (!idGinasio.equals(""))
                            ginasios.put(idGinasio);
                    }

                    trainingPlanAccess.put("ginasios", ginasios);
                }

                planInfo.put("trainingPlanAccess", trainingPlanAccess);
            }

            object.put("planInfo", planInfo);


            // Elementos do plano de treino
            JSONArray planElements = new JSONArray();

            // Dentro de cada alternativa, obter os seus elementos
            i = 0;
            for (TrainingPlanConfigSingleton.Item type : tiposPlanos) {

                int orderFase = 0;

                for (TrainingPlanConfigSingleton.Item exe : exercises.get(i)) {

                    orderFase++;

                    if (exe.tag.equals("exercise")) {
                        planElements.put(getExerciseJSONObject(type, null, exe, orderFase, "elementId"));

                        int order = 0;
                        for (TrainingPlanConfigSingleton.Item eq : exe.subItems) {
                            if (eq.tag.equals("exerciseEq")) {
                                order++;
                                JSONObject exerciseEq = getExerciseJSONObject(type, null, eq, order - 1, "elementId");
                                exerciseEq.remove("prescriptionValues");
                                exerciseEq.put("prescriptionValues", new JSONArray());

                                JSONArray pais = new JSONArray();

                                pais.put(exe.elementId);

                                exerciseEq.put("pais", pais);
                                planElements.put(exerciseEq);
                            }
                        }
                    } else if (exe.tag.equals("groupclasses")) {
                        planElements.put(getGCJSONObject(type, null, exe, orderFase, "elementId"));
                    } else if (exe.tag.equals("set")) {
                        planElements.put(getSetJSONObject(type, null, exe, orderFase));
                    } else if (exe.tag.equals("fase")) {
                        // Elementos dentro da fase
                        int order = 0;
                        for (TrainingPlanConfigSingleton.Item faseItem : exe.subItems) {
                            if (faseItem.tag.equals("exercise")) {
                                order++;
                                planElements.put(getExerciseJSONObject(type, exe, faseItem, order - 1, "elementId"));

                                int orderEq = 0;
                                for (TrainingPlanConfigSingleton.Item eq : faseItem.subItems) {
                                    if (eq.tag.equals("exerciseEq")) {
                                        orderEq++;
                                        JSONObject exerciseEq = getExerciseJSONObject(type, null, eq, orderEq - 1, "elementId");
                                        exerciseEq.remove("prescriptionValues");
                                        exerciseEq.put("prescriptionValues", new JSONArray());

                                        JSONArray pais = new JSONArray();

                                        pais.put(faseItem.elementId);

                                        exerciseEq.put("pais", pais);
                                        planElements.put(exerciseEq);
                                    }
                                }
                            } else if (faseItem.tag.equals("groupclasses")) {
                                order++;
                                planElements.put(getGCJSONObject(type, exe, faseItem, order - 1, "elementId"));
                            } else if (faseItem.tag.equals("set")) {
                                order++;
                                planElements.put(getSetJSONObject(type, exe, faseItem, order - 1));
                            }
                        }
                    }
                }

                i++;
            }

            object.put("planElements", planElements);

            if (preDef)
                object.put("planType", "standard");
            else
                object.put("planType", "client");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url;

        if (edit && !preDef)
            url = "apiTrainingPlan.php?method=updateTrainingPlan";
        else
            url = "apiTrainingPlan.php?method=createTrainingPlan";

        StringEntity entity = new StringEntity(object.toString(), "UTF-8");

        SharedPreferences prefs = this.getSharedPreferences("com.ovg_manager", 0);
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");

		RestClient.postJson(getApplicationContext(), Constants.BASE_URL, url, entity, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                isBeingSaved = false;
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
				try {
					JSONObject jsonResponse = new JSONObject(stringResponse);

                    int res;

                    if (edit && !preDef)
                        res = Integer.parseInt(jsonResponse.getString("successUpdateTrainingPlan"));
                    else
                        res = Integer.parseInt(jsonResponse.getString("successCreateTrainingPlan"));

                    String title = jsonResponse.getString("title");
                    String message = jsonResponse.getString("message");

                    if (res == 1) {

                        // se é um não predefinido termina, se não mostra o aviso
                        if (!preDef)
                            finish();
                        else {
                            showAlertDialogMessage(title, message);
                        }
                    } else {
                        showAlertDialogMessage(title, message);
                    }
				} catch (Exception e) {
					showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
				}

                if (!isFinishing()) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                isBeingSaved = false;
                if (!isFinishing()) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
				showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
			}
		});
    }

    @Override
    protected void onDestroy() {
        try {
          if (progressDialog != null && progressDialog.isShowing())
              progressDialog.dismiss();
        } catch (Exception e) {}

        super.onDestroy();
    }

    private JSONObject getSetJSONObject(TrainingPlanConfigSingleton.Item type, TrainingPlanConfigSingleton.Item fase, TrainingPlanConfigSingleton.Item exe, Integer order) {
        JSONObject elem = new JSONObject();

        try {
            elem.put("descricaoAlternativa", type.desc);
            elem.put("descricaoElemento", exe.desc);
            elem.put("descricaoFase", fase != null ? fase.desc : "");
            elem.put("elementId", exe.elementId == null ? lastAddedId-- : exe.elementId);
            elem.put("elementTag", "set"); // "set", "exercise", "groupClass"
            elem.put("fk_idConjuntosTreino", exe.id);
            elem.put("observacoes", exe.observacoes != null ? exe.observacoes : "");
            elem.put("numRondas", exe.nRondas);
            elem.put("tempoRonda", exe.durRondas);
            elem.put("observacoes", exe.observacoes);
            elem.put("intervaloDescanso", exe.intRondas);

            JSONObject setGlobalParameters = new JSONObject();
            JSONArray globalParameters = new JSONArray();
            for (Integer param : exe.parameters) {
                globalParameters.put(String.valueOf(param));
            }
            setGlobalParameters.put("globalParameters", globalParameters);

            JSONArray objetives = new JSONArray();
            for (Integer param : exe.objetives) {
                objetives.put(String.valueOf(param));
            }
            setGlobalParameters.put("objetives", objetives);

            elem.put("setGlobalParameters", setGlobalParameters);

            elem.put("ordem", order);

            JSONArray setElementsList = new JSONArray();

            int o = 0;
            for (TrainingPlanConfigSingleton.Item item : exe.subItems) {
                JSONObject elemAux = null;

                if (item.tag.equals("exercise"))
                    elemAux = getExerciseJSONObject(type, fase, item, o, "setElementId");
                else if (item.tag.equals("groupclasses")) {
                    elemAux = getGCJSONObject(type, fase, item, o, "setElementId");
                }

                if (elemAux != null)
                    setElementsList.put(elemAux);

                o++;
            }

            elem.put("setElementsList", setElementsList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return elem;
    }


    private JSONObject getExerciseJSONObject(TrainingPlanConfigSingleton.Item type, TrainingPlanConfigSingleton.Item fase, TrainingPlanConfigSingleton.Item exe, Integer order, String elmeIdDesc) {
        JSONObject elem = new JSONObject();

        try {
            elem.put("descricaoAlternativa", type.desc);
            elem.put("descricaoElemento", exe.desc);
            elem.put("descricaoFase", fase != null ? fase.desc : "");
            elem.put(elmeIdDesc, exe.elementId == null ? lastAddedId-- : exe.elementId);
            elem.put("elementTag", "exercise");
            elem.put("fk_idExercicios", exe.id);

            JSONArray array = new JSONArray();
            for (Integer mat : exe.materials) {
                JSONObject matAux = new JSONObject();
                matAux.put("fk_idMateriaisTreino", mat);
                array.put(matAux);
            }
            elem.put("materials", array.length() <= 0 ? new JSONArray() : array);
            elem.put("observacoes", exe.observacoes != null ? exe.observacoes : "");
            elem.put("ordem", order);

            JSONArray prescriptionValues = new JSONArray();
            for (int i = 0; i < exe.subItems.size(); i++) {
                TrainingPlanConfigSingleton.Item subItem = exe.subItems.get(i);

                if (!subItem.tag.equals("exerciseEq")) {
                    // só adicionar os prescription values de subitems que representem um input
                    if (subItem.addParameter) {
                        JSONObject val = new JSONObject();
                        val.put("fk_idParametrosPrescricaoTreino", subItem.id);
                        val.put("ordem", i+1);
                        val.put("parametro", subItem.desc);
                        val.put("valorPrescrito", subItem.result);
                        prescriptionValues.put(val);
                    }
                }
            }
            elem.put("prescriptionValues", prescriptionValues);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return elem;
    }

    private JSONObject getGCJSONObject(TrainingPlanConfigSingleton.Item type, TrainingPlanConfigSingleton.Item fase, TrainingPlanConfigSingleton.Item exe, Integer order, String elmeIdDesc) {
        JSONObject elem = new JSONObject();

        try {
            elem.put("descricaoAlternativa", type.desc);
            elem.put("descricaoElemento", exe.desc);
            elem.put("descricaoFase", fase != null ? fase.desc : "");
            if (exe.otherParams.containsKey("dia_semana"))
                elem.put("diaSemana", exe.otherParams.get("dia_semana"));
            elem.put(elmeIdDesc, exe.elementId == null ? lastAddedId-- : exe.elementId);
            elem.put("elementTag", "groupClass"); // "set", "exercise", "groupClass"
            elem.put("fk_idAtividadesGrupo", exe.id);
            if (exe.otherParams.containsKey("hora"))
                elem.put("horas", exe.otherParams.get("hora"));
            elem.put("observacoes", exe.observacoes != null ? exe.observacoes : "");
            elem.put("ordem", order);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return elem;
    }

}
