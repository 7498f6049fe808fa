package com.syrevan.Academia20;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import com.syrevan.Academia20.library.ConstantsNew;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.LayoutUtilities;
import com.syrevan.Academia20.library.TrainingPlanConfigSingleton;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Screen for arranging a training plan as one list of phases, sets, exercises, group classes and
 * alternative exercises ("exerciseEq"), with drag-to-reorder, collapse/expand and per-row option
 * menus.
 */
public class VirtualGymManageTrainPlanAtivity extends CustomAppCompatActivity {

    /**
     * Static, so the row index where a drag started stays visible outside this adapter; -1 means
     * no drag has begun.
     */
    public static int PositionOfDraggedItem = -1;

    public int pos = 0;
    /**
     * Counts downward from -1 and is handed out as the elementId of replicated items, so ids made
     * on this screen never clash with non-negative ids.
     */
    public static int lastAddedId = -1;
    ListView listExercisesListView;
    public int initialPositon;
    ArrayList<TrainingPlanConfigSingleton.Item> aux;
    TrainingPlanConfigSingleton.Item itemToAddAlternatives;
    TrainingPlanConfigSingleton.Item itemToChange;
    TrainingPlanConfigSingleton.Item itemToEdit;
    boolean multipleSelection = false;

    TrainingPlanConfigSingleton trainingPlanConfigSingleton = TrainingPlanConfigSingleton.getSingletonInstance();

    /**
     * Row adapter for the plan list. It listens for touches so each row's ViewHolder can record
     * where the finger went down, which later places the drag shadow under the finger.
     */
    public class CustomAdapter extends BaseAdapter implements View.OnTouchListener {

        private int prevPosition;
        ArrayList<TrainingPlanConfigSingleton.Item> items;
        SimpleDateFormat format = new SimpleDateFormat("EEEE");

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View rowView;
            final ViewHolder vh;
            final TrainingPlanConfigSingleton.Item item = items.get(position);

            if (convertView == null) {
                rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_training_plan_row, parent, false);
                rowView.setOnTouchListener(this);
                vh = new ViewHolder(rowView);
                // The item is set only when the row is first inflated; a recycled holder keeps the
                // item it was built for, so click logic here uses the final "item" captured in
                // this call.
                vh.setItem(item);

                rowView.setTag(vh);
            } else {
                rowView = convertView;
                vh = (ViewHolder) convertView.getTag();

            }

            vh.separator1.setVisibility(item.idFase == null ? View.GONE : View.VISIBLE);
            vh.separator2.setVisibility(item.idConjunto == null && !item.tag.equals("exerciseEq") ? View.GONE : View.VISIBLE);

            // Alternative-exercise rows take no drops, so nothing can be dropped onto an
            // alternative; the listener is cleared because a recycled row may still carry one from
            // another row.
            if(item.tag.equals("exerciseEq")){
                rowView.setOnDragListener(null);
            } else {
                rowView.setOnDragListener(new View.OnDragListener() {
                    @Override
                    public boolean onDrag(View v, DragEvent event) {
                        final int action = event.getAction();
                        ListView List = ((ListView) v.getRootView().findViewById(R.id.listExercisesListView));
                        switch (action) {

                            case DragEvent.ACTION_DROP:
                                // initialPositon is set on long click, so a drop moves the item
                                // where the drag began onto the item under this row.
                                changePosition(items.get(initialPositon), items.get(List.getPositionForView(v)));
                                v.setBackgroundResource(android.R.color.transparent);
                                break;

                            case DragEvent.ACTION_DRAG_ENTERED:
                                // Entered rows show a top line to mark the insert point; pos
                                // records the last row the drag passed over.
                                prevPosition = List.getPositionForView(v);
                                v.setBackgroundResource(R.drawable.line_top);

                                pos = List.getPositionForView(v);

                                break;
                            case DragEvent.ACTION_DRAG_EXITED:
                                v.setBackgroundResource(android.R.color.transparent);
                                break;
                        }


                        // Returning true for every event, ACTION_DRAG_STARTED included, keeps this
                        // row getting the later enter, exit and drop events.
                        return true;
                    }
                });
            }

            int noExerciseId;

