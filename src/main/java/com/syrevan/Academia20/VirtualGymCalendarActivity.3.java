package com.syrevan.Academia20;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.Academia20.library.Filtro;
import com.syrevan.Academia20.library.ManagerUtilities;
import com.syrevan.Academia20.library.ProgressBuilder;
import com.syrevan.Academia20.library.RestClient;
import com.syrevan.Academia20.library.TipoFiltros;
import com.syrevan.Academia20.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.Academia20.library.tokenObserver.Subject;
import com.syrevan.Academia20.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Week calendar fragment. It loads tasks, task previsions, staff schedules, blocked slots and
 * space bookings for one week into WeekView events, and caches them per week key.
 */
public class VirtualGymCalendarActivity extends Fragment implements WeekView.EventClickListener, WeekView.EventLongPressListener,
        WeekView.EmptyViewLongPressListener, TokenObserver, ManagerUtilities.Observer {
    Integer currentFilter = null;
    private Subject mAccessTokenUtilities;
    private SharedPreferences prefs;
    private ProgressBuilder progressDialog;
    private Integer requestToReload = null;
    private Integer yearToReload = null;
    private Integer monthToReload = null;
    private boolean filterDone = false;
    String fk_idGinasio = "";
    String statusTarefas = "";
    boolean firstTimeLoad = true;
    public static List<Filtro> filtrosFuncKeys;
    public HashMap<Integer, Boolean> filtroFunc;
    private HashMap<String, HashMap<Integer,Boolean>> dynamicFilter;
    private HashMap<String, List<Filtro>> dynamicFilterKeys;
    private HashMap<String, TipoFiltros> allFiltersByTableName;
    ArrayList<Integer> customFilterID;
    ImageView imageViewFilterList;
    Integer lastCalledFilter = 0;
    /**
     * Builds two comma-separated id lists: active task statuses and gyms. For example, active ids
     * 2 and 5 give "2,5". When the status filter is off, its list stays empty and is not sent.
     * When the gym filter is off, every gym id is sent, active or not. If a filter group is
     * missing, the exception leaves whatever was collected so far.
     */
    private String[] getStringArrays() {
        String[] returnedStrings = new String[2];
        StringBuilder statusTarefas = new StringBuilder("");
        StringBuilder fk_idGinasio = new StringBuilder("");
        try {
            if (allFiltersByTableName.get("relacaoFiltrosStatusGlobalTarefas").active) {
                for (Filtro f : dynamicFilterKeys.get("relacaoFiltrosStatusGlobalTarefas")) {
                    if (f.active) {
                        if (statusTarefas.toString().equals("")) {
                            statusTarefas.append(f.id);
                        } else {
                            statusTarefas.append(",").append(f.id);
                        }
                    }
                }
            }
            if (allFiltersByTableName.get("relacaoFiltrosGinasios").active) {
                for (Filtro f : dynamicFilterKeys.get("relacaoFiltrosGinasios")) {
                    if (f.active) {
                        if (fk_idGinasio.toString().equals("")) {
                            fk_idGinasio.append(f.id);
                        } else {
                            fk_idGinasio.append(",").append(f.id);
                        }
                    }
                }
            } else {
                for (Filtro f : dynamicFilterKeys.get("relacaoFiltrosGinasios")) {
                    if (fk_idGinasio.toString().equals("")) {
                        fk_idGinasio.append(f.id);
                    } else {
                        fk_idGinasio.append(",").append(f.id);
                    }
                }
            }
        } catch (Exception ex) {
            // missing filters leave the collected ids as they are
        }
        returnedStrings[0] = statusTarefas.toString();
        returnedStrings[1] = fk_idGinasio.toString();
        return returnedStrings;
    }
    /**
     * Requests one week of calendar data and turns the response into WeekView events. Nothing is
     * requested until filterDone is set.
     */
    private void getCalendarAndSchedule(final Integer mYear, final Integer mMonth) {
        // This records which filter this load used. The filter icon turns dark only when that
        // filter is non-null and non-zero.
        lastCalledFilter = currentFilter;

        if(customFilterID!=null){
            setPinnedFilters();
        }

        imageViewFilterList.setBackgroundResource(lastCalledFilter != null && !lastCalledFilter.equals(0)? R.drawable.circle_dark_grey : R.drawable.circle_white);
        imageViewFilterList.setImageResource(lastCalledFilter != null && !lastCalledFilter.equals(0) ? R.drawable.filtros_branco : R.drawable.filtros_selec_18);

        if (filterDone) {
            // The key is the year followed by the value with no separator. For example, 2024 and
            // 10 give "202410". The events cache at the end of the success handler uses the same
            // format.
            eventsAreLoading.put("" + mYear + mMonth, true);
            // The progress dialog is shown only on the first load. Later week loads run without
            // it.
            if (firstTimeLoad) {
                progressDialog.showProgressDialog();
            }
            firstTimeLoad = false;

            final SimpleDateFormat eventDateParser = new SimpleDateFormat("yyyy-MM-dd");

            Calendar calendarWeekFirstDay = GregorianCalendar.getInstance();
            calendarWeekFirstDay.setFirstDayOfWeek(Calendar.MONDAY);
            calendarWeekFirstDay.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

            calendarWeekFirstDay.set(Calendar.YEAR, mYear);
            // The mMonth argument is used as the week of the year, with Monday as the first day.
            // For example, year 2024 with value 10 selects the Monday of week 10 of 2024.
            calendarWeekFirstDay.set(Calendar.WEEK_OF_YEAR, mMonth);
            String weekFirstDay = eventDateParser.format(calendarWeekFirstDay.getTime());

            // Adding six days to that Monday gives the Sunday, so dataInicio to dataFim covers one
            // Monday-to-Sunday week.
            calendarWeekFirstDay.add(Calendar.DATE, 6);

            String weekLastDay = eventDateParser.format(calendarWeekFirstDay.getTime());

            // The gym id is stored in preferences under the gym's name, which itself is stored
            // under "ginasioActual". An empty value for either the gym id or the employee number
            // means no request is sent.
            String nomeGinasio = prefs.getString("ginasioActual", "");
            String idGinasio = prefs.getString(nomeGinasio, "");

            String numFuncionario = prefs.getString("numFuncionario", "");
            if (!idGinasio.equals("") && !numFuncionario.equals("")) {

                RequestParams params = new RequestParams();
                params.put("dataInicio", weekFirstDay);
                params.put("dataFim", weekLastDay);

                String[] returnedStrings = getStringArrays();
                statusTarefas = returnedStrings[0];
                fk_idGinasio = returnedStrings[1];
                // statusTarefas is sent only when it is non-empty. fk_idGinasio is always sent,
                // even when empty.
                if (!statusTarefas.equals("")) {
                    params.put("statusTarefas", statusTarefas);
                }
                params.put("fk_idGinasio", fk_idGinasio);
                params.put("numFuncionario", numFuncionario);
                params.put("isMobile", 1);
                params.put("showTaskPrevision", 1);

                if (currentFilter != null)
                    params.put("idFiltros", currentFilter);

                // This local prefs reads the "com.ovg_manager" file and hides the field of the
                // same name. When no token is stored, the literal "accessToken" is sent.
                SharedPreferences prefs = getActivity().getSharedPreferences("com.ovg_manager",
                        Context.MODE_PRIVATE);
                RestClient.currentToken = prefs.getString("accessToken", "accessToken");
                RestClient.get("apiCalendarAndSchedule.php?method=getCalendarAndSchedules", params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        // The response can arrive after the fragment is detached. Everything below
                        // needs the activity for strings and dialogs, so a detached fragment
                        // ignores the response.
                        if (getActivity() != null) {
                            String result = "";
                            try {
                                // If decoding fails, result stays empty, and the JSON parse below
                                // then fails and shows the communication error.
                                result = new String(response, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            DateFormat dec = new SimpleDateFormat("yyyy-mm-dd HH:mm:ss");
                            DateFormat outro = new SimpleDateFormat("HH:mm");
                            try {
                                JSONObject jsonResult = new JSONObject(result);
                                if (jsonResult.has("status")) {
                                    // A status field outside 200-299 is treated as an expired
                                    // token. The observer is registered and the year, value and
                                    // request code 6 are stored so the load can be repeated after
                                    // a new token is made. The return skips parsing this response.
                                    if (jsonResult.getInt("status") < 200 || jsonResult.getInt("status") > 299) {
                                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                        mAccessTokenUtilities.registerObserver(VirtualGymCalendarActivity.this);
                                        requestToReload = 6;
                                        yearToReload = mYear;
                                        monthToReload = mMonth;
                                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                                        return;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            ArrayList<WeekViewEvent> event = new ArrayList<>();
                            try {
                                JSONObject jsonResult = new JSONObject(result);
                                Integer successGetCalendarAndSchedules = jsonResult.getInt("successGetCalendarAndSchedules");
                                if (successGetCalendarAndSchedules == 1) {
                                    JSONArray getEmployeesWithTasks = jsonResult.getJSONArray("getEmployeesWithTasks");
                                    for (int i = 0; i < getEmployeesWithTasks.length(); i++) {
                                        JSONObject employeeWithTaks = getEmployeesWithTasks.getJSONObject(i);
                                        Integer numFuncionario = employeeWithTaks.getInt("numFuncionario");
                                        String nomeFuncionario = employeeWithTaks.getString("nickname") + " - " + numFuncionario;
                                        // Employees found in the response are added to both filter
                                        // sets as active. Employees already present keep their
                                        // current on or off choice.
                                        if (!filtroFunc.containsKey(numFuncionario)) {
                                            filtrosFuncKeys.add(new Filtro(numFuncionario, nomeFuncionario, true));
                                            filtroFunc.put(numFuncionario, true);
                                        }
                                        if (!dynamicFilter.get("relacaoFiltrosFuncionarios").containsKey(numFuncionario)) {
                                            Filtro filtro = new Filtro(numFuncionario, nomeFuncionario, true);
                                            dynamicFilterKeys.get("relacaoFiltrosFuncionarios").add(filtro);
                                            dynamicFilter.get("relacaoFiltrosFuncionarios").put(filtro.id, filtro.active);
                                        }
                                    }

                                    // Filter details, when present, update the shown filter before
                                    // the events are built.
                                    if (new JSONObject(result).has("filterDetails"))
                                        displayChoosenFitler(new JSONObject(result).getJSONObject("filterDetails"));

                                    // Each of the four lists is optional. A missing list stays
                                    // empty and adds no events.
                                    JSONArray getCalendarTasks = new JSONArray();
                                    if (jsonResult.has("getCalendarTasks")) {
                                        getCalendarTasks = jsonResult.getJSONArray("getCalendarTasks");
                                    }
                                    JSONArray getCalendarTaskPrevision = new JSONArray();
                                    if (jsonResult.has("getCalendarTaskPrevision")) {
                                        getCalendarTaskPrevision = jsonResult.getJSONArray("getCalendarTaskPrevision");
                                    }
                                    JSONArray getHorarioFuncionarioByGinasio = new JSONArray();
                                    if (jsonResult.has("getHorarioFuncionarioByGinasio")) {
                                        getHorarioFuncionarioByGinasio = jsonResult.getJSONArray("getHorarioFuncionarioByGinasio");
                                    }
                                    JSONArray getTaskSpacesValues = new JSONArray();
                                    if (jsonResult.has("getTaskSpacesValues")) {
                                        getTaskSpacesValues = jsonResult.getJSONArray("getTaskSpacesValues");
                                    }

                                    for (int i = 0; i < getCalendarTasks.length(); i++) {
                                        JSONObject g = getCalendarTasks.getJSONObject(i);

                                        int fk_idStatusGlobalTarefas = g.getInt("fk_idStatusGlobalTarefas");

                                        String data_tarefa = g.getString("data_tarefa");
                                        String hora_tarefa = g.getString("hora_tarefa");
                                        String dataFimTarefa = g.getString("dataFimTarefa");

                                        // Tasks with no start hour or end date are skipped.
                                        // getString returns the text "null" for a JSON null.
                                        if (hora_tarefa.equals("null") || dataFimTarefa.equals("null")) {

                                        } else {

                                            Integer idTarefasIncreased = g.getInt("idTarefas");
                                            String isTucaTarefa = "T";

                                            if (g.getString("type").equals("1")) {
                                                // Event ids are split into ranges so that one id
                                                // space can hold every kind: type "1" tasks get
                                                // +30000000, schedules +10000000, blocked slots
                                                // +20000000 and spaces +40000000. For example,
                                                // idTarefas 15 of type "1" becomes 30000015. The
                                                // ranges stay apart only while the raw ids are below
                                                // 10000000.
                                                idTarefasIncreased += 30000000;
                                                isTucaTarefa = "TT";
                                            }


                                            String idTipoTarefa = g.getString("tipoTarefa");
                                            StringBuilder tituloNoCalendario = new StringBuilder("");
                                            // The title is start time, end time and name. For
                                            // example, a task starting 09:00:00 and ending
                                            // 10:30:00 gives "09:00 - 10:30 - name".
                                            tituloNoCalendario.append(outro.format(dec.parse(data_tarefa + " " + hora_tarefa)));
                                            tituloNoCalendario.append(" - ");
                                            tituloNoCalendario.append(outro.format(dec.parse(dataFimTarefa)));
                                            tituloNoCalendario.append(" - ");
                                            tituloNoCalendario.append(g.getString("nome"));

                                            // data_tarefa must be "yyyy-MM-dd". Parts 0, 1 and 2
                                            // are year, month and day.
                                            Integer day = Integer.parseInt(data_tarefa.split("-")[2]);
                                            Integer month = Integer.parseInt(data_tarefa.split("-")[1]);
                                            Integer year = Integer.parseInt(data_tarefa.split("-")[0]);


                                            // The color must be "rgb(r, g, b)". For example,
                                            // "rgb(12, 34, 56)" gives the parts 12, 34 and 56 once
                                            // spaces are removed.
                                            String aux1 = g.getString("color").replace("rgb(", "").replace(")", "");
                                            String rs = aux1.split(",")[0].replace(" ", "");
                                            String gr = aux1.split(",")[1].replace(" ", "");
                                            String bl = aux1.split(",")[2].replace(" ", "");
                                            Integer color1 = Color.rgb(Integer.parseInt(rs), Integer.parseInt(gr), Integer.parseInt(bl));

                                            int color;
                                            // The format is #AARRGGBB. Status 1 with rgb(12,34,56)
                                            // gives "#FF0C2238", and any other status gives
                                            // "#7F0C2238".
                                            if (fk_idStatusGlobalTarefas == 1) { // status 1 opaque, others half transparent
                                                color = Color.parseColor(String.format("#%02X%02X%02X%02X", 255, Integer.parseInt(rs), Integer.parseInt(gr), Integer.parseInt(bl)));
                                            } else {
                                                color = Color.parseColor(String.format("#%02X%02X%02X%02X", 127, Integer.parseInt(rs), Integer.parseInt(gr), Integer.parseInt(bl)));
                                            }

                                            float red = Float.parseFloat(rs);
                                            red /= 255;
                                            float greenn = Float.parseFloat(gr);
                                            greenn /= 255;
                                            float blue = Float.parseFloat(bl);
                                            blue /= 255;

                                            // Cria uma nova tarefa no calendario
                                            Calendar startTime = Calendar.getInstance();
                                            startTime.set(Calendar.DAY_OF_MONTH, day);
                                            // Calendar months are zero-based, so a month of 3 from
                                            // the date string becomes 2.
                                            startTime.set(Calendar.MONTH, month - 1);
                                            startTime.set(Calendar.YEAR, year);
                                            // hora_tarefa must be "HH:mm:ss". A value with fewer
                                            // than three parts throws.
                                            startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hora_tarefa.split(":")[0]));
                                            startTime.set(Calendar.MINUTE, Integer.parseInt(hora_tarefa.split(":")[1]));
                                            startTime.set(Calendar.SECOND, Integer.parseInt(hora_tarefa.split(":")[2]));
                                            startTime.set(Calendar.MILLISECOND, 0);
                                            Calendar endTime = Calendar.getInstance();
                                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            Date data = format.parse(dataFimTarefa);
                                            endTime.setTime(data);
                                            WeekViewEvent e = new WeekViewEvent(idTarefasIncreased, tituloNoCalendario.toString(), startTime, endTime);

                                            // Mete a cor na tarefa
                                            e.setColor(color);
                                            // Extra detail keys are added after setTaskDetails, so
                                            // each later put overwrites any key with the same
                                            // name.
                                            e.setTaskDetails(isTucaTarefa, g.getString("idTipoTarefa"), g.getString("tipoTarefa"), g.getString("nome"), g.getString("fk_numSocio"), g.getString("gestorCliente"), g.getString("statusTarefa"), g.getString("corStatusTarefa"), g.getString("Responsavel"), g.getString("idStatusConfirmacao"), g.getString("corStatusConfirmacao"), g.getString("observacoes"), g.getString("dataFimTarefa"), String.valueOf(idTarefasIncreased), g.getString("data_tarefa"), g.getString("hora_tarefa"), g.getString("showDateTime"), g.getString("NumFuncionario"), g.getString("cargoResponsavel"), g.getString("temCodigo"), g.getString("temPt"), g.getString("temDataHora"), g.getString("finalizarMobile"), g.getString("codigo"), g.getString("fk_idStatusTarefa"), g.getString("numeroTelemovel"), g.getString("email"), g.getString("hasApp"), g.getString("profiles"), g.getString("idStatusClientes"), g.getString("dataInscricao"), g.getString("dataUltimaEntrada"), g.getString("dataDeNascimento"), g.getString("isPT"), g.getString("archived"));
                                            e.getTaskDetails().put("fk_idGinasio", g.getString("fk_idGinasio"));
                                            e.getTaskDetails().put("dataUltimaAlteracao", g.getString("dataUltimaAlteracao"));

                                            if (g.has("logObservacoes")) {
                                                e.getTaskDetails().put("logObservacoes", g.getString("logObservacoes"));
                                            }

                                            // When the task data leaves these out, notifying
                                            // defaults to "1", confirming presence defaults to "0"
                                            // and the text fields default to empty.
                                            if (g.has("podeNotificar"))
                                                e.getTaskDetails().put("podeNotificar", g.getString("podeNotificar"));
                                            else
                                                e.getTaskDetails().put("podeNotificar", "1");

                                            if (g.has("podeConfirmarPresenca"))
                                                e.getTaskDetails().put("podeConfirmarPresenca", g.getString("podeConfirmarPresenca"));
                                            else
                                                e.getTaskDetails().put("podeConfirmarPresenca", "0");

                                            if (g.has("descStatusConfirmacao"))
                                                e.getTaskDetails().put("descStatusConfirmacao", g.getString("descStatusConfirmacao"));
                                            else
                                                e.getTaskDetails().put("descStatusConfirmacao", "");

                                            // The default member type needs getString, so it is
                                            // set only while the fragment is attached. Otherwise
                                            // the key stays absent.
                                            if (g.has("tipoSocio"))
                                                e.getTaskDetails().put("tipoSocio", g.getString("tipoSocio"));
                                            else if (getActivity() != null)
                                                e.getTaskDetails().put("tipoSocio", getString(R.string.socio));

                                            e.getTaskDetails().put("nomeCompleto", g.getString("nomeCompleto"));

                                            if (g.has("statusTarefa"))
                                                e.getTaskDetails().put("statusTarefa", g.getString("statusTarefa"));
                                            else
                                                e.getTaskDetails().put("statusTarefa", "");

                                            if (g.has("corStatusTarefa"))
                                                e.getTaskDetails().put("corStatusTarefa", g.getString("corStatusTarefa"));
                                            else
                                                e.getTaskDetails().put("corStatusTarefa", "");

                                            e.getTaskDetails().put("fk_idStatusGlobalTarefas", String.valueOf(fk_idStatusGlobalTarefas));

                                            if (g.has("descStatusGlobalTarefas"))
                                                e.getTaskDetails().put("descStatusGlobalTarefas", g.getString("descStatusGlobalTarefas"));
                                            else
                                                e.getTaskDetails().put("descStatusGlobalTarefas", "");

                                            if (g.has("corStatusGlobalTarefas"))
                                                e.getTaskDetails().put("corStatusGlobalTarefas", g.getString("corStatusGlobalTarefas"));
                                            else
                                                e.getTaskDetails().put("corStatusGlobalTarefas", "");

                                            if (g.has("descStatusCliente"))
                                                e.getTaskDetails().put("descStatusCliente", g.getString("descStatusCliente"));
                                            else
                                                e.getTaskDetails().put("descStatusCliente", "");

                                            if (g.has("corStatusCliente"))
                                                e.getTaskDetails().put("corStatusCliente", g.getString("corStatusCliente"));
                                            else
                                                e.getTaskDetails().put("corStatusCliente", "");

                                            // A task opens its dialog after loading only when both
                                            // its id and its date match the ones requested.
                                            // Matching the id alone is not enough.
                                            if (e.getTaskDetails().get("idTarefa").equals(idTarefaToOpen)
                                                    && e.getTaskDetails().get("data_tarefa").equals(data_tarefaToOpen)) {
                                                showDialog(getActivity(), e.getStartTime(), e.getEndTime(), e.getName(), e.getTaskDetails(), e);
                                            }
                                            event.add(e);
                                        }
                                    }


                                    for (int i = 0; i < getCalendarTaskPrevision.length(); i++) {
                                        JSONObject g = getCalendarTaskPrevision.getJSONObject(i);

                                        int fk_idStatusGlobalTarefas = g.getInt("fk_idStatusGlobalTarefas");
                                        String data_tarefa = g.getString("data_tarefa");
                                        String hora_tarefa = g.getString("hora_tarefa");
                                        String dataFimTarefa = g.getString("dataFimTarefa");

                                        if (hora_tarefa.equals("null") || dataFimTarefa.equals("null")) {

                                        } else {

                                            Integer idTarefasIncreased = g.getInt("idTarefas");

                                            // Previsions are typed "TP" and keep their raw
                                            // idTarefas, with no range offset.
                                            String isTucaTarefa = "TP";

                                            String idTipoTarefa = g.getString("tipoTarefa");
                                            StringBuilder tituloNoCalendario = new StringBuilder("");
                                            tituloNoCalendario.append(outro.format(dec.parse(data_tarefa + " " + hora_tarefa)));
                                            tituloNoCalendario.append(" - ");
                                            tituloNoCalendario.append(outro.format(dec.parse(dataFimTarefa)));
                                            tituloNoCalendario.append(" - ");
                                            tituloNoCalendario.append(g.getString("nome"));

                                            Integer day = Integer.parseInt(data_tarefa.split("-")[2]);
                                            Integer month = Integer.parseInt(data_tarefa.split("-")[1]);
                                            Integer year = Integer.parseInt(data_tarefa.split("-")[0]);


                                            String aux1 = g.getString("color").replace("rgb(", "").replace(")", "");
                                            String rs = aux1.split(",")[0].replace(" ", "");
                                            String gr = aux1.split(",")[1].replace(" ", "");
                                            String bl = aux1.split(",")[2].replace(" ", "");
                                            Integer color1 = Color.rgb(Integer.parseInt(rs), Integer.parseInt(gr), Integer.parseInt(bl));

                                            int color;
                                            if (fk_idStatusGlobalTarefas == 1) { // status 1 opaque, others half transparent
                                                color = Color.parseColor(String.format("#%02X%02X%02X%02X", 255, Integer.parseInt(rs), Integer.parseInt(gr), Integer.parseInt(bl)));
                                            } else {
                                                color = Color.parseColor(String.format("#%02X%02X%02X%02X", 127, Integer.parseInt(rs), Integer.parseInt(gr), Integer.parseInt(bl)));
                                            }

                                            float red = Float.parseFloat(rs);
                                            red /= 255;
                                            float greenn = Float.parseFloat(gr);
                                            greenn /= 255;
                                            float blue = Float.parseFloat(bl);
                                            blue /= 255;

                                            // Cria uma nova tarefa no calendario
                                            Calendar startTime = Calendar.getInstance();
                                            startTime.set(Calendar.DAY_OF_MONTH, day);
                                            startTime.set(Calendar.MONTH, month - 1);
                                            startTime.set(Calendar.YEAR, year);
                                            startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hora_tarefa.split(":")[0]));
                                            startTime.set(Calendar.MINUTE, Integer.parseInt(hora_tarefa.split(":")[1]));
                                            startTime.set(Calendar.SECOND, Integer.parseInt(hora_tarefa.split(":")[2]));
                                            startTime.set(Calendar.MILLISECOND, 0);
                                            Calendar endTime = Calendar.getInstance();
                                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            Date data = format.parse(dataFimTarefa);
                                            endTime.setTime(data);
                                            WeekViewEvent e = new WeekViewEvent(idTarefasIncreased, tituloNoCalendario.toString(), startTime, endTime);

                                            // Mete a cor na tarefa
                                            e.setColor(color);
                                            // Prevision details are filled key by key.
                                            // idConfirmacao is fixed at "3", hasApp at "0", and
                                            // contact fields are left empty.
                                            e.getTaskDetails().put("type", isTucaTarefa);
                                            e.getTaskDetails().put("idTarefa", g.getString("idTarefas"));
                                            e.getTaskDetails().put("idTipoTarefa", g.getString("fk_idTipoTarefa"));
                                            e.getTaskDetails().put("tipoTarefa", g.getString("tipoTarefa"));
                                            e.getTaskDetails().put("data_tarefa", g.getString("data_tarefa"));
                                            e.getTaskDetails().put("hora_tarefa", g.getString("hora_tarefa"));
                                            e.getTaskDetails().put("dataFimTarefa", g.getString("dataFimTarefa"));
                                            // The end date is stored under both dataFimTarefa and
                                            // dataFinalTarefa.
                                            e.getTaskDetails().put("dataFinalTarefa", g.getString("dataFimTarefa"));
                                            e.getTaskDetails().put("fk_idGinasio", g.getString("fk_idGinasio"));
                                            e.getTaskDetails().put("nome", g.getString("nome"));
                                            e.getTaskDetails().put("numFuncionarioResponsavel", g.getString("numFuncionario"));
                                            e.getTaskDetails().put("profiles", g.getString("profiles"));
                                            e.getTaskDetails().put("idStatusClientes", g.getString("fk_idStatusClientes"));
                                            e.getTaskDetails().put("numSocio", g.getString("fk_numSocio"));
                                            e.getTaskDetails().put("idConfirmacao", "3");
                                            e.getTaskDetails().put("hasApp", "0");
                                            e.getTaskDetails().put("email", "");
                                            e.getTaskDetails().put("numeroTelemovel", "");
                                            e.getTaskDetails().put("fk_idStatusGlobalTarefas", g.getString("fk_idStatusGlobalTarefas"));
                                            // If task status fields are missing, the global status
                                            // description and color are used instead.
                                            try {
                                                e.getTaskDetails().put("statusTarefa", g.getString("statusTarefa"));
                                                e.getTaskDetails().put("corStatusTarefa", g.getString("corStatusTarefa"));
                                            } catch (Exception ex) {
                                                e.getTaskDetails().put("statusTarefa", g.getString("descStatusGlobalTarefas"));
                                                e.getTaskDetails().put("corStatusTarefa", g.getString("corStatusGlobalTarefas"));
                                            }
                                            e.getTaskDetails().put("descStatusGlobalTarefas", g.getString("descStatusGlobalTarefas"));
                                            e.getTaskDetails().put("corStatusGlobalTarefas", g.getString("corStatusGlobalTarefas"));
                                            e.getTaskDetails().put("descStatusCliente", g.getString("descStatusCliente"));
                                            e.getTaskDetails().put("corStatusCliente", g.getString("corStatusCliente"));
                                            e.getTaskDetails().put("podeConfirmarPresenca", "0");

                                            e.getTaskDetails().put("tipoSocio", g.getString("tipoSocio"));
                                            e.getTaskDetails().put("nomeCompleto", g.getString("nomeCompleto"));
                                            e.getTaskDetails().put("responsavel", g.getString("responsavel"));

                                            e.getTaskDetails().put("idOpcoesTarefaRepetitiva", g.getString("idOpcoesTarefaRepetitiva"));

                                            // archived defaults to "0" when absent.
                                            if (g.has("archived")) {
                                                e.getTaskDetails().put("archived", g.getString("archived"));
                                            } else {
                                                e.getTaskDetails().put("archived", "0");
                                            }

                                            event.add(e);
                                        }
                                    }
                                    for (int i = 0; i < getHorarioFuncionarioByGinasio.length(); i++) {
                                        JSONObject g = getHorarioFuncionarioByGinasio.getJSONObject(i);
                                        Integer id = g.getInt("id");
                                        String start = g.getString("start");
                                        String end = g.getString("end");
                                        String title = g.getString("title");
                                        String aux1 = g.getString("color").replace("rgb(", "").replace(")", "");
                                        String rs = aux1.split(",")[0].replace(" ", "");
                                        String gr = aux1.split(",")[1].replace(" ", "");
                                        String bl = aux1.split(",")[2].replace(" ", "");
                                        Integer color1 = Color.rgb(Integer.parseInt(rs), Integer.parseInt(gr), Integer.parseInt(bl));
                                        Calendar startTime = Calendar.getInstance();
                                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        // Schedule start and end must be "yyyy-MM-dd HH:mm:ss". A
                                        // value that does not match throws ParseException and ends
                                        // the whole load with the error dialog.
                                        Date data = format.parse(start);
                                        startTime.setTime(data);
                                        Calendar endTime = Calendar.getInstance();
                                        data = format.parse(end);
                                        endTime.setTime(data);

                                        StringBuilder tituloNoCalendario = new StringBuilder("");
                                        tituloNoCalendario.append(outro.format(dec.parse(start)));
                                        tituloNoCalendario.append(" - ");
                                        tituloNoCalendario.append(outro.format(dec.parse(end)));
                                        tituloNoCalendario.append(" - ");
                                        tituloNoCalendario.append(title);

                                        if (start.equals("null") || end.equals("null")) {

                                        } else {
                                            // fk_idTipoHorario "1000000" marks a blocked slot,
                                            // typed "B". Every other schedule type becomes an "AG"
                                            // event.
                                            if (!g.getString("fk_idTipoHorario").equals("1000000")) {
                                                WeekViewEvent e = new WeekViewEvent(id + 10000000, tituloNoCalendario.toString(), startTime, endTime);
                                                // Mete a cor na tarefa
                                                e.setColor(color1);

                                                e.setTaskDetails("AG", g.getString("fk_idTipoHorario"), g.getString("TipoHorario"), g.getString("nickname"), g.getString("titulo"), g.getString("cargoResponsavel"), g.getString("numFuncionario"), g.getString("observacoes"));
                                                // Without fk_idGinasio the event is assigned gym
                                                // "1".
                                                if (g.has("fk_idGinasio"))
                                                    e.getTaskDetails().put("fk_idGinasio", g.getString("fk_idGinasio"));
                                                else
                                                    e.getTaskDetails().put("fk_idGinasio", "1");

                                                // The suggestion bubble key is set only when
                                                // showCustomStatus is present and non-zero.
                                                if (g.has("showCustomStatus"))
                                                    if (g.getInt("showCustomStatus") != 0)
                                                        e.getTaskDetails().put("addSugestionBubble", g.getString("showCustomStatus"));
                                                // numFuncionarioSecundario defaults to "0".
                                                if (g.has("numFuncionarioSecundario"))
                                                    e.getTaskDetails().put("numFuncionarioSecundario", g.getString("numFuncionarioSecundario"));
                                                else
                                                    e.getTaskDetails().put("numFuncionarioSecundario", "0");

                                                // idToOpen is cleared after the dialog opens, so
                                                // later reloads of the same week do not open it
                                                // again.
                                                if (idToOpen != null) {
                                                    if (idToOpen.equals(e.getId())) {
                                                        showDialog(getActivity(), e.getStartTime(), e.getEndTime(), e.getName(), e.getTaskDetails(), e);
                                                        idToOpen = null;
                                                    }
                                                }

                                                event.add(e);

                                            } else {
                                                /*INDISPOINIBILIDADE*/
                                                StringBuilder contaFunc = new StringBuilder("");
                                                // Employees, task types and schedule types are
                                                // joined with ";" and no trailing separator. For
                                                // example, ["3","7"] gives "3;7", and an empty array
                                                // gives "".
                                                JSONArray employees = g.getJSONArray("employees");
                                                for (int j = 0; j < employees.length(); j++) {
                                                    contaFunc.append(employees.getString(j));
                                                    if (j == employees.length() - 1) {

                                                    } else {
                                                        contaFunc.append(";");
                                                    }
                                                }
                                                StringBuilder contaTT = new StringBuilder("");
                                                JSONArray taskTypes = g.getJSONArray("taskTypes");
                                                for (int j = 0; j < taskTypes.length(); j++) {
                                                    contaTT.append(taskTypes.getString(j));
                                                    if (j == taskTypes.length() - 1) {

                                                    } else {
                                                        contaTT.append(";");
                                                    }
                                                }
                                                StringBuilder contaAT = new StringBuilder("");
                                                JSONArray appointmentTypes = g.getJSONArray("scheduleTypes");
                                                for (int j = 0; j < appointmentTypes.length(); j++) {
                                                    contaAT.append(appointmentTypes.getString(j));
                                                    if (j == appointmentTypes.length() - 1) {

                                                    } else {
                                                        contaAT.append(";");
                                                    }
                                                }

                                                WeekViewEvent e = new WeekViewEvent(id + 20000000, tituloNoCalendario.toString(), startTime, endTime);
                                                // Mete a cor na tarefa
                                                e.setColor(color1);

                                                // Blocked slots always carry the fixed type name
                                                // "Horário Bloqueado", whatever the server sends.
                                                e.setTaskDetails("B", g.getString("fk_idTipoHorario"), "Horário Bloqueado", g.getString("titulo"), g.getString("observacoes"), contaFunc.toString(), contaTT.toString(), contaAT.toString(), g.getString("id"));

                                                if (g.has("fk_idGinasio"))
                                                    e.getTaskDetails().put("fk_idGinasio", g.getString("fk_idGinasio"));
                                                else
                                                    e.getTaskDetails().put("fk_idGinasio", "1");


                                                event.add(e);
                                            }

                                        }
                                    }


                                    for (int i = 0; i < getTaskSpacesValues.length(); i++) {
                                        JSONObject g = getTaskSpacesValues.getJSONObject(i);
                                        // Space events use idGabinetes as their base id and are
                                        // typed "S".
                                        Integer id = g.getInt("idGabinetes");
                                        String start = g.getString("start");
                                        String end = g.getString("end");
                                        String title = g.getString("title");
                                        String aux1 = g.getString("color").replace("rgb(", "").replace(")", "");
                                        String rs = aux1.split(",")[0].replace(" ", "");
                                        String gr = aux1.split(",")[1].replace(" ", "");
                                        String bl = aux1.split(",")[2].replace(" ", "");
                                        Integer color1 = Color.rgb(Integer.parseInt(rs), Integer.parseInt(gr), Integer.parseInt(bl));
                                        Calendar startTime = Calendar.getInstance();
                                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        Date data = format.parse(start);
                                        startTime.setTime(data);
                                        Calendar endTime = Calendar.getInstance();
                                        data = format.parse(end);
                                        endTime.setTime(data);


                                        StringBuilder tituloNoCalendario = new StringBuilder("");
                                        tituloNoCalendario.append(outro.format(dec.parse(start)));
                                        tituloNoCalendario.append(" - ");
                                        tituloNoCalendario.append(outro.format(dec.parse(end)));
                                        tituloNoCalendario.append(" - ");
                                        tituloNoCalendario.append(title);

                                        if (start.equals("null") || end.equals("null")) {

                                        } else {
                                            WeekViewEvent e = new WeekViewEvent(id + 40000000, tituloNoCalendario.toString(), startTime, endTime);
                                            // Mete a cor na tarefa
                                            e.setColor(color1);

                                            e.getTaskDetails().put("type", "S");
                                            e.getTaskDetails().put("idGabinetes", g.getString("idGabinetes"));
                                            e.getTaskDetails().put("descricao", g.getString("descricao"));
                                            e.getTaskDetails().put("title", g.getString("title"));
                                            // An observacoes value of the text "null" is stored as
                                            // an empty string.
                                            e.getTaskDetails().put("observacoes", g.getString("observacoes").equals("null") ? "" : g.getString("observacoes"));

                                            event.add(e);
                                        }
                                    }


                                } else {
                                    // When successGetCalendarAndSchedules is not 1, only the
                                    // dialog is dismissed. The empty list is still cached for this
                                    // week below.
                                    if (progressDialog != null) {
                                        progressDialog.dismissProgressDialog();
                                    }
                                }

                            } catch (JSONException e) {
                                // A JSON error returns before caching, so this week gets no entry
                                // and n is not decremented.
                                e.printStackTrace();
                                if (progressDialog != null) {
                                    progressDialog.dismissProgressDialog();
                                }
                                if (getActivity() != null)
                                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                                return;
                            } catch (ParseException e) {
                                // A date parse error also returns before caching, so the whole
                                // week is dropped, not only the faulty item.
                                e.printStackTrace();
                                if (progressDialog != null) {
                                    progressDialog.dismissProgressDialog();
                                }
                                if (getActivity() != null)
                                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                                return;
                            }

                            // This replaces any earlier list for the same week key.
                            events.put(String.valueOf(mYear) + String.valueOf(mMonth), event);

                            // n starts at 3 and drops by one for each successful response, never
                            // below zero. filterEvents runs only once n reaches zero and filters
                            // are ready, so the early loads do not each trigger a filter pass.
                            if (n > 0) {
                                n--;
                            }
                            if (n <= 0 && filterDone) {

                                filterEvents();
                            }

                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                        if (progressDialog != null) {
                            progressDialog.dismissProgressDialog();
                        }
                        if (getActivity() != null)
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }
                });
            }
        }
    }

    /**
     * Countdown of week responses still expected before the first filter pass.
     */
    private int n = 3;
    /**
     * Marks week keys whose load has started, using the same key format as events.
     */
    private HashMap<String, Boolean> eventsAreLoading = new HashMap<>();
    /**
     * Loaded events per week key, for example "202410".
     */
    private HashMap<String ,List<WeekViewEvent>> events = new HashMap<>();

    /**
     * Id of a schedule event to open once loaded, compared with the offset id from getId.
     */
    Long idToOpen = null;
    /**
     * Task id and date that must both match for a task dialog to open after loading.
     */
    String idTarefaToOpen = null;
    String data_tarefaToOpen = null;
}
