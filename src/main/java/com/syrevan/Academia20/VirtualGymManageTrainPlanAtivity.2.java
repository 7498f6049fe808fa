package com.syrevan.Academia20;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.TrainingPlanConfigSingleton;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import org.json.JSONObject;

public class VirtualGymManageTrainPlanAtivity extends CustomAppCompatActivity {

    ArrayList<TrainingPlanConfigSingleton.Item> aux;
    Bundle b;
    JSONObject jsonResponseTemp;
    ArrayList<String> preDefSelectedGyms;
    SharedPreferences prefs;
    int indexTiposPlanos = 0;
    ArrayList<TrainingPlanConfigSingleton.Item> tiposPlanos = new ArrayList<>();
    HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> exercises = new HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>>();

    ArrayList<TrainingPlanConfigSingleton.Item> tiposPlanosTemp = new ArrayList<TrainingPlanConfigSingleton.Item>();
    HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> exercisesTemp = new HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>>();
    boolean accessPermission = false;
    String preDefPlanName = "";
    Boolean clubPlan = false;

    public Boolean exitDialogFlag = false;
    public int pos = 0;


    private void savePlanAsPreDefinedDialog() {
        preDefPlanName = "";
        clubPlan = false;

        // The selection list is reused across dialogs, so it is cleared to avoid keeping gyms
        // chosen in an earlier dialog.
        if(preDefSelectedGyms == null)
            preDefSelectedGyms = new ArrayList<>();
        preDefSelectedGyms.clear();

        // Gym names come from a single ";"-separated preference. When the preference is empty,
        // split yields one empty name, so the list always holds at least one entry.
        final ArrayList<String> gyms = new ArrayList<>(Arrays.asList(prefs.getString("listOfGyms", "").split(";")));

        android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
        LayoutInflater inflater = LayoutInflater.from(VirtualGymManageTrainPlanAtivity.this);
        final View mView = inflater.inflate(R.layout.save_plan_as_pre_def_dialog_2, null);

        final EditText editTextName = mView.findViewById(R.id.editTextName);

        final TextView textViewCanSaveClubPlansLabels = mView.findViewById(R.id.textViewCanSaveClubPlansLabels);
        final RadioGroup textViewCanSaveClubPlans = mView.findViewById(R.id.textViewCanSaveClubPlans);
        final RadioButton radioButtonPersonal = mView.findViewById(R.id.radioButtonPersonal);
        final RadioButton radioButtonClub = mView.findViewById(R.id.radioButtonClub);
        final TextView textViewClubsLabel = mView.findViewById(R.id.textViewClubsLabel);
        Button buttonCancel = mView.findViewById(R.id.buttonCancel);
        Button buttonSave = mView.findViewById(R.id.buttonSave);

        final CheckBox checkBoxSelectAll = mView.findViewById(R.id.checkBoxSelectAll);
        final LinearLayout allClubs = mView.findViewById(R.id.allClubs);

        textViewCanSaveClubPlansLabels.setVisibility(accessPermission ? View.VISIBLE : View.GONE);
        textViewCanSaveClubPlans.setVisibility(accessPermission ? View.VISIBLE : View.GONE);

        if(accessPermission) {
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clubPlan = radioButtonClub.isChecked();
                    // The club checklist is only useful when there is more than one gym to choose
                    // from. With a single gym, that gym is added automatically on save.
                    textViewClubsLabel.setVisibility((clubPlan && gyms.size() > 1) ? View.VISIBLE : View.GONE);
                    checkBoxSelectAll.setVisibility((clubPlan && gyms.size() > 1) ? View.VISIBLE : View.GONE);
                    allClubs.setVisibility((!clubPlan || gyms.size() <= 1) ? View.GONE : View.VISIBLE);
                }
            };
            radioButtonPersonal.setOnClickListener(onClickListener);
            radioButtonClub.setOnClickListener(onClickListener);
        }


        editTextName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                preDefPlanName = editable.toString();
            }
        });

        final ArrayList<CheckBox> checkBoxes = new ArrayList<>();

        allClubs.removeAllViews();
        for (final String gym : gyms) {
            CheckBox checkBox = new CheckBox(VirtualGymManageTrainPlanAtivity.this);
            checkBox.setText(gym);
            checkBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The listener adds and removes by name, so the select-all box, which toggles
                    // every checkbox, keeps this list in step with the visible checks.
                    if(isChecked)
                        preDefSelectedGyms.add(gym);
                    else
                        preDefSelectedGyms.remove(gym);
                }
            });
            checkBoxes.add(checkBox);
            allClubs.addView(checkBox);
        }


        checkBoxSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                for(CheckBox checkBox : checkBoxes)
                    checkBox.setChecked(b);
            }
        });

        mBuilder.setView(mView);
        final android.support.v7.app.AlertDialog dialog = mBuilder.create();

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The single gym is added on every save attempt, so a save rejected by validation
                // and then retried adds it again.
                if(gyms.size() == 1)
                    preDefSelectedGyms.add(gyms.get(0));

                StringBuilder message = new StringBuilder("");

                // Warnings are concatenated into one message. The first one present carries the
                // leading text from warning_1, and later ones use their continuation form, so the
                // order of these checks determines the wording.
                if(preDefPlanName.equals("")) {
                    if(message.length() == 0)
                        message.append(getString(R.string.pre_def_no_name_warning_1));
                    message.append(" ");
                    message.append(getString(R.string.pre_def_no_name_warning_2));
                }
                // The personal/club choice is only required when the user is allowed to save club
                // plans, since otherwise the radio group is hidden.
                if(!radioButtonClub.isChecked() && !radioButtonPersonal.isChecked() && accessPermission) {
                    if(message.length() == 0) {
                        message.append(getString(R.string.pre_def_no_name_warning_1));
                        message.append(" ");
                        message.append(getString(R.string.pre_def_no_name_warning_3_1));
                    }
                    else {
                        message.append(" ");
                        message.append(getString(R.string.pre_def_no_name_warning_3));
                    }
                }

                if(accessPermission && clubPlan && preDefSelectedGyms.size() == 0) {
                    if(message.length() == 0) {
                        message.append(getString(R.string.pre_def_no_name_warning_1));
                        message.append(" ");
                        message.append(getString(R.string.pre_def_no_name_warning_4_1));
                    }
                    else {
                        message.append(" ");
                        message.append(getString(R.string.pre_def_no_name_warning_4));
                    }
                }

                if(message.length() > 0)
                    showAlertDialogMessage("", message.toString());
                else {
                    // The dialog closes only after a save with no validation message.
                    save(true);
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    private void showAlertDialogPreDefAlert(final String nomePlano) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.load_predef_label);

        builder.setMessage(String.format(getString(R.string.load_predef_message), nomePlano));

        builder.setCancelable(false);

        builder.setPositiveButton(
                R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // Loading a predefined plan counts as an unsaved change, so leaving the
                        // screen afterwards asks for confirmation.
                        exitDialogFlag = true;
                        try {
                            processJson(jsonResponseTemp, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The pending response is dropped once it has been applied, so the neutral
                        // button's null check skips reparsing it.
                        jsonResponseTemp = null;
                    }
                });

        builder.setNeutralButton(
                R.string.more_options,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        try {
                            // The "more options" path parses the pending response into the Temp
                            // collections only, with true passed to processJson, so the current
                            // plan stays intact until the user confirms.
                            if(jsonResponseTemp != null) {
                                tiposPlanosTemp.clear();
                                processJson(jsonResponseTemp, true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        final ArrayList<String> allTypes = new ArrayList<>();
                        final HashMap<String, Integer> typesModes = new HashMap<>();

                        // Each type is classified by its upper-cased description: 0 means it
                        // exists only in the current plan, 1 only in the predefined plan, and 2 in
                        // both. Case variants of the same name collapse into one row, shown with
                        // the spelling that was seen first.
                        for(TrainingPlanConfigSingleton.Item item : tiposPlanos)
                            if(!typesModes.containsKey(item.desc.toUpperCase())) {
                                allTypes.add(item.desc);
                                typesModes.put(item.desc.toUpperCase(), 0);
                        }

                        for(TrainingPlanConfigSingleton.Item item : tiposPlanosTemp) {
                            if(!typesModes.containsKey(item.desc.toUpperCase())) {
                                allTypes.add(item.desc);
                                typesModes.put(item.desc.toUpperCase(), 1);
                            }

                            else
                                typesModes.put(item.desc.toUpperCase(), 2);
                        }

                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
                        View mView = inflater.inflate(R.layout.dialog_spinner_predef_more_options, null);

                        mBuilder.setTitle(R.string.load_predef_label);


                        LinearLayout linearLayout = mView.findViewById(R.id.linearLayout);
                        linearLayout.removeAllViews();

                        final HashMap<String, Integer> typesResults = new HashMap<>();

                        for(String keyAux : allTypes) {
                            View view = inflater.inflate(R.layout.dialog_spinner_predef_more_options_row, null);
                            TextView textViewDesc = view.findViewById(R.id.textViewDesc);
                            TextView textViewDesc2 = view.findViewById(R.id.textViewDesc2);
                            Spinner spinner = view.findViewById(R.id.spinner);

                            final String key = keyAux.toUpperCase();
                            Integer value = typesModes.get(key);
                            final String desc = keyAux;
                            final String desc2;

                            final ArrayList<String> addResultStrings = new ArrayList<>();
                            final ArrayList<Integer> addResultInteger = new ArrayList<>();

                            // Each row's default in typesResults matches the first spinner option,
                            // so a row the user never touches still has a valid code when the plan
                            // is loaded.
                            if(value == 1) {
                                desc2 = getString(R.string.preds_label_1);

                                typesResults.put(key, 5);

                                addResultStrings.add(getString(R.string.preds_label_9));
                                addResultInteger.add(5);
                                addResultStrings.add(getString(R.string.preds_label_10));
                                addResultInteger.add(6);
                            }
                            else if(value == 2){
                                desc2 = getString(R.string.preds_label_2);

                                typesResults.put(key, 0);


                                addResultStrings.add(getString(R.string.preds_label_4));
                                addResultInteger.add(0);
                                addResultStrings.add(getString(R.string.preds_label_5));
                                addResultInteger.add(1);
                                addResultStrings.add(getString(R.string.preds_label_6));
                                addResultInteger.add(2);
                                addResultStrings.add(getString(R.string.preds_label_7));
                                addResultInteger.add(3);
                            }
                            else {
                                desc2 = getString(R.string.preds_label_3);

                                typesResults.put(key, 4);


                                addResultStrings.add(getString(R.string.preds_label_8));
                                addResultInteger.add(4);
                                addResultStrings.add(getString(R.string.preds_label_6));
                                addResultInteger.add(2);
                                addResultStrings.add(getString(R.string.preds_label_7));
                                addResultInteger.add(3);
                            }

                            textViewDesc.setText(desc);
                            textViewDesc2.setText(desc2);

                            ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(VirtualGymManageTrainPlanAtivity.this, android.R.layout.simple_spinner_item, addResultStrings) ;
                            myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner.setAdapter(myAdapter);

                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                    // The spinner position is mapped through addResultInteger
                                    // because option positions differ per row type, e.g. position
                                    // 1 means code 6 for new types but 1 for shared ones.
                                    typesResults.put(key, addResultInteger.get(pos));
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });

                            linearLayout.addView(view);
                        }

                        mBuilder.setPositiveButton(R.string.load_predef_label, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                loadPredefTrainPlanByParams(allTypes, typesResults);
                            }
                        });

                        mBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                        mBuilder.setView(mView);
                        mBuilder.create().show();

                    }
                });

        builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // Botão Não foi clicado
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void loadPredefTrainPlanByParams(ArrayList<String> allTypes, HashMap<String, Integer> typesResults) {

        ArrayList<Integer> indexToDelete = new ArrayList<>();

        int i = 0;
        for(TrainingPlanConfigSingleton.Item item : tiposPlanos) {
            String key = item.desc.toUpperCase();
            Integer result = typesResults.get(key);

            // Result codes come from the options dialog: 0 replaces this type's exercises with the
            // predefined ones, 1 merges them, 3 marks the type for deletion, 4 empties it, and 2
            // falls through and leaves the type untouched. Every type in tiposPlanos must have an
            // entry in typesResults, or unboxing the null result throws.
            if(result == 0) {
                exercises.get(i).clear();
                Integer indexNew = getIndexOfPlanByDesc(tiposPlanosTemp, item.desc);
                exercises.get(i).addAll(exercisesTemp.get(indexNew));
            }
            else if(result == 1) {
                Integer indexNew = getIndexOfPlanByDesc(tiposPlanosTemp, item.desc);
                // Merging keeps one phase per description, compared case-insensitively: a
                // predefined "fase" whose name already exists has its sub-items appended to the
                // existing phase, and anything else is added as a new entry.
                for(TrainingPlanConfigSingleton.Item aux : exercisesTemp.get(indexNew)) {
                    if(aux.tag.equals("fase")) {
                        boolean principalHasFase = false;
                        TrainingPlanConfigSingleton.Item aux2 = null;
                        for(TrainingPlanConfigSingleton.Item aux3 : exercises.get(i))
                            if(aux3.tag.equals("fase") && aux3.desc.toUpperCase().equals(aux.desc.toUpperCase())) {
                                aux2 = aux3;
                                principalHasFase = true;
                                break;
                            }
                        if(!principalHasFase)
                            exercises.get(i).add(aux);
                        else
                            aux2.subItems.addAll(aux.subItems);
                    }
                    else
                        exercises.get(i).add(aux);

                }
            }
            else if(result == 3) {
                indexToDelete.add(i);
            }
            else if(result == 4) {
                exercises.get(i).clear();
            }
            i++;
        }

        i = 0;
        // The position i in tiposPlanosTemp is the key into exercisesTemp, so both collections
        // must stay aligned until they are cleared below.
        for(TrainingPlanConfigSingleton.Item item : tiposPlanosTemp) {
            String key = item.desc.toUpperCase();
            Integer result = typesResults.get(key);

            // Code 5 appends a type that exists only in the predefined plan, and its exercise list
            // is keyed by its new position, the last index of tiposPlanos. Code 6 and any type
            // without code 5 are skipped.
            if(result == 5) {
                tiposPlanos.add(item);
                exercises.put(tiposPlanos.size() - 1, exercisesTemp.get(i));
            }
            i++;
        }

        tiposPlanosTemp.clear();
        exercisesTemp.clear();

        // Each deletion shifts the following indexes down by one
        int correct = 0;
        // Deletions run after the merge loops so the indexes recorded against tiposPlanos stay
        // valid while exercises is rebuilt; subtracting the count already deleted maps each
        // recorded index to its current position, e.g. recorded 1 and 3 become deletes at 1 then
        // 2.
        for(Integer index : indexToDelete) {
            deleteTypeByIndex(index - correct);

            correct++;
        }


        // After merging and deleting, the view is reset to the first plan type.
        indexTiposPlanos = 0;
        changePlanType();
    }

    /**
     * Returns the position of the first plan whose description matches case-insensitively. With no
     * match it returns arrayList.size(), which is not a valid key, so the callers above assume the
     * description is present.
     */
    private Integer getIndexOfPlanByDesc(ArrayList<TrainingPlanConfigSingleton.Item> arrayList, String desc) {
        int indexType = 0;
        for(TrainingPlanConfigSingleton.Item plan : arrayList) {
            if(plan.desc.toUpperCase().equals(desc.toUpperCase()))
                break;

            indexType++;
        }

        return indexType;
    }

    /**
     * With showDialog set, the response is only fetched and held for the load-confirmation dialog.
     * Without it, the current plan is cleared before fetching, so the loaded plan replaces it
     * entirely.
     */
    private void getPreDefTrainingPlan(Boolean showDialog, final TrainingPlanConfigSingleton.Item item)
    {
        if(showDialog){
            jsonResponseTemp = null;
            getTrainingPlan(item.id, true);
        }
        else {
            tiposPlanos.clear();
            exercises.clear();

            getTrainingPlan(item.id);
        }
    }

    public void exitDialog() {
        // The confirmation prompt appears only when there are unsaved changes, marked by
        // exitDialogFlag; otherwise the screen closes right away.
        if (!exitDialogFlag) {
            finish();
        } else {

            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);

            builder.setTitle(R.string.leave_without_save);
            builder.setMessage(R.string.leave_message_label);

            builder.setPositiveButton(R.string.leave_label, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            builder.setIcon(android.R.drawable.ic_dialog_alert);


            final android.support.v7.app.AlertDialog alertDialog = builder.create();

            alertDialog.show();
        }
    }

    private void addType(String name, ArrayList<Integer> objetives, ArrayList<Integer> parameters) {
        // This overload adds a type with a null first argument.
        addType(null, name, objetives, parameters);
    }


}
