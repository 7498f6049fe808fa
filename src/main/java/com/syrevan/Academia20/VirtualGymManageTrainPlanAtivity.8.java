package com.syrevan.Academia20;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.TrainingPlanConfigSingleton;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymManageTrainPlanAtivity extends CustomAppCompatActivity {
    public static int lastAddedId = -1;
    public Boolean exitDialogFlag = false;

    int indexTiposPlanos = 0;
    ArrayList<TrainingPlanConfigSingleton.Item> tiposPlanos = new ArrayList<>();
    HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> exercises = new HashMap<>();
    ArrayList<TrainingPlanConfigSingleton.Item> tiposPlanosTemp = new ArrayList<>();
    HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> exercisesTemp = new HashMap<>();

    CustomAdapter adapter;
    ArrayList<TrainingPlanConfigSingleton.Item> aux;
    ArrayList<Integer> globalParameters = new ArrayList<>();

    private void addFase(String name, ArrayList<Integer> objetives, ArrayList<Integer> parameters) {
        addFase(null, name, objetives, parameters);
    }

    private void addFase(Integer id, String name, ArrayList<Integer> objetives, ArrayList<Integer> parameters) {
        addFase(id, name, objetives, parameters, false);
    }

    private void addFase(Integer id, String name, ArrayList<Integer> objetives, ArrayList<Integer> parameters, Boolean temp) {

        // Phases created locally take the current lastAddedId and then decrement it, giving -1,
        // -2, -3 and so on. The field is static, so the sequence is shared by all instances and
        // continues across reloads.
        if (id == null) {
            id = lastAddedId--;
        }

        // Every phase starts with an empty sub-item list, so elements can be added to it without a
        // null check.
        TrainingPlanConfigSingleton.Item defaultPlan = new TrainingPlanConfigSingleton.Item(0, id, name, "fase");
        defaultPlan.objetives = objetives;
        defaultPlan.parameters = parameters;
        defaultPlan.subItems = new ArrayList<>();

        // The temp branch fills only the temporary structures and leaves the visible list alone.
        // The normal branch also calls changePlanType() to show the new phase.
        if (!temp) {
            if (exercises.get(indexTiposPlanos) == null) {
                exercises.put(indexTiposPlanos, new ArrayList<TrainingPlanConfigSingleton.Item>());
            }
            exercises.get(indexTiposPlanos).add(defaultPlan);

            // Load exercises from new type
            changePlanType();
        } else {
            if (exercisesTemp.get(indexTiposPlanos) == null) {
                exercisesTemp.put(indexTiposPlanos, new ArrayList<TrainingPlanConfigSingleton.Item>());
            }
            exercisesTemp.get(indexTiposPlanos).add(defaultPlan);
        }
    }

    /**
     * Finds which list holds the item within the current plan type. It looks at three levels, in
     * this order: the root list, the sub-items of a root element (a set or a phase), and the
     * sub-items of an element inside a phase. It returns null when the item is in none of them,
     * for example a ghost placeholder.
     */
    private ArrayList<TrainingPlanConfigSingleton.Item> getArrayOfItem(TrainingPlanConfigSingleton.Item item) {
        ArrayList<TrainingPlanConfigSingleton.Item> array = null;

        // Verificar se esta no lista geral
        if (exercises.get(indexTiposPlanos).contains(item)) {
            array = exercises.get(indexTiposPlanos);
        }

        if (array == null) {
            // Verificar se esta na lista de um elemento da lista geral (set ou fase)
            loop_exercises:
            for (TrainingPlanConfigSingleton.Item aux : exercises.get(indexTiposPlanos)) {
                if (aux.subItems != null && aux.subItems.contains(item)) {
                    array = aux.subItems;
                    break loop_exercises;
                }
            }
        }

        if (array == null) {
            // Verificar se esta na lista de um elemento dentro de uma fase
            for (TrainingPlanConfigSingleton.Item aux : exercises.get(indexTiposPlanos)) {
                if (aux.tag.equals("fase") && aux.subItems != null) {
                    for (TrainingPlanConfigSingleton.Item aux2 : aux.subItems) {
                        if (aux2.subItems != null && aux2.subItems.contains(item)) {
                            array = aux2.subItems;
                            // This break leaves only the inner loop. The outer loop keeps scanning
                            // the remaining phases.
                            break;
                        }
                    }
                }
            }
        }
        return array;
    }

    /**
     * Moves itemToMove so that it takes the place of lastItem, which is the drop target. Three
     * cases are refused with a toast: a phase dropped inside a phase, a phase dropped inside a
     * set, and a set dropped inside a set. Dropping an item on itself does nothing.
     */
    private void changePosition(TrainingPlanConfigSingleton.Item itemToMove, TrainingPlanConfigSingleton.Item lastItem) {

        if (!itemToMove.equals(lastItem)) {
            if (itemToMove.tag.equals("fase") && lastItem.idFase != null) {
                Toast.makeText(this, R.string.message_frag_1, Toast.LENGTH_LONG).show();
            } else if (itemToMove.tag.equals("fase") && lastItem.idConjunto != null) {
                Toast.makeText(this, R.string.message_frag_2, Toast.LENGTH_LONG).show();
            } else if (itemToMove.tag.equals("set") && lastItem.idConjunto != null) {
                Toast.makeText(this, R.string.message_frag_3, Toast.LENGTH_LONG).show();
            } else {
                ArrayList<TrainingPlanConfigSingleton.Item> arrayOriginal = getArrayOfItem(itemToMove);

                ArrayList<TrainingPlanConfigSingleton.Item> arrayDestino = getArrayOfItem(lastItem);

                // A ghost row is not stored in any list, so its target list is resolved from its
                // parent ids instead. With no parent ids the target is the root list. With
                // idConjunto set it is that set's sub-items, and with idFase set it is that
                // phase's sub-items. The set id is checked before the phase id.
                if (lastItem.tag.equals("ghost") && arrayDestino == null) {
                    // Ghost is root
                    if (lastItem.idFase == null && lastItem.idConjunto == null) {
                        arrayDestino = exercises.get(indexTiposPlanos);
                    } else if (lastItem.idConjunto != null) {
                        for (TrainingPlanConfigSingleton.Item set : adapter.items) {
                            if (set.tag.equals("set") && set.id.equals(lastItem.idConjunto)) {
                                if (set.subItems == null) {
                                    set.subItems = new ArrayList<>();
                                }
                                arrayDestino = set.subItems;
                            }
                        }
                    } else if (lastItem.idFase != null) {
                        for (TrainingPlanConfigSingleton.Item fase : adapter.items) {
                            if (fase.tag.equals("fase") && fase.id.equals(lastItem.idFase)) {
                                if (fase.subItems == null) {
                                    fase.subItems = new ArrayList<>();
                                }
                                arrayDestino = fase.subItems;
                            }
                        }
                    }
                }

                if (arrayOriginal != null && arrayDestino != null) {
                    // The moved item takes on the parent ids of the target. When a set moves, its
                    // exercises get the new phase id too, so the ids of the whole subtree stay
                    // consistent.
                    itemToMove.idFase = lastItem.idFase;
                    itemToMove.idConjunto = lastItem.idConjunto;
                    if (itemToMove.tag.equals("set") && itemToMove.subItems != null) {
                        for (TrainingPlanConfigSingleton.Item ex : itemToMove.subItems) {
                            ex.idFase = lastItem.idFase;
                        }
                    }

                    Integer positionToInsert = arrayDestino.indexOf(lastItem);
                    int positionOriginal = arrayOriginal.indexOf(itemToMove);

                    // Nothing is changed when the item is dropped at its current index in the same
                    // list.
                    if (!arrayOriginal.equals(arrayDestino) ||
                            positionToInsert != positionOriginal) {

                        arrayOriginal.remove(itemToMove);
                        // Removing the item from the same list shifts later elements left, so the
                        // target index has to be looked up again. For example, in [A, B, C],
                        // moving A onto C first gives index 2. After A is removed, C is at index
                        // 1, and inserting at 1 gives [B, A, C].
                        if (arrayOriginal.equals(arrayDestino)) {
                            positionToInsert = arrayDestino.indexOf(lastItem);
                        }

                        // When lastItem is not in the target list (a ghost), indexOf returns -1
                        // and add throws. The item is then appended to the end instead.
                        try {
                            arrayDestino.add(positionToInsert, itemToMove);
                        } catch (Exception e) {
                            arrayDestino.add(itemToMove);
                        }
                        // Marks the plan as changed, so leaving the screen can prompt about it.
                        exitDialogFlag = true;
                        changePlanType();
                    }
                }
            }

        }
    }

    /**
     * Rebuilds either the live structures or the temp structures from the server response, and
     * clears them first. The order of the steps matters. Plan types come first, because phases and
     * elements find their type by description. Phases come next, so that phase elements have a
     * parent to attach to. Root elements follow, then phase elements. Equivalent exercises come
     * last, because they attach to parents that must already exist.
     */
    private void processJson(JSONObject jsonResponse, Boolean temp) throws JSONException {
        // JSON Decode
        // Parse data from json

        ArrayList<TrainingPlanConfigSingleton.Item> tiposPlanosAux;
        HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> exercisesAux;

        if (temp) {
            tiposPlanosAux = tiposPlanosTemp;
            exercisesAux = exercisesTemp;
        } else {
            tiposPlanosAux = tiposPlanos;
            exercisesAux = exercises;
        }

        tiposPlanosAux.clear();
        exercisesAux.clear();

        JSONArray getPlanAlternatives = jsonResponse.getJSONArray("getPlanAlternatives");

        for (int i = 0; i < getPlanAlternatives.length(); i++) {
            JSONObject getPlanAlternativesRow = getPlanAlternatives.getJSONObject(i);

            JSONObject alternativeGlobalParameters = getPlanAlternativesRow.getJSONObject("alternativeGlobalParameters");

            JSONArray objetivesArray = alternativeGlobalParameters.getJSONArray("objetives");
            ArrayList<Integer> objetives = new ArrayList<>();
            for (int j = 0; j < objetivesArray.length(); j++) {
                objetives.add(objetivesArray.getInt(j));
            }

            JSONArray globalParameters = alternativeGlobalParameters.getJSONArray("globalParameters");
            ArrayList<Integer> parameters = new ArrayList<>();
            for (int j = 0; j < globalParameters.length(); j++) {
                parameters.add(globalParameters.getInt(j));
            }

            addType(getPlanAlternativesRow.getInt("idAlternativasPlanoTreino"),
                    getPlanAlternativesRow.getString("descricaoAlternativa"),
                    objetives,
                    parameters, temp);
        }

        JSONArray getPlanPhases = jsonResponse.getJSONArray("getPlanPhases");

        for (int i = 0; i < getPlanPhases.length(); i++) {
            JSONObject getPlanPhasesRow = getPlanPhases.getJSONObject(i);

            // Types are matched by description. If no description matches, indexType ends up equal
            // to the number of types.
            int indexType = 0;
            for (TrainingPlanConfigSingleton.Item plan : tiposPlanosAux) {
                if (plan.desc.equals(getPlanPhasesRow.getString("descricaoAlternativa"))) {
                    break;
                }
                indexType++;
            }

            JSONObject phaseGlobalParameters = getPlanPhasesRow.getJSONObject("phaseGlobalParameters");

            JSONArray objetivesArray = phaseGlobalParameters.getJSONArray("objetives");
            ArrayList<Integer> objetives = new ArrayList<>();
            for (int j = 0; j < objetivesArray.length(); j++) {
                objetives.add(objetivesArray.getInt(j));
            }

            JSONArray globalParameters = phaseGlobalParameters.getJSONArray("globalParameters");
            ArrayList<Integer> parameters = new ArrayList<>();
            for (int j = 0; j < globalParameters.length(); j++) {
                parameters.add(globalParameters.getInt(j));
            }

            // addFase files the phase under indexTiposPlanos, so the field is set to this phase's
            // type before each call.
            indexTiposPlanos = indexType;
            addFase(
                    getPlanPhasesRow.getInt("idFasesPlanoTreino"),
                    getPlanPhasesRow.getString("descricaoFase"),
                    objetives,
                    parameters, temp);
        }

        JSONArray getPlanElements = jsonResponse.getJSONArray("getPlanElements");

        // Lista de elementos com uma ordem maior, devem ser adicionados ao ser final.
        // Dar prioridade a exercicios sem relacao de equivalencia - adicionar primeiro
        for (int i = 0; i < getPlanElements.length(); i++) {
            JSONObject getPlanElementsRow = getPlanElements.getJSONObject(i);
            int indexType = 0;
            for (TrainingPlanConfigSingleton.Item plan : tiposPlanosAux) {
                if (plan.desc.equals(getPlanElementsRow.getString("descricaoAlternativa"))) {
                    break;
                }
                indexType++;
            }

            JSONArray pais = new JSONArray();
            if (getPlanElementsRow.has("pais")) {
                pais = getPlanElementsRow.getJSONArray("pais");
            }

            // ordemFase is 1-based. It is converted to a 0-based index and clamped at 0. Any index
            // past the end of the list is appended instead. For example, ordemFase 5 with 2 items
            // already in the list gives 4, which is more than 1, so the element is appended.
            Integer ordem = getPlanElementsRow.getInt("ordemFase") - 1;
            if (ordem < 0) {
                ordem = 0;
            }
            if (ordem > exercisesAux.get(indexType).size() - 1) {
                // The literal string "null" in descricaoFase marks an element with no phase. Root
                // exercises are placed here only when they have no "pais". Exercises with a parent
                // are handled in the last pass.
                if (getPlanElementsRow.getString("elementTag").equals("exercise") &&
                        getPlanElementsRow.getString("descricaoFase").equals("null") && pais.length() == 0) {
                    exercisesAux.get(indexType).add(getExerciseFromJSON(getPlanElementsRow));
                } else if (getPlanElementsRow.getString("elementTag").equals("set") &&
                        getPlanElementsRow.getString("descricaoFase").equals("null")) {
                    exercisesAux.get(indexType).add(getSetFromJSON(getPlanElementsRow));
                } else if (getPlanElementsRow.getString("elementTag").equals("groupClass") &&
                        getPlanElementsRow.getString("descricaoFase").equals("null")) {
                    exercisesAux.get(indexType).add(getGCFromJSON(getPlanElementsRow));
                }
            } else {
                if (getPlanElementsRow.getString("elementTag").equals("exercise") &&
                        getPlanElementsRow.getString("descricaoFase").equals("null") && pais.length() == 0) {
                    exercisesAux.get(indexType).add(ordem, getExerciseFromJSON(getPlanElementsRow));
                } else if (getPlanElementsRow.getString("elementTag").equals("set") &&
                        getPlanElementsRow.getString("descricaoFase").equals("null")) {
                    exercisesAux.get(indexType).add(ordem, getSetFromJSON(getPlanElementsRow));
                } else if (getPlanElementsRow.getString("elementTag").equals("groupClass") &&
                        getPlanElementsRow.getString("descricaoFase").equals("null")) {
                    exercisesAux.get(indexType).add(ordem, getGCFromJSON(getPlanElementsRow));
                }
            }
        }

        // Adicionar a cada fase os seus elementos
        for (int i = 0; i < getPlanElements.length(); i++) {
            JSONObject getPlanElementsRow = getPlanElements.getJSONObject(i);
            // This pass handles only elements that belong to a phase. The phase is looked up by
            // its description within the element's plan type, and elements whose phase is not
            // found are skipped. Children are added in response order, and ordemFase is not
            // applied here.
            if (!getPlanElementsRow.getString("descricaoFase").equals("null")) {
                int indexType = 0;
                for (TrainingPlanConfigSingleton.Item plan : tiposPlanosAux) {
                    if (plan.desc.equals(getPlanElementsRow.getString("descricaoAlternativa"))) {
                        break;
                    }
                    indexType++;
                }

                TrainingPlanConfigSingleton.Item fase = null;

                for (TrainingPlanConfigSingleton.Item faseAux : exercisesAux.get(indexType)) {
                    if (faseAux.tag.equals("fase") && faseAux.desc.equals(getPlanElementsRow.getString("descricaoFase"))) {
                        fase = faseAux;
                        break;
                    }
                }

                if (fase != null) {

                    if (fase.subItems == null) {
                        fase.subItems = new ArrayList<>();
                    }

                    if (getPlanElementsRow.getString("elementTag").equals("exercise")) {
                        TrainingPlanConfigSingleton.Item exercise = getExerciseFromJSON(getPlanElementsRow);
                        exercise.idFase = fase.id;
                        fase.subItems.add(exercise);
                    } else if (getPlanElementsRow.getString("elementTag").equals("set")) {
                        TrainingPlanConfigSingleton.Item exercise = getSetFromJSON(getPlanElementsRow);
                        exercise.idFase = fase.id;
                        // The exercises inside a set carry the phase id of the set as well.
                        if (exercise.subItems != null) {
                            for (TrainingPlanConfigSingleton.Item e : exercise.subItems) {
                                e.idFase = fase.id;
                            }
                        }
                        fase.subItems.add(exercise);
                    } else if (getPlanElementsRow.getString("elementTag").equals("groupClass")) {
                        TrainingPlanConfigSingleton.Item exercise = getGCFromJSON(getPlanElementsRow);
                        exercise.idFase = fase.id;
                        fase.subItems.add(exercise);
                    }
                }
            }
        }

        // Adicionar ultimo elementos que possuem equivalencia
        for (int i = 0; i < getPlanElements.length(); i++) {
            JSONObject getPlanElementsRow = getPlanElements.getJSONObject(i);
            int indexType = 0;
            for (TrainingPlanConfigSingleton.Item plan : tiposPlanosAux) {
                if (plan.desc.equals(getPlanElementsRow.getString("descricaoAlternativa"))) {
                    break;
                }
                indexType++;
            }

            JSONArray pais = new JSONArray();
            if (getPlanElementsRow.has("pais")) {
                pais = getPlanElementsRow.getJSONArray("pais");
            }

            // An exercise with parents is stored as "exerciseEq" under the element whose elementId
            // equals the first entry of "pais". Both root elements and elements inside phases are
            // searched, and every match receives the same instance.
            if (getPlanElementsRow.getString("elementTag").equals("exercise") &&
                    getPlanElementsRow.getString("descricaoFase").equals("null") && pais.length() > 0) {
                TrainingPlanConfigSingleton.Item exe = getExerciseFromJSON(getPlanElementsRow);
                exe.tag = "exerciseEq";

                for (TrainingPlanConfigSingleton.Item item : exercisesAux.get(indexType)) {
                    if (item.elementId != null && item.elementId.equals(pais.getInt(0))) {
                        if (item.subItems == null) {
                            item.subItems = new ArrayList<>();
                        }
                        item.subItems.add(exe);
                    } else {
                        if (item.tag.equals("fase")) {
                            // Buscar em elementos de fase
                            for (TrainingPlanConfigSingleton.Item faseItem : item.subItems) {
                                if (faseItem.elementId != null && faseItem.elementId.equals(pais.getInt(0))) {
                                    if (faseItem.subItems == null) {
                                        faseItem.subItems = new ArrayList<>();
                                    }
                                    faseItem.subItems.add(exe);
                                }
                            }
                        }
                    }
                }
            }
        }

        // For the live data, the first plan type that has any elements is selected, and the first
        // type is selected by default. The temp data always resets to the first type.
        if (!temp) {
            // Load exercises from new type
            setInitalLayout();

            indexTiposPlanos = 0;
            // Procurar objetivo com exercicios
            for (int i = 0; i < tiposPlanos.size(); i++) {
                if (exercises.get(i).size() > 0) {
                    indexTiposPlanos = i;
                    break;
                }
            }

            changePlanType();
        } else {
            indexTiposPlanos = 0;
            changePlanType();
        }
    }

    /**
     * Holds the views of one row, the item the row shows, and the last touch coordinates recorded
     * for that row.
     */
    public static class ViewHolder {

        public TrainingPlanConfigSingleton.Item item;
        public float lastTouchedX;
        public float lastTouchedY;

        CheckBox checkboxExercise;
        View separator1;
        View separator2;
        TextView textViewNome;
        TextView textViewInfo;
        TextView textViewObs;
        ImageButton imageViewDeleteExercise;
        ImageButton imageViewEditExercise;
        public ImageView itemImageViewExercise;
        ImageButton imageViewNotas;
        ImageButton imageViewColapse;
        ImageButton imageViewAddElement;
        ImageButton imageViewOptions;
        LinearLayout linearLayoutRetracted;
        LinearLayout linearLayoutExpandaded;

        public void setItem(TrainingPlanConfigSingleton.Item item) {
            this.item = item;
        }

        public ViewHolder(View v) {
            checkboxExercise = ((CheckBox) v.findViewById(R.id.checkboxExercise));
            separator1 = ((View) v.findViewById(R.id.separator1));
            separator2 = ((View) v.findViewById(R.id.separator2));
            textViewNome = ((TextView) v.findViewById(R.id.textViewNome));
            textViewInfo = ((TextView) v.findViewById(R.id.textViewInfo));
            textViewObs = ((TextView) v.findViewById(R.id.textViewObs));
            imageViewDeleteExercise = ((ImageButton) v.findViewById(R.id.imageViewDeleteExercise));
            imageViewEditExercise = ((ImageButton) v.findViewById(R.id.imageViewEditExercise));
            itemImageViewExercise = ((ImageView) v.findViewById(R.id.itemImageViewExercise));
            imageViewNotas = ((ImageButton) v.findViewById(R.id.imageViewNotas));
            imageViewColapse = ((ImageButton) v.findViewById(R.id.imageViewColapse));
            imageViewAddElement = ((ImageButton) v.findViewById(R.id.imageViewAddElement));
            imageViewOptions = ((ImageButton) v.findViewById(R.id.imageViewOptions));
            linearLayoutRetracted = ((LinearLayout) v.findViewById(R.id.linearLayoutRetracted));
            linearLayoutExpandaded = ((LinearLayout) v.findViewById(R.id.linearLayoutExpandaded));
        }
    }

    public class CustomAdapter extends BaseAdapter implements View.OnTouchListener {

        /**
         * Formats a date as the full day-of-week name, in the default locale.
         */
        SimpleDateFormat format = new SimpleDateFormat("EEEE");

        ArrayList<TrainingPlanConfigSingleton.Item> items;

        public CustomAdapter(ArrayList<TrainingPlanConfigSingleton.Item> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public TrainingPlanConfigSingleton.Item getItem(int position) {
            return items.get(position);
        }

        /**
         * The position is used as the id, so ids are not stable when items are reordered.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        private int firstPosition;
        private int lastPosition;
        private int prevPosition;



    }
}
