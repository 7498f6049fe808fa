/*
 * Loads the lists a training-plan screen picks from (units, muscular groups, objectives, global
 * parameters, categories, materials, plan alternatives, phases and exercise-equivalence lists)
 * from one server call and keeps them in one static instance. A caller passes a callback to
 * getSingletonInstance with a staff number; the first such call starts the request, and the
 * response handler builds a fresh instance, fills every list from the JSON and then reports
 * success or failure through the stored callback. After that, code reads the public lists
 * directly, or through getStringsByArrayAndIds to turn id lists into readable text. Item is the
 * shared record for every entry and for nested plan data, with a deep clone.
 */
package com.syrevan.Academia20.library;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainingPlanConfigSingleton {

    public ArrayList<Item> units = new ArrayList<>();
    public ArrayList<Item> unitsAnswersType = new ArrayList<>();
    public ArrayList<Item> muscularGroups = new ArrayList<>();
    public ArrayList<Item> objectives = new ArrayList<>();
    public ArrayList<Item> trainingGlobalParameters = new ArrayList<>();
    public ArrayList<Item> trainingMainCategories = new ArrayList<>();
    public ArrayList<Item> trainingMaterials = new ArrayList<>();
    public ArrayList<Item> defaultPlanAlternatives = new ArrayList<>();
    public ArrayList<Item> defaultPlanPhases = new ArrayList<>();
    /**
     * Plan extension value used when the response has no defaultValues.prolongamentoPlanoTreino;
     * the loader overwrites it when that key is present.
     */
    public int prolongamentoPlanoTreino = 60;
    private static TrainingPlanConfigSingleton singletonInstance = null;

    public ArrayList<Item> getExercisesEquivalentsList = new ArrayList<>();
    public HashMap<Integer,ArrayList<Item>> prescriptionParameters = new HashMap<Integer, ArrayList<Item>>();
    public HashMap<Integer,ArrayList<Item>> hierarchy = new HashMap<Integer, ArrayList<Item>>();
    public HashMap<Integer,ArrayList<Item>> allExercises = new HashMap<Integer,ArrayList<Item>>();

    public interface CallBack {
        void singletonCreated(Boolean success);
    }

    /**
     * One static slot shared by all callers: each call to the three-argument getSingletonInstance
     * replaces it, so a pending response reports to whichever callback was set last.
     */
    private static CallBack callBack;

    /**
     * Returns the current instance, creating an empty one (all lists empty, extension 60) if
     * nothing has loaded yet, so it never returns null.
     */
    public static TrainingPlanConfigSingleton getSingletonInstance() {
        if (singletonInstance == null) {
            singletonInstance = new TrainingPlanConfigSingleton();
        }
        return singletonInstance;
    }

    /**
     * Starts the load only while no instance exists and returns whatever is set now, which is null
     * on the first call because the instance is assigned later in the response handler. When an
     * instance already exists, no request is made and the callback is not invoked by this call.
     */
    public static TrainingPlanConfigSingleton getSingletonInstance(Context context,CallBack call,String numFuncionario) {
        callBack = call;

        if (singletonInstance == null) { //not created yet
            getClientTrainingPlans(numFuncionario);
        }

        return singletonInstance;
    }

    /**
     * Joins with ", " the descriptions of entries whose id is in idss, in list order rather than
     * idss order. Example: units holding ids 1 "kg", 2 "cm", 3 "s" and idss [3, 1] gives "kg, s".
     * A name other than the seven listed, or no match, gives "".
     */
    public String getStringsByArrayAndIds(String arrayNome,ArrayList<Integer> idss) {
        String res = "";
        ArrayList<Item> toSearch = new ArrayList<>();
        if(arrayNome.equals("units")) { toSearch = units; }
        else if(arrayNome.equals("unitsAnswersType")) { toSearch = unitsAnswersType; }
        else if(arrayNome.equals("muscularGroups")) { toSearch = muscularGroups; }
        else if(arrayNome.equals("objectives")) { toSearch = objectives; }
        else if(arrayNome.equals("trainingGlobalParameters")) { toSearch = trainingGlobalParameters; }
        else if(arrayNome.equals("trainingMainCategories")) { toSearch = trainingMainCategories; }
        else if(arrayNome.equals("trainingMaterials")) { toSearch = trainingMaterials; }

        for(Item item : toSearch) {
            if(idss.contains(item.id)) {
                // The separator goes in only after the first match, so there is no leading or
                // trailing comma.
                if(!res.equals("")) { res += ", "; }
                res += item.desc;
            }
        }

        return res;
    }

    /**
     * Sends the staff number as numFuncionario and handles the reply asynchronously; the callback
     * must already be stored, since both handlers call it without a null check.
     */
    public static void getClientTrainingPlans(String numFuncionario) {
        RequestParams params = new RequestParams();
        params.put("numFuncionario", numFuncionario);

        RestClient.get("apiTrainingPlan.php?method=getTrainingPrescriptionConfigurations", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";
                try {
                    // If decoding fails the string stays empty, which makes the JSON parse below
                    // throw and report false.
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);

                    // Any flag value other than 1 reports false and leaves the existing instance
                    // untouched.
                    if(Integer.valueOf(jsonResponse.getInt("successGetTrainingPrescriptionConfigurations")) == 1) {
                        // The new instance is assigned before it is filled, so if a later step
                        // throws, this partly filled instance stays set while the callback
                        // receives false.
                        singletonInstance = new TrainingPlanConfigSingleton();
                        if(jsonResponse.has("defaultValues")) {
                            JSONObject defaultValues = jsonResponse.getJSONObject("defaultValues");
                            if(defaultValues.has("prolongamentoPlanoTreino")) {
                                singletonInstance.prolongamentoPlanoTreino = defaultValues.getInt("prolongamentoPlanoTreino");
                            }
                        }

                        // getUnits through getTrainingMaterials are required: getJSONArray throws
                        // when a key is missing, which ends the load with false. The three arrays
                        // later guarded by has() are optional.
                        JSONArray getUnits = jsonResponse.getJSONArray("getUnits");
                        for(int i = 0; i<getUnits.length(); i++) {
                            JSONObject row = getUnits.getJSONObject(i);
                            singletonInstance.units.add(new Item(0,row.getInt("idUnidadeMetas"),row.getString("descricao")));
                        }


                        JSONArray getUnitsAnswersType = jsonResponse.getJSONArray("getUnitsAnswersType");
                        for(int i = 0; i<getUnitsAnswersType.length(); i++) {
                            JSONObject row = getUnitsAnswersType.getJSONObject(i);
                            singletonInstance.unitsAnswersType.add(new Item(0,row.getInt("idUnidadeResposta"),row.getString("descricao")));
                        }

                        JSONArray getMuscularGroups = jsonResponse.getJSONArray("getMuscularGroups");
                        for(int i = 0; i<getMuscularGroups.length(); i++) {
                            JSONObject row = getMuscularGroups.getJSONObject(i);
                            singletonInstance.muscularGroups.add(new Item(0,row.getInt("idGruposMusculares"),row.getString("descricao")));
                        }

                        JSONArray getObjectives = jsonResponse.getJSONArray("getObjectives");
                        for(int i = 0; i<getObjectives.length(); i++) {
                            JSONObject row = getObjectives.getJSONObject(i);
                            singletonInstance.objectives.add(new Item(0,row.getInt("idObjetivo"),row.getString("descricao")));
                        }

                        JSONArray getTrainingGlobalParameters = jsonResponse.getJSONArray("getTrainingGlobalParameters");
                        for(int i = 0; i<getTrainingGlobalParameters.length(); i++) {
                            JSONObject row = getTrainingGlobalParameters.getJSONObject(i);
                            Item item = new Item(0,row.getInt("idParametrosGlobaisTreino"),row.getString("descricao"),row.getString("tag"));
                            item.filhos = new ArrayList<>();
                            // A missing or malformed filhos array is swallowed, so filhos is
                            // always non-null but may be empty or hold only the values read before
                            // the failing element; pais below behaves the same way.
                            try {
                                JSONArray filhos = row.getJSONArray("filhos");
                                for (int j = 0; j < filhos.length(); j++) {
                                    item.filhos.add(filhos.getInt(j));
                                }
                            } catch (Exception e) {}
                            item.pais = new ArrayList<>();
                            try {
                                JSONArray pais = row.getJSONArray("pais");
                                for(int j = 0;j<pais.length();j++) {
                                    item.pais.add(pais.getInt(j));
                                }
                            } catch(Exception e) {}
                            singletonInstance.trainingGlobalParameters.add(item);
                        }

                        JSONArray getTrainingMainCategories = jsonResponse.getJSONArray("getTrainingMainCategories");
                        for(int i = 0; i<getTrainingMainCategories.length(); i++) {
                            JSONObject row = getTrainingMainCategories.getJSONObject(i);
                            singletonInstance.trainingMainCategories.add(new Item(0,row.getInt("idCategoriasExercicios"),row.getString("descricao")));
                        }

                        JSONArray getTrainingMaterials = jsonResponse.getJSONArray("getTrainingMaterials");
                        for(int i = 0; i<getTrainingMaterials.length(); i++) {
                            JSONObject row = getTrainingMaterials.getJSONObject(i);
                            Item item = new Item(0,row.getInt("idMateriaisTreino"),row.getString("descricao"));
                            // A categories or exercises value that reads as the text "null" is not
                            // stored, so otherParams simply lacks that key; a missing key still
                            // throws and fails the whole load.
                            if(!row.getString("categories").equals("null")) {
                                item.otherParams.put("categories",row.getString("categories"));
                            }
                            if(!row.getString("exercises").equals("null")) {
                                item.otherParams.put("exercises",row.getString("exercises"));
                            }
                            singletonInstance.trainingMaterials.add(item);
                        }

                        if(jsonResponse.has("getDefaultPlanAlternatives")) {
                            JSONArray getDefaultPlanAlternatives = jsonResponse.getJSONArray("getDefaultPlanAlternatives");
                            for(int i = 0; i<getDefaultPlanAlternatives.length(); i++) {
                                JSONObject row = getDefaultPlanAlternatives.getJSONObject(i);
                                Item item = new Item(0,row.getInt("idAlternativasPlanoTreino"),row.getString("descricaoAlternativa"));
                                singletonInstance.defaultPlanAlternatives.add(item);
                            }
                        }

                        if(jsonResponse.has("getDefaultPlanPhases")) {
                            JSONArray getDefaultPlanPhases = jsonResponse.getJSONArray("getDefaultPlanPhases");
                            for(int i = 0; i<getDefaultPlanPhases.length(); i++) {
                                JSONObject row = getDefaultPlanPhases.getJSONObject(i);
                                Item item = new Item(0,row.getInt("idFasesPlanoTreino"),row.getString("descricaoFase"));
                                singletonInstance.defaultPlanPhases.add(item);
                            }
                        }

                        if(jsonResponse.has("getExercisesEquivalentsList")) {
                            JSONArray getExercisesEquivalentsList = jsonResponse.getJSONArray("getExercisesEquivalentsList");
                            for(int i = 0; i<getExercisesEquivalentsList.length(); i++) {
                                JSONObject row = getExercisesEquivalentsList.getJSONObject(i);
                                Item item = new Item(0,row.getInt("idListaEquivalentesExercicios"),row.getString("descricao"));
                                item.filhos = new ArrayList<>();

                                // Unlike the global parameters, exercises is required here; each
                                // element contributes its fk_idExercicios to filhos, so filhos
                                // lists the exercise ids in that equivalence group.
                                JSONArray exercises = row.getJSONArray("exercises");
                                for(int j = 0;j<exercises.length();j++) {
                                    JSONObject exe = exercises.getJSONObject(j);
                                    item.filhos.add(exe.getInt("fk_idExercicios"));
                                }
                                singletonInstance.getExercisesEquivalentsList.add(item);
                            }
                        }

                        // Success is reported only after every list has been filled.
                        callBack.singletonCreated(true);
                    }
                    else {
                        callBack.singletonCreated(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.singletonCreated(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                // Transport or HTTP failures report false and leave any existing instance as it
                // was.
                callBack.singletonCreated(false);
            }
        });
    }

    /**
     * Serializable entry used for every configuration list and for nested plan content; the loader
     * always sets idMainCategory to 0.
     */
    public static class Item implements Serializable {
        public Integer idMainCategory,id,elementId,idFase,idConjunto;
        public String desc,observacoes;
        public int nRondas = 0;
        public int durRondas = 0;
        public int intRondas = 0;
        public String tag = "";
        /**
         * filhos and pais start null and are set only where a loader or clone fills them: for
         * global parameters they hold child and parent parameter ids, for equivalence lists filhos
         * holds exercise ids. objetives is created by both constructors, so it is never null after
         * construction.
         */
        public ArrayList<Integer> filhos, pais,objetives;
        public ArrayList<Integer> parameters = new ArrayList<>();
        public ArrayList<Integer> materials = new ArrayList<>();
        public boolean add = false;
        public boolean colapsed = true;
        public String result = "0";
        Item inOriginalPlan;
        /**
         * Child items, deep-copied item by item in clone.
         */
        public ArrayList<Item> subItems;
        public boolean addParameter = true;
        public boolean addParametersToMultipleChange = false;
        public boolean hasDifferentValues = false;

        /**
         * Free-form string values keyed by name; the loader puts the material's categories and
         * exercises strings here.
         */
        public HashMap<String,String> otherParams = new HashMap<String,String>();
        public Item(int idMainCategory,int id,String desc) {
            this.objetives = new ArrayList<>();
            this.idMainCategory = idMainCategory;
            this.id = id;
            this.desc = desc;
        }

        public Item(int idMainCategory,int id,String desc, String tag) {
            this.objetives = new ArrayList<>();
            this.idMainCategory = idMainCategory;
            this.id = id;
            this.desc = desc;
            this.tag =tag;
        }

        /**
         * Copies the id and list fields into new lists and clones subItems recursively, so
         * changing a copy's lists leaves the original alone. idMainCategory and id pass through
         * the int constructor, so both must be non-null. elementId, the round counters,
         * inOriginalPlan, addParametersToMultipleChange and hasDifferentValues are not copied and
         * take their defaults.
         */
        public Item clone () {
            Item clonned = new Item(idMainCategory,id,desc,tag);
            clonned.observacoes = observacoes;
            if(filhos != null) {
                clonned.filhos = new ArrayList<>();
                clonned.filhos.addAll(filhos);
            }
            if(pais != null) {
                clonned.pais = new ArrayList<>();
                clonned.pais.addAll(pais);
            }

            clonned.objetives.addAll(objetives);
            clonned.parameters.addAll(parameters);
            clonned.materials.addAll(materials);
            clonned.add = add;
            clonned.colapsed = colapsed;
            clonned.result = result;
            clonned.addParameter = addParameter;
            if(subItems != null) {
                clonned.subItems = new ArrayList<>();
                for(Item item : subItems) {
                    clonned.subItems.add(item.clone());
                }
            }

            // The map itself is shared, not copied, so a put on either item shows in both.
            clonned.otherParams = otherParams;
            clonned.idFase = idFase;
            clonned.idConjunto = idConjunto;

            return clonned;
        }

        public void setColapsed(boolean colapsed)
        {
            this.colapsed = colapsed;
        }

        public boolean isColapsed()
        {
            return this.colapsed;
        }
    }
}
