/*
 * Builds one row of the task list for each ListViewItem. Each row shows the task and client status
 * with their colours, the client and responsible employee with photos, the task date and time, and
 * a set of action icons. Which icons show depends on the task's global status, on whether the
 * employee number saved in the host activity's prefs matches the task's responsible employee, and
 * on the Filtro found in VirtualGymCalendarActivity.filtrosTarefasKeys for the task type. Clicks
 * either open other screens, two of them with request codes 100 and 600, or confirm in a dialog
 * and then call cancelTask, reopenTask or toggleArchive on the host activity. Per status, one icon
 * becomes the main action, which the whole row also triggers. Beyond five other visible icons, the
 * extra ones move into an overflow dialog.
 */
package com.syrevan.Academia20.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrevan.Academia20.GenericWebView;
import com.syrevan.Academia20.R;
import com.syrevan.Academia20.VirtualGymCalendarActivity;
import com.syrevan.Academia20.VirtualGymListTasksActivity;
import com.syrevan.Academia20.VirtualGymTaskEditorActivity;
import com.syrevan.Academia20.VirtualGymWebCloseTask;
import com.syrevan.Academia20.lazyImages.ImageLoader;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

/**
 * Implements ManagerUtilities.Observer so the adapter itself can be given as the callback when the
 * client menu opens; all four callback methods below are empty.
 */
public class CustomListViewTasksAdapter extends BaseAdapter implements ManagerUtilities.Observer {

    /**
     * The Activity given to the constructor, used to inflate views, resolve strings and start the
     * history screen.
     */
    Context context;
    /**
     * Created lazily by the first row that needs an overflow menu and then shared by every later
     * row; the archive entry in the overflow dismisses it.
     */
    Dialog customDialog;

    /**
     * Source for getCount and getView; updateList replaces this reference rather than copying into
     * it.
     */
    private List<VirtualGymListTasksActivity.ListViewItem> items;
    public ImageLoader imageLoader;
    /**
     * Stored from the constructor; getView declares a local int of the same name, which hides this
     * field inside that method.
     */
    public int size;
    /**
     * Filled with the initial items in the constructor, and updateList appends to it rather than
     * replacing it: starting with 5 items, then updating with lists of 3 and 4, it holds 12
     * entries.
     */
    public ArrayList<VirtualGymListTasksActivity.ListViewItem> arraylist;
    /**
     * Host screen that supplies prefs, getActivity, the cancel, reopen and archive operations, and
     * startActivityForResult for the editor and close screens.
     */
    VirtualGymListTasksActivity virtualGymListTasksActivity;
    LayoutInflater inflater;

    /**
     * The inflater is fetched once here and reused for every row. addAll copies the element
     * references, so later adds or removes on the caller's list do not reach arraylist, though
     * both lists share the same item objects.
     */
    public CustomListViewTasksAdapter(Activity a, List<VirtualGymListTasksActivity.ListViewItem> items, int size, VirtualGymListTasksActivity virtualGymListTasksActivity) {
        context = a;
        this.items = items;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(context.getApplicationContext());
        this.size = size;

        this.arraylist = new ArrayList<>();
        this.arraylist.addAll(items);

        this.virtualGymListTasksActivity = virtualGymListTasksActivity;
    }

    /**
     * Only swaps the reference and appends to arraylist; nothing here calls notifyDataSetChanged,
     * so the ListView redraws only once that is called elsewhere.
     */
    public void updateList(List<VirtualGymListTasksActivity.ListViewItem> newItems){
        this.items = newItems;
        this.arraylist.addAll(this.items);
    }

