/*
 * Builds one list row per Inquiry, showing a descending number, the capitalised type, the author's
 * name and round photo, the registration date and the edit and delete buttons. Tapping a row or
 * its edit button opens an editor: VirtualGymEditPhyEvalActivity when fk_idTipoQuestionario is
 * null, otherwise GenericWebView with string extras. Records older than one month first show a
 * yes/no dialog, and confirming opens the editor in a new-from-old mode. Deletion is handed to the
 * EvaluationInterface callback. The shared blockOpenening flag ignores further taps for one second
 * after a tap.
 */
package com.syrevan.Academia20.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrevan.Academia20.GenericWebView;
import com.syrevan.Academia20.R;
import com.syrevan.Academia20.VirtualGymEditPhyEvalActivity;
import com.syrevan.LayoutRes.Circle;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CustomListViewPhysicalEvaluationAdapter extends BaseAdapter {

    Context context;
    private List<Inquiry> items;
    LayoutInflater inflater;

    Integer numSocio;
    /**
     * Null when the four-argument constructor is used, and that null is what routes every edit to
     * the native activity instead of the web view.
     */
    Integer fk_idTipoQuestionario;
    EvaluationInterface evaluationInterface;

    /**
     * Built with no Looper argument, so it posts to the looper of the thread that constructs the
     * adapter; it is used only to clear blockOpenening.
     */
    Handler handler = new Handler();
    /**
     * One flag for the whole adapter rather than per row, so a tap on any row blocks taps on all
     * rows until the delayed reset runs.
     */
    public Boolean blockOpenening = false;

    public interface EvaluationInterface {
        /**
         * Receives two localised strings plus the record's idAvaliacaoFisica; the adapter removes
         * nothing from items itself.
         */
        void delete(String msg, String limitEval, Integer cl);
    }

    public CustomListViewPhysicalEvaluationAdapter(Context activity, List<Inquiry> items, Integer numSocio, EvaluationInterface evaluationInterface) {
        this.context = activity;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.numSocio = numSocio;
        this.evaluationInterface = evaluationInterface;
    }

    /**
     * Same as the first constructor, but also stores the questionnaire type, which switches
     * editing to GenericWebView.
     */
    public CustomListViewPhysicalEvaluationAdapter(Context activity, List<Inquiry> items, Integer numSocio, EvaluationInterface evaluationInterface, Integer fk_idTipoQuestionario) {
        this.context = activity;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.numSocio = numSocio;
        this.evaluationInterface = evaluationInterface;
        this.fk_idTipoQuestionario = fk_idTipoQuestionario;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Inquiry getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup viewGroup) {

        final Inquiry item = items.get(position);
        // A new row is inflated on every call and convertView is not used, so each view's
        // visibility and listeners are set again each time.
        View vi = inflater.inflate(R.layout.history_layout_row, null);

        // Numbers rows from the end of the list: with 5 items, position 0 shows "5" and position 4
        // shows "1".
        Integer n = ((getCount()) - position);
        TextView textViewNAvaliacao = (TextView) vi.findViewById(R.id.textViewNAvaliacao);

        TextView textViewNomeAvaliacao = (TextView) vi.findViewById(R.id.textViewNomeAvaliacao);

        String idAvaliacao = "" + n;
        textViewNAvaliacao.setText(idAvaliacao);
        // Upper-cases the first letter and lower-cases the rest, so "FORCE" becomes "Force"; type2
        // must be non-null and non-empty for the substring calls.
        textViewNomeAvaliacao.setText(item.type2.substring(0, 1).toUpperCase() + item.type2.substring(1).toLowerCase());


        TextView textViewObj = (TextView) vi.findViewById(R.id.textViewObj);
        textViewObj.setVisibility(View.GONE);

        ImageView imageViewObj = (ImageView) vi.findViewById(R.id.imageViewObj);
        imageViewObj.setVisibility(View.GONE);

        ImageView imageViewProf = (ImageView) vi.findViewById(R.id.imageViewProf);

        TextView textViewProf = (TextView) vi.findViewById(R.id.textViewProf);
        textViewProf.setText(String.format(context.getString(R.string.elaborado_por), item.nickname));
        // The photo address is derived only from fk_numFuncionario, so every record by the same
        // employee shares one image.
        String imageProfessorUrl = "https://cdn.fitness-app.example/images/gym/users/employees/" + item.fk_numFuncionario + ".jpg";

        final String imageUrl = imageProfessorUrl;


        // Picasso loads asynchronously, showing the userphoto placeholder until a 60x60 image
        // arrives, then crops it to a circle.
        Picasso.get().load(imageUrl)
                .resize(60, 60)
                .placeholder(R.drawable.userphoto)
                .transform(new CircleTransform())
                .into(imageViewProf);

        imageViewProf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast requires the adapter's context to be an Activity.
                LayoutUtilities.zoomPic((Activity) context, imageUrl);
            }
        });

        TextView textViewDates = (TextView) vi.findViewById(R.id.textViewDates);
        ImageView imageViewOpenSeparator = (ImageView) vi.findViewById(R.id.imageViewOpenSeparator);
        imageViewOpenSeparator.setVisibility(View.INVISIBLE);

        try {
            SimpleDateFormat simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            SimpleDateFormat simpleDateFormatDisplay = new SimpleDateFormat("EEEE");
            SimpleDateFormat simpleDateFormatDisplay2 = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");
            // Both display formats use the locale from LayoutUtilities when it returns one;
            // otherwise they fall back to the device default locale.
            if (LayoutUtilities.getLocale() != null) {
                simpleDateFormatDisplay = new SimpleDateFormat("EEEE", LayoutUtilities.getLocale());
                simpleDateFormatDisplay2 = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy", LayoutUtilities.getLocale());
            }
            Date inicio = simpleDateFormatDataBase.parse(item.dataRegisto);
            // Shortens the weekday to three letters with a capital and a period, so "Monday"
            // becomes "Mon., ", then appends the long date in lower case; the weekday name must be
            // at least three characters long.
            String dataInicioDisplay = simpleDateFormatDisplay.format(inicio).substring(0, 1).toUpperCase() + simpleDateFormatDisplay.format(inicio).substring(1, 3).toLowerCase() + "., ";
            dataInicioDisplay += simpleDateFormatDisplay2.format(inicio).toLowerCase();
            textViewDates.setText(dataInicioDisplay);
        } catch (ParseException e1) {
            // A dataRegisto that does not match the database pattern is shown unchanged instead of
            // leaving the field empty.
            textViewDates.setText(item.dataRegisto);
        }


        ImageButton buttonArchive = (ImageButton) vi.findViewById(R.id.buttonArchive);
        ImageButton buttonDelete = (ImageButton) vi.findViewById(R.id.buttonDelete);
        ImageButton buttonEdit = (ImageButton) vi.findViewById(R.id.buttonEdit);
        ImageButton openPlan = (ImageButton) vi.findViewById(R.id.openPlan);

        buttonArchive.setVisibility(View.GONE);
        buttonDelete.setVisibility(View.VISIBLE);
        buttonEdit.setVisibility(View.VISIBLE);
        openPlan.setVisibility(View.GONE);

        // Swaps the END_OF rule for ALIGN_PARENT_RIGHT, pinning the edit button to the right edge,
        // because the archive button it followed is hidden.
        RelativeLayout.LayoutParams buttonEditParams = (RelativeLayout.LayoutParams) buttonEdit.getLayoutParams();
        buttonEditParams.removeRule(RelativeLayout.END_OF);
        buttonEditParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonEdit.setLayoutParams(buttonEditParams);

        buttonEdit.setBackgroundResource(R.drawable.circle_white);
        buttonEdit.setImageResource(R.drawable.editar_18);
        buttonEdit.setPadding(0, LayoutUtilities.dp2px(context, 8), 0, LayoutUtilities.dp2px(context, 8));

        // The same listener serves the whole row and the edit button, so both paths share the
        // one-month check and the tap guard.
        View.OnClickListener listenerEdit = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!blockOpenening) {
                    blockOpenening = true;

                    SimpleDateFormat simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date dateLimitOfOneMonth = new Date();
                    // The cut-off is the current time moved back one calendar month. A record
                    // registered 40 days ago falls before it and gets the dialog, while one from
                    // 10 days ago opens directly.
                    dateLimitOfOneMonth.setMonth(dateLimitOfOneMonth.getMonth() - 1);

                    Date dateOfEvaluation = null;
                    try {
                        dateOfEvaluation = simpleDateFormatDataBase.parse(item.dataRegisto);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // If parsing failed, dateOfEvaluation is still null and the row opens as a recent one.
                    if (dateOfEvaluation != null && dateOfEvaluation.before(dateLimitOfOneMonth)) {
                        showAlertDialogMessageError(context.getString(R.string.physical_evaluation_1), context.getString(R.string.physical_evaluation_2), viewGroup, item);
                    } else {

                        // The constructor choice decides the editor: the native activity gets
                        // typed extras, including dataAvaliacao.
                        if (fk_idTipoQuestionario == null) {
                            Intent editPhyEvalActivity = new Intent(context, VirtualGymEditPhyEvalActivity.class);
                            // Starting an activity from a context that is not an Activity requires
                            // FLAG_ACTIVITY_NEW_TASK.
                            editPhyEvalActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            editPhyEvalActivity.putExtra("numSocio", numSocio);
                            editPhyEvalActivity.putExtra("idAvaliacaoFisica", item.idAvaliacaoFisica);
                            editPhyEvalActivity.putExtra("sex", item.sex);
                            editPhyEvalActivity.putExtra("obj", item.obj);
                            editPhyEvalActivity.putExtra("ati", item.ati);
                            editPhyEvalActivity.putExtra("notes", item.notes);
                            editPhyEvalActivity.putExtra("nextDate", item.getNextDate());
                            editPhyEvalActivity.putExtra("dataAvaliacao", item.dataRegisto);
                            editPhyEvalActivity.putExtra("tipoAvaliacaoFisica", item.fk_idTiposAvaliacaoFisica);
                            context.startActivity(editPhyEvalActivity);
                        } else {
                            Intent editPhyEvalActivity = new Intent(context, GenericWebView.class);
                            editPhyEvalActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The web view receives every value as a String through concatenation,
                            // so a null numSocio arrives as the text "null".
                            editPhyEvalActivity.putExtra("numSocio", "" + numSocio);
                            editPhyEvalActivity.putExtra("fk_idTipoQuestionario", "" + fk_idTipoQuestionario);
                            editPhyEvalActivity.putExtra("idQuestionarios", "" + item.idAvaliacaoFisica);
                            context.startActivity(editPhyEvalActivity);
                        }
                    }

                    // Runs on both the dialog path and the direct-open path, so taps are accepted
                    // again one second after any accepted tap.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            blockOpenening = false;
                        }
                    }, 1000L);
                }
            }
        };

        vi.setOnClickListener(listenerEdit);
        buttonEdit.setOnClickListener(listenerEdit);

        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Passes the row's id together with the confirmation texts; showing any
                // confirmation and removing the row are left to the callback.
                evaluationInterface.delete(context.getString(R.string.physical_evaluation_3), context.getString(R.string.physical_evaluation_4), item.idAvaliacaoFisica);
            }
        });

        // The remaining row parts belong to other uses of history_layout_row and are hidden here.
        ImageView imageViewOpenSeparator1 = (ImageView) vi.findViewById(R.id.imageViewOpenSeparator1);
        imageViewOpenSeparator1.setVisibility(View.GONE);

        TextView textViewDatesFinal = (TextView) vi.findViewById(R.id.textViewDatesFinal);
        textViewDatesFinal.setVisibility(View.GONE);

        TextView textViewState = (TextView) vi.findViewById(R.id.textViewState);
        textViewState.setVisibility(View.GONE);

        Circle circleColor = (Circle) vi.findViewById(R.id.circleColor);
        circleColor.setVisibility(View.GONE);

        return vi;
    }

    /**
     * The dialog is built from the root view's context. "Yes" opens the editor as a new record
     * based on the old one, and "no" just closes the dialog, which leaves blockOpenening to the
     * delayed reset.
     */
    private void showAlertDialogMessageError(String title, String message, View v, final Inquiry item) {
        //Cria o gerador do AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(v.getRootView().getContext());

        builder.setTitle(title);

        //define a mensagem
        builder.setMessage(message);

        //define um botão como positivo
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {

                if (fk_idTipoQuestionario == null) {
                    Intent editPhyEvalActivity = new Intent(context, VirtualGymEditPhyEvalActivity.class);
                    editPhyEvalActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    editPhyEvalActivity.putExtra("numSocio", numSocio);
                    editPhyEvalActivity.putExtra("idAvaliacaoFisica", item.idAvaliacaoFisica);
                    editPhyEvalActivity.putExtra("sex", item.sex);
                    editPhyEvalActivity.putExtra("obj", item.obj);
                    editPhyEvalActivity.putExtra("ati", item.ati);
                    editPhyEvalActivity.putExtra("notes", item.notes);
                    editPhyEvalActivity.putExtra("nextDate", item.getNextDate());
                    editPhyEvalActivity.putExtra("tipoAvaliacaoFisica", item.fk_idTiposAvaliacaoFisica);
                    // Unlike the direct edit, this intent carries the newFromOld marker and omits
                    // dataAvaliacao.
                    editPhyEvalActivity.putExtra("newFromOld", "newFromOld");
                    context.startActivity(editPhyEvalActivity);
                } else {
                    Intent editPhyEvalActivity = new Intent(context, GenericWebView.class);
                    editPhyEvalActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    editPhyEvalActivity.putExtra("numSocio", "" + numSocio);
                    editPhyEvalActivity.putExtra("fk_idTipoQuestionario", "" + fk_idTipoQuestionario);
                    editPhyEvalActivity.putExtra("idQuestionarios", "" + item.idAvaliacaoFisica);
                    // The only non-String extra sent to the web view: an int 0 that marks this as
                    // a new entry rather than an edit.
                    editPhyEvalActivity.putExtra("edit", 0);
                    context.startActivity(editPhyEvalActivity);
                }
            }
        });
        //define um botão como negativo.
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });

        //cria o AlertDialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
