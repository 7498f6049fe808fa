/*
 * Lets the user edit the prescription values of an exercise and then sends the edited data back to
 * the caller. onCreate reads the phases, the chosen phase index, the parameter items, the
 * observations, the selected material ids and the per-parameter counts from intent extras.
 * setLayout builds one checkbox and text field row for each untagged parameter item and writes
 * edits directly into those Item objects. setMaterials offers a multi-choice dialog of the
 * materials from TrainingPlanConfigSingleton that fit the exercise or its category, and keeps the
 * chosen ids in materials. save() returns the same lists, now changed, with result code 10001.
 */
package com.syrevan.Academia20;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.TrainingPlanConfigSingleton;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class VirtualGymManageExercisesValuesActivity extends
        CustomAppCompatActivity {

    Button buttonMaterials, buttonGuardar;
    LinearLayout linearLayoutAllParameters;
    /**
     * Items in prescriptionParameters are changed in place by the row listeners, and save()
     * returns this same list, so edits reach the caller through these objects.
     */
    ArrayList<TrainingPlanConfigSingleton.Item> prescriptionParameters = new ArrayList<>(), allFases = new ArrayList<>();
    int indexChoosenFase = 0, idMainCategory = 0, id = 0;
    Boolean hideFase = false;
    /**
     * Maps a parameter item id to a count that is shown next to that parameter's checkbox.
     */
    HashMap<Integer, Integer> numberPerId = new HashMap<>();
    /**
     * The ids of the selected training materials; it starts empty unless the intent supplies
     * "materials", and only the dialog's save button changes it.
     */
    ArrayList<Integer> materials = new ArrayList<>();
    EditText editTextObs;

    private void importarAssets() {
        this.buttonMaterials = (Button) findViewById(R.id.buttonMaterials);
        this.linearLayoutAllParameters = (LinearLayout) findViewById(R.id.linearLayoutAllParameters);
        editTextObs = (EditText) findViewById(R.id.editTextObs);

        this.buttonGuardar = (Button) findViewById(R.id.buttonGuardar);

        buttonGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.manage_train_plan_exercise_value);

        importarAssets();

        // Masking screenLayout gives the size class, and the >= test sends both large and xlarge
        // screens to landscape.
        int screenSize = getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;

        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        }

        Bundle b = getIntent().getExtras();
        if (b != null) {
            // All extras are optional; missing ints default to 0, which later hides the materials
            // button, and a missing parameter list leaves prescriptionParameters null, which
            // setLayout checks for.
            hideFase = b.getBoolean("hideFase", false);

            idMainCategory = b.getInt("idMainCategory", 0);
            indexChoosenFase = b.getInt("indexChoosenFase", 0);
            id = b.getInt("id", 0);

            allFases = (ArrayList<TrainingPlanConfigSingleton.Item>) b.getSerializable("allFases");

            if (b.containsKey("materials")) {
                materials = b.getIntegerArrayList("materials");
            }

            if (b.containsKey("numberPerId")) {
                numberPerId = (HashMap<Integer, Integer>) b.getSerializable("numberPerId");
            }

            prescriptionParameters = (ArrayList<TrainingPlanConfigSingleton.Item>) b.getSerializable("prescriptionParameters");

            if (b.containsKey("observacoes")) {
                editTextObs.setText(b.getString("observacoes"));
            }
        }

        setLayout();

        getSupportActionBar().setTitle(getString(R.string.VirtualGymAddExerciseActivity_8));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setLayout() {

        // The button shows only when both the exercise id and the main category are positive;
        // setMaterials can still hide it if no material matches.
        buttonMaterials.setVisibility(this.id > 0 && this.idMainCategory > 0 ? View.VISIBLE : View.GONE);

        if (this.id > 0 && this.idMainCategory > 0) {
            this.setMaterials();
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (this.prescriptionParameters != null) {
            for (final TrainingPlanConfigSingleton.Item item : this.prescriptionParameters) {
                // Only items with an empty tag get a row; tagged items are kept in the list and
                // returned unchanged.
                if (item.tag.equals("")) {
                    View view = inflater.inflate(
                            R.layout.manage_train_plan_exercise_value_row,
                            null);

                    final CheckBox checkBox = (CheckBox) view
                            .findViewById(R.id.checkBox);
                    TextView textViewExtraInfo = (TextView) view
                            .findViewById(R.id.textViewExtraInfo);
                    final EditText editText = (EditText) view
                            .findViewById(R.id.editText);

                    // The listener is attached before setChecked, so when a stored addParameter is
                    // true, checking the box runs it and the field's enabled state follows the
                    // item.
                    checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            item.addParameter = isChecked;
                            editText.setEnabled(item.addParameter);
                        }
                    });

                    checkBox.setText(item.desc);

                    if (numberPerId.containsKey(item.id)) {
                        textViewExtraInfo.setVisibility(View.VISIBLE);
                        // Style 2 is Typeface.ITALIC.
                        textViewExtraInfo.setTypeface(null, 2);
                        textViewExtraInfo.setText(String.valueOf(numberPerId
                                .get(item.id))
                                + " "
                                + getString(R.string.exe_label));
                    } else {
                        textViewExtraInfo.setVisibility(View.VISIBLE);
                    }

                    checkBox.setChecked(item.addParameter);

                    editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {

                            // When the field gets focus, a lone "0" is cleared so that typing
                            // replaces it instead of adding to it.
                            if (hasFocus && editText.getText().toString().equals("0")) {
                                editText.setText("");
                            }

                        }
                    });

                    // A null result, or one that differs across the selection, shows an empty
                    // field with a placeholder hint instead of a value.
                    if (item.result == null || item.hasDifferentValues) {
                        editText.setText("");
                        editText.setHint("vários...");
                    } else {
                        editText.setText(item.result);
                    }

                    // The watcher is added only after the initial setText, so filling the field
                    // does not overwrite item.result; for example, a null result stays null unless
                    // the user types.
                    editText.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {

                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            item.result = s.toString();
                        }
                    });

                    linearLayoutAllParameters.addView(view);

                }
            }
        }
    }

    /**
     * Matches materials by parsing each material's "categories" and "exercises" JSON arrays of
     * ints. For example, categories "[3,7]" matches when idMainCategory is 7. A material whose
     * JSON will not parse is left out of that list.
     */
    private void setMaterials() {
        ArrayList<TrainingPlanConfigSingleton.Item> materialsOfCategory = new ArrayList<>(), materialsOfExercise = new ArrayList<>();
        TrainingPlanConfigSingleton trainingPlanConfigSingleton = TrainingPlanConfigSingleton
                .getSingletonInstance();

        for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.trainingMaterials) {
            if (item.otherParams.get("categories") != null
                    && !item.otherParams.get("categories").equals("")) {
                try {
                    JSONArray categories = new JSONArray(
                            item.otherParams.get("categories"));
                    for (int i = 0; i < categories.length(); i++) {
                        Integer cat = categories.getInt(i);
                        if (cat.intValue() == this.idMainCategory) {
                            materialsOfCategory.add(item);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (item.otherParams.get("exercises") != null
                    && !item.otherParams.get("exercises").equals("")) {
                try {
                    JSONArray exercises = new JSONArray(
                            item.otherParams.get("exercises"));
                    for (int i = 0; i < exercises.length(); i++) {
                        Integer exe = exercises.getInt(i);
                        if (exe.intValue() == this.id) {
                            materialsOfExercise.add(item);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        ArrayList<TrainingPlanConfigSingleton.Item> aux;

        // Materials tied to this exercise take precedence over materials of its category; if
        // neither list has any, the button is hidden and no dialog is set up.
        if (materialsOfExercise.size() > 0) {
            aux = materialsOfExercise;
        } else {
            if (materialsOfCategory.size() > 0) {
                aux = materialsOfCategory;
            } else {
                buttonMaterials.setVisibility(View.GONE);
                return;
            }
        }

        final ArrayList<TrainingPlanConfigSingleton.Item> list = aux;

        final ArrayList<String> strings = new ArrayList<>();
        // Each flag starts true when that material's id is already in materials, so the dialog
        // opens with the current selection.
        final boolean checkedItems[] = new boolean[aux.size()];

        int i = 0;

        String res = "";
        for (TrainingPlanConfigSingleton.Item item : list) {
            strings.add(item.desc);
            checkedItems[i] = materials.contains(item.id);

            if (materials.contains(item.id)) {
                if (!res.equals("")) {
                    res += ", ";
                }
                res += item.desc;
            }

            i++;
        }

        setTitleForButtons(buttonMaterials, res);

        buttonMaterials.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        VirtualGymManageExercisesValuesActivity.this);
                builder.setTitle(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_4));
                // AlertDialog writes each toggle into checkedItems, so the empty listener is
                // enough and both buttons below read the same array.
                builder.setMultiChoiceItems(
                        strings.toArray(new CharSequence[strings.size()]),
                        checkedItems,
                        new DialogInterface.OnMultiChoiceClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which, boolean isChecked) {

                            }
                        });
                builder.setPositiveButton(R.string.save_label2,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int i) {
                                // materials is rebuilt from the ticked flags in list order, and
                                // the button label is rebuilt at the same time.
                                materials.clear();
                                String res = "";
                                for (int j = 0; j < checkedItems.length; j++) {
                                    if (checkedItems[j]) {
                                        if (!res.equals("")) {
                                            res += ", ";
                                        }
                                        res += strings.get(j);

                                        materials.add(list.get(j).id);
                                    }
                                }
                                setTitleForButtons(buttonMaterials, res);
                            }

                        });

                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int which) {
                                // restore the selection to the saved materials
                                int i = 0;
                                for (TrainingPlanConfigSingleton.Item item : list) {
                                    checkedItems[i] = materials.contains(item.id);
                                    i++;
                                }
                            }
                        });

                builder.create().show();
            }
        });

    }

    /**
     * An empty selection shows the placeholder in italics (style 2), and anything else uses the
     * normal style (0). More than two comma-separated names show a count instead; for example, "A,
     * B, C" splits into 3 parts and shows number_selected formatted with 3.
     */
    private void setTitleForButtons(Button b, String s) {
        if (s.equals("")) {
            s = getString(R.string.seletc_material_label);
            b.setTypeface(null, 2);
        } else {
            b.setTypeface(null, 0);
        }

        if (s.split(",").length > 2) {
            b.setText(String.format(getString(R.string.number_selected),
                    s.split(",").length));
        } else {
            b.setText(s);
        }
    }

    /**
     * Returns the lists received in onCreate with the edits made on this screen, together with the
     * observation text and the chosen material ids, using the custom result code 10001.
     */
    public void save() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("allFases", allFases);
        resultIntent.putExtra("indexChoosenFase", indexChoosenFase);
        resultIntent.putExtra("prescriptionParameters", prescriptionParameters);
        resultIntent.putExtra("observacoes", editTextObs.getText().toString());
        resultIntent.putExtra("materials", materials);
        setResult(10001, resultIntent);
        finish();
    }

}
