package com.syrevan.Academia20;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.syrevan.Academia20.library.ConstantsNew;
import com.syrevan.Academia20.library.Filtro;
import com.syrevan.Academia20.library.LayoutUtilities;
import com.syrevan.Academia20.library.ManagerUtilities;
import com.syrevan.Academia20.library.NotificationsUtilites;
import com.syrevan.Academia20.library.ProgressBuilder;
import com.syrevan.Academia20.library.tokenObserver.TokenObserver;
import com.squareup.picasso.Picasso;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calendar fragment that reacts to week-view event taps and long presses and shows one detail
 * dialog per event. The filter lists are static, so every instance reads the same lookup tables,
 * and they must be filled before any dialog opens.
 */
public class VirtualGymCalendarActivity extends Fragment implements WeekView.EventClickListener, WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener, TokenObserver, ManagerUtilities.Observer {

    private SharedPreferences prefs;
    private Dialog dialog;
    private ProgressBuilder progressDialog;
    LayoutInflater inflater;
    TextView textViewClose;
    /**
     * Remembered ids of the last opened availability event or task, set on every showDialog call
     * and never cleared here.
     */
    Long idToOpen = null;
    String idTarefaToOpen = null;
    String data_tarefaToOpen = null;
    /**
     * Lookup tables of employees, availability types and task types. showDialog matches an event's
     * type id against these to decide which buttons it may show.
     */
    public static List<Filtro> filtrosFuncKeys, filtrosDispKeys, filtrosTarefasKeys;


