/*
 * Lists a member's training plans as rows and wires each row's actions: open or start the plan,
 * edit or copy it, delete it and toggle its archived flag. The constructor finds the plan with the
 * highest scheme number and hands it to the history activity. That activity, this adapter and the
 * click handlers share idPlanoTreinoOpen, which decides a row's state colour and which plan a
 * start request sends. Start and delete go through RestClient; a response whose "status" is
 * outside 200–299 makes the adapter register as a TokenObserver, record the request in
 * requestToReload and replay it from onTokenChange once a new token arrives. The archive toggle
 * instead moves the item between the activity's two lists at once and moves it back on any
 * failure.
 */
package com.syrevan.Academia20.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.Academia20.R;
import com.syrevan.Academia20.VirtualGymListUsersActivity;
import com.syrevan.Academia20.VirtualGymMainLoginActivity;
import com.syrevan.Academia20.VirtualGymManageTrainPlanAtivity;
import com.syrevan.Academia20.VirtualGymTrainingPlanHistoryActivity;
import com.syrevan.Academia20.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.Academia20.library.tokenObserver.Subject;
import com.syrevan.Academia20.library.tokenObserver.TokenObserver;
import com.syrevan.LayoutRes.Circle;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are built from the items list it was given; deletions remove from that same list, while
 * archiving works on the history activity's own lists and rebuilds the adapter through it.
 */
public class CustomListViewTrainingPlanAdapter extends BaseAdapter implements TokenObserver {
    Context context;
    Activity activity;
    private List<TrainingPlanInfo> items;
    private ProgressDialog progressDialog;
    /**
     * Member number sent with the start, delete and archive requests.
     */
    Integer numSocio;
    /**
     * Receives the most recent scheme and plan id, owns the active and archived lists the archive
     * toggle moves items between, and is the host for every dialog that checks isFinishing.
     */
    VirtualGymTrainingPlanHistoryActivity historyActivity;

    /**
     * Request to replay after a token refresh: null for none, 1 for deletePlan with infoToReload,
     * 2 for startTrainingPlanRequest.
     */
    private Integer requestToReload = null;
    /**
     * Set only when a response reports an out-of-range status, just before this adapter registers
     * itself for token changes.
     */
    private Subject mAccessTokenUtilities;

    LayoutInflater inflater;
    /**
     * Highest numEsquema seen by the constructor; stays 0 when the list is empty or no scheme
     * number is above 0.
     */
    Integer mostRecentPlan = 0;
    /**
     * Plan id that belongs to mostRecentPlan, 0 under the same conditions.
     */
    Integer idUltimoPlanoTreino = 0;
    /**
     * Id of the plan the member has open; 0 or null means none, which the row click treats as
     * "start this one".
     */
    Integer idPlanoTreinoOpen = 0;
    private HashMap<Integer, String> arrayOfColor;
    int endValueColor = 50;
    private boolean isUp = true;
    int startValueColor = 90;
    int valueColor = startValueColor;
    int sumValueColor = 20 ;
    /**
     * Plan whose deletion is waiting for a token refresh; only read when requestToReload is 1.
     */
    private TrainingPlanInfo infoToReload;

    /**
     * Created on the constructing thread, so the delayed reset in editTrainingPlan runs on that
     * thread's looper.
     */
    Handler handler = new Handler();
    /**
     * True for one second after the editing screen is launched, so a second tap in that window
     * starts nothing.
     */
    public Boolean blockOpenening = false;

    /**
     * Scans every item once to find the most recent plan and stores it both here and in the
     * history activity before any row is drawn.
     */
    public CustomListViewTrainingPlanAdapter(Activity activity, Context context, List<TrainingPlanInfo> items, Integer numSocio,VirtualGymTrainingPlanHistoryActivity historyActivity) {
        this.context = context;
        this.items = items;
        this.activity = activity;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.numSocio = numSocio;
        this.historyActivity = historyActivity;
        //detectar o plano de treino mais recente
        for(TrainingPlanInfo item : items) {
            // Strictly greater keeps the first item on ties; schemes 3, 5, 5 give the first 5 and
            // its plan id.
            if(item.numEsquema > mostRecentPlan) {
                mostRecentPlan = item.numEsquema;
                idUltimoPlanoTreino = item.id_planoTreino;
            }
        }
        // The activity reads these fields directly, so they must be set before it relies on them.
        historyActivity.ultimoEsquema = mostRecentPlan;
        historyActivity.idUltimoPlanoTreino = idUltimoPlanoTreino;
        arrayOfColor = new HashMap<>();
    }

