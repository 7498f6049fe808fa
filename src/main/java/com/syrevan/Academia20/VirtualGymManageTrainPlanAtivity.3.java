package com.syrevan.Academia20;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.TrainingPlanConfigSingleton;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Screen for editing a training plan: plan types, each with its own tree of exercises, sets and
 * phases, kept in tiposPlanos and the exercises map keyed by type index.
 */
public class VirtualGymManageTrainPlanAtivity extends CustomAppCompatActivity {

    TrainingPlanConfigSingleton trainingPlanConfigSingleton = TrainingPlanConfigSingleton.getSingletonInstance();
    Bundle b;

    TextView textViewNumber;
    TextView textViewName;
    TextView inicioPlanoTextView;
    TextView fimPlanoTextView;
    Button buttonChoosePlanType;
    ImageView imageViewEditType;

    int numEsquema = 0;
    String name = "";
    String inicio = "";
    String fim = "";
    String notasCliente = "";
    String notasProf = "";
    ArrayList<Integer> globalParameters = new ArrayList<>();
    ArrayList<Integer> globalObjetives = new ArrayList<>();
    int indexTiposPlanos = 0;

    /**
     * Ids for items created on this screen count down from -1, so they never collide with the
     * positive ids of stored items. The counter is static and shared by every instance of this
     * activity.
     */
    public static int lastAddedId = -1;

    ArrayList<TrainingPlanConfigSingleton.Item> tiposPlanos = new ArrayList<>();
    /**
     * Keyed by position in tiposPlanos, not by type id, so a key stays valid only while
     * tiposPlanos is only appended to.
     */
    HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> exercises = new HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>>();
    /**
     * The temp list and map are filled only by addType with temp set. Their size still sets
     * indexTiposPlanos, which then points into the temp list.
     */
    ArrayList<TrainingPlanConfigSingleton.Item> tiposPlanosTemp = new ArrayList<>();
    HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> exercisesTemp = new HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>>();

    public Boolean exitDialogFlag = false;

    ArrayList<TrainingPlanConfigSingleton.Item> aux;
    TrainingPlanConfigSingleton.Item itemToEdit;
    ArrayList<TrainingPlanConfigSingleton.Item> itemsToChange = null;
    TrainingPlanConfigSingleton.Item itemToChange;
    TrainingPlanConfigSingleton.Item itemToAddAlternatives;

    private void addType(Integer id, String name, ArrayList<Integer> objetives, ArrayList<Integer> parameters) {
        addType(id,name,objetives,parameters,false);
    }

