/*
 * Turns the ListViewItem list into recycled list rows and routes each row's button back to the
 * host activity through the ExerciseAtivity interface. getView fills the header from the item,
 * then reads the open or collapsed state from the item's subPlanoTreino, so the state survives row
 * recycling. Only an opened row gets its picture, prescribed values, records and register listener
 * bound. Toggling flips that state and calls notifyDataSetChanged, which makes the list call
 * getView again for the visible rows. The item list is kept by reference, so the caller's later
 * changes to it show after the next notifyDataSetChanged.
 */
package com.syrevan.Academia20.library;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.syrevan.Academia20.R;
import com.syrevan.Academia20.VirtualGymListExercisesActivity.ListViewItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the exercise list of one plan. A row starts collapsed (title and a one-line summary);
 * tapping it opens the details: picture, prescribed values, notes, last records and the button
 * that registers values. Tapping the title closes it again. The list screen opens the exercise
 * screen only for a tap on an opened row, where itemRelativeLayoutExercisesClosed is hidden.
 */
public class CustomListViewExercisesAdapter extends BaseAdapter {

    /**
     * Callbacks the adapter needs from its host; the constructor casts the activity to this type,
     * so an activity that does not implement it fails with ClassCastException as soon as the
     * adapter is built.
     */
    public interface ExerciseAtivity {
        void registTrainingData(ListViewItem item);

        void updateFinalizados();

        void showAlertDialogMessage(String title, String message);

        /**
         * Letters of the plans whose training is running, compared as strings with the item's
         * plano when the register button is tapped.
         */
        ArrayList<String> getOpenPlans();
    }

    private Activity activity;
    private ExerciseAtivity exerciseAtivity;
    private LayoutInflater inflater;
    private List<ListViewItem> items;

