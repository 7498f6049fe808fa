/*
 * Shows a task's observations and its notification messages in lists, with actions to copy an
 * entry and to delete an observation. Both lists live in the activity as JSONArrays. One inner
 * RecyclerView adapter reads either array, depending on the mode number it is built with. Each row
 * is bound to a ViewHolder that caches the views of the shared row layout. Row timestamps are
 * parsed with the activity's dateFormat and shown as a date and a time. TipoTarefa holds one task
 * type's settings and permission flags as plain values.
 */
package com.syrevan.Academia20;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.CustomAutoCompleteAdapter;
import com.syrevan.Academia20.library.CustomHorizontalTabsAdapter;
import com.syrevan.Academia20.library.LayoutUtilities;
import com.syrevan.Academia20.library.tokenObserver.TokenObserver;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymTaskEditorActivity extends CustomAppCompatActivity
        implements TokenObserver, CustomAutoCompleteAdapter.AutoCompleteInterface , CustomHorizontalTabsAdapter.TabsInterface {

    private Integer idTipoTarefa;
    private TextView textViewData;
    private TextView textViewHora;

    /**
     * Backing data for adapter mode 0: each element needs the keys nickname, observacoes,
     * dataRegisto and idLogTarefas. getItemCount reads the length on every call, so after this
     * array changes the adapter must be notified before the list shows it.
     */
    JSONArray observations = new JSONArray();
    /**
     * Backing data for adapter mode 1: each element needs the keys nicknameRemetente,
     * nomeSocioRemetente, mensagem and data_registo.
     */
    JSONArray notifications = new JSONArray();

    private String type;

    //************ ADAPTER TO SHOW RECYCLER VIEW *********************
    class ViewHolder extends RecyclerView.ViewHolder {
        View vi;
        TextView textViewFunc;
        TextView textViewObs;
        TextView textViewData;
        TextView textViewHora;
        ImageView imageViewCopyObs;
        ImageView imageViewDeleteObs;


        public ViewHolder(View itemView) {
            super(itemView);
            this.vi = vi;
            textViewFunc = (TextView) itemView.findViewById(R.id.textViewFunc);
            textViewObs = (TextView) itemView.findViewById(R.id.textViewObs);
            textViewData = (TextView) itemView.findViewById(R.id.textViewData);
            textViewHora = (TextView) itemView.findViewById(R.id.textViewHora);
            imageViewCopyObs = (ImageView) itemView.findViewById(R.id.imageViewCopyObs);
            imageViewDeleteObs = (ImageView) itemView.findViewById(R.id.imageViewDeleteObs);
        }


    }

    /**
     * One adapter class serves both lists: type 0 reads observations and type 1 reads
     * notifications. Any other value reports zero items, so nothing is ever bound.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {
        int type = 0;

        public CustomAdapter(int type) {
            this.type = type;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_editor_obs_item, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Listeners set during binding capture this position and item. A rebind replaces them,
         * because setOnClickListener keeps only the last listener.
         */
        @Override
        public void onBindViewHolder(VirtualGymTaskEditorActivity.ViewHolder holder,@SuppressLint("RecyclerView") final int position) {
            //---------------------------SHOW COMMENTS------------------------------------------------------
            if(type == 0)
                setObs(holder, position);
            else if(type == 1) //shows notification messages
                setNotifications(holder,position);
            //----------------------------------------------------------------------------------------------
        }

        /**
         * Binds one notification row. The sender's nickname is preferred. org.json's getString
         * turns a JSON null into the text "null", so that string is what triggers the fallback to
         * the sender's member name.
         */
        private void setNotifications(ViewHolder holder,final int position){
            try {
                final JSONObject item = notifications.getJSONObject(position);

                if (!item.getString("nicknameRemetente").equals("null")) {
                    holder.textViewFunc.setText(item.getString("nicknameRemetente"));
                } else {
                    holder.textViewFunc.setText(item.getString("nomeSocioRemetente"));
                }

                holder.textViewObs.setText(item.getString("mensagem"));

                // data_registo is parsed once per view with the activity's dateFormat and then
                // formatted twice. The first output is day, short month and year joined by literal
                // "de" words, and the second is a 24-hour time with seconds. If parsing fails,
                // both views keep their previous text.
                SimpleDateFormat aux = new SimpleDateFormat("dd 'de' MMM. 'de' yyyy");
                SimpleDateFormat aux2 = new SimpleDateFormat("HH:mm:ss");
                try {
                    holder.textViewData.setText(aux.format(dateFormat.parse(item.getString("data_registo"))));
                    holder.textViewHora.setText(aux2.format(dateFormat.parse(item.getString("data_registo"))));
                } catch (ParseException e) {

                }
                // Copies only the message text to the clipboard, with an empty clip label, and
                // confirms with a short toast. Errors are swallowed, so a failed copy shows
                // nothing.
                holder.imageViewCopyObs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("", item.getString("mensagem"));
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(VirtualGymTaskEditorActivity.this, R.string.texto_copiado, Toast.LENGTH_SHORT).show();
                        }catch (Exception e){
                        }
                    }
                });

                // Notifications cannot be deleted from here, so the delete icon is removed from
                // the layout for these rows.
                holder.imageViewDeleteObs.setVisibility(View.GONE);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Binds one observation row. Unlike notifications, the nickname is shown as returned, with
         * no fallback name.
         */
        private void setObs(ViewHolder holder,final int position){
            try {
                final JSONObject item = observations.getJSONObject(position);
                holder.textViewFunc.setText(item.getString("nickname"));
                holder.textViewObs.setText(item.getString("observacoes"));

                SimpleDateFormat aux = new SimpleDateFormat("dd 'de' MMM. 'de' yyyy");
                SimpleDateFormat aux2 = new SimpleDateFormat("HH:mm:ss");
                try {
                    holder.textViewData.setText(aux.format(dateFormat.parse(item.getString("dataRegisto"))));
                    holder.textViewHora.setText(aux2.format(dateFormat.parse(item.getString("dataRegisto"))));
                } catch (ParseException e) {

                }
                holder.imageViewCopyObs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("", item.getString("observacoes"));
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(VirtualGymTaskEditorActivity.this, R.string.texto_copiado, Toast.LENGTH_SHORT).show();
                        }catch (Exception e){

                        }
                    }
                });

                // Deleting asks for confirmation first. The four parallel lists describe the
                // dialog's buttons by index: entry i of each list belongs to button i. They must
                // always be appended together, in the same order.
                holder.imageViewDeleteObs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            final Dialog customDialog = LayoutUtilities.getCustomDialog(getActivity());
                            ArrayList<String> buttonsString = new ArrayList<>();
                            ArrayList<Integer> buttonsBackGround = new ArrayList<>();
                            ArrayList<String> buttonsTextColor = new ArrayList<>();
                            ArrayList<View.OnClickListener> buttonsListner = new ArrayList<>();

                            buttonsString.add(getActivity().getString(R.string.yes));
                            buttonsBackGround.add(R.drawable.dialog_button_white_background);
                            buttonsTextColor.add("#121212");
                            // The "yes" button passes the row's idLogTarefas and its bind-time
                            // position to deleteObs. If idLogTarefas is missing, the deletion is
                            // skipped, but the dialog still closes.
                            buttonsListner.add(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        deleteObs(item.getInt("idLogTarefas"), position);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    customDialog.dismiss();
                                }
                            });

                            // The "no" button only closes the dialog and leaves the observation in
                            // place.
                            buttonsString.add(getActivity().getString(R.string.no));
                            buttonsBackGround.add(R.drawable.dialog_button_red_background);
                            buttonsTextColor.add("#ffffff");
                            buttonsListner.add(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    customDialog.dismiss();
                                }
                            });
                            LayoutInflater inflater = LayoutInflater.from(getActivity());

                            // Shows the confirmation with the title, the message, a grey colour
                            // and the button lists built above. Any exception while building or
                            // showing the dialog is only logged.
                            LayoutUtilities.showMessageDialog(inflater,
                                    VirtualGymTaskEditorActivity.this.getString(R.string.eliminar_observacao),
                                    VirtualGymTaskEditorActivity.this.getString(R.string.eliminar_obs_message)
                                    , "#b4b4b4", buttonsString, buttonsBackGround, buttonsTextColor, buttonsListner);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        /**
         * Mirrors the mode check in onBindViewHolder, so a row count is only reported for the
         * array that binding reads.
         */
        @Override
        public int getItemCount() {
            if(type == 0)
                return observations.length();
            else if(type == 1)
                return notifications.length();
            return 0;
        }
    }

    /**
     * Shared parser for the server timestamps in both adapter modes. It must be assigned before
     * any row is bound, because both bind methods call parse on it.
     */
    SimpleDateFormat dateFormat;
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public static class TipoTarefa {
        int idTipoTarefa;
        String descricao;
        int showDateTime;
        int podeCriar;
        int podeEditar;
        int podeEditarResponsavel;
        int podeCancelar;
        ArrayList<Integer> duracoes;
        String cor;

        /**
         * The empty-list initializer is always replaced by the constructor argument, so a null
         * argument leaves this field null.
         */
        public ArrayList<String> allowedSchedules = new ArrayList<>();

        /**
         * The 0 initializers on these boxed flags are overwritten by the constructor, so they
         * never act as defaults. A null passed in stays null, and unboxing it later throws.
         */
        public Integer hasTaskSpaceConfig=0;
        public Integer podeAlternar=0;
        public Integer isWorkflowTask=0;
        public Integer hasSubTasks=0;
        public Integer isRepeatable=0;



        /**
         * Assigns every argument straight to its field. The duracoes and allowedSchedules lists
         * are stored as the same list objects, so later changes by the caller are visible here.
         */
        public TipoTarefa(int idTipoTarefa, String descricao, int showDateTime, int podeCriar, int podeEditar, int podeEditarResponsavel, int podeCancelar, ArrayList<Integer> duracoes, String cor,ArrayList<String> allowedSchedules,Integer hasTaskSpaceConfig,Integer podeAlternar,Integer isWorkflowTask,Integer hasSubTasks,Integer isRepeatable) {
            this.idTipoTarefa = idTipoTarefa;
            this.descricao = descricao;
            this.showDateTime = showDateTime;
            this.podeCriar = podeCriar;
            this.podeEditar = podeEditar;
            this.podeEditarResponsavel = podeEditarResponsavel;
            this.podeCancelar = podeCancelar;
            this.duracoes = duracoes;
            this.cor = cor;
            this.allowedSchedules = allowedSchedules;
            this.hasTaskSpaceConfig = hasTaskSpaceConfig;
            this.podeAlternar = podeAlternar;
            this.isWorkflowTask = isWorkflowTask;
            this.hasSubTasks = hasSubTasks;
            this.isRepeatable = isRepeatable;
        }
    }
}
