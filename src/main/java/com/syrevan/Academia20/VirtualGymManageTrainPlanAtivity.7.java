package com.syrevan.Academia20;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.DragEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.TrainingPlanConfigSingleton;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Editor screen for the phases, sets, exercises and group classes of a training plan. It flattens
 * the tree for the current plan type into one ListView and sends every add or edit through the
 * general-info and add-exercise screens.
 */
public class VirtualGymManageTrainPlanAtivity extends CustomAppCompatActivity {

    ListView listExercisesListView;
    CustomAdapter adapter;
    int indexTiposPlanos = 0;
    /**
     * Maps a plan type index to its top-level items. A missing key means the type has no items
     * yet, and the list then shows only the trailing ghost row.
     */
    HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> exercises =
            new HashMap<>();

    TrainingPlanConfigSingleton trainingPlanConfigSingleton = TrainingPlanConfigSingleton.getSingletonInstance();
    TrainingPlanConfigSingleton.Item itemToEdit;
    ArrayList<TrainingPlanConfigSingleton.Item> aux;
    public Boolean exitDialogFlag = false;
    boolean firstTime = true;
    /**
     * This field is static, so its value outlives a single activity instance. It is set from pos
     * on the first drag-location event and is not reset in the shown code.
     */
    public static int PositionOfDraggedItem = -1;
    public int PositionOfItemDraggedOver = -1;

    public int pos = 0;

