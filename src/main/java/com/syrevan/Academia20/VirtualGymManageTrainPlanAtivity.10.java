package com.syrevan.Academia20;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.TrainingPlanConfigSingleton;
import java.util.ArrayList;

public class VirtualGymManageTrainPlanAtivity extends CustomAppCompatActivity {
    TrainingPlanConfigSingleton.Item itemToEdit;

    // Adapter that edits an exercise or its notes from the training plan screen.
    public class CustomAdapter extends BaseAdapter implements View.OnTouchListener
    {

        private void editExercise(TrainingPlanConfigSingleton.Item item) {
            // Remembered on the activity, not the adapter, because the result arrives later in
            // onActivityResult; a second edit before it returns overwrites it.
            itemToEdit = item;
            Intent VirtualGymManageExercisesValuesActivity1 = new Intent(getApplicationContext(),VirtualGymManageExercisesValuesActivity.class);
            VirtualGymManageExercisesValuesActivity1.putExtra("hideFase",true);
            VirtualGymManageExercisesValuesActivity1.putExtra("observacoes",item.observacoes);
            // Items tagged "exerciseEq" are sent with an empty parameter list instead of their
            // subItems; any other tag sends subItems as they are.
            if(item.tag.equals("exerciseEq")){
                VirtualGymManageExercisesValuesActivity1.putExtra("prescriptionParameters",new ArrayList());
            }else{
                VirtualGymManageExercisesValuesActivity1.putExtra("prescriptionParameters",item.subItems);
            }
            VirtualGymManageExercisesValuesActivity1.putExtra("idMainCategory",item.idMainCategory);
            VirtualGymManageExercisesValuesActivity1.putExtra("materials",item.materials);
            VirtualGymManageExercisesValuesActivity1.putExtra("id",item.id);
            // Request code 40000 identifies this edit when the result returns; the result handler
            // must check the same value, and itemToEdit tells it which item to update.
            startActivityForResult(VirtualGymManageExercisesValuesActivity1, 40000);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ViewHolder vh = (ViewHolder) v.getTag();
            vh.lastTouchedX = event.getX();
            vh.lastTouchedY = event.getY();
            // Returns false so the touch still reaches the view's normal click and scroll
            // handling; only the last touch position is stored on the holder.
            return false;
        }

        public void showTextDialogNotes(final TrainingPlanConfigSingleton.Item item){
            final EditText taskEditText = new EditText(getApplicationContext());
            taskEditText.setTextColor(Color.WHITE);
            // The literal text "null" is treated like a missing note, so the dialog opens empty
            // rather than showing that word.
            if(item.observacoes!= null && item.observacoes.length() != 0 && !item.observacoes.equals("null"))
            {
                taskEditText.setText(item.observacoes);
            }else{
                taskEditText.setText("");
            }
            android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder (VirtualGymManageTrainPlanAtivity.this)
                    .setTitle(R.string.edit_obs)
                    .setView(taskEditText)
                    .setPositiveButton(R.string.save_string, new DialogInterface.OnClickListener () {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            item.observacoes = taskEditText.getText().toString();
                            // The note is changed directly on the item, so the list must be
                            // redrawn to show it.
                            notifyDataSetChanged();
                            InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);
                            // The keyboard is hidden explicitly after saving, because it can stay
                            // open once the dialog closes.
                            imm.hideSoftInputFromWindow(taskEditText.getWindowToken(), 0);
                        }})
                    .setNegativeButton(R.string.cancel_string, null)
                    .create();
            dialog.show();
        }

    }



}