    /**
     * Called by the activity to mark the current plan; rows compare their id to it with equals, so
     * the boxed values must match by value.
     */
    public void setIdPlanoTreinoOpen(Integer idPlanoTreinoOpen) {
        this.idPlanoTreinoOpen = idPlanoTreinoOpen;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public TrainingPlanInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }

    /**
     * Shows the first numberOfObj objective names plus a "+ N" label for the rest, then after
     * layout drops one name at a time until the text fits on one line. With 4 objectives that
     * wrap, it tries 3 names plus "+1", then 2 plus "+2", stopping at the first single line or at
     * zero names. numberOfObj must not exceed item.objectivos.size() or the copy loop goes out of
     * range.
     */
    private void setObjectives(final TextView textViewObj, final TrainingPlanConfigSingleton trainingPlanConfigSingleton , final TrainingPlanInfo item, final Integer numberOfObj) {
        ArrayList<Integer> objectivos = new ArrayList<>();
        for(int i = 0 ; i < numberOfObj; i++ ){
            objectivos.add(item.objectivos.get(i));
        }
        // The ids are turned into display text by the shared configuration singleton using its
        // "objectives" table.
        String obj = trainingPlanConfigSingleton.getStringsByArrayAndIds("objectives", objectivos);

        // The difference is the count of hidden objectives; when every objective is shown no label
        // is added.
        if(item.objectivos.size() - numberOfObj > 0){
            obj = obj + " + " + String.format(historyActivity.getString(R.string.obj_number_label2), item.objectivos.size()  - numberOfObj);
        }

        textViewObj.setText(obj);

        // Posting defers the check until the view has been laid out; before layout getLineCount
        // reports 0 and the text would never shrink.
        textViewObj.post(new Runnable() {
            @Override
            public void run() {

                // The numberOfObj guard ends the recursion once only the "+ N" label is left, even
                // if that still wraps.
                if(textViewObj.getLineCount() > 1 && numberOfObj > 0){
                    Integer aux = numberOfObj - 1;
                    setObjectives(textViewObj, trainingPlanConfigSingleton, item, aux);
                }

            }
        });
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // A fresh row is inflated on every call without using convertView, so each listener below
        // captures this call's item and row.
        final TrainingPlanInfo item = items.get(position);
        final View vi = inflater.inflate(R.layout.history_layout_row, null);

        final ImageView imageViewProf = (ImageView) vi.findViewById(R.id.imageViewProf);
        // The photo address is built from the number of the employee who assigned the plan.
        final String imageUrl = "https://cdn.fitnessapp.example/images/club/users/employees/" + item.fk_numFuncionarioAtribuidor + ".jpg";

        // load image
        Picasso.get().load(imageUrl).resize(60,60).placeholder(R.drawable.userphoto).transform(new CircleTransform()).into(imageViewProf);
        // Tapping the photo opens a zoomed view of the same image address.
        imageViewProf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutUtilities.zoomPic(activity, imageUrl);
            }
        });

        Integer numeroAssociado = getCount() - position;

        // Shared singleton that resolves objective ids to text in setObjectives.
        final TrainingPlanConfigSingleton trainingPlanConfigSingleton = TrainingPlanConfigSingleton.getSingletonInstance();

        TextView textViewNAvaliacao = (TextView) vi.findViewById(R.id.textViewNAvaliacao);
        TextView textViewNomeAvaliacao = (TextView) vi.findViewById(R.id.textViewNomeAvaliacao);
        TextView textViewObj = (TextView) vi.findViewById(R.id.textViewObj);
        final TextView textViewProf = (TextView) vi.findViewById(R.id.textViewProf);
        TextView textViewDates = (TextView) vi.findViewById(R.id.textViewDates);
        TextView textViewDatesFinal = (TextView) vi.findViewById(R.id.textViewDatesFinal);
        TextView textViewState = (TextView) vi.findViewById(R.id.textViewState);
        Circle circleColor = (Circle) vi.findViewById(R.id.circleColor);
        ImageButton openPlan = (ImageButton) vi.findViewById(R.id.openPlan);

        // Concatenation turns the Integer scheme number into text and shows "null" if it is unset.
        String number = "" + item.numEsquema;
        textViewNAvaliacao.setText(number);
        textViewNomeAvaliacao.setText(item.nomePlano);

        // Dates are stored as year-month-day and shown as day/month/two-digit year without leading
        // zeros; if either fails to parse the row keeps empty dates and no state.
        try {
            SimpleDateFormat simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat simpleDateFormatDisplay = new SimpleDateFormat("d/M/yy");
            Date today = new Date();
            Date inicio = simpleDateFormatDataBase.parse(item.inicio);
            Date fim = simpleDateFormatDataBase.parse(item.fim);
            textViewDates.setText(simpleDateFormatDisplay.format(inicio));
            textViewDatesFinal.setText(simpleDateFormatDisplay.format(fim));

            // The open plan wins over the date test, so it shows green "current" even when its
            // dates have passed. Otherwise today strictly between start and end is blue, anything
            // else red. The end date parses to midnight, so on its last day a plan already counts
            // as expired.
            if (item.id_planoTreino.equals(idPlanoTreinoOpen)){
                circleColor.setFillColor(Color.parseColor("#00c97a"));
                circleColor.invalidate();
                textViewState.setText(R.string.atual);
            } else if(today.after(inicio) && today.before(fim)) {
                circleColor.setFillColor(Color.parseColor("#008fce"));
                circleColor.invalidate();
                textViewState.setText(R.string.nao_expirado);
            } else {
                circleColor.setFillColor(Color.parseColor("#eb4746"));
                circleColor.invalidate();
                textViewState.setText(R.string.expirado);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Starts with every objective; setObjectives trims the list after layout.
        setObjectives(textViewObj, trainingPlanConfigSingleton, item, item.objectivos.size());
        // The author's name is inserted into a format string resource.
        textViewProf.setText(String.format(context.getString(R.string.elaborado_por), item.professor));

        ImageButton buttonEdit = (ImageButton) vi.findViewById(R.id.buttonEdit);
        // A plan that ended more than a month ago gets a choice dialog; anything newer, or an end
        // date that fails to parse, opens straight in edit mode.
        buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date today = new Date();
                // Moves the reference point back a month; Date normalises month -1 to December of
                // the previous year.
                today.setMonth(today.getMonth() -1);
                Date date = null;
                try {
                    date = dateFormat.parse(item.fim);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Example: a plan that ended five weeks ago is before the shifted date and gets
                // the dialog, one that ended two weeks ago does not.
                if(date != null && date.before(today)) {
                    showAlertDialogMessageError(context.getString(R.string.warning), context.getString(R.string.CustomListViewTrainingPlanAdapter_2), parent, item);
                }
                else {
                    editTrainingPlan(true, item);
                }
            }
        });

        ImageButton buttonDelete = (ImageButton) vi.findViewById(R.id.buttonDelete);
        // Deletion always needs a confirmation; only the yes button reaches deletePlan.
        buttonDelete.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(final View v) {
                        // The dialog uses the clicked view's root context, not the adapter's
                        // context field.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(v.getRootView().getContext());
                        builder.setTitle(R.string.CustomListViewTrainingPlanAdapter_9);
                        builder.setMessage(R.string.CustomListViewTrainingPlanAdapter_10);
                        builder.setCancelable(false);
                        builder
                                .setPositiveButton(R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                deletePlan(item);
                                            }
                                        });
                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        final AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                });

        // Each time the open plan's row is drawn the activity is told again which plan and scheme
        // are open.
        if (item.id_planoTreino.equals(idPlanoTreinoOpen)) {
            idPlanoTreinoOpen = item.id_planoTreino;
            ((VirtualGymTrainingPlanHistoryActivity) activity).changePlantOpen(item.id_planoTreino, item.numEsquema);
        }

        // Three cases: nothing open marks this plan and asks to start it, the open plan's row
        // continues the current training with no request, another plan switches the open id and
        // asks to start. The open id and the activity are updated before the confirmation dialog,
        // so they stay changed even if the user answers no.
        View.OnClickListener main = new View.OnClickListener() {
            public void onClick(final View v) {
                if (idPlanoTreinoOpen == null || idPlanoTreinoOpen == 0) {
                    idPlanoTreinoOpen = item.id_planoTreino;
                    ((VirtualGymTrainingPlanHistoryActivity) activity).changePlantOpen(item.id_planoTreino, item.numEsquema);
                    startTrainingPlanRequestAux(vi);
                } else if (item.id_planoTreino.equals(idPlanoTreinoOpen)) {
                    ((VirtualGymTrainingPlanHistoryActivity) activity).startCurrentTrain();
                } else {
                    idPlanoTreinoOpen = item.id_planoTreino;
                    ((VirtualGymTrainingPlanHistoryActivity) activity).changePlantOpen(item.id_planoTreino, item.numEsquema);
                    startTrainingPlanRequestAux(vi);
                }
            }
        };

        // The whole row and the open button share one listener and behave identically.
        vi.setOnClickListener(main);
        openPlan.setOnClickListener(main);

        final ImageButton buttonArchive = (ImageButton) vi.findViewById(R.id.buttonArchive);
        // The icon reflects the archived flag each time the row is built, so setAdapter refreshes
        // it.
        buttonArchive.setImageResource(item.archived ? R.drawable.arquivar_new_not_white : R.drawable.arquivar_new_white);
        buttonArchive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                JSONObject jsonInput = new JSONObject();
                try {
                    // The value sent is the target state as text: an archived plan sends "0", an
                    // active one sends "1".
                    jsonInput.put("archived", item.archived ? "0" : "1");
                    jsonInput.put("fk_numSocio", numSocio);
                    jsonInput.put("idPlanoTreino", item.id_planoTreino);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The toggle is optimistic: the item moves to the other list of the activity at
                // once. Every failure path below reverses it.
                item.archived = !item.archived;
                if (item.archived) {
                    historyActivity.trainingPlanInfos.remove(item);
                    historyActivity.trainingPlanInfosArchived.add(item);
                } else {
                    historyActivity.trainingPlanInfosArchived.remove(item);
                    historyActivity.trainingPlanInfos.add(item);
                }

                // Rebuilds the activity's list right away, before the server has answered.
                historyActivity.setAdapter();

                // The JSON body is sent as UTF-8 with the token taken from shared preferences.
                StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");
                RestClient.currentToken = activity.getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");
                RestClient.postJson(activity, Constants.BASE_URL, "apiTrainingPlan.php?method=updateCurrentPlanArchiveStatus", entity, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        String stringResponse = "";
                        try {
                            stringResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject jsonResponse = new JSONObject(stringResponse);
                            // The result arrives as text and is parsed; a missing or non-numeric
                            // field throws and reaches the catch below, which undoes the move.
                            int res = Integer.parseInt(jsonResponse.getString("successUpdateCurrentPlanArchiveStatus"));
                            // Any result other than 1 means the server kept the old state. The
                            // flag is reverted, the item is moved back between the activity's
                            // active and archived lists and the list is rebuilt.
                            if (res != 1) {
                                if (item.archived) {
                                    item.archived = false;
                                    historyActivity.trainingPlanInfosArchived.remove(item);
                                    historyActivity.trainingPlanInfos.add(item);
                                } else {
                                    item.archived = true;
                                    historyActivity.trainingPlanInfos.remove(item);
                                    historyActivity.trainingPlanInfosArchived.add(item);
                                }
                                historyActivity.setAdapter();
                                // Dialogs are skipped when the activity is closing, because there
                                // is no window left to attach them to.
                                if (!historyActivity.isFinishing()) {
                                    // A server-supplied message is preferred over the generic
                                    // no-communication text.
                                    if (jsonResponse.has("message")) {
                                        showAlertDialogMessage("", jsonResponse.getString("message"));
                                    } else {
                                        showAlertDialogMessage(historyActivity.getString(R.string.no_comunication), historyActivity.getString(R.string.no_comunication_message));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any error while reading the response undoes the toggle exactly like
                            // a refusal, using the current flag to decide the direction.
                            e.printStackTrace();
                            if (item.archived) {
                                item.archived = false;
                                historyActivity.trainingPlanInfosArchived.remove(item);
                                historyActivity.trainingPlanInfos.add(item);
                            } else {
                                item.archived = true;
                                historyActivity.trainingPlanInfos.remove(item);
                                historyActivity.trainingPlanInfosArchived.add(item);
                            }
                            historyActivity.setAdapter();
                            if (!historyActivity.isFinishing()) {
                                showAlertDialogMessage(historyActivity.getString(R.string.no_comunication), historyActivity.getString(R.string.no_comunication_message));
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                        // Network or HTTP failure undoes the toggle the same way and shows the
                        // generic no-communication dialog.
                        if (item.archived) {
                            item.archived = false;
                            historyActivity.trainingPlanInfosArchived.remove(item);
                            historyActivity.trainingPlanInfos.add(item);
                        } else {
                            item.archived = true;
                            historyActivity.trainingPlanInfos.remove(item);
                            historyActivity.trainingPlanInfosArchived.add(item);
                        }
                        historyActivity.setAdapter();
                        if (!historyActivity.isFinishing()) {
                            showAlertDialogMessage(historyActivity.getString(R.string.no_comunication), historyActivity.getString(R.string.no_comunication_message));
                        }
                    }
                });
            }
        });

        return vi;
    }

    /**
     * Shows a single-Ok alert on the history activity; unlike the two-argument variant it does not
     * check whether that activity is finishing or destroyed.
     */
    private void showAlertDialogMessage(String title, String message, final Boolean reload) {
        AlertDialog.Builder builder = new AlertDialog.Builder(historyActivity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Confirmation step before starting the open plan; only yes sends the request.
     */
    public void startTrainingPlanRequestAux(View v){

        AlertDialog.Builder builder = new AlertDialog.Builder(v.getRootView().getContext());
        builder.setTitle(R.string.CustomListViewTrainingPlanAdapter_3);
        builder.setMessage(R.string.CustomListViewTrainingPlanAdapter_4);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Sets the static reloadOnResume flag on the users list activity before
                        // the request is sent.
                        VirtualGymListUsersActivity.reloadOnResume = true;
                        startTrainingPlanRequest();
                    }
                });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }
    /**
     * Sends the member, the open plan id and the employee number from preferences (empty text when
     * none is stored). It relies on idPlanoTreinoOpen having been set by the row click, so the
     * order click, then confirm, then request matters.
     */
    public void startTrainingPlanRequest(){
        try {
            // Failures while showing the progress dialog are ignored and the request goes on.
            progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.start_trian_progress_message));
        } catch (Exception e1) {
        }
        JSONObject jsonInput = new JSONObject();
        try {
            jsonInput.put("numSocio", numSocio);
            jsonInput.put("id_planoTreino", idPlanoTreinoOpen);
            jsonInput.put("numFuncionario", activity.getSharedPreferences("com.ovg_manager", 0).getString("numFuncionario", ""));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");
        RestClient.currentToken = activity.getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");
        RestClient.postJson(activity, Constants.BASE_URL, "api.php?method=startTrainningPlan", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    try {
                        JSONObject jsonResponse = new JSONObject(stringResponse);
                        // A status outside 200–299 is treated as an expired token: 199 or 300
                        // trigger a refresh, 200 and 299 do not. The request is remembered as 2
                        // and replayed by onTokenChange.
                        if (jsonResponse.has("status") && (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299)) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(CustomListViewTrainingPlanAdapter.this);
                            requestToReload = 2;
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }

                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(activity, context, null);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    int res = Integer.parseInt(jsonResponse.getString("successStartTrainningPlan"));
                    // Only result 1 moves on into the current training; notifyDataSetChanged
                    // redraws the rows so the new open plan turns green.
                    if (res == 1) {
                        ((VirtualGymTrainingPlanHistoryActivity) activity).startCurrentTrain();
                        notifyDataSetChanged();
                        progressDialog.dismiss();
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(activity, R.string.error_starting_train_data_toast_message, Toast.LENGTH_LONG).show();
                        activity.finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(activity, R.string.error_starting_train_data_toast_message, Toast.LENGTH_LONG).show();
                    activity.finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // Network or HTTP failure ends the same way as a refused start.
                progressDialog.dismiss();
                Toast.makeText(activity, R.string.error_starting_train_data_toast_message, Toast.LENGTH_LONG).show();
                activity.finish();
            }
        });
    }

    /**
     * Opens the plan management screen with the scheme, member, plan object and edit flag; true
     * edits this plan, false creates a new one from it. Calls within one second of a launch do
     * nothing, so a double tap 200 ms apart opens one screen.
     */
    public void editTrainingPlan(Boolean edit, TrainingPlanInfo item) {
        Intent intent = new Intent(context, VirtualGymManageTrainPlanAtivity.class);
        intent.putExtra("numEsquema", item.numEsquema);
        intent.putExtra("numSocio", numSocio);
        intent.putExtra("edit", edit);
        intent.putExtra("trainingPlanInfo", item);
        // A new-task flag is added because the launch goes through a Context rather than an
        // Activity method.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!blockOpenening) {
            blockOpenening = true;
            context.startActivity(intent);
            // The lock is released after 1000 ms by the handler, whether or not the launched
            // screen is still open.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    blockOpenening = false;
                }
            }, 1000);
        }
    }

    /**
     * Offers three choices for an old plan: create a new plan from it, edit it anyway, or cancel.
     */
    private void showAlertDialogMessageError(String title, String message, View v, final TrainingPlanInfo item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(v.getRootView().getContext());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.create_new,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        editTrainingPlan(false, item);
                    }
                });
        builder.setNegativeButton(R.string.edit_label,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editTrainingPlan(true, item);
                    }
                });
        builder.setNeutralButton(R.string.cancel_label,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Asks the server to delete one plan with a GET carrying the member number and plan id; there
     * is no progress dialog, so the row stays until the answer arrives.
     */
    private void deletePlan(final TrainingPlanInfo info){
        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        params.put("fk_idPlanoTreino", info.id_planoTreino);
        RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=deleteTrainingPlan", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // Same token check as the start request; the plan is kept in infoToReload and
                    // the request recorded as 1 for replay.
                    if (jsonResponse.has("status") && (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299)) {

                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(CustomListViewTrainingPlanAdapter.this);
                        requestToReload = 1;
                        infoToReload = info;

                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(activity, context, null);
                        return;

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // Result 1 removes the plan locally, 2 and any other value leave the list
                    // untouched and only show a different message.
                    Integer res = jsonResponse.getInt("successDeleteTrainingPlan");
                    if (res.equals(1)) {
                        // After removal an empty list switches the activity to its empty layout,
                        // and the new count is always reported.
                        items.remove(info);
                        if(items.size() == 0){
                            historyActivity.setNoLayout();
                        }

                        historyActivity.listSize(items.size());

                        notifyDataSetChanged();
                        showAlertDialogMessage(context.getString(R.string.CustomListViewTrainingPlanAdapter_5),
                                context.getString(R.string.CustomListViewTrainingPlanAdapter_6));
                    } else if (res.equals(2)) {
                        showAlertDialogMessage(context.getString(R.string.CustomListViewTrainingPlanAdapter_5),
                                context.getString(R.string.CustomListViewTrainingPlanAdapter_7));
                    } else {
                        showAlertDialogMessage(context.getString(R.string.CustomListViewTrainingPlanAdapter_5),
                                context.getString(R.string.CustomListViewTrainingPlanAdapter_8));
                    }
                } catch (JSONException e) {
                    // A response that cannot be read as JSON, or lacks the result field, shows the
                    // failure message and keeps the plan.
                    e.printStackTrace();
                    showAlertDialogMessage(context.getString(R.string.CustomListViewTrainingPlanAdapter_5),
                            context.getString(R.string.CustomListViewTrainingPlanAdapter_8));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                // Network or HTTP failure shows the same failure message as an unreadable
                // response.
                showAlertDialogMessage(context.getString(R.string.CustomListViewTrainingPlanAdapter_5),
                        context.getString(R.string.CustomListViewTrainingPlanAdapter_8));
            }

        });
    }

    /**
     * Returns without showing anything when the history activity is finishing or destroyed, or
     * when that check itself throws, since a dialog on a closed activity fails for lack of a
     * window.
     */
    private void showAlertDialogMessage(String title, String message) {
        try {
            if (historyActivity.isFinishing())
                return;
            if (historyActivity.isDestroyed())
                return;
        } catch (Exception exc) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(historyActivity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        // The Ok button has an empty handler; the click alone closes the dialog.
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Called by AccessTokenUtilities after a refresh attempt. Result 1 replays the remembered
     * request; any other result clears the plan list singleton, opens the login screen with
     * clear-top and finishes the history activity.
     */
    @Override
    public void onTokenChange(Integer res) {
        if (res == 1) {
            if (requestToReload != null ) {
                if(requestToReload == 1){
                    if (infoToReload != null){
                        deletePlan(infoToReload);
                    }
                    // Cleared so a later token change cannot delete the same plan again.
                    infoToReload = null;
                }

                if(requestToReload == 2){
                    startTrainingPlanRequest();
                }
            }
            // Cleared even when nothing was pending, so each refresh replays at most one request.
            requestToReload = null;
        } else{
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            planoTreino.removeSingletonInstance();
            context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            Intent loginScreen = new Intent(context, VirtualGymMainLoginActivity.class);
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            historyActivity.startActivity(loginScreen);
            historyActivity.finish();
        }
    }
}