            // Ghost rows are placeholders with no image, checkbox, collapse arrow or details;
            // tapping anywhere on the row opens the add-element popup at that position.
            if (item.tag.equals("ghost")) {
                vh.textViewNome.setTypeface(null, Typeface.ITALIC);
                final TrainingPlanConfigSingleton.Item aux = item;
                vh.linearLayoutRetracted.setVisibility(View.VISIBLE);
                vh.linearLayoutExpandaded.setVisibility(View.GONE);
                vh.textViewInfo.setVisibility(View.GONE);
                vh.textViewObs.setVisibility(View.GONE);
                ((View) vh.itemImageViewExercise.getParent()).setVisibility(View.GONE);
                vh.imageViewColapse.setVisibility(View.GONE);
                vh.checkboxExercise.setVisibility(View.GONE);
                vh.imageViewAddElement.setVisibility(View.VISIBLE);
                vh.itemImageViewExercise.setVisibility(View.INVISIBLE);
                vh.imageViewOptions.setVisibility(View.INVISIBLE);
                vh.textViewNome.setText(aux.desc);
                View.OnClickListener addelement = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exercisePopup(item, position);
                    }
                };
                vh.imageViewAddElement.setOnClickListener(addelement);
                rowView.setOnClickListener(addelement);

            } else {
                vh.textViewNome.setTypeface(null, Typeface.BOLD);
                ((View) vh.itemImageViewExercise.getParent()).setVisibility(View.VISIBLE);
                // In multiple-selection mode an exercise shows a checkbox in place of the collapse
                // arrow; other row types keep the arrow.
                vh.imageViewColapse.setVisibility(multipleSelection && item.tag.equals("exercise") ? View.GONE : View.VISIBLE);
                vh.checkboxExercise.setVisibility(multipleSelection && item.tag.equals("exercise") ? View.VISIBLE : View.GONE);
                vh.imageViewAddElement.setVisibility(View.GONE);
                vh.itemImageViewExercise.setVisibility(View.VISIBLE);
                vh.imageViewOptions.setVisibility(View.VISIBLE);

                if(item.tag.equals("exercise")) {
                    // The old listener is removed before setChecked, or restoring the state of a
                    // recycled row would fire it and write the flag onto whichever item that
                    // listener held.
                    vh.checkboxExercise.setOnCheckedChangeListener(null);
                    vh.checkboxExercise.setChecked(item.addParametersToMultipleChange);
                    vh.checkboxExercise.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            item.addParametersToMultipleChange = isChecked;
                        }
                    });
                }

                vh.textViewNome.setText(item.desc);
                if (item.tag.equals("exercise") || item.tag.equals("groupclasses") || item.tag.equals("exerciseEq")) {
                    // Multiple selection forces exercises and group classes to collapse, hiding
                    // info and notes while items are being picked.
                    if (item.isColapsed() || multipleSelection) {
                        vh.linearLayoutRetracted.setVisibility(View.VISIBLE);
                        vh.linearLayoutExpandaded.setVisibility(View.GONE);
                        vh.textViewInfo.setVisibility(View.GONE);
                        vh.textViewObs.setVisibility(View.GONE);
                        vh.imageViewColapse.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_right));

                    } else {
                        vh.linearLayoutRetracted.setVisibility(View.VISIBLE);
                        vh.linearLayoutExpandaded.setVisibility(View.GONE);
                        vh.textViewInfo.setVisibility(View.VISIBLE);
                        vh.textViewObs.setVisibility(View.VISIBLE);
                        vh.imageViewColapse.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_down));
                    }
                } else {
                    vh.linearLayoutRetracted.setVisibility(View.VISIBLE);
                    vh.linearLayoutExpandaded.setVisibility(View.GONE);
                    vh.textViewInfo.setVisibility(View.GONE);
                    vh.textViewObs.setVisibility(View.GONE);
                    vh.imageViewColapse.setImageDrawable(getResources().getDrawable(item.isColapsed() ? R.drawable.icon_arrow_right : R.drawable.icon_arrow_down));
                }

                View.OnClickListener toogleColapse = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opening one exercise or group class first collapses all the others, so
                        // at most one of them is open; the new state is worked out before that
                        // loop resets the flags.
                        boolean colapse = item.isColapsed() ? false : true;

                        if(item.tag.equals("exercise") || item.tag.equals("groupclasses")){
                            for(TrainingPlanConfigSingleton.Item aux : items){
                                if(aux.tag.equals("exercise") || aux.tag.equals("groupclasses")){
                                    aux.setColapsed(true);
                                }
                            }
                        }

                        item.setColapsed(colapse);
                        // Called after the flag changes so the list is rebuilt with the new
                        // collapsed state.
                        changePlanType();

                    }

                };
                rowView.setOnClickListener(toogleColapse);
                vh.imageViewColapse.setOnClickListener(toogleColapse);

                //show exercise image or a standard image
                String url = ConstantsNew.IMAGE_EXERCISES_URL;

                if (item.otherParams.containsKey("s3Filepath")) {
                    url += item.otherParams.get("s3Filepath");
                }

                noExerciseId = R.drawable.no_funcional;

                // Fallback image by main category: 2 cardio, 3 strength, 4 stretching, anything
                // else functional.
                if (item.idMainCategory == 2) {
                    noExerciseId = R.drawable.no_cardio;
                } else if (item.idMainCategory == 3) {
                    noExerciseId = R.drawable.no_musculacao;
                } else if (item.idMainCategory == 4) {
                    noExerciseId = R.drawable.no_alongamento;
                }

                if(item.tag.equals("fase")) {
                    // An empty tag stops the URL check below from treating a reused row's icon as
                    // the exercise image already loaded.
                    vh.itemImageViewExercise.setTag("");
                    vh.itemImageViewExercise.setPadding(0, LayoutUtilities.dp2px(getApplicationContext(), 12), 0, LayoutUtilities.dp2px(getApplicationContext(), 12));
                    vh.itemImageViewExercise.setImageResource(R.drawable.fase_presc);
                } else if(item.tag.equals("set")) {
                    vh.itemImageViewExercise.setTag("");
                    vh.itemImageViewExercise.setPadding(0, LayoutUtilities.dp2px(getApplicationContext(), 12), 0, LayoutUtilities.dp2px(getApplicationContext(), 12));
                    vh.itemImageViewExercise.setImageResource(R.drawable.conjunto);
                } else if(item.tag.equals("groupclasses")) {
                    vh.itemImageViewExercise.setTag("");
                    vh.itemImageViewExercise.setPadding(0, LayoutUtilities.dp2px(getApplicationContext(), 12), 0, LayoutUtilities.dp2px(getApplicationContext(), 12));
                    vh.itemImageViewExercise.setImageResource(R.drawable.groupclassiconfray);
                } else{
                    vh.itemImageViewExercise.setPadding(0,0,0,0);
                    // Picasso loads only when the URL differs from the one last shown in this
                    // view, so scrolling does not reload the same image; NO_CACHE skips the memory
                    // cache, so a load always reads the image again.
                    if (vh.itemImageViewExercise.getTag() == null || !vh.itemImageViewExercise.getTag().equals(url)) {
                        Picasso.get()
                                .load(url)
                                .error(noExerciseId)
                                .memoryPolicy(MemoryPolicy.NO_CACHE)
                                .resize(LayoutUtilities.dp2px(getApplicationContext(), 50), LayoutUtilities.dp2px(getApplicationContext(), 50))
                                .into(vh.itemImageViewExercise);
                    }
                    vh.itemImageViewExercise.setTag(url);
                }

                final View rw = rowView;
                View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        initialPositon = position;
                        PositionOfDraggedItem = position;

                        final ViewHolder vhAux = (ViewHolder) rw.getTag();
                        // Adding 0.5 before the int cast rounds the touch point to the nearest
                        // pixel, e.g. 12.6 becomes 13.
                        final int touchedX = (int) (vhAux.lastTouchedX + .5f);
                        final int touchedY = (int) (vhAux.lastTouchedY + .5f);
                        try {
                            // Passing the row as local state and anchoring the shadow at the touch
                            // point keeps the shadow steady under the finger while it moves.
                            rw.startDrag(null, new View.DragShadowBuilder(rw) {

                                @Override
                                public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
                                    super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
                                    outShadowTouchPoint.x = touchedX;
                                    outShadowTouchPoint.y = touchedY;

                                }

                                @Override
                                public void onDrawShadow(Canvas canvas) {
                                    super.onDrawShadow(canvas);
                                }
                            }, rw, 0);
                        } catch (Exception e) {

                        }


                        return true;
                    }
                };

                // Alternatives cannot be dragged; listeners are cleared on recycled rows so a row
                // reused for an alternative does not keep a drag handler.
                if(!item.tag.equals("exerciseEq")) {
                    rowView.setOnLongClickListener(onLongClickListener);
                    vh.itemImageViewExercise.setOnLongClickListener(onLongClickListener);
                    vh.imageViewColapse.setOnLongClickListener(onLongClickListener);
                } else {
                    rowView.setOnLongClickListener(null);
                    vh.itemImageViewExercise.setOnLongClickListener(null);
                    vh.imageViewColapse.setOnLongClickListener(null);
                }

                StringBuilder info = new StringBuilder("");
                //exercise info

                if (item.subItems != null && item.tag.equals("exercise")) {

                    for (TrainingPlanConfigSingleton.Item aux : item.subItems) {
                        // Only parameters flagged addParameter appear, one bullet per line, e.g.
                        // "•   Reps: 12".
                        if (aux.addParameter && !aux.tag.equals("exerciseEq")) {
                            info.append("•   ");
                            info.append(aux.desc);
                            info.append(": ");
                            info.append(aux.result);
                            info.append("\n");
                        }
                    }
                }

                TrainingPlanConfigSingleton trainingPlanConfigSingleton = TrainingPlanConfigSingleton.getSingletonInstance();
                if (item.materials.size() > 0) {
                    info.append("•   ");
                    info.append(getString(R.string.materials_label));
                    info.append(": ");
                    // Material names follow the order of the global material list, not the item's
                    // own list, each ending in "; " and with no line break after the last one.
                    for (TrainingPlanConfigSingleton.Item aux : trainingPlanConfigSingleton.trainingMaterials) {
                        if (item.materials.contains(aux.id)) {
                            info.append(aux.desc).append("; ");
                        }
                    }
                }

                if(item.tag.equals("groupclasses") && item.otherParams.size() > 0){
                    if(item.otherParams.containsKey("dia_semana")){
                        try{
                            Calendar aux = Calendar.getInstance();
                            // The stored weekday gets 2 added to reach Calendar's numbering, where
                            // Sunday is 1; for example 0 becomes 2, which is Monday. If parsing
                            // fails the day line is left out.
                            int auxDia = Integer.parseInt(item.otherParams.get("dia_semana")) + 2;
                            aux.set(Calendar.DAY_OF_WEEK, auxDia);

                            info.append("•   ");
                            info.append(getString(R.string.day_of_week));
                            info.append(": ");
                            info.append(format.format(aux.getTime()));
                            info.append("\n");
                        } catch (Exception e) {

                        }
                    }
                    if(item.otherParams.containsKey("hora")){
                        info.append("•   ");
                        info.append(getString(R.string.times_label));
                        info.append(": ");
                        info.append(item.otherParams.get("hora"));
                        info.append("\n");
                    }
                }

                vh.textViewInfo.setText(info.toString());

                //exercise observation
                if (item.observacoes != null && !item.observacoes.equals("")) {
                    vh.textViewObs.setText(String.format(getString(R.string.obs_formated), item.observacoes));
                    vh.textViewObs.setTypeface(null, Typeface.NORMAL);
                } else {
                    vh.textViewObs.setText(R.string.no_obs_label);
                    vh.textViewObs.setTypeface(null, Typeface.ITALIC);
                }
                // Alternatives never show notes; other rows keep the visibility set by the
                // collapse logic above.
                vh.textViewObs.setVisibility(item.tag.equals("exerciseEq") ? View.GONE : vh.textViewObs.getVisibility());


                vh.imageViewNotas.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTextDialogNotes(item);
                    }
                });
                vh.imageViewDeleteExercise.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteRow(item);
                    }
                });


                vh.imageViewEditExercise.setVisibility(item.tag.equals("groupclasses") ? View.GONE : View.VISIBLE);
                vh.imageViewEditExercise.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editExercise(item);
                    }
                });

                if(item.tag.equals("exercise") || item.tag.equals("groupclasses") || item.tag.equals("exerciseEq")){
                    final ViewHolder holder = vh;
                    vh.imageViewOptions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PopupMenu popup = new PopupMenu(VirtualGymManageTrainPlanAtivity.this, holder.imageViewOptions );
                            popup.getMenuInflater()
                                    .inflate(R.menu.options_plan_menu, popup.getMenu());

                            popup.getMenu().findItem(R.id.itemEdit).setVisible(!item.tag.equals("groupclasses"));
                            // Change, replicate and add alternatives are offered only for plain
                            // exercises; adding alternatives also requires that the exercise is
                            // not inside a set.
                            popup.getMenu().findItem(R.id.itemChangeExe).setVisible(!item.tag.equals("groupclasses") && !item.tag.equals("exerciseEq"));
                            popup.getMenu().findItem(R.id.itemRepExe).setVisible(!item.tag.equals("groupclasses") && !item.tag.equals("exerciseEq"));
                            popup.getMenu().findItem(R.id.itemAddEq).setVisible(!item.tag.equals("groupclasses") && !item.tag.equals("exerciseEq") && item.idConjunto == null);
                            popup.getMenu().findItem(R.id.itemObs).setVisible(!item.tag.equals("exerciseEq"));

                            popup.getMenu().findItem(R.id.itemDelete).setTitle(item.tag.equals("groupclasses") ? getString(R.string.label_delete_gc) : getString(R.string.label_delete_exe));

                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    if(menuItem.getItemId() == R.id.itemDelete) {
                                        deleteRow(item);
                                    } else if(menuItem.getItemId() == R.id.itemEdit){
                                        itemToEdit = item;
                                        editExercise(item);
                                    } else if(menuItem.getItemId() == R.id.itemObs){
                                        showTextDialogNotes(item);
                                    } else if(menuItem.getItemId() == R.id.itemChangeExe){
                                        itemToChange = item;
                                        Intent addExerciseActivity = new Intent(getApplicationContext(), VirtualGymManageTrainPlanAddExerciseAtivity.class);
                                        addExerciseActivity.putExtra("hideSets", true);
                                        addExerciseActivity.putExtra("hideGC", true);
                                        addExerciseActivity.putExtra("idMainCategory", item.idMainCategory);
                                        addExerciseActivity.putExtra("fk_idExercicios", item.id);
                                        // singleSelection limits the picker to one exercise,
                                        // because this replaces the current one.
                                        addExerciseActivity.putExtra("singleSelection", true);
                                        // Change and add-alternative both use request 30000;
                                        // itemToChange and itemToAddAlternatives record which
                                        // action the result belongs to.
                                        startActivityForResult(addExerciseActivity, 30000);
                                    } else if(menuItem.getItemId() == R.id.itemAddEq){
                                        itemToAddAlternatives = item;
                                        Intent addExerciseActivity = new Intent(getApplicationContext(), VirtualGymManageTrainPlanAddExerciseAtivity.class);
                                        addExerciseActivity.putExtra("hideSets", true);
                                        addExerciseActivity.putExtra("hideGC", true);
                                        addExerciseActivity.putExtra("idMainCategory", item.idMainCategory);
                                        addExerciseActivity.putExtra("fk_idExercicios", item.id);
                                        startActivityForResult(addExerciseActivity, 30000);
                                    } else if(menuItem.getItemId() == R.id.itemRepExe){
                                        TrainingPlanConfigSingleton.Item replicate = item.clone();
                                        // The copy needs a new negative elementId so it is not
                                        // confused with the original.
                                        replicate.elementId = lastAddedId--;
                                        // The copy goes at the end of the list that holds the
                                        // original; if no list is found, nothing is added, but the
                                        // plan is still refreshed.
                                        if(getArrayOfItem(item) != null) {
                                            getArrayOfItem(item).add(replicate);
                                        }
                                        changePlanType();
                                    }
                                    return true;
                                }
                            });
                            popup.show(); //showing popup menu
                        }
                    });
                } else {
                    // Phase and set rows open the same add-element popup as ghost rows, at this
                    // row's position.
                    vh.imageViewOptions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            exercisePopup(item, position);
                        }
                    });
                }

            }

            return rowView;
        }

    }


}