    @Override
    public int getCount() {
        // The row count comes from items, not from arraylist.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // getView reads items by position directly, so getItem and getItemId return fixed
        // placeholders.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Every call inflates a new row and ignores convertView, which is why the ViewHolder lint
     * warning is suppressed. All listeners capture the final item, so each row's clicks act on the
     * task it was built for.
     */
    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // getting listview items
        final VirtualGymListTasksActivity.ListViewItem item = items.get(position);

        // With a null parent, the layout_* attributes on the root of the row XML are not applied.
        View vi = inflater.inflate(R.layout.item_list_tasks_new, null);

        TextView textViewStatus = (TextView) vi.findViewById(R.id.textViewStatus);
        ImageView imageViewStatusColor = (ImageView) vi.findViewById(R.id.imageViewStatusColor);
        // When the global status is 1 the row shows the task's own status and colour, and
        // otherwise it shows the global status. The first letter is upper-cased and the rest
        // lower-cased, so "ABERTA" becomes "Aberta"; an empty label makes substring(0,1) throw.
        String cor;
        if (item.fk_idStatusGlobalTarefas.equals(1)){
            textViewStatus.setText(String.format("%s%s", item.statusTarefa.substring(0,1).toUpperCase(), item.statusTarefa.substring(1).toLowerCase()));
            cor = item.corStatusTarefa;
        }
        else {
            textViewStatus.setText(String.format("%s%s", item.statusGlobalTarefa.substring(0, 1).toUpperCase(), item.statusGlobalTarefa.substring(1).toLowerCase()));
            cor = item.corStatusGlobalTarefa;
        }
        if (cor!=null){
            try {
                // Expects the form rgb(r,g,b) with no spaces: "rgb(12,34,56)" becomes
                // ["12","34","56"]. With "rgb(12, 34, 56)" the pieces keep their leading spaces,
                // parseInt throws, and the empty catch leaves the colour unchanged.
                String[] rgb = cor.replace("rgb(", "").replace(")","").split(",");
                int r = Integer.parseInt(rgb[0]);
                int g = Integer.parseInt(rgb[1]);
                int b = Integer.parseInt(rgb[2]);
                Drawable background = imageViewStatusColor.getBackground();
                // Tints whichever of the three drawable types the layout gave the status dot; any
                // other background type is left as is.
                if (background instanceof ShapeDrawable) {
                    //cast to 'ShapeDrawable'
                    ((ShapeDrawable)background).getPaint().setColor(Color.rgb(r, g, b));
                } else if (background instanceof GradientDrawable) {
                    //cast to 'GradientDrawable'
                    ((GradientDrawable)background).setColor(Color.rgb(r, g, b));
                } else if (background instanceof ColorDrawable) {
                    ((ColorDrawable)background).setColor(Color.rgb(r, g, b));
                }
            }
            catch (Exception e){
            }
        }

        ImageView imageViewRepettion = (ImageView) vi.findViewById(R.id.imageViewRepettion);
        // The repeat icon shows only for a positive repeat-options id; zero or a negative value
        // hides it.
        if (item.idOpcoesTarefaRepetitiva>0)
            imageViewRepettion.setVisibility(View.VISIBLE);
        else
            imageViewRepettion.setVisibility(View.GONE);

        TextView textViewSocio = (TextView) vi.findViewById(R.id.textViewSocio);
        TextView textViewStatusSocio = (TextView) vi.findViewById(R.id.textViewStatusSocio);
        String status = item.descStatusCliente;
        // Labels of length 1 or less are shown as given, so substring is only used when a second
        // character exists.
        if (item.descStatusCliente.length()>1)
            status = item.descStatusCliente.substring(0, 1).toUpperCase() + item.descStatusCliente.substring(1).toLowerCase();
        textViewStatusSocio.setText(status);
        // Same rgb(r,g,b) parsing as the status dot, applied to the text colour; a parse failure
        // keeps the layout's colour.
        if (item.corStatusCliente != null){
            try {
                String[] rgb = item.corStatusCliente.replace("rgb(", "").replace(")","").split(",");
                int r = Integer.parseInt(rgb[0]);
                int g = Integer.parseInt(rgb[1]);
                int b = Integer.parseInt(rgb[2]);
                textViewStatusSocio.setTextColor(Color.rgb(r, g, b));

            }
            catch (Exception e){
            }
        }

        // measure(0,0) measures with UNSPECIFIED specs, giving the label's natural width before
        // layout. That width, the status icon, the separator ball and their margins become the
        // right padding of the client name, so the name does not run under them. For example, icon
        // 16 + margin 4 + text 50 + ball 4 + 2×4 margins gives 82 px.
        textViewStatusSocio.measure(0, 0);       //must call measure!
        int clientStatusIconW = LayoutUtilities.getPixelsFromDimen(context, R.dimen.client_status_in_icon_in_task_width) + LayoutUtilities.getPixelsFromDimen(context,R.dimen.custom_separator_ball_margin);   //get width
        int clientStatusW = textViewStatusSocio.getMeasuredWidth();
        int clientStatusSeparatorW = LayoutUtilities.getPixelsFromDimen(context, R.dimen.separator_ball_size) + LayoutUtilities.getPixelsFromDimen(context,R.dimen.custom_separator_ball_margin)*2;
        textViewSocio.setPadding(0, 0, clientStatusIconW + clientStatusW + clientStatusSeparatorW, 0);
        ImageView imageViewClientStatus = (ImageView) vi.findViewById(R.id.imageViewClientStatus);
        // Status ids 2 to 5 each pick their own drawable; any other id, including 1, keeps
        // cliente_ativo.
        int res = R.drawable.cliente_ativo;
        if (item.fk_idStatusClientes.equals(2))
            res = R.drawable.cliente_pendente;
        else if (item.fk_idStatusClientes.equals(3))
            res = R.drawable.cliente_suspenso;
        else if (item.fk_idStatusClientes.equals(4))
            res = R.drawable.cliente_sleeper;
        else if (item.fk_idStatusClientes.equals(5))
            res = R.drawable.cliente_inativo;
        imageViewClientStatus.setImageResource(res);
        ImageView imageViewClientHistory = (ImageView) vi.findViewById(R.id.imageViewClientHistory);
        // Opens the task log in GenericWebView. The base URL comes from the system property
        // academia20.historyUrl, with a default, and the task id and a fixed list of operation
        // codes are appended as query parameters. customBarName is passed as a string resource id,
        // not as text.
        imageViewClientHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent taskHist = new Intent(context, GenericWebView.class);
                taskHist.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                taskHist.putExtra("directUrl", System.getProperty("academia20.historyUrl", "https://gym.example/") + "logView/taskLog.php?fk_idTarefas=" + item.idTarefas + "&operations=1;2;3;4;5;6;7;8;9");
                taskHist.putExtra("customBarName", R.string.historico);
                context.startActivity(taskHist);
            }
        });

        TextView textViewTipoTarefa = (TextView) vi.findViewById(R.id.textViewTipoTarefa);
        textViewTipoTarefa.setText(item.tipoTarefa);
        LinearLayout linearLayoutHora = (LinearLayout) vi.findViewById(R.id.linearLayoutHora);
        TextView textViewHora = (TextView) vi.findViewById(R.id.textViewHora);
        TextView textViewHoraFim = (TextView) vi.findViewById(R.id.textViewHoraFim);

        // Both an empty string and the literal text "null" count as no time.
        if (!item.hora_tarefa.equals("") && !item.hora_tarefa.equals("null")) {
            // dateFormat0 reads the full end timestamp, dateFormat1 reads the start time, and
            // dateFormat2 is the HH:mm output for both.
            SimpleDateFormat dateFormat0 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat dateFormat1 = new SimpleDateFormat("HH:mm:ss");
            SimpleDateFormat dateFormat2 = new SimpleDateFormat("HH:mm");
            linearLayoutHora.setVisibility(View.VISIBLE);
            try {
                // "14:30:00" becomes "14:30". "00:00:00" becomes "00:00", which hides the whole
                // time block as having no set time.
                String inicio = dateFormat2.format(dateFormat1.parse(item.hora_tarefa));
                textViewHora.setText(inicio);
                if (inicio.equals("00:00")) {
                    linearLayoutHora.setVisibility(View.GONE);
                }
            }
            catch (ParseException e){
                // When the start time can't be parsed, the block is hidden but the raw text is
                // still set on the hidden view.
                linearLayoutHora.setVisibility(View.GONE);
                textViewHora.setText(item.hora_tarefa);
            }

            try {
                // Only the HH:mm part of the yyyy-MM-dd HH:mm:ss end value is shown. A parse
                // failure hides the block even if the start parsed, and nothing below shows it
                // again once hidden.
                String fim = dateFormat2.format(dateFormat0.parse(item.dataFimTarefa));
                textViewHoraFim.setText(fim);
            }
            catch (ParseException e){
                linearLayoutHora.setVisibility(View.GONE);
            }
        } else {
            linearLayoutHora.setVisibility(View.GONE);
        }
        TextView textViewData = (TextView) vi.findViewById(R.id.textViewData);
        // Same empty or "null" rule as the time; a missing date hides the date label.
        if (!item.data_tarefa.equals("") && !item.data_tarefa.equals("null")) {
            SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd MMM yyyy");
            // The locale from LayoutUtilities, when set, controls the abbreviated month name in dd
            // MMM yyyy.
            if (LayoutUtilities.getLocale()!=null)
                dateFormat2 = new SimpleDateFormat("dd MMM yyyy", LayoutUtilities.getLocale());
            textViewData.setVisibility(View.VISIBLE);
            try {
                Date data_tarefa = dateFormat1.parse(item.data_tarefa);
                // Tomorrow and yesterday are now ±86,400,000 ms. Because the comparisons use
                // yyyy-MM-dd strings, the time of day doesn't matter, only the calendar day.
                Date today = new Date(), tomorrow = new Date(today.getTime() + (1000 * 60 * 60 * 24)), yesterday = new Date(today.getTime() - (1000 * 60 * 60 * 24));
                // A task date equal to today, tomorrow or yesterday gets a word label; any other
                // date shows as day, abbreviated month and year. An unparseable date is shown as
                // raw text.
                if (dateFormat1.format(today).equals(dateFormat1.format(data_tarefa)))
                    textViewData.setText(R.string.tasks_adapter_10);
                else if (dateFormat1.format(tomorrow).equals(dateFormat1.format(data_tarefa)))
                    textViewData.setText(R.string.tasks_adapter_11);
                else if (dateFormat1.format(yesterday).equals(dateFormat1.format(data_tarefa)))
                    textViewData.setText(R.string.yesterday);
                else
                    textViewData.setText(dateFormat2.format(data_tarefa));
            } catch (ParseException e) {
                textViewData.setText(item.data_tarefa);
            }
        } else {
            textViewData.setVisibility(View.GONE);
        }
        ImageView imageViewFotoSocio = (ImageView) vi.findViewById(R.id.imageViewFotoSocio);
        // The photo is requested only for a non-empty URL and is resized to 60×60 before the
        // circle crop; otherwise the view keeps what the layout gives it.
        if (!item.imagem.equals(""))
            Picasso
                    .get()
                    .load(item.imagem)
                    .resize(60, 60)
                    .placeholder(R.drawable.icon_notification_manager_237_padded)
                    .transform(new CircleTransform())
                    .into(imageViewFotoSocio);

        // The zoom listener is attached even when imagem is empty.
        imageViewFotoSocio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutUtilities.zoomPic(virtualGymListTasksActivity.getActivity(),item.imagem);
            }
        });

        TextView textViewNSocio = (TextView) vi.findViewById(R.id.textViewNSocio);
        textViewNSocio.setText(item.tipoSocio + " nº: " + item.fk_numSocio);
        String socio = "";
        try {
            // Keeps only the first and last words of a multi-word name, so "A B C" becomes "A C";
            // substring(0,1)+substring(1) rejoins each word unchanged. A leading space yields an
            // empty first word whose substring throws, and the catch then shows the full name.
            if (item.nome.contains(" ") && item.nome.length()>=2) {
                socio += item.nome.split(" ")[0].substring(0, 1) + item.nome.split(" ")[0].substring(1) + " " + item.nome.split(" ")[item.nome.split(" ").length - 1].substring(0, 1) + item.nome.split(" ")[item.nome.split(" ").length - 1].substring(1);
            } else
                socio += item.nome.substring(0,1) + item.nome.substring(1);
        }
        catch (Exception e){
            socio = item.nome;
        }
        textViewSocio.setText(socio);
        final ImageView imageViewFotoFunc = (ImageView) vi.findViewById(R.id.imageViewFotoFunc);
        // The employee photo URL is built from the responsible employee number plus ".jpg", and
        // the load is made for every row with its own placeholder.
        final String imageUrl = "https://cdn.example/images/club/users/employees/" + item.numFuncionarioResponsavel + ".jpg";
        Picasso
                .get()
                .load(imageUrl)
                .resize(60, 60)
                .placeholder(R.drawable.client_manager_padded)
                .transform(new CircleTransform())
                .into(imageViewFotoFunc);

        imageViewFotoFunc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutUtilities.zoomPic(virtualGymListTasksActivity.getActivity(),imageUrl);
            }
        });


        TextView textViewFunc = (TextView) vi.findViewById(R.id.textViewFunc);
        textViewFunc.setText(item.responsavel);

        LinearLayout linearLayoutConfirmation2 = (LinearLayout) vi.findViewById(R.id.linearLayoutConfirmation2);
        TextView textViewConfirmation = (TextView) vi.findViewById(R.id.textViewConfirmation);
        ImageView imageViewCalendarIcon = (ImageView) vi.findViewById(R.id.imageViewCalendarIcon);
        // The confirmation block needs podeConfirmarPresenca non-zero and both a non-empty
        // description and a non-empty colour; the colour value itself is not applied here.
        if (item.podeConfirmarPresenca!=0 && !item.descStatusConfirmacao.equals("") && !item.corStatusConfirmacao.equals("")) {
            imageViewCalendarIcon.setVisibility(View.VISIBLE);
            linearLayoutConfirmation2.setVisibility(View.VISIBLE);
            textViewConfirmation.setText(item.descStatusConfirmacao);
        }
        else{
            imageViewCalendarIcon.setVisibility(View.GONE);
            linearLayoutConfirmation2.setVisibility(View.GONE);
        }

        // Takes the first Filtro whose id equals the task type, skipping entries with a null id.
        // When none matches, filtro stays null, which denies both cancel and reopen below.
        Filtro filtro = null;
        for (Filtro f:VirtualGymCalendarActivity.filtrosTarefasKeys) {
            if (f.id!=null && f.id.equals(item.idTipoTarefa)) {
                filtro = f;
                break;
            }
        }
        ImageView imageViewSendNotification = (ImageView) vi.findViewById(R.id.imageViewSendNotification);
        // Counts the contact channels: app flag "1", a non-empty email and a non-empty phone. The
        // notify icon hides only when all three are absent.
        int size = 0;
        if (item.hasApp.equals("1"))
            size++;
        if (!item.email.equals(""))
            size++;
        if (!item.numTelemovel.equals(""))
            size++;
        if (size==0)
            imageViewSendNotification.setVisibility(View.GONE);
        else
            imageViewSendNotification.setVisibility(View.VISIBLE);
        imageViewSendNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationsUtilites.chooseNotificationToSend(context, item.email, item.numTelemovel, item.hasApp, item.fk_numSocio );
            }
        });

        ImageView imageViewEditarTarefa = (ImageView) vi.findViewById(R.id.imageViewEditarTarefa);
        // Both idTarefas and numFuncionarioResponsavel must be numeric strings, since parseInt
        // throws at click time otherwise. The result returns to the host activity under request
        // code 100. Inside this anonymous listener, getClass() is the listener's own class, so
        // classFrom gets a string of the form class ...CustomListViewTasksAdapter$n.
        View.OnClickListener editTask = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent editarTarefa = new Intent(context, VirtualGymTaskEditorActivity.class);
                editarTarefa.putExtra("edit", true);
                editarTarefa.putExtra("idTarefa", Integer.parseInt(item.idTarefas));
                editarTarefa.putExtra("idTipoTarefa", item.idTipoTarefa);
                editarTarefa.putExtra("numSocio", item.fk_numSocio);
                editarTarefa.putExtra("nome", item.nome);
                editarTarefa.putExtra("data_tarefa", item.data_tarefa);
                editarTarefa.putExtra("hora_tarefa", item.hora_tarefa);
                editarTarefa.putExtra("dataFimTarefa", item.dataFimTarefa);

                editarTarefa.putExtra("fk_idGinasio", item.fk_idGinasio);
                editarTarefa.putExtra("numFuncionarioResponsavel", Integer.parseInt(item.numFuncionarioResponsavel));
                editarTarefa.putExtra("type", "T");
                editarTarefa.putExtra("classFrom", getClass().toString());
                virtualGymListTasksActivity.startActivityForResult(editarTarefa, 100);
            }
        };
        imageViewEditarTarefa.setOnClickListener(editTask);

        ImageView imageViewClientOptions = (ImageView) vi.findViewById(R.id.imageViewClientOptions);
        imageViewClientOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new ManagerUtilities is created per click with this adapter as observer; its
                // selection callbacks land in the empty methods at the end of the class.
                ManagerUtilities managerUtilities = new ManagerUtilities(context, inflater, CustomListViewTasksAdapter.this);
                String nome = item.nome;
                try {
                    // Same first-and-last-word shortening as the row; a single word, or an
                    // exception, keeps the full name.
                    String[] nomeSplit = item.nome.split(" ");
                    if (nomeSplit.length > 1) {
                        String primeiroNome = nomeSplit[0].substring(0, 1) + nomeSplit[0].substring(1);
                        String segundoNome = nomeSplit[nomeSplit.length - 1].substring(0, 1) + nomeSplit[nomeSplit.length - 1].substring(1);
                        nome = primeiroNome + " " + segundoNome;
                    }
                }
                catch (Exception e){

                }
                String descStatusCliente;
                if (item.descStatusCliente.length()>1)
                    descStatusCliente = item.descStatusCliente.substring(0, 1).toUpperCase() + item.descStatusCliente.substring(1).toLowerCase();
                else
                    descStatusCliente = item.descStatusCliente;

                managerUtilities.showClientMenu(item.fk_numSocio, nome, item.tipoSocio, item.fk_idStatusClientes, descStatusCliente, item.corStatusCliente);
            }
        });

        ImageView imageViewFinalizarTarefa = (ImageView) vi.findViewById(R.id.imageViewFinalizarTarefa);
        View.OnClickListener finishTask = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The close screen receives idTarefa as the raw String, unlike the editor, which
                // gets it parsed to int; the result comes back under request code 600.
                Intent VirtualGymWebCloseTask = new Intent(context, VirtualGymWebCloseTask.class);
                VirtualGymWebCloseTask.putExtra("idTarefa", item.idTarefas);
                virtualGymListTasksActivity.startActivityForResult(VirtualGymWebCloseTask, 600);
            }
        };
        imageViewFinalizarTarefa.setOnClickListener(finishTask);
        // Finish shows only for global status 1 when the logged-in employee number in prefs,
        // defaulting to "", equals the responsible employee's number.
        imageViewFinalizarTarefa.setVisibility(item.fk_idStatusGlobalTarefas == 1 && virtualGymListTasksActivity.prefs.getString("numFuncionario","").equals(String.valueOf(item.numFuncionarioResponsavel)) ? View.VISIBLE : View.GONE);

        ImageView imageViewCancelarTarefa = (ImageView) vi.findViewById(R.id.imageViewCancelarTarefa);
        View.OnClickListener cancelTask = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog can't be dismissed by tapping outside. Yes calls cancelTask on the
                // host, and its JSON or encoding exceptions are only printed.
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(virtualGymListTasksActivity.getActivity());

                mBuilder.setCancelable(false);
                mBuilder.setTitle(R.string.tasks_adapter_5);
                mBuilder.setMessage(R.string.tasks_adapter_6);
                mBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            virtualGymListTasksActivity.cancelTask(item.idTarefas);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                });
                mBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                AlertDialog dialog = mBuilder.create();
                dialog.show();
            }
        };
        imageViewCancelarTarefa.setOnClickListener(cancelTask);
        // cancelTask 0 denies; 1 allows only the responsible employee; 2 allows anyone; any other
        // value, or no filtro, denies. For example, cancelTask 1 with prefs "12" and responsible
        // "7" gives false.
        boolean cancelPermission;
        if (filtro==null)
            cancelPermission = false;
        else if (filtro.cancelTask == 0)
            cancelPermission = false;
        else if (filtro.cancelTask == 1 && virtualGymListTasksActivity.prefs.getString("numFuncionario","").equals(String.valueOf(item.numFuncionarioResponsavel)))
            cancelPermission = true;
        else if (filtro.cancelTask == 2)
            cancelPermission = true;
        else
            cancelPermission = false;
        imageViewCancelarTarefa.setVisibility(item.fk_idStatusGlobalTarefas == 1 && cancelPermission  ? View.VISIBLE : View.GONE);

        ImageView imageViewReabriTarefa = (ImageView) vi.findViewById(R.id.imageViewReabriTarefa);
        View.OnClickListener reopenTask = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This dialog can be cancelled by tapping outside, and No has an empty handler;
                // AlertDialog buttons dismiss the dialog on their own.
                AlertDialog.Builder builder = new AlertDialog.Builder(virtualGymListTasksActivity.getActivity());

                builder.setTitle(R.string.CustomListViewTasksAdapter_1);
                builder.setMessage(R.string.CustomListViewTasksAdapter_2);

                builder.setCancelable(true);
                builder.setPositiveButton(
                        virtualGymListTasksActivity.getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id){
                                try {
                                    // Reopen is given the task type, task id, client, responsible
                                    // employee and the original date and time.
                                    virtualGymListTasksActivity.reopenTask(item.idTipoTarefa, item.idTarefas, item.fk_numSocio, item.numFuncionarioResponsavel, item.data_tarefa, item.hora_tarefa);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                builder.setNegativeButton(
                        virtualGymListTasksActivity.getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        };
        imageViewReabriTarefa.setOnClickListener(reopenTask);
        // Same permission table as cancel, read from filtro.reopenTask.
        boolean reopenPermission;
        if (filtro==null)
            reopenPermission = false;
        else if (filtro.reopenTask == 0)
            reopenPermission = false;
        else if (filtro.reopenTask == 1 && virtualGymListTasksActivity.prefs.getString("numFuncionario","").equals(String.valueOf(item.numFuncionarioResponsavel)))
            reopenPermission = true;
        else if (filtro.reopenTask == 2)
            reopenPermission = true;
        else
            reopenPermission = false;
        // Reopen shows only for global status 3 or 4 and only with permission.
        imageViewReabriTarefa.setVisibility((item.fk_idStatusGlobalTarefas == 3 || item.fk_idStatusGlobalTarefas == 4) && reopenPermission ? View.VISIBLE : View.GONE);

        ImageView imageViewArquiveTarefa = (ImageView) vi.findViewById(R.id.imageViewArquiveTarefa);
        View.OnClickListener arquiveTask = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog title and message flip to the de-archive texts when the task is
                // already archived (archived == 1). Confirming passes the whole item to
                // toggleArchive.
                int res1 = R.string.archive_task;
                int res2 = R.string.archive_task_confirm;
                if (item.archived==1) {
                    res1 = R.string.de_archive_task;
                    res2 = R.string.de_archive_task_confirm;
                }
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(virtualGymListTasksActivity.getActivity());

                mBuilder.setCancelable(false);
                mBuilder.setTitle(res1);
                mBuilder.setMessage(res2);
                mBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            virtualGymListTasksActivity.toggleArchive(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                mBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                AlertDialog dialog = mBuilder.create();
                dialog.show();
            }
        };
        imageViewArquiveTarefa.setOnClickListener(arquiveTask);
        // The icon reflects the archived flag, but it is shown only for global status 1.
        imageViewArquiveTarefa.setImageResource(item.archived==1 ? R.drawable.arquivar_new_not : R.drawable.arquivar_new_grey);

        imageViewArquiveTarefa.setVisibility(item.fk_idStatusGlobalTarefas == 1 ? View.VISIBLE : View.GONE);


        ImageView imageViewVerRespostas = (ImageView) vi.findViewById(R.id.imageViewVerRespostas);
        View.OnClickListener taskResponses = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The responses screen gets idTarefas and no directUrl, unlike the history screen.
                Intent checkResponses = new Intent(virtualGymListTasksActivity.getActivity(), GenericWebView.class);
                checkResponses.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                checkResponses.putExtra("idTarefas", item.idTarefas);
                checkResponses.putExtra("customBarName", R.string.check_responses);
                virtualGymListTasksActivity.startActivity(checkResponses);
            }
        };
        imageViewVerRespostas.setOnClickListener(taskResponses);
        // View-responses shows only for global status 2.
        imageViewVerRespostas.setVisibility(item.fk_idStatusGlobalTarefas == 2 ? View.VISIBLE : View.GONE);


        // bottom actions
        LinearLayout linearLayoutActions = (LinearLayout) vi.findViewById(R.id.linearLayoutActions);
        // Picks the main action per global status. Status 1 uses finish when visible and otherwise
        // edit; 2 uses view-responses; 3 and 4 use reopen. Removing and re-adding the icon makes
        // it the last child of the bar, then its margins are cleared, it gets a white circle, and
        // the whole row gets the same listener. For any other status, mainId stays 0 and the row
        // has no click.
        RelativeLayout relativeLayoutMain = (RelativeLayout) vi.findViewById(R.id.relativeLayoutMain);
        int mainId = 0;
        if (item.fk_idStatusGlobalTarefas == 1) {
            if (imageViewFinalizarTarefa.getVisibility() == View.VISIBLE) {
                linearLayoutActions.removeView(imageViewFinalizarTarefa);
                linearLayoutActions.addView(imageViewFinalizarTarefa);
                mainId = imageViewFinalizarTarefa.getId();
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageViewFinalizarTarefa.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                imageViewFinalizarTarefa.setLayoutParams(params);
                imageViewFinalizarTarefa.setImageResource(R.drawable.guardar_18);
                imageViewFinalizarTarefa.setBackgroundResource(R.drawable.circle_white);
                relativeLayoutMain.setOnClickListener(finishTask);
            } else {
                linearLayoutActions.removeView(imageViewEditarTarefa);
                linearLayoutActions.addView(imageViewEditarTarefa);
                mainId = imageViewEditarTarefa.getId();
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageViewEditarTarefa.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                imageViewEditarTarefa.setLayoutParams(params);
                imageViewEditarTarefa.setImageResource(R.drawable.edit_file_2_black);
                imageViewEditarTarefa.setBackgroundResource(R.drawable.circle_white);
                relativeLayoutMain.setOnClickListener(editTask);
            }
        } else if (item.fk_idStatusGlobalTarefas == 2) {
            linearLayoutActions.removeView(imageViewVerRespostas);
            linearLayoutActions.addView(imageViewVerRespostas);
            mainId = imageViewVerRespostas.getId();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageViewVerRespostas.getLayoutParams();
            params.setMargins(0, 0,0, 0);
            imageViewVerRespostas.setLayoutParams(params);
            imageViewVerRespostas.setImageResource(R.drawable.eye_18);
            imageViewVerRespostas.setBackgroundResource(R.drawable.circle_white);
            relativeLayoutMain.setOnClickListener(taskResponses);
        } else if (item.fk_idStatusGlobalTarefas == 3 || item.fk_idStatusGlobalTarefas == 4) {
            linearLayoutActions.removeView(imageViewReabriTarefa);
            linearLayoutActions.addView(imageViewReabriTarefa);
            mainId = imageViewReabriTarefa.getId();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageViewReabriTarefa.getLayoutParams();
            params.setMargins(0, 0,0, 0);
            imageViewReabriTarefa.setLayoutParams(params);
            imageViewReabriTarefa.setImageResource(R.drawable.reverse_18);
            imageViewReabriTarefa.setBackgroundResource(R.drawable.circle_white);
            relativeLayoutMain.setOnClickListener(reopenTask);
        }
        // Setting a listener makes the bar clickable, so taps between its icons are consumed there
        // and are not passed to its parent views.
        linearLayoutActions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // The overflow button starts hidden and is shown only when the count check below passes.
        ImageView imageViewMultipleOptions = (ImageView) vi.findViewById(R.id.imageViewMultipleOptions);
        imageViewMultipleOptions.setVisibility(View.GONE);
        int childCount;
        ArrayList<ImageView> allSecundaryVies = new ArrayList();
        childCount = linearLayoutActions.getChildCount();
        // Collects the visible icons other than the main one, in child order, so the main icon,
        // now last, is never moved into the overflow.
        for (int i = 0; i < childCount; i++) {
            View view = linearLayoutActions.getChildAt(i);
            if (view instanceof ImageView && view.getId()!=mainId && view.getVisibility()==View.VISIBLE) {
                view = (ImageView) view;
                allSecundaryVies.add((ImageView) view);
            }
        }

        // Overflow applies only above five secondary icons. It then hides those from index 4 on
        // and lists them in the dialog, leaving four inline plus the overflow button. With 7
        // secondary icons, indices 4, 5 and 6 move; with exactly 5, all stay inline.
        int maxView = 4;
        if (allSecundaryVies.size()>maxView+1){
            imageViewMultipleOptions.setVisibility(View.VISIBLE);
            if (customDialog==null)
                customDialog = LayoutUtilities.getCustomDialog(context);
            ArrayList<String> buttonsString = new ArrayList();
            ArrayList<Integer> buttonsBackGround = new ArrayList();
            ArrayList<String> buttonsTextColor = new ArrayList();
            ArrayList<View.OnClickListener> buttonsListner = new ArrayList();
            for (int i = maxView; i < allSecundaryVies.size(); i++) {
                final ImageView imageView = allSecundaryVies.get(i);
                imageView.setVisibility(View.GONE);
                final int imageViewId = imageView.getId();
                // Maps each moved icon's id to a dialog label. An id with no label is still hidden
                // but gets no dialog entry.
                String s = null;
                if (imageViewId == R.id.imageViewSendNotification)
                    s = context.getString(R.string.settings_options_1_title);
                else if (imageViewId == R.id.imageViewVerRespostas)
                    s = context.getString(R.string.check_responses);
                else if (imageViewId == R.id.imageViewArquiveTarefa) {
                    if (item.archived==1)
                        s = context.getString(R.string.de_arquivar_tarefa);
                    else
                        s = context.getString(R.string.arquivar_tarefa);
                }
                else if (imageViewId == R.id.imageViewReabriTarefa)
                    s = context.getString(R.string.CustomListViewTasksAdapter_1);
                else if (imageViewId == R.id.imageViewCancelarTarefa)
                    s = context.getString(R.string.tasks_adapter_5);
                else if (imageViewId == R.id.imageViewEditarTarefa)
                    s = context.getString(R.string.VirtualGymCalendarActivity_13);
                else if (imageViewId == R.id.imageViewFinalizarTarefa)
                    s = context.getString(R.string.VirtualGymCloseTask_2);
                else if (imageViewId == R.id.imageViewClientOptions)
                    s = context.getString(R.string.details_label);
                else if (imageViewId == R.id.imageViewClientHistory)
                    s = context.getString(R.string.historico);

                if (s!=null) {
                    buttonsString.add(s);
                    buttonsBackGround.add(R.drawable.dialog_button_white_background);
                    buttonsTextColor.add("#121212");
                    buttonsListner.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // performClick runs the hidden icon's own listener, so each dialog
                            // entry behaves like tapping that icon, even though it is GONE.
                            imageView.performClick();
                            if (imageViewId == R.id.imageViewArquiveTarefa)
                                customDialog.dismiss();
                        }
                    });
                }
            }

            // Shows the dialog titled with outras_operacoes, using the parallel label, background,
            // colour and listener lists built above, which stay aligned by index. Any exception
            // while showing it is swallowed.
            imageViewMultipleOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        LayoutInflater inflater = LayoutInflater.from(context);
                        final String titulo = context.getString(R.string.outras_operacoes);
                        LayoutUtilities.showMessageDialog(inflater, titulo, "","#b4b4b4", buttonsString, buttonsBackGround, buttonsTextColor, buttonsListner, null, true);

                        }
                    catch (Exception e) {
                    }
                }
            });
        }




        return vi;
    }


    /**
     * Integer.valueOf never returns null, so the result is true exactly when the text parses. "42"
     * gives true, while "4.2", " 42", "2147483648" and null throw NumberFormatException and give
     * false.
     */
    public static Boolean isValidInteger(String text) {
        Boolean b;
        try {
            Integer val = Integer.valueOf(text);
            b = val != null ? true : false;
        } catch (NumberFormatException e) {
            // text is not numeric
            b = false;
        }
        return b;
    }

    /**
     * The menu opened from the row registers this adapter as observer, but none of these four
     * callbacks changes the row or the list.
     */
    @Override
    public void onSelectedProf(ManagerUtilities.Funcionario prof) {

    }

    @Override
    public void onSelectedArea(ManagerUtilities.SpinnerItem area) {

    }

    @Override
    public void onSelectedAreaAndProf(ManagerUtilities.SpinnerItem area, ManagerUtilities.Funcionario prof) {

    }

    @Override
    public void genericOperation(ManagerUtilities.SpinnerItem op, int operation) {

    }
}