    /**
     * Rebuilds the flat row list from the tree. Top level holds exercise, groupclasses, set and
     * fase items. A fase holds exercises, group classes and sets, a set holds exercises and group
     * classes, and an exercise holds exerciseEq rows. Collapsed items contribute only their own
     * row. Every expanded set and fase gets a ghost "add element" row after its children, and the
     * whole list ends with one more ghost row.
     */
    private void setAdapter() {

        hideKeyboard();

        if (firstTime) {
            firstTime = false;
        }

        // Built fresh on every call. On later calls its contents are copied into the adapter's own
        // list, so the adapter never shares this instance.
        aux = new ArrayList<>();
        if (exercises.get(indexTiposPlanos) != null) {
            for (TrainingPlanConfigSingleton.Item item : exercises.get(indexTiposPlanos)) {
                // Tags not matched here are skipped at top level, along with any fase whose
                // subItems is null.
                if (item.tag.equals("exercise") || item.tag.equals("groupclasses")) {
                    aux.add(item);
                    if (item.tag.equals("exercise")) {
                        if (!item.isColapsed()) {
                            for (TrainingPlanConfigSingleton.Item item2 : item.subItems) {
                                if (item2.tag.equals("exerciseEq")) {
                                    aux.add(item2);
                                }
                            }
                        }
                    }
                } else if (item.tag.equals("set")) {
                    aux.add(item);
                    if (!item.isColapsed()) {
                        for (TrainingPlanConfigSingleton.Item item2 : item.subItems) {
                            if (item2.tag.equals("exercise") || item2.tag.equals("groupclasses")) {
                                aux.add(item2);
                            }
                        }

                        // A top-level set's ghost row carries only idConjunto. exercisePopup uses
                        // that to offer just the exercise and group-class options.
                        TrainingPlanConfigSingleton.Item item2 = new TrainingPlanConfigSingleton.Item(0, 0, getString(R.string.add_element_label), "ghost");
                        item2.idConjunto = item.id;
                        aux.add(item2);

                    }


                } else if (item.tag.equals("fase") && item.subItems != null) {
                    aux.add(item);

                    if (!item.isColapsed()) {
                        for (TrainingPlanConfigSingleton.Item item2 : item.subItems) {
                            if (item2.tag.equals("exercise") || item2.tag.equals("groupclasses")) {
                                aux.add(item2);
                                if (item2.tag.equals("exercise")) {
                                    if (!item2.isColapsed()) {
                                        for (TrainingPlanConfigSingleton.Item item3 : item2.subItems) {
                                            if (item3.tag.equals("exerciseEq")) {
                                                // Each equivalent row is stamped with its phase id
                                                // while the list is built. Equivalents under a
                                                // top-level exercise keep whatever idFase they
                                                // already had.
                                                item3.idFase = item.id;
                                                aux.add(item3);
                                            }
                                        }
                                    }
                                }
                            } else if (item2.tag.equals("set")) {
                                aux.add(item2);
                                if (!item2.isColapsed()) {
                                    for (TrainingPlanConfigSingleton.Item item3 : item2.subItems) {
                                        if (item3.tag.equals("exercise") || item3.tag.equals("groupclasses")) {
                                            aux.add(item3);
                                        }
                                    }

                                    // The ghost row of a set inside a phase carries both ids, so
                                    // anything added from it is placed in that set within that
                                    // phase.
                                    TrainingPlanConfigSingleton.Item item3 = new TrainingPlanConfigSingleton.Item(0, 0, getString(R.string.add_element_label), "ghost");
                                    item3.idFase = item.id;
                                    item3.idConjunto = item2.id;
                                    aux.add(item3);
                                }
                            }
                        }

                        TrainingPlanConfigSingleton.Item item2 = new TrainingPlanConfigSingleton.Item(0, 0, getString(R.string.add_element_label), "ghost");
                        item2.idFase = item.id;
                        aux.add(item2);
                    }
                }

            }

        }

        // Always present, so the list is never empty and there is always a row for adding at top
        // level. Its idFase and idConjunto are never set here.
        aux.add(new TrainingPlanConfigSingleton.Item(0, 0, getString(R.string.add_element_label), "ghost"));

        // The adapter and drag listener are created only once. Later calls swap the adapter's
        // contents in place, so the ListView keeps its adapter and listener.
        if (adapter == null) {
            adapter = new CustomAdapter(aux);
            listExercisesListView.setAdapter(adapter);
            listExercisesListView.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {

                    int action = event.getAction();

                    switch (action) {

                        case DragEvent.ACTION_DRAG_ENTERED:
                            break;

                        case DragEvent.ACTION_DRAG_EXITED:

                            break;

                        case DragEvent.ACTION_DRAG_LOCATION:

                            // pos is not updated inside this listener. Both positions come from
                            // whatever last set it.
                            if (PositionOfDraggedItem == -1)
                                PositionOfDraggedItem = pos;

                            PositionOfItemDraggedOver = pos;

                            //scroll the list when the dragged item reaches the edge of the visible area.
                            int PositionOfLastVisibleView = listExercisesListView.getLastVisiblePosition();
                            int PositionOfFirstVisibleView = listExercisesListView.getFirstVisiblePosition();
                            // Scrolling only happens once the hover position differs from the
                            // start position. It fires when the hover row is within one row of
                            // either visible edge. The bottom edge is checked first, so on a list
                            // short enough that both edges are close, it scrolls down.
                            if (PositionOfItemDraggedOver != -1 && PositionOfItemDraggedOver != PositionOfDraggedItem) {
                                if (PositionOfItemDraggedOver == PositionOfLastVisibleView - 1 ||
                                        PositionOfItemDraggedOver == PositionOfLastVisibleView ||
                                        PositionOfItemDraggedOver == PositionOfLastVisibleView + 1) {

                                    // Scroll down
                                    listExercisesListView.smoothScrollToPosition(PositionOfLastVisibleView + 1);

                                } else if (PositionOfItemDraggedOver == PositionOfFirstVisibleView - 1 ||
                                        PositionOfItemDraggedOver == PositionOfFirstVisibleView + 1 ||
                                        PositionOfItemDraggedOver == PositionOfFirstVisibleView) {

                                    // Scroll up
                                    listExercisesListView.smoothScrollToPosition(PositionOfFirstVisibleView - 1);
                                }


                            }

                            break;

                        case DragEvent.ACTION_DROP:

                            break;

                        case DragEvent.ACTION_DRAG_ENDED:

                            break;

                        default:
                            break;
                    }
                    // Returns true.
                    return true;
                }
            });

        } else {
            adapter.items.clear();
            adapter.items.addAll(aux);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the actions available for the given list item.
     */
    private void exercisePopup(final TrainingPlanConfigSingleton.Item item, final int position) {
        // These options apply to top-level rows. The checks below run in order and later matches
        // replace earlier ones. A set row ends with the set menu even if its idFase is set, and
        // any row with idConjunto only gets the add exercise and add group class options.
        String[] options = new String[]{getString(R.string.create_fase), getString(R.string.add_exercise), getString(R.string.add_gc_label), getString(R.string.add_set), getString(R.string.create_set)};
        if (item.idFase != null)
            options = new String[]{getString(R.string.add_exercise), getString(R.string.add_gc_label), getString(R.string.add_set), getString(R.string.create_set)};

        if (item.idConjunto != null)
            options = new String[]{getString(R.string.add_exercise), getString(R.string.add_gc_label)};

        if (item.tag.equals("fase"))
            options = new String[]{getString(R.string.add_exercise), getString(R.string.add_gc_label), getString(R.string.add_set), getString(R.string.create_set), getString(R.string.edit_fase_label), getString(R.string.remove_fase_label)};


        if (item.tag.equals("set"))
            options = new String[]{getString(R.string.add_exercise), getString(R.string.add_gc_label), getString(R.string.edit_set_label), getString(R.string.remove_set)};

        // Captured for the listener, which maps "which" back to an option by comparing localized
        // strings. Each option label must therefore be unique.
        final String[] finalOptions = options;

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.VirtualGymCalendarActivity_9)
                .setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Records where the result of the launched screen should go. For a phase
                        // or set, the target becomes a fresh ghost row carrying that container's
                        // ids, so adding goes inside it. The edit branches below set it back to
                        // the real item.
                        itemToEdit = item;
                        // The 'which' argument contains the index position of the selected item

                        if (item.tag.equals("fase")) {
                            TrainingPlanConfigSingleton.Item itemToAdd = new TrainingPlanConfigSingleton.Item(0, 0, getString(R.string.add_element_label), "ghost");
                            itemToAdd.idFase = item.id;
                            itemToEdit = itemToAdd;
                        }

                        if (item.tag.equals("set")) {
                            TrainingPlanConfigSingleton.Item itemToAdd = new TrainingPlanConfigSingleton.Item(0, 0, getString(R.string.add_element_label), "ghost");
                            itemToAdd.idFase = item.idFase;
                            itemToAdd.idConjunto = item.id;
                            itemToEdit = itemToAdd;
                        }

                        if (finalOptions[which].equals(getString(R.string.create_fase))) {
                            itemToEdit = null;
                            dialogCreateFase();
                        } else if (finalOptions[which].equals(getString(R.string.add_exercise))) {

                            Intent addExerciseActivity = new Intent(getApplicationContext(), VirtualGymManageTrainPlanAddExerciseAtivity.class);
                            // Sets cannot be nested, so the picker hides them when the target is
                            // already a set or inside one.
                            addExerciseActivity.putExtra("hideSets", (item.idConjunto != null || item.tag.equals("set")));
                            // All three add flows share request code 30000. The extras tell the
                            // picker which mode to open in.
                            startActivityForResult(addExerciseActivity, 30000);
                        } else if (finalOptions[which].equals(getString(R.string.add_gc_label))) {

                            Intent addExerciseActivity = new Intent(getApplicationContext(), VirtualGymManageTrainPlanAddExerciseAtivity.class);
                            addExerciseActivity.putExtra("hideSets", (item.idConjunto != null || item.tag.equals("set")));
                            addExerciseActivity.putExtra("openGC", true);
                            startActivityForResult(addExerciseActivity, 30000);

                        } else if (finalOptions[which].equals(getString(R.string.add_set))) {

                            Intent addExerciseActivity = new Intent(getApplicationContext(), VirtualGymManageTrainPlanAddExerciseAtivity.class);
                            addExerciseActivity.putExtra("openSet", true);
                            startActivityForResult(addExerciseActivity, 30000);

                        } else if (finalOptions[which].equals(getString(R.string.edit_fase_label))) {

                            itemToEdit = item;

                            // Existing phase names are passed so the edit screen can check for
                            // duplicates. They are not upper-cased here, unlike in
                            // dialogCreateFase.
                            ArrayList<String> namestoValidate = new ArrayList<>();
                            if (exercises.get(indexTiposPlanos) != null) {
                                for (TrainingPlanConfigSingleton.Item item1 : exercises.get(indexTiposPlanos)) {
                                    if (item1.tag.equals("fase"))
                                        namestoValidate.add(item1.desc);
                                }
                            }

                            Intent generalInfoIntent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                            // The general-info screen is shared. Type 4 edits a phase, 5 creates
                            // one, 7 edits a set and 8 creates one, and all of them return under
                            // request code 10000.
                            generalInfoIntent.putExtra("type", 4);
                            generalInfoIntent.putExtra("name", item.desc);
                            generalInfoIntent.putExtra("objectives", item.objetives);
                            generalInfoIntent.putExtra("parameters", item.parameters);
                            generalInfoIntent.putExtra("namestoValidate", namestoValidate);

                            startActivityForResult(generalInfoIntent, 10000);

                        } else if (finalOptions[which].equals(getString(R.string.remove_fase_label)) || finalOptions[which].equals(getString(R.string.remove_set))) {
                            // Cleared first so no later result is applied to the removed item.
                            itemToEdit = null;
                            deleteRow(item);
                        } else if (finalOptions[which].equals(getString(R.string.create_set))) {
                            ArrayList<String> namestoValidate = new ArrayList<>();

                            Intent generalInfoIntent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                            generalInfoIntent.putExtra("type", 8);
                            generalInfoIntent.putExtra("name", "");
                            generalInfoIntent.putExtra("objectives", new ArrayList<Integer>());
                            generalInfoIntent.putExtra("parameters", new ArrayList<Integer>());
                            generalInfoIntent.putExtra("exercises", new ArrayList<>());
                            generalInfoIntent.putExtra("namestoValidate", namestoValidate);

                            startActivityForResult(generalInfoIntent, 10000);

                        } else if (finalOptions[which].equals(getString(R.string.edit_set_label))) {


                            itemToEdit = item;

                            ArrayList<String> namestoValidate = new ArrayList<>();

                            //Chamar a activity geral
                            Intent generalInfoIntent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class);

                            generalInfoIntent.putExtra("type", 7);
                            generalInfoIntent.putExtra("name", item.desc);
                            generalInfoIntent.putExtra("objectives", item.objetives);
                            generalInfoIntent.putExtra("parameters", item.parameters);
                            generalInfoIntent.putExtra("exercises", item.subItems);

                            generalInfoIntent.putExtra("nRondas", item.nRondas);
                            generalInfoIntent.putExtra("durRondas", item.durRondas);
                            generalInfoIntent.putExtra("intRondas", item.intRondas);
                            generalInfoIntent.putExtra("notasCliente", item.observacoes);

                            generalInfoIntent.putExtra("namestoValidate", namestoValidate);
                            startActivityForResult(generalInfoIntent, 10000);
                        }
                    }
                });
        builder.create().show();
    }


    /**
     * Removes the item from whichever list holds it and then reloads the current plan type. The
     * lookup runs twice, so it has to return the same list both times.
     */
    public void deleteRow(TrainingPlanConfigSingleton.Item item) {

        if (getArrayOfItem(item) != null) {
            getArrayOfItem(item).remove(item);
        }

        changePlanType();
    }


    private void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager)

                    getSystemService(Context.INPUT_METHOD_SERVICE);

            assert inputManager != null;
            // This throws when nothing has focus. The catch turns that into a logged no-op, so
            // setAdapter still rebuilds the list.
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),

                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers the default phases not yet used in this plan type, compared without regard to case,
     * followed by a "create phase" entry. If every default phase is already used, only that entry
     * is left, and the custom-phase screen opens directly without a dialog.
     */
    private void dialogCreateFase() {

        ArrayList<String> namestoValidate = new ArrayList<>();
        if (exercises.get(indexTiposPlanos) != null) {
            for (TrainingPlanConfigSingleton.Item item : exercises.get(indexTiposPlanos)) {
                if (item.tag.equals("fase"))
                    namestoValidate.add(item.desc.toUpperCase());
            }
        }


        final ArrayList<String> tiposPlanosAux = new ArrayList<>();
        for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.defaultPlanPhases) {
            if (!namestoValidate.contains(item.desc.toUpperCase()))
                tiposPlanosAux.add(item.desc);
        }

        tiposPlanosAux.add(getString(R.string.create_fase_label));

        if (tiposPlanosAux.size() == 1) {
            //Chamar a activity geral
            Intent generalInfoIntent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class);
            generalInfoIntent.putExtra("type", 5);
            generalInfoIntent.putExtra("name", "");
            generalInfoIntent.putExtra("objectives", new ArrayList<Integer>());
            generalInfoIntent.putExtra("parameters", new ArrayList<Integer>());
            generalInfoIntent.putExtra("namestoValidate", namestoValidate);
            startActivityForResult(generalInfoIntent, 10000);

        } else {

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.add_fase_label_title)
                    .setItems(tiposPlanosAux.toArray(new CharSequence[tiposPlanosAux.size()]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position of the selected item
                            if (which == tiposPlanosAux.size() - 1) {
                                //Chamar a activity geral
                                Intent generalInfoIntent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                                generalInfoIntent.putExtra("type", 5);
                                generalInfoIntent.putExtra("name", "");
                                generalInfoIntent.putExtra("objectives", new ArrayList<Integer>());
                                generalInfoIntent.putExtra("parameters", new ArrayList<Integer>());
                                generalInfoIntent.putExtra("namestoValidate", namestoValidate);
                                startActivityForResult(generalInfoIntent, 10000);

                            } else {
                                // Set before addFase so the flag is already true when the phase is
                                // added.
                                exitDialogFlag = true;

                                addFase(tiposPlanosAux.get(which), new ArrayList<Integer>(), new ArrayList<Integer>());
                            }
                        }
                    });
            builder.create().show();
        }


    }

}