    /**
     * A null id takes the next negative id. Adding a type that is not temp makes it the current
     * type with an empty exercise list and refreshes the button, which reads tiposPlanos at
     * indexTiposPlanos.
     */
    private void addType(Integer id, String name, ArrayList<Integer> objetives, ArrayList<Integer> parameters, Boolean temp) {
        if(id == null){
            id = lastAddedId--;
        }
        TrainingPlanConfigSingleton.Item defaultPlan = new TrainingPlanConfigSingleton.Item(0,id,name);
        defaultPlan.objetives = objetives;
        defaultPlan.parameters = parameters;

        if(!temp){
            tiposPlanos.add(defaultPlan);
            indexTiposPlanos = tiposPlanos.size() -1;
            // The map is keyed by the new type's position, so this replaces any list already
            // stored under that index.
            exercises.put(indexTiposPlanos, new ArrayList<TrainingPlanConfigSingleton.Item>());
            changePlanType();
        }else{
            tiposPlanosTemp.add(defaultPlan);
            indexTiposPlanos = tiposPlanosTemp.size() -1;
            exercisesTemp.put(indexTiposPlanos, new ArrayList<TrainingPlanConfigSingleton.Item>());
        }

        setTypePlansLayout();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every branch handles only resultCode 10001; other results change nothing. The "type"
        // extra selects the edit: 8 adds a set, 7 rewrites a set, 5 adds a phase, 4 renames the
        // item being edited, 6 copies the current type, 3 adds a type, 2 edits the current type, 1
        // sets the plan header.
        if (requestCode == 10000) {
            if (resultCode == 10001) {
                Bundle b = data.getExtras();
                int type = b.getInt("type");
                String name = b.getString("name");
                int nRondas = b.getInt("nRondas");
                int durRondas = b.getInt("durRondas");
                int intRondas = b.getInt("intRondas");
                String inicio = b.getString("inicio");
                String fim = b.getString("fim");
                String notasCliente = b.getString("notasCliente");
                String notasProf = b.getString("notasProf");
                ArrayList<Integer> objectives = b.getIntegerArrayList("objectives");
                ArrayList<Integer> parameters = b.getIntegerArrayList("parameters");
                ArrayList<TrainingPlanConfigSingleton.Item> addedExercises = (ArrayList<TrainingPlanConfigSingleton.Item>) b.getSerializable("exercises");

                // Find the list that holds itemToEdit: the top level when it has no phase or set,
                // otherwise the subItems of the matching "fase" or "set". The last else is never
                // reached, since the four cases cover every pair of nulls. If no container
                // matches, aux stays null.
                if(type == 8 && itemToEdit != null){
                    exitDialogFlag = true;
                    ArrayList<TrainingPlanConfigSingleton.Item> aux = null;
                    if(itemToEdit.idFase == null && itemToEdit.idConjunto == null){
                        aux = exercises.get(indexTiposPlanos);
                    }else if(itemToEdit.idFase != null && itemToEdit.idConjunto == null){
                        for(TrainingPlanConfigSingleton.Item hInfo : exercises.get(indexTiposPlanos)){
                            if(hInfo.tag.equals("fase") && hInfo.subItems != null && hInfo.id.equals(itemToEdit.idFase)){
                                aux = hInfo.subItems;
                                break;
                            }
                        }
                    }else if(itemToEdit.idFase == null && itemToEdit.idConjunto != null){
                        for(TrainingPlanConfigSingleton.Item hInfo : exercises.get(indexTiposPlanos)){
                            if(hInfo.tag.equals("set") && hInfo.subItems != null && hInfo.id.equals(itemToEdit.idConjunto)){
                                aux = hInfo.subItems;
                                break;
                            }
                        }
                    }else if(itemToEdit.idFase != null && itemToEdit.idConjunto != null){
                        // The break leaves only the inner loop, so scanning goes on through later
                        // phases. If more than one matches, the last match wins.
                        for(TrainingPlanConfigSingleton.Item hInfo : exercises.get(indexTiposPlanos)){
                            if(hInfo.tag.equals("fase") && hInfo.subItems != null && hInfo.id.equals(itemToEdit.idFase)){
                                for(TrainingPlanConfigSingleton.Item hInfo2 : hInfo.subItems){
                                    if(hInfo2.tag.equals("set") && hInfo2.subItems != null && hInfo2.id.equals(itemToEdit.idConjunto)){
                                        aux = hInfo2.subItems;
                                        break;
                                    }
                                }
                            }
                        }
                    }else{
                        aux = exercises.get(indexTiposPlanos);
                    }

                    // The new set takes the phase of itemToEdit, and each returned exercise is
                    // tied to the set by its id. addedExercises must not be null here.
                    TrainingPlanConfigSingleton.Item itemToAdd = new TrainingPlanConfigSingleton.Item(0,lastAddedId--,name,"set");
                    itemToAdd.idFase = itemToEdit.idFase;
                    itemToAdd.objetives = objectives;
                    itemToAdd.parameters = parameters;
                    itemToAdd.observacoes = notasCliente;
                    itemToAdd.nRondas = nRondas;
                    itemToAdd.durRondas = durRondas;
                    itemToAdd.intRondas = intRondas;
                    itemToAdd.subItems = new ArrayList<TrainingPlanConfigSingleton.Item>();
                    for(TrainingPlanConfigSingleton.Item exe : addedExercises){
                        exe.idConjunto = itemToAdd.id;
                        itemToAdd.subItems.add(exe);
                    }

                    aux.add(itemToAdd);
                    changePlanType();
                }else if(type == 7){
                    exitDialogFlag = true;
                    // Type 7 does not check itemToEdit for null, unlike types 8 and 4. The set's
                    // old subItems are dropped and replaced by the returned exercises.
                    itemToEdit.objetives = objectives;
                    itemToEdit.parameters = parameters;
                    itemToEdit.observacoes = notasCliente;
                    itemToEdit.nRondas = nRondas;
                    itemToEdit.durRondas = durRondas;
                    itemToEdit.intRondas = intRondas;
                    itemToEdit.subItems = new ArrayList<TrainingPlanConfigSingleton.Item>();
                    for(TrainingPlanConfigSingleton.Item exe : addedExercises){
                        exe.idConjunto = itemToEdit.id;
                        itemToEdit.subItems.add(exe);
                    }
                    changePlanType();
                }else if(type == 5) {
                    exitDialogFlag = true;
                    addFase(name, objectives, parameters);
                }else if(type == 4 && itemToEdit != null){
                    exitDialogFlag = true;
                    itemToEdit.desc = name;
                    itemToEdit.objetives = objectives;
                    itemToEdit.parameters = parameters;
                    changePlanType();
                    itemToEdit = null;
                }else if(type == 6) {
                    exitDialogFlag = true;
                    // Clone the current type's items before addType makes the new type current.
                    // The clones then replace the empty list that addType stored under the new
                    // index. With this order the copy comes from the old type, and the two types
                    // share no items.
                    ArrayList<TrainingPlanConfigSingleton.Item> aux = new ArrayList<>();
                    for(TrainingPlanConfigSingleton.Item exe : exercises.get(indexTiposPlanos)){
                        aux.add(exe.clone());
                    }
                    addType(name,objectives,parameters);
                    exercises.put(indexTiposPlanos,aux);
                    changePlanType();
                }else if(type == 3) {
                    exitDialogFlag = true;
                    addType(name,objectives,parameters);
                }else if(type == 2) {
                    exitDialogFlag = true;
                    tiposPlanos.get(indexTiposPlanos).desc = name;
                    tiposPlanos.get(indexTiposPlanos).objetives = objectives;
                    tiposPlanos.get(indexTiposPlanos).parameters = parameters;
                    changePlanType();
                }else if(type == 1) {
                    exitDialogFlag = true;
                    // Only the header fields are set here. setGlobalParameters redraws the name,
                    // objectives and dates from them.
                    this.name = name;
                    this.inicio = inicio;
                    this.fim = fim;
                    this.notasCliente = notasCliente;
                    this.notasProf = notasProf;
                    this.globalObjetives = objectives;
                    this.globalParameters = parameters;
                    setGlobalParameters();
                }
            }
        }else if(requestCode == 30000) {
            // Request 30000 returns chosen exercises. itemToEdit takes precedence: the exercises
            // are inserted beside it, and so take its phase and set. Nested set members get the
            // phase only, since they keep their own set. Otherwise exactly one pick replaces
            // itemToChange's id and description, or the picks become "exerciseEq" alternatives of
            // itemToAddAlternatives.
            if (resultCode == 10001) {
                exitDialogFlag = true;
                Bundle b = data.getExtras();
                ArrayList<TrainingPlanConfigSingleton.Item> addedExercises = (ArrayList<TrainingPlanConfigSingleton.Item>) b.getSerializable("addedExercises");
                if(itemToEdit != null){
                    exitDialogFlag = true;
                    ArrayList<TrainingPlanConfigSingleton.Item> aux = null;
                    if(itemToEdit.idFase == null && itemToEdit.idConjunto == null){
                        aux = exercises.get(indexTiposPlanos);
                    }else if(itemToEdit.idFase != null && itemToEdit.idConjunto == null){
                        for(TrainingPlanConfigSingleton.Item hInfo : exercises.get(indexTiposPlanos)){
                            if(hInfo.tag.equals("fase") && hInfo.subItems != null && hInfo.id.equals(itemToEdit.idFase)){
                                aux = hInfo.subItems;
                                break;
                            }
                        }
                    }else if(itemToEdit.idFase == null && itemToEdit.idConjunto != null){
                        for(TrainingPlanConfigSingleton.Item hInfo : exercises.get(indexTiposPlanos)){
                            if(hInfo.tag.equals("set") && hInfo.subItems != null && hInfo.id.equals(itemToEdit.idConjunto)){
                                aux = hInfo.subItems;
                                break;
                            }
                        }
                    }else if(itemToEdit.idFase != null && itemToEdit.idConjunto != null){
                        for(TrainingPlanConfigSingleton.Item hInfo : exercises.get(indexTiposPlanos)){
                            if(hInfo.tag.equals("fase") && hInfo.subItems != null && hInfo.id.equals(itemToEdit.idFase)){
                                for(TrainingPlanConfigSingleton.Item hInfo2 : hInfo.subItems){
                                    if(hInfo2.tag.equals("set") && hInfo2.subItems != null && hInfo2.id.equals(itemToEdit.idConjunto)){
                                        aux = hInfo2.subItems;
                                        break;
                                    }
                                }
                            }
                        }
                    }else{
                        aux = exercises.get(indexTiposPlanos);
                    }

                    // If no container matched, aux is null and the picked exercises are dropped.
                    if(aux != null){
                        for(TrainingPlanConfigSingleton.Item exe : addedExercises){
                            exe.idFase = itemToEdit.idFase;
                            exe.idConjunto = itemToEdit.idConjunto;
                            if(exe.tag.equals("set") && exe.subItems != null){
                                for(TrainingPlanConfigSingleton.Item exeSet : exe.subItems){
                                    exeSet.idFase = itemToEdit.idFase;
                                }
                            }
                            aux.add(exe);
                        }
                    }
                    itemToEdit = null;
                }else if(itemToChange != null && addedExercises.size() == 1){
                    exitDialogFlag = true;
                    itemToChange.id = addedExercises.get(0).id;
                    itemToChange.desc = addedExercises.get(0).desc;
                    itemToChange = null;
                }else if(itemToAddAlternatives != null){
                    exitDialogFlag = true;
                    for(TrainingPlanConfigSingleton.Item exe : addedExercises){
                        exe.tag = "exerciseEq";
                        itemToAddAlternatives.subItems.add(exe);
                    }
                    itemToAddAlternatives = null;
                }
                changePlanType();
            }
        }else if(requestCode == 40000) {
            // Request 40000 returns prescription values. For a single item they replace its
            // subItems, observations and materials. For a group, only parameters flagged
            // addParameter are copied, by matching id, into each item's existing values.
            if (resultCode == 10001) {
                if(itemToEdit != null){
                    exitDialogFlag = true;
                    Bundle b = data.getExtras();
                    itemToEdit.observacoes = b.getString("observacoes");
                    itemToEdit.subItems = (ArrayList<TrainingPlanConfigSingleton.Item>) b.getSerializable("prescriptionParameters");
                    itemToEdit.materials = b.getIntegerArrayList("materials");
                }else if(itemsToChange != null) {
                    exitDialogFlag = true;
                    Bundle b = data.getExtras();
                    ArrayList<TrainingPlanConfigSingleton.Item> prescriptionParameters = (ArrayList<TrainingPlanConfigSingleton.Item>) b.getSerializable("prescriptionParameters");

                    for(TrainingPlanConfigSingleton.Item exe : itemsToChange){
                        if(exe.subItems != null){
                            for(TrainingPlanConfigSingleton.Item exePresValue : exe.subItems){
                                for(TrainingPlanConfigSingleton.Item pres : prescriptionParameters){
                                    if(pres.addParameter && exePresValue.id.equals(pres.id)){
                                        exePresValue.result = pres.result;
                                    }
                                }
                            }
                        }
                    }
                }
                // Both targets are cleared even when neither was set, so a later result cannot
                // apply to a stale item.
                itemsToChange = null;
                itemToEdit = null;
                changePlanType();
            }
        }
    }