    /**
     * Builds and shows the detail dialog for one calendar event, branching on taskDetails "type":
     * "T", "TT" and "TP" are tasks, "AG" is availability, "B" is a block and "S" shows only a
     * title. Any other type gets an empty dialog. taskDetails must hold a "type" entry, and each
     * branch reads its own keys without null checks.
     */
    private void showDialog(final Activity act, Calendar startTime, Calendar endTime, String errorMsg, final HashMap<String, String> taskDetails, final WeekViewEvent event) {
        // The fragment may already be detached when the tap arrives. Without an activity,
        // getString and getActivity below would fail, so nothing is shown.
        if (VirtualGymCalendarActivity.this.getActivity() != null) {
            // The pending ids are stored before any view work, so they are set even if the dialog
            // build below stops early.
            if (taskDetails.get("type").equals("T") || taskDetails.get("type").equals("TT") || taskDetails.get("type").equals("TP")) {
                idTarefaToOpen = taskDetails.get("idTarefa");
                data_tarefaToOpen = taskDetails.get("data_tarefa");
            } else if (taskDetails.get("type").equals("AG")) {
                idToOpen = event.getId();
            }

            // The Dialog is created once and reused. setContentView runs on every call and
            // inflates fresh views, so listeners and visibility from the previous event never
            // carry over.
            if (dialog == null) dialog = new Dialog(act, R.style.full_screen_dialog_2);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.info_dialog_new);


            // This local shadows the textViewClose field. Only the view from the freshly set
            // content gets the close listener.
            TextView textViewClose = (TextView) dialog.findViewById(R.id.textViewClose);
            textViewClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                }
            });

            LinearLayout linearLayoutFunc = (LinearLayout) dialog.findViewById(R.id.linearLayoutFunc);
            TextView textViewData = (TextView) dialog.findViewById(R.id.textViewData);
            TextView textViewHora = (TextView) dialog.findViewById(R.id.textViewHora);
            TextView textViewHoraFim = (TextView) dialog.findViewById(R.id.textViewHoraFim);
            TextView textViewTitulo = (TextView) dialog.findViewById(R.id.textViewTitulo);

            TextView textViewFunc = (TextView) dialog.findViewById(R.id.textViewFunc);
            ImageView imageViewFunc = (ImageView) dialog.findViewById(R.id.imageViewFunc);


            LinearLayout linearLayoutTaskDetails = (LinearLayout) dialog.findViewById(R.id.linearLayoutTaskDetails);
            LinearLayout linearLayoutAGDetails = (LinearLayout) dialog.findViewById(R.id.linearLayoutAGDetails);

            TextView textViewDialog = (TextView) dialog.findViewById(R.id.textViewDialog);

            ImageView buttonEditar = (ImageView) dialog.findViewById(R.id.buttonEditar);
            TextView textViewEditar = (TextView) dialog.findViewById(R.id.textViewEditar);

            ImageView imageViewSendNotification = (ImageView) dialog.findViewById(R.id.imageViewSendNotification);

            TextView buttonFinalizar = (TextView) dialog.findViewById(R.id.buttonFinalizar);
            ImageView buttonCancelar = (ImageView) dialog.findViewById(R.id.buttonCancelar);
            TextView textViewReOpen = (TextView) dialog.findViewById(R.id.textViewReOpen);
            ImageView imageViewArchive = (ImageView) dialog.findViewById(R.id.imageViewArchive);

            TextView buttonEditarAG = (TextView) dialog.findViewById(R.id.buttonEditarAG);
            ImageView buttonDeleteAG = (ImageView) dialog.findViewById(R.id.buttonDeleteAG);

            TextView buttonCheckInquiry = (TextView) dialog.findViewById(R.id.buttonCheckInquiry);
            Button buttonViewSugestions = (Button) dialog.findViewById(R.id.buttonViewSugestions);

            ImageView imageViewSocio = (ImageView) dialog.findViewById(R.id.imageViewSocio);

            TextView textViewNumSocio = (TextView) dialog.findViewById(R.id.textViewNumSocio);
            LinearLayout linearLayoutClient = (LinearLayout) dialog.findViewById(R.id.linearLayoutClient);
            ImageView imageViewSeparatorSocio = (ImageView) dialog.findViewById(R.id.imageViewSeparatorSocio);
            TextView textViewNomeSocio = (TextView) dialog.findViewById(R.id.textViewNomeSocio);

            LinearLayout linearLayoutConfirmation = (LinearLayout) dialog.findViewById(R.id.linearLayoutConfirmation);
            TextView textViewConfirmation = (TextView) dialog.findViewById(R.id.textViewConfirmation);

            buttonFinalizar.setText(R.string.finalizar);
            LayoutUtilities.setLeftDrawable(getActivity(), buttonFinalizar, R.drawable.guardar_18, LayoutUtilities.dp2px(getActivity(), 12));
            buttonCheckInquiry.setText(R.string.VirtualGymCalendarActivity_33);
            LayoutUtilities.setLeftDrawable(getActivity(), buttonCheckInquiry, R.drawable.eye_18, LayoutUtilities.dp2px(getActivity(), 12));
            textViewEditar.setText(R.string.edit_label);
            LayoutUtilities.setLeftDrawable(getActivity(), textViewEditar, R.drawable.edit_file_2_black, LayoutUtilities.dp2px(getActivity(), 18));
            textViewReOpen.setText(R.string.reopen);
            LayoutUtilities.setLeftDrawable(getActivity(), textViewReOpen, R.drawable.reverse_18, LayoutUtilities.dp2px(getActivity(), 14));
            buttonEditarAG.setText(R.string.edit_label);
            LayoutUtilities.setLeftDrawable(getActivity(), buttonEditarAG, R.drawable.edit_file_2_black, LayoutUtilities.dp2px(getActivity(), 18));




            // Both sections start hidden. Only the task branch turns the client section back on,
            // and only there can confirmation become visible.
            linearLayoutClient.setVisibility(View.GONE);
            linearLayoutConfirmation.setVisibility(View.GONE);

            // getString is called while the pattern is built, so the localized "of" word is quoted
            // as a literal and not read as pattern letters.
            SimpleDateFormat formatoDataSaida = new SimpleDateFormat("dd '" + getString(R.string.of_label) + "' MMMM '" + getString(R.string.of_label) + "' yyyy");
            SimpleDateFormat formatoHoraSaida = new SimpleDateFormat("HH:mm");
            SimpleDateFormat formatoDataEntrada = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat formatoDataCurta = new SimpleDateFormat("dd MMM yyyy");
            Date dataEvento = startTime.getTime();
            Date dataAtual = new Date();
            // Tomorrow and yesterday are found by adding or subtracting 86,400,000 ms, one day, to
            // the current moment. Comparing the yyyy-MM-dd strings ignores the time of day. For
            // example, an event at 09:00 tomorrow matches the tomorrow label whatever the current
            // hour is.
            Date dataAmanha = new Date(dataAtual.getTime() + (1 * 86400000));
            Date dataOntem = new Date(dataAtual.getTime() - (1 * 86400000));
            if (formatoDataEntrada.format(dataAtual).equals(formatoDataEntrada.format(dataEvento))) {
                textViewData.setText(R.string.tasks_adapter_10);
            } else if (formatoDataEntrada.format(dataAmanha).equals(formatoDataEntrada.format(dataEvento))) {
                textViewData.setText(R.string.tasks_adapter_11);
            } else if (formatoDataEntrada.format(dataOntem).equals(formatoDataEntrada.format(dataEvento))) {
                textViewData.setText(R.string.yesterday);
            } else {
                // Dates that are not today, tomorrow or yesterday fall back to the short "dd MMM
                // yyyy" form.
                textViewData.setText(formatoDataCurta.format(dataEvento));
            }


            textViewHora.setText(formatoHoraSaida.format(startTime.getTime()));
            textViewHoraFim.setText(formatoHoraSaida .format(endTime.getTime()));
            textViewTitulo.setText(taskDetails.get("titulo"));

            // The title is hidden when the key is missing or holds an empty string. setText above
            // has already run with whatever get returned.
            textViewTitulo.setVisibility(taskDetails.containsKey("titulo") && !taskDetails.get("titulo").equals("") ? View.VISIBLE : View.GONE);
            ImageView imageViewStatusColor = (ImageView) dialog.findViewById(R.id.imageViewStatusColor);
            // The status colour chip is hidden by default and shown again only for task types.
            imageViewStatusColor.setVisibility(View.GONE);

            if (taskDetails.get("type").equals("T") || taskDetails.get("type").equals("TT") || taskDetails.get("type").equals("TP")) {

                ImageView imageViewClientOptions = (ImageView) dialog.findViewById(R.id.imageViewClientOptions);
                // "TP" and "TT" tasks hide the client options button. Only "T" tasks show it.
                imageViewClientOptions.setVisibility(taskDetails.get("type").equals("TP") || taskDetails.get("type").equals("TT") ? View.GONE : View.VISIBLE);

                imageViewClientOptions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ManagerUtilities managerUtilities = new ManagerUtilities(VirtualGymCalendarActivity.this.getContext(), inflater, VirtualGymCalendarActivity.this);

                        String nome = taskDetails.get("nome");
                        try {
                            // Shortens a full name to its first and last words. For example, "Ana
                            // Maria Costa" becomes "Ana Costa". A single word is kept as is. The
                            // empty catch leaves the unshortened name if the value is null or a
                            // word is empty.
                            String[] nomeSplit = taskDetails.get("nome").split(" ");
                            if (nomeSplit.length > 1) {
                                String primeiroNome = nomeSplit[0].substring(0, 1) + nomeSplit[0].substring(1);
                                String segundoNome = nomeSplit[nomeSplit.length - 1].substring(0, 1) + nomeSplit[nomeSplit.length - 1].substring(1);
                                nome = primeiroNome + " " + segundoNome;
                            }
                        } catch (Exception e) {
                        }

                        String descStatusCliente = "";
                        // Capitalises the status, for example "ATIVO" becomes "Ativo". Values of
                        // length 0 or 1 pass through unchanged, so substring(1) is never reached
                        // on them.
                        if (taskDetails.get("descStatusCliente").length() > 1)
                            descStatusCliente = taskDetails.get("descStatusCliente").substring(0, 1).toUpperCase() + taskDetails.get("descStatusCliente").substring(1).toLowerCase();
                        else descStatusCliente = taskDetails.get("descStatusCliente");
                        // A numSocio or idStatusClientes value that is not numeric throws here.
                        // The empty catch then opens no menu.
                        try {
                            managerUtilities.showClientMenu(Integer.parseInt(taskDetails.get("numSocio")), nome, taskDetails.get("tipoSocio"), Integer.parseInt(taskDetails.get("idStatusClientes")), descStatusCliente, taskDetails.get("corStatusCliente"));
                        } catch (Exception e) {
                        }

                    }
                });

                // Archiving is offered only while fk_idStatusGlobalTarefas is "1". The same value
                // also gates editing, finishing and cancelling below.
                imageViewArchive.setVisibility(taskDetails.get("fk_idStatusGlobalTarefas").equals("1") ? View.VISIBLE : View.GONE);

                // The notify button shows when at least one channel exists: the app flag "1", a
                // non-empty email, or a non-empty phone number. All three keys must be present, or
                // equals throws.
                int numOptions = 0;
                if (taskDetails.get("hasApp").equals("1")) {
                    numOptions++;
                }
                if (!taskDetails.get("email").equals("")) {
                    numOptions++;
                }
                if (!taskDetails.get("numeroTelemovel").equals("")) {
                    numOptions++;
                }
                if (numOptions == 0) {
                    imageViewSendNotification.setVisibility(View.GONE);
                } else {
                    imageViewSendNotification.setVisibility(View.VISIBLE);
                }

                imageViewSendNotification.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NotificationsUtilites.chooseNotificationToSend(getActivity(), taskDetails.get("email"), taskDetails.get("numeroTelemovel"), taskDetails.get("hasApp"), Integer.parseInt(taskDetails.get("numSocio")), true, R.style.full_screen_dialog_4);
                    }
                });

                imageViewStatusColor.setVisibility(View.VISIBLE);
                TextView textViewStatus = (TextView) dialog.findViewById(R.id.textViewStatus);
                String cor = "";
                // While global status is "1" the label and colour come from the task's own status.
                // Any other global status uses the global description and colour. The description
                // must be at least one character long, or substring(0, 1) throws.
                if (taskDetails.get("fk_idStatusGlobalTarefas").equals("1")) {
                    textViewStatus.setText(String.format("%s%s", taskDetails.get("statusTarefa").substring(0, 1).toUpperCase(), taskDetails.get("statusTarefa").substring(1).toLowerCase()));
                    cor = taskDetails.get("corStatusTarefa");
                } else {
                    textViewStatus.setText(String.format("%s%s", taskDetails.get("descStatusGlobalTarefas").substring(0, 1).toUpperCase(), taskDetails.get("descStatusGlobalTarefas").substring(1).toLowerCase()));
                    cor = taskDetails.get("corStatusGlobalTarefas");
                }
                // Colours arrive as "rgb(r,g,b)" strings. For example, "rgb(12,200,40)" becomes
                // Color.rgb(12, 200, 40). Malformed values are skipped by the empty catch and the
                // drawable keeps its colour. Spaces after the commas would make parseInt fail.
                if (cor != null) {
                    try {
                        cor = cor.replace("rgb(", "").replace(")", "");
                        String[] rgb = cor.split(",");
                        int r = Integer.parseInt(rgb[0]);
                        int g = Integer.parseInt(rgb[1]);
                        int b = Integer.parseInt(rgb[2]);
                        // Only these three background kinds are recoloured. Any other background
                        // stays untouched.
                        Drawable background = imageViewStatusColor.getBackground();
                        if (background instanceof ShapeDrawable) {
                            ((ShapeDrawable) background).getPaint().setColor(Color.rgb(r, g, b));
                        } else if (background instanceof GradientDrawable) {
                            ((GradientDrawable) background).setColor(Color.rgb(r, g, b));
                        } else if (background instanceof ColorDrawable) {
                            ((ColorDrawable) background).setColor(Color.rgb(r, g, b));
                        }
                    } catch (Exception e) {
                    }
                }

                TextView textViewStatusSocio = (TextView) dialog.findViewById(R.id.textViewStatusSocio);
                String status = taskDetails.get("descStatusCliente");
                if (taskDetails.get("descStatusCliente").length() > 1)
                    status = taskDetails.get("descStatusCliente").substring(0, 1).toUpperCase() + taskDetails.get("descStatusCliente").substring(1).toLowerCase();
                textViewStatusSocio.setText(status);
                if (taskDetails.get("corStatusCliente") != null) {
                    try {
                        String corSocio = taskDetails.get("corStatusCliente");
                        corSocio = corSocio.replace("rgb(", "").replace(")", "");
                        String[] rgbSocio = corSocio.split(",");
                        int rSocio = Integer.parseInt(rgbSocio[0]);
                        int gSocio = Integer.parseInt(rgbSocio[1]);
                        int bSocio = Integer.parseInt(rgbSocio[2]);
                        textViewStatusSocio.setTextColor(Color.rgb(rSocio, gSocio, bSocio));
                    } catch (Exception e) {
                    }
                }
                ImageView imageViewClientStatus = (ImageView) dialog.findViewById(R.id.imageViewClientStatus);
                // The client icon defaults to the active drawable when the id is missing or is not
                // one of "2" to "5".
                int res = R.drawable.cliente_ativo;
                if (taskDetails.containsKey("idStatusClientes")) {
                    if (taskDetails.get("idStatusClientes").equals("2")) res = R.drawable.cliente_pendente;
                    else if (taskDetails.get("idStatusClientes").equals("3")) res = R.drawable.cliente_suspenso;
                    else if (taskDetails.get("idStatusClientes").equals("4")) res = R.drawable.cliente_sleeper;
                    else if (taskDetails.get("idStatusClientes").equals("5")) res = R.drawable.cliente_inativo;
                }
                imageViewClientStatus.setImageResource(res);

                ImageView imageViewClientHistory = (ImageView) dialog.findViewById(R.id.imageViewClientHistory);
                imageViewClientHistory.setVisibility(taskDetails.get("type").equals("TP") || taskDetails.get("type").equals("TT") ? View.GONE : View.VISIBLE);

                imageViewClientHistory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent taskHist = new Intent(VirtualGymCalendarActivity.this.getActivity(), GenericWebView.class);
                        taskHist.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The operations list "1;2;3;4;5;6;7;8;9" is sent as shown, and the task
                        // id is appended without encoding.
                        taskHist.putExtra("directUrl", "https://portal.example/logView/taskLog.php?fk_idTarefas=" + taskDetails.get("idTarefa") + "&operations=1;2;3;4;5;6;7;8;9");
                        taskHist.putExtra("customBarName", R.string.historico);
                        getActivity().startActivity(taskHist);
                    }
                });
                linearLayoutTaskDetails.setVisibility(View.VISIBLE);
                linearLayoutAGDetails.setVisibility(View.GONE);
                textViewDialog.setText(taskDetails.get("tipoTarefa"));
                LayoutUtilities.setLeftDrawable(getActivity(), textViewDialog, R.drawable.tipo_tarefa_branco, LayoutUtilities.dp2px(getActivity(), 16));
                textViewFunc.setText(taskDetails.get("responsavel"));
                final String imageUrl = "https://media.example/images/gym/users/employees/" + taskDetails.get("numFuncionarioResponsavel") + ".jpg";
                // The photo URL comes from the responsible employee's number. The placeholder
                // shows while loading and stays there if the load fails.
                Picasso.get().load(imageUrl).placeholder(R.drawable.client_manager_padded).into(imageViewFunc);

                imageViewFunc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        LayoutUtilities.zoomPic(getActivity(), imageUrl);
                    }
                });
                linearLayoutClient.setVisibility(View.VISIBLE);
                // "TT" entries show only their "nome" in the number slot and hide the separator
                // and full name.
                if (taskDetails.get("type").equals("TT")) {
                    textViewNumSocio.setText(taskDetails.get("nome"));
                    imageViewSeparatorSocio.setVisibility(View.GONE);
                    textViewNomeSocio.setVisibility(View.GONE);
                } else {
                    // Numbers up to six characters get the member-type prefix, for example "Sócio
                    // nº: 1234". Longer values are shown bare.
                    if (taskDetails.get("numSocio").length() <= 6) {
                        textViewNumSocio.setText(taskDetails.get("tipoSocio") + " nº: " + taskDetails.get("numSocio"));
                    } else {
                        textViewNumSocio.setText(taskDetails.get("numSocio"));
                    }
                    String nome = taskDetails.get("nomeCompleto");
                    try {
                        String[] nomeSplit = taskDetails.get("nomeCompleto").split(" ");
                        if (nomeSplit.length > 1) {
                            String primeiroNome = nomeSplit[0].substring(0, 1) + nomeSplit[0].substring(1);
                            String segundoNome = nomeSplit[nomeSplit.length - 1].substring(0, 1) + nomeSplit[nomeSplit.length - 1].substring(1);
                            nome = primeiroNome + " " + segundoNome;
                        }
                    } catch (Exception e) {
                    }
                    textViewNomeSocio.setText(nome);
                }

                // Confirmation stays hidden when it is not allowed, has no description, or has a
                // colour that is empty or the literal string "null".
                if (taskDetails.get("podeConfirmarPresenca").equals("0") || taskDetails.get("descStatusConfirmacao").equals("") || taskDetails.get("corConfirmacao").equals("") || taskDetails.get("corConfirmacao").equals("null")) {
                    linearLayoutConfirmation.setVisibility(View.GONE);
                } else {
                    linearLayoutConfirmation.setVisibility(View.VISIBLE);
                    if (taskDetails.get("descStatusConfirmacao").length() <= 1)
                        textViewConfirmation.setText(taskDetails.get("descStatusConfirmacao"));
                    else
                        textViewConfirmation.setText(taskDetails.get("descStatusConfirmacao").substring(0, 1).toUpperCase() + taskDetails.get("descStatusConfirmacao").substring(1).toLowerCase());
                    // The parsed colour defaults to black, 0,0,0, when the string does not parse.
                    int r = 0, g = 0, b = 0;
                    try {
                        String corConfStr = taskDetails.get("corConfirmacao");
                        corConfStr = corConfStr.replace("rgb(", "").replace(")", "");
                        String[] rgbConf = corConfStr.split(",");
                        r = Integer.parseInt(rgbConf[0]);
                        g = Integer.parseInt(rgbConf[1]);
                        b = Integer.parseInt(rgbConf[2]);
                    } catch (Exception e) {
                    }
                    int colorConf = Color.rgb(r, g, b);
                }
                // The inquiry button starts hidden and is shown again only for global status 2.
                buttonCheckInquiry.setVisibility(View.GONE);
                Filtro t = null;
                // Finds the task type whose id matches idTipoTarefa. When ids repeat, the last
                // match wins. idTipoTarefa must be numeric.
                for (Filtro tAux : filtrosTarefasKeys) {
                    if (tAux.id == Integer.parseInt(taskDetails.get("idTipoTarefa")))
                        t = tAux;
                }
                // An unknown task type hides all action buttons and returns before dialog.show().
                // In that case the dialog is not displayed at all on this call.
                if (t == null) {
                    buttonCancelar.setVisibility(View.GONE);
                    buttonFinalizar.setVisibility(View.GONE);
                    buttonEditar.setVisibility(View.GONE);
                    textViewEditar.setVisibility(View.GONE);
                    return;
                } else {
                    buttonEditar.setVisibility(View.VISIBLE);
                    // cancelTask 2 lets anyone cancel, and 1 lets only the responsible employee
                    // cancel. The check compares against the logged-in "numFuncionario" kept in
                    // prefs.
                    if (t.cancelTask == 2 || (t.cancelTask == 1 && taskDetails.get("numFuncionarioResponsavel").equals(prefs.getString("numFuncionario", ""))))
                        buttonCancelar.setVisibility(View.VISIBLE);
                    else buttonCancelar.setVisibility(View.GONE);

                    // Only the responsible employee may finish, and only for "T" and "TP" tasks,
                    // so "TT" tasks never show finish.
                    if (taskDetails.get("numFuncionarioResponsavel").equals(prefs.getString("numFuncionario", "")) && (taskDetails.get("type").equals("T") || taskDetails.get("type").equals("TP"))) {
                        buttonFinalizar.setVisibility(View.VISIBLE);
                    } else {
                        buttonFinalizar.setVisibility(View.GONE);
                    }

                    // Any global status other than 1 removes edit, finish and cancel, overriding
                    // the choices made above. fk_idStatusGlobalTarefas must be numeric.
                    int fk_idStatusGlobalTarefas = Integer.parseInt(taskDetails.get("fk_idStatusGlobalTarefas"));
                    if (fk_idStatusGlobalTarefas != 1) {
                        textViewEditar.setVisibility(View.GONE);
                        buttonFinalizar.setVisibility(View.GONE);
                        buttonCancelar.setVisibility(View.GONE);
                    }
                    if (fk_idStatusGlobalTarefas == 2)
                        buttonCheckInquiry.setVisibility(View.VISIBLE);

                    // Reopen applies only when the global status is neither 1 nor 2. reopenTask
                    // then follows the same 0/1/2 rule as cancelling.
                    if (fk_idStatusGlobalTarefas == 1 || fk_idStatusGlobalTarefas == 2) {
                        textViewReOpen.setVisibility(View.GONE);
                    } else {
                        if (t.reopenTask == 0) {
                            textViewReOpen.setVisibility(View.GONE);
                        } else if (t.reopenTask == 1 && taskDetails.get("numFuncionarioResponsavel").equals(prefs.getString("numFuncionario", ""))) {
                            textViewReOpen.setVisibility(View.VISIBLE);
                        } else if (t.reopenTask == 2) {
                            textViewReOpen.setVisibility(View.VISIBLE);
                        } else {
                            textViewReOpen.setVisibility(View.GONE);
                        }
                    }

                    View.OnClickListener OnClickListenerEditTask = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request code 500 marks the editor result. The progress dialog opens
                            // without a timeout, so the result handler must close it.
                            Intent editarTarefa = new Intent(getContext(), VirtualGymTaskEditorActivity.class);
                            editarTarefa.putExtra("edit", true);
                            // TT task ids are offset by 30000000
                            if (taskDetails.get("type").equals("TT")) {
                                editarTarefa.putExtra("idTarefa", Integer.parseInt(taskDetails.get("idTarefa")) - 30000000);
                            } else {
                                editarTarefa.putExtra("idTarefa", Integer.parseInt(taskDetails.get("idTarefa")));
                            }

                            editarTarefa.putExtra("idTipoTarefa", Integer.parseInt(taskDetails.get("idTipoTarefa")));
                            editarTarefa.putExtra("numSocio", Integer.parseInt(taskDetails.get("numSocio")));
                            editarTarefa.putExtra("nome", taskDetails.get("nome"));
                            editarTarefa.putExtra("data_tarefa", taskDetails.get("data_tarefa"));
                            editarTarefa.putExtra("hora_tarefa", taskDetails.get("hora_tarefa"));
                            editarTarefa.putExtra("dataFimTarefa", taskDetails.get("dataFinalTarefa"));
                            editarTarefa.putExtra("fk_idGinasio", Integer.parseInt(taskDetails.get("fk_idGinasio")));
                            editarTarefa.putExtra("numFuncionarioResponsavel", Integer.parseInt(taskDetails.get("numFuncionarioResponsavel")));
                            editarTarefa.putExtra("type", taskDetails.get("type"));
                            // A null extra is put explicitly so the editor always receives the
                            // key, even for non-repeating tasks.
                            if (taskDetails.containsKey("idOpcoesTarefaRepetitiva"))
                                editarTarefa.putExtra("idOpcoesTarefaRepetitiva", taskDetails.get("idOpcoesTarefaRepetitiva"));
                            else
                                editarTarefa.putExtra("idOpcoesTarefaRepetitiva", (String) null);
                            startActivityForResult(editarTarefa, 500);
                            progressDialog.showProgressDialogNoTimeOut();
                        }
                    };

                    buttonEditar.setOnClickListener(OnClickListenerEditTask);
                    textViewEditar.setOnClickListener(OnClickListenerEditTask);

                    // Editing shows either as an icon or as a labelled text button, never both.
                    // The labelled form is used when the task is open, status "1", and finish is
                    // hidden, which leaves room for the label.
                    if (buttonEditar.getVisibility() == View.VISIBLE) {
                        if (buttonFinalizar.getVisibility() != View.VISIBLE && taskDetails.get("fk_idStatusGlobalTarefas").equals("1")) {
                            buttonEditar.setVisibility(View.GONE);
                            textViewEditar.setVisibility(View.VISIBLE);
                        } else {
                            buttonEditar.setVisibility(View.VISIBLE);
                            textViewEditar.setVisibility(View.GONE);
                        }
                    }

                    buttonFinalizar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent VirtualGymWebCloseTask1 = new Intent(getActivity().getApplicationContext(), VirtualGymWebCloseTask.class);
                            VirtualGymWebCloseTask1.putExtra("idTarefa", taskDetails.get("idTarefa"));
                            // Repeating "TP" tasks also pass the repetition id and the occurrence
                            // date, so the close screen can target that single occurrence. Request
                            // code 600 marks its result.
                            if (taskDetails.get("type").equals("TP")) {
                                VirtualGymWebCloseTask1.putExtra("repeticao", taskDetails.get("idOpcoesTarefaRepetitiva"));
                                VirtualGymWebCloseTask1.putExtra("dataTarefaRepeticao", taskDetails.get("data_tarefa"));
                            }
                            startActivityForResult(VirtualGymWebCloseTask1, 600);
                        }
                    });

                    buttonCancelar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(VirtualGymCalendarActivity.this.getActivity());
                            mBuilder.setCancelable(false);
                            mBuilder.setTitle(R.string.VirtualGymCalendarActivity_27);
                            mBuilder.setMessage(R.string.tasks_adapter_6);
                            mBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    try {
                                        cancelTask(taskDetails);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // data_tarefa is expected as "yyyy-MM-dd". The reload key
                                    // joins the numeric year and month without a separator or
                                    // padding, so month 3 becomes year followed by "3". cancelTask
                                    // runs first, and this line still runs if that call throws a
                                    // JSONException.
                                    String dataTarefa = taskDetails.get("data_tarefa");
                                    String mounth = "" + Integer.parseInt(dataTarefa.split("-")[0]) + Integer.parseInt(dataTarefa.split("-")[1]);
                                    prefs.edit().putString("reloadMounth", mounth).commit();
                                    dismissDialog();
                                }
                            });
                            mBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                            android.support.v7.app.AlertDialog dialog = mBuilder.create();
                            dialog.show();
                        }
                    });

                    buttonCheckInquiry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent checkResponses = new Intent(getContext(), GenericWebView.class);
                            checkResponses.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            checkResponses.putExtra("idTarefas", taskDetails.get("idTarefa"));
                            startActivity(checkResponses);
                        }
                    });

                    textViewReOpen.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
                            builder.setTitle(R.string.CustomListViewTasksAdapter_1);
                            builder.setMessage(R.string.CustomListViewTasksAdapter_2);
                            builder.setCancelable(true);
                            builder.setPositiveButton(getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            try {
                                                reopenTask(taskDetails);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                            builder.setNegativeButton(getString(R.string.no),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                            android.support.v7.app.AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    });

                    imageViewArchive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int res1 = R.string.archive_task;
                            int res2 = R.string.archive_task_confirm;
                            // The same button archives or un-archives depending on the "archived"
                            // flag. The dialog texts are swapped to match.
                            if (taskDetails.get("archived").equals("1")) {
                                res1 = R.string.de_archive_task;
                                res2 = R.string.de_archive_task_confirm;
                            }
                            android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(VirtualGymCalendarActivity.this.getActivity());
                            mBuilder.setCancelable(false);
                            mBuilder.setTitle(res1);
                            mBuilder.setMessage(res2);
                            mBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    try {
                                        toggleArchive(taskDetails);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    dismissDialog();
                                }
                            });
                            mBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                            android.support.v7.app.AlertDialog dialog = mBuilder.create();
                            dialog.show();
                        }
                    });

                }


                // with more than five visible actions, the ones past the fourth move to an overflow menu
                final LinearLayout linearLayoutTaskDetails2 = (LinearLayout) dialog.findViewById(R.id.linearLayoutTaskDetails2);
                ImageView imageViewMultipleOptions = (ImageView) dialog.findViewById(R.id.imageViewMultipleOptions);
                imageViewMultipleOptions.setVisibility(View.GONE);
                ArrayList<ImageView> allSecundaryVies = new ArrayList<>();
                int childCount = linearLayoutTaskDetails2.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View view = linearLayoutTaskDetails2.getChildAt(i);
                    if (view instanceof ImageView && view.getVisibility() == View.VISIBLE)
                        allSecundaryVies.add((ImageView) view);
                }
                int maxView = 4;
                // The overflow appears only when more than five icons are visible. Icons from
                // index 4 onward are then hidden. For example, with 6 visible icons the first 4
                // stay and 2 move into the menu.
                if (allSecundaryVies.size() > maxView + 1) {
                    imageViewMultipleOptions.setVisibility(View.VISIBLE);
                    final Dialog customDialog = LayoutUtilities.getCustomDialog(getActivity());
                    final ArrayList<String> buttonsString = new ArrayList<>();
                    final ArrayList<Integer> buttonsBackGround = new ArrayList<>();
                    final ArrayList<String> buttonsTextColor = new ArrayList<>();
                    final ArrayList<View.OnClickListener> buttonsListner = new ArrayList<>();
                    for (int i = maxView; i < allSecundaryVies.size(); i++) {

                        final ImageView imageView = allSecundaryVies.get(i);
                        imageView.setVisibility(View.GONE);
                        final int imageViewId = imageView.getId();
                        String s = null;
                        if (imageViewId == R.id.buttonEditar) {
                            s = getString(R.string.VirtualGymCalendarActivity_13);
                        }
                        if (imageViewId == R.id.imageViewSendNotification) {
                            s = getString(R.string.settings_options_1_title);
                        }
                        if (imageViewId == R.id.imageViewClientOptions) {
                            s = getString(R.string.details_label);
                        }
                        if (imageViewId == R.id.buttonCancelar) {
                            s = getString(R.string.tasks_adapter_5);
                        }
                        if (imageViewId == R.id.imageViewClientHistory) {
                            s = getString(R.string.historico);
                        }
                        if (imageViewId == R.id.imageViewArchive) {
                            if (taskDetails.get("archived").equals("1"))
                                s = getString(R.string.de_arquivar_tarefa);
                            else
                                s = getString(R.string.arquivar_tarefa);
                        }
                        // An icon whose id has no label here is still hidden, but gets no menu
                        // entry.
                        if (s != null) {
                            buttonsString.add(s);
                            buttonsBackGround.add(R.drawable.dialog_button_white_background);
                            buttonsTextColor.add("#121212");
                            buttonsListner.add(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Each menu entry replays the hidden icon's own click, so its
                                    // behaviour stays in one place. Only archive closes
                                    // customDialog here.
                                    imageView.performClick();
                                    if (imageViewId == R.id.imageViewArchive)
                                        customDialog.dismiss();

                                }
                            });
                        }
                    }
                    imageViewMultipleOptions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            LayoutInflater inflater = LayoutInflater.from(VirtualGymCalendarActivity.this.getActivity());
                            LayoutUtilities.showMessageDialog(inflater, getString(R.string.outras_operacoes), "", "#b4b4b4", buttonsString, buttonsBackGround, buttonsTextColor, buttonsListner, null, true);
                        }
                    });

                }


            } else if (taskDetails.get("type").equals("AG")) {
                linearLayoutTaskDetails.setVisibility(View.GONE);
                linearLayoutAGDetails.setVisibility(View.VISIBLE);
                textViewDialog.setText(taskDetails.get("tipoHorario"));
                textViewFunc.setText(taskDetails.get("nickname"));
                // Finds the availability type by idtipoHorario. If no type matches, t stays null
                // and the t.edit line throws.
                Filtro t = null;
                for (Filtro tAux : filtrosDispKeys) {
                    if (tAux.id == Integer.parseInt(taskDetails.get("idtipoHorario")))
                        t = tAux;
                }

                if (t.edit) {
                    SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Calendar c = Calendar.getInstance();
                    // Editing is allowed for events starting on or after midnight, editTime days
                    // ago. For example, with editTime 2, an event from three days ago hides the
                    // edit button. If parsing fails, todayDate stays null and before() throws.
                    c.add(Calendar.DATE, t.editTime * (-1));
                    Date startDate = c.getTime();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String currentDateandTime = dateFormat.format(startDate) + " 00:00:00";
                    Date todayDate = null, newDate = null;
                    newDate = startTime.getTime();
                    try {
                        todayDate = dateFormat2.parse(currentDateandTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (newDate.before(todayDate)) {
                        buttonEditarAG.setVisibility(View.GONE);
                    } else {
                        buttonEditarAG.setVisibility(View.VISIBLE);
                    }
                } else buttonEditarAG.setVisibility(View.GONE);
                if (t.remove) {

                    SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Calendar c = Calendar.getInstance();
                    // The delete window uses the same rule, with removeTime in place of editTime.
                    c.add(Calendar.DATE, t.removeTime * (-1));
                    Date startDate = c.getTime();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String currentDateandTime = dateFormat.format(startDate) + " 00:00:00";
                    Date todayDate = null, newDate = null;
                    newDate = startTime.getTime();
                    try {
                        todayDate = dateFormat2.parse(currentDateandTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (newDate.before(todayDate)) {
                        buttonDeleteAG.setVisibility(View.GONE);
                    } else {
                        buttonDeleteAG.setVisibility(View.VISIBLE);
                    }
                } else buttonDeleteAG.setVisibility(View.GONE);
                // Only the presence of the key matters, not its value.
                if (taskDetails.containsKey("addSugestionBubble")) {
                    buttonViewSugestions.setVisibility(View.VISIBLE);
                    buttonViewSugestions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), VirtualGymPTListOfReservationsActivity.class);
                            SimpleDateFormat class2SimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String finalDate = class2SimpleDateFormat.format(startTime.getTime());
                            String nomeGinasio = prefs.getString("ginasioActual", "");
                            // The gym id is stored in prefs under the current gym's name.
                            String idGinasio = prefs.getString(nomeGinasio, "");
                            long difference = endTime.getTime().getTime() - startTime.getTime().getTime();
                            // The duration is sent in whole minutes. For example, 09:00 to 10:30
                            // gives 90.
                            long minutesDifference = difference / (60 * 1000);
                            intent.putExtra("dataInicio", finalDate);
                            intent.putExtra("duracao", (int) minutesDifference);
                            intent.putExtra("idGinasio", idGinasio);
                            intent.putExtra("tiposHorario", taskDetails.get("idtipoHorario"));
                            intent.putExtra("fromCalendar", 1);
                            startActivityForResult(intent, ConstantsNew.PRE_RESERVES_REQUEST_CODE);
                        }
                    });
                } else {
                    buttonViewSugestions.setVisibility(View.GONE);
                }


            } else if (taskDetails.get("type").equals("B")) {
                // Blocks reuse the availability layout with the employee row hidden. Edit and
                // delete are always offered.
                linearLayoutTaskDetails.setVisibility(View.GONE);
                linearLayoutAGDetails.setVisibility(View.VISIBLE);
                textViewDialog.setText(taskDetails.get("tipoHorario"));
                linearLayoutFunc.setVisibility(View.GONE);
                buttonDeleteAG.setVisibility(View.VISIBLE);
                buttonEditarAG.setVisibility(View.VISIBLE);

            } else if (taskDetails.get("type").equals("S")) {
                textViewDialog.setText(taskDetails.get("title"));
                linearLayoutTaskDetails.setVisibility(View.GONE);
                linearLayoutAGDetails.setVisibility(View.GONE);
            } else {
                linearLayoutTaskDetails.setVisibility(View.GONE);
                linearLayoutAGDetails.setVisibility(View.GONE);
            }



            // Shared by "AG" and "B" events. Other types never show this button, so they do
            // nothing here.
            buttonEditarAG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONArray arrayDisp = new JSONArray();
                    for (Filtro t : filtrosDispKeys) {
                        // Type id 3 and types that cannot be added are left out of the choices
                        // given to the editor.
                        if (t.id != 3 && t.add) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("id", t.id);
                                jsonObject.put("desc", t.desc);
                                jsonObject.put("days", t.addTime);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            arrayDisp.put(jsonObject);
                        }
                    }

                    if (taskDetails.get("type").equals("AG")) {
                        JSONArray arrayFunc = new JSONArray();
                        for (Filtro t : filtrosFuncKeys) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("id", t.id);
                                jsonObject.put("desc", t.desc);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            arrayFunc.put(jsonObject);
                        }

                        // t is assumed non-null, since the button is visible only after the same
                        // lookup succeeded in the AG branch.
                        Filtro t = null;
                        for (Filtro tAux : filtrosDispKeys) {
                            if (tAux.id == Integer.parseInt(taskDetails.get("idtipoHorario")))
                                t = tAux;
                        }
                        SimpleDateFormat class2SimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        Intent VirtualGymCreateEventActivity1 = new Intent(VirtualGymCalendarActivity.this.getContext(), VirtualGymCreateEventActivity.class);
                        VirtualGymCreateEventActivity1.putExtra("dateInitial", class2SimpleDateFormat.format(event.getStartTime().getTime()));
                        VirtualGymCreateEventActivity1.putExtra("dateFinal", class2SimpleDateFormat.format(event.getEndTime().getTime()));
                        VirtualGymCreateEventActivity1.putExtra("fk_idTipoHorario", (String) event.getTaskDetails().get("idtipoHorario"));
                        VirtualGymCreateEventActivity1.putExtra("TipoHorario", (String) event.getTaskDetails().get("tipoHorario"));
                        // availability event ids are offset by 10000000
                        VirtualGymCreateEventActivity1.putExtra("id", String.valueOf(event.getId() - 10000000));
                        VirtualGymCreateEventActivity1.putExtra("numFuncionario", (String) event.getTaskDetails().get("numFuncionarioResponsavel"));
                        VirtualGymCreateEventActivity1.putExtra("titulo", (String) event.getTaskDetails().get("titulo"));
                        VirtualGymCreateEventActivity1.putExtra("observacoes", (String) event.getTaskDetails().get("observacoes"));
                        VirtualGymCreateEventActivity1.putExtra("fk_idGinasio", (String) event.getTaskDetails().get("fk_idGinasio"));
                        VirtualGymCreateEventActivity1.putExtra("arrayDisp", arrayDisp.toString());
                        VirtualGymCreateEventActivity1.putExtra("maxDays", t.editTime);
                        for (Filtro f : filtrosDispKeys) {
                            if (f.id == Integer.parseInt((String) event.getTaskDetails().get("idtipoHorario"))) {
                                // The employee list is sent only when the type's editInt is 2.
                                // Otherwise the editor does not receive it.
                                if (f.editInt == 2) {
                                    VirtualGymCreateEventActivity1.putExtra("arrayFunc", arrayFunc.toString());
                                }
                            }
                        }
                        VirtualGymCreateEventActivity1.putExtra("edit", true);
                        // Request code 300 is shared by availability edits and block edits.
                        startActivityForResult(VirtualGymCreateEventActivity1, 300);
                    } else {
                        if (taskDetails.get("type").equals("B")) {
                            SimpleDateFormat class2SimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            Intent VirtualGymCreateEventActivity1 = new Intent(VirtualGymCalendarActivity.this.getContext(), VirtualGymCreateEventActivity.class);
                            VirtualGymCreateEventActivity1.putExtra("dateInitial", class2SimpleDateFormat.format(event.getStartTime().getTime()));
                            VirtualGymCreateEventActivity1.putExtra("dateFinal", class2SimpleDateFormat.format(event.getEndTime().getTime()));
                            VirtualGymCreateEventActivity1.putExtra("fk_idTipoHorario", (String) event.getTaskDetails().get("idtipoHorario"));
                            VirtualGymCreateEventActivity1.putExtra("TipoHorario", (String) event.getTaskDetails().get("tipoHorario"));
                            // block event ids are offset by 20000000
                            VirtualGymCreateEventActivity1.putExtra("id", String.valueOf(event.getId() - 20000000));
                            VirtualGymCreateEventActivity1.putExtra("titulo", (String) event.getTaskDetails().get("titulo"));
                            VirtualGymCreateEventActivity1.putExtra("observacoes", (String) event.getTaskDetails().get("observacoes"));
                            VirtualGymCreateEventActivity1.putExtra("employees", (String) event.getTaskDetails().get("employees"));
                            VirtualGymCreateEventActivity1.putExtra("taskTypes", (String) event.getTaskDetails().get("taskTypes"));
                            VirtualGymCreateEventActivity1.putExtra("scheduleTypes", (String) event.getTaskDetails().get("scheduleTypes"));
                            VirtualGymCreateEventActivity1.putExtra("fk_idGinasio", (String) event.getTaskDetails().get("fk_idGinasio"));
                            VirtualGymCreateEventActivity1.putExtra("arrayDisp", arrayDisp.toString());
                            VirtualGymCreateEventActivity1.putExtra("edit", true);
                            VirtualGymCreateEventActivity1.putExtra("block", true);
                            startActivityForResult(VirtualGymCreateEventActivity1, 300);
                        }
                    }
                }
            });

            buttonDeleteAG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (taskDetails.get("type").equals("AG")) {
                        deleteEvent(event);
                    } else {
                        if (taskDetails.get("type").equals("B")) {
                            try {
                                deleteBlock(event);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });



            // Shown only on paths that did not return early. A task with an unknown task type
            // skips this line.
            dialog.show();
        }



    }
}