    /**
     * The activity must implement ExerciseAtivity. The plan id and member number are those of the
     * list; registering goes through the activity, which holds them too.
     */
    public CustomListViewExercisesAdapter(Activity activity, List<ListViewItem> items, Integer id_planoTreino, int numSocio) {
        this.activity = activity;
        this.exerciseAtivity = (ExerciseAtivity) activity;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps the views, listeners and visibility of the item it showed last, so
        // every item-dependent value below is set again on each call.
        View vi = convertView;
        if (vi == null)
            vi = inflater.inflate(R.layout.item_list_exercises, parent, false);

        final ListViewItem item = items.get(position);

        ImageView itemImageViewType = vi.findViewById(R.id.itemImageViewType);
        TextView itemTextViewTypePlan = vi.findViewById(R.id.itemTextViewTypePlan);
        LinearLayout itemLinearLayoutHeader = vi.findViewById(R.id.itemLinearLayoutHeader);
        TextView itemTextViewSequence = vi.findViewById(R.id.itemTextViewSequence);
        TextView itemTextViewTitle = vi.findViewById(R.id.itemTextViewTitle);
        ImageView imageViewExerciseFinalized = vi.findViewById(R.id.imageViewExerciseFinalized);
        RelativeLayout itemRelativeLayoutExercisesClosed = vi.findViewById(R.id.itemRelativeLayoutExercisesClosed);
        TextView itemTextViewSummary = vi.findViewById(R.id.itemTextViewSummary);
        LinearLayout itemLinearLayoutExercisesOpen = vi.findViewById(R.id.itemLinearLayoutExercisesOpen);
        ImageView itemImageViewExercise = vi.findViewById(R.id.itemImageViewExercise);
        TextView itemTextViewMaquina = vi.findViewById(R.id.itemTextViewMaquina);
        TextView itemTextViewCamposLeft = vi.findViewById(R.id.itemTextViewCamposLeft);
        TextView itemTextViewCamposRight = vi.findViewById(R.id.itemTextViewCamposRight);
        TextView itemTextViewObservacoes = vi.findViewById(R.id.itemTextViewObservacoes);
        LinearLayout itemLinearLayoutLastRecords = vi.findViewById(R.id.itemLinearLayoutLastRecords);
        Button itemButtonRegist = vi.findViewById(R.id.itemButtonRegist);

        // Colour code of the exercise type, the same pictures as the plan legend.
        int noImage;
        // The type picks both the legend icon and noImage, the drawable used when the exercise has
        // no picture or its download fails; any type other than the three tested, stretching
        // included, takes the stretching pair.
        if (item.typePlan.equals(Constants.CLASS_PLANO_TREINO_FUNCIONAL)) {
            itemImageViewType.setImageResource(R.drawable.list_plans_functional_training);
            noImage = R.drawable.no_funcional;
        } else if (item.typePlan.equals(Constants.CLASS_PLANO_CARDIO)) {
            itemImageViewType.setImageResource(R.drawable.list_plans_cardio);
            noImage = R.drawable.no_cardio;
        } else if (item.typePlan.equals(Constants.CLASS_PLANO_MUSCULACAO)) {
            itemImageViewType.setImageResource(R.drawable.list_plans_body_building);
            noImage = R.drawable.no_musculacao;
        } else {
            itemImageViewType.setImageResource(R.drawable.list_plans_stretching);
            noImage = R.drawable.no_alongamento;
        }

        itemTextViewTypePlan.setText(item.typePlan);
        itemTextViewSequence.setText(item.sequence);
        itemTextViewTitle.setText(item.title);
        // Boolean.TRUE.equals makes a null finalizado hide the finished mark.
        imageViewExerciseFinalized.setVisibility(Boolean.TRUE.equals(item.finalizado) ? View.VISIBLE : View.GONE);
        // The collapsed summary puts both columns on one line: camposLeft "3 x 12\n60 s" and
        // camposRight "20 kg" give "3 x 12  60 s  20 kg".
        itemTextViewSummary.setText((item.camposLeft + "  " + item.camposRight).replace("\n", "  "));

        // An item without a subPlanoTreino is always shown collapsed and its toggle does nothing,
        // so the open branch below can read subPlanoTreino.imageUrl without a null check.
        final boolean colapsed = item.subPlanoTreino == null || item.subPlanoTreino.isColapsed();
        itemRelativeLayoutExercisesClosed.setVisibility(colapsed ? View.VISIBLE : View.GONE);
        itemLinearLayoutExercisesOpen.setVisibility(colapsed ? View.GONE : View.VISIBLE);

        // The open flag lives on the SubPlanoTreino, not on the view; notifyDataSetChanged rebinds
        // the rows so the other layout is shown. Both the header and the collapsed summary get
        // this listener.
        View.OnClickListener toggle = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.subPlanoTreino != null) {
                    item.subPlanoTreino.setColapsed(!item.subPlanoTreino.isColapsed());
                    notifyDataSetChanged();
                }
            }
        };
        itemLinearLayoutHeader.setOnClickListener(toggle);
        itemRelativeLayoutExercisesClosed.setOnClickListener(toggle);

        if (!colapsed) {
            // Cancels a Picasso load still pending for this recycled ImageView, so a picture
            // requested for an earlier item cannot arrive after the one set below.
            Picasso.get().cancelRequest(itemImageViewExercise);
            // A bitmap already on the item wins over the URL; with neither, noImage is shown, and
            // the same noImage serves as placeholder and error picture of the download.
            if (item.image != null) {
                itemImageViewExercise.setImageBitmap(item.image);
            } else if (item.subPlanoTreino.imageUrl != null && !item.subPlanoTreino.imageUrl.isEmpty()) {
                Picasso.get().load(item.subPlanoTreino.imageUrl).placeholder(noImage).error(noImage).into(itemImageViewExercise);
            } else {
                itemImageViewExercise.setImageResource(noImage);
            }

            itemTextViewMaquina.setText(item.maquina);
            // Null or empty machine names and notes hide their view rather than show it empty.
            itemTextViewMaquina.setVisibility(item.maquina == null || item.maquina.isEmpty() ? View.GONE : View.VISIBLE);
            itemTextViewCamposLeft.setText(item.camposLeft);
            itemTextViewCamposRight.setText(item.camposRight);
            itemTextViewObservacoes.setText(item.observacoes);
            itemTextViewObservacoes.setVisibility(item.observacoes == null || item.observacoes.isEmpty() ? View.GONE : View.VISIBLE);

            // Cleared first because the row may come from another exercise; without it the records
            // would pile up on every rebind.
            itemLinearLayoutLastRecords.removeAllViews();
            if (item.lastRecord != null) {
                // The records adapter only builds row views, which are added to the LinearLayout
                // one by one; no adapter is attached to the layout.
                CustomLastRecordExerciseAdapter recordAdapter = new CustomLastRecordExerciseAdapter(activity, item.lastRecord);
                for (int i = 0; i < recordAdapter.getCount(); i++)
                    itemLinearLayoutLastRecords.addView(recordAdapter.getView(i, null, itemLinearLayoutLastRecords));
            }

            // Values can be registered only while the training of this plan is open.
            itemButtonRegist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // plano is turned into a string to match the open-plan list: for a plano of B
                    // the values are registered only while that list contains "B", otherwise a
                    // warning dialog is shown.
                    if (exerciseAtivity.getOpenPlans().contains(String.valueOf(item.plano))) {
                        exerciseAtivity.registTrainingData(item);
                    } else {
                        exerciseAtivity.showAlertDialogMessage(activity.getString(R.string.warning),
                                "Inicia o treino deste plano para poderes registar valores.");
                    }
                }
            });
        }

        return vi;
    }
}