    private void setGlobalParameters(){
        textViewNumber.setText(String.format(getString(R.string.edit_train_plan_4_2), numEsquema));

        // Names longer than 35 characters are cut to 35 plus "..."; a name of 50 chars shows 35
        // chars and the ellipsis. An empty name shows the placeholder label, which replaces the
        // line break added before it.
        String nameAux = name;
        if(name.length() > 35){
            nameAux = name.substring(0,35) + "...";
        }
        nameAux += "\n";
        if(name.equals("")){
            nameAux = getString(R.string.no_name_label);
        }
        if(globalObjetives.size() == 0){
            nameAux += getString(R.string.no_objectives);
        }else if(globalObjetives.size() == 1){
            for(TrainingPlanConfigSingleton.Item obt : trainingPlanConfigSingleton.objectives){
                if(globalObjetives.contains(obt.id)){
                    nameAux += "(" + obt.desc + ")";
                    break;
                }
            }
        }else {
            nameAux += String.format(getString(R.string.obj_number_label),globalObjetives.size());
        }

        textViewName.setText(nameAux);

        // Dates arrive as yyyy-MM-dd and are shown as dd-MM-yyyy, so "2020-03-05" becomes
        // "05-03-2020". If parsing fails, the raw text is shown.
        SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat targetFormat = new SimpleDateFormat("dd-MM-yyyy");

        try {
            Date dateAux = originalFormat.parse(inicio);
            inicioPlanoTextView.setText(targetFormat.format(dateAux));
        }catch (Exception e){inicioPlanoTextView.setText(inicio);}

        try {
            Date dateAux = originalFormat.parse(fim);
            fimPlanoTextView.setText(targetFormat.format(dateAux));
        }catch (Exception e){fimPlanoTextView.setText(fim);}
    }

    /**
     * Counts "exercise" and "groupclasses" items at any depth: at the top level, inside sets,
     * inside phases and inside sets within phases. Alternatives and other tags are not counted. A
     * top-level set or a set inside a phase must have non-null subItems, since only phases are
     * checked.
     */
    private int getNumberOfExercisesOrGroupClasses(int index){
        int res = 0;
        if(exercises != null && exercises.get(index) != null){
            for(TrainingPlanConfigSingleton.Item i : exercises.get(index)){
                if(i.tag.equals("exercise") || i.tag.equals("groupclasses")){
                    res++;
                }else if(i.tag.equals("set")){
                    for(TrainingPlanConfigSingleton.Item ii : i.subItems){
                        if(ii.tag.equals("exercise") || ii.tag.equals("groupclasses")){
                            res++;
                        }
                    }
                }else if(i.tag.equals("fase") && i.subItems != null){
                    for(TrainingPlanConfigSingleton.Item ii : i.subItems){
                        if(ii.tag.equals("exercise") || ii.tag.equals("groupclasses")){
                            res++;
                        }else if(ii.tag.equals("set")){
                            for(TrainingPlanConfigSingleton.Item iii : ii.subItems){
                                if(iii.tag.equals("exercise") || iii.tag.equals("groupclasses")){
                                    res++;
                                }
                            }
                        }
                    }
                }
            }
        }
        return res;
    }

    private void changePlanType(){
        imageViewEditType.setVisibility(View.VISIBLE);

        // Requires indexTiposPlanos to be a valid position in tiposPlanos.
        String desc = tiposPlanos.get(indexTiposPlanos).desc;
        ArrayList<String> names = new ArrayList<String>();
        names.add("A");
        names.add("B");
        names.add("C");
        names.add("D");
        names.add("E");
        names.add("F");
        // Descriptions are cut at 20 characters. A single letter A to F, in either case, is put
        // into the formatted label string.
        int max = 20;
        if(desc.length() > max){
            desc = desc.substring(0,max) + "...";
        }
        if(names.contains(desc.toUpperCase())){
            desc = String.format(getString(R.string.VirtualGymMainActivity_1),desc);
        }
        // The count in parentheses is the number of exercises and group classes in the current
        // type.
        desc += " (" + getNumberOfExercisesOrGroupClasses(indexTiposPlanos) + ")";
        desc += "\n";
        if(tiposPlanos.get(indexTiposPlanos).objetives.size() == 0){
            desc += getString(R.string.no_objectives);
        }else if(tiposPlanos.get(indexTiposPlanos).objetives.size() == 1){
            for(TrainingPlanConfigSingleton.Item obt : trainingPlanConfigSingleton.objectives){
                if(tiposPlanos.get(indexTiposPlanos).objetives.contains(obt.id)){
                    desc += "(" + obt.desc + ")";
                    break;
                }
            }
        }else {
            desc += String.format(getString(R.string.obj_number_label),tiposPlanos.get(indexTiposPlanos).objetives.size());
        }
        buttonChoosePlanType.setText(desc);
        // The item list is rebuilt after every change, so edits to the tree show at once.
        setAdapter();
    }
}
