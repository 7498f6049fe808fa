/*
 * Keeps one shared instance that holds a queue of pending surveys and a single reusable
 * full-screen rating dialog. Callers queue surveys with addSurvey. checkForSurveys then takes out
 * the first survey tied to a given opening id and hands its id to showSurvey. showSurvey resets
 * the form and fetches the survey definition with a GET. From the reply it fills the title, the
 * star-rating question (type 1) and the free-text question (type 3), keeps their ids in view tags,
 * and only then shows the dialog. Tapping a star sets rank from 1 to 5 and arms the submit button,
 * which posts both answers as JSON and closes the dialog once the server reports success.
 */
package com.syrevan.Academia20.library.ovgSurveysUtilities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.Academia20.R;
import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OVGSurveyDialog {

    /**
     * Process-wide instance: the activity passed on the first getSingletonInstance call is the one
     * used for dialogs, preferences and requests until removeSingletonInstance clears it.
     */
    private static OVGSurveyDialog singletonInstance = null;
    /**
     * Pending surveys in insertion order; addSurvey keeps the ids of the queued surveys distinct.
     */
    private final ArrayList<OVGSurvey> allSurveys = new ArrayList<>();
    /**
     * Star rating from 0 to 5, where 0 means no star has been tapped yet for the current survey.
     */
    int rank = 0;
    Dialog dialog;
    TextView textViewtitulo;
    TextView textViewRankQuestion;
    ImageView imageView1Star;
    ImageView imageView2Star;
    ImageView imageView3Star;
    ImageView imageView4Star;
    ImageView imageView5Star;
    EditText editTextObs;
    Button buttonApply;
    TextView textViewFechar;
    private CustomAppCompatActivity activity;

    public OVGSurveyDialog(CustomAppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Later calls return the existing instance and ignore their activity argument.
     */
    public static OVGSurveyDialog getSingletonInstance(CustomAppCompatActivity activity) {
        if (singletonInstance == null) {
            singletonInstance = new OVGSurveyDialog(activity);
        }
        return singletonInstance;
    }

    /**
     * The next getSingletonInstance call then builds a new instance with the new activity, an
     * empty queue and no dialog.
     */
    public static void removeSingletonInstance() {
        singletonInstance = null;
    }

    /**
     * Returns the live list, so changes made by the caller also change the queue.
     */
    public ArrayList<OVGSurvey> getAllSurveys() {
        return allSurveys;
    }

    /**
     * Duplicates are judged by survey id alone; for example, with (7, 3) queued, adding (7, 9) is
     * ignored, even though the opening id differs.
     */
    public void addSurvey(OVGSurvey survey) {

        boolean add = true;

        for (OVGSurvey aux : allSurveys){
            if (aux.idQuestionariosOVG == survey.idQuestionariosOVG) {
                add = false;
                break;
            }
        }

        if (add)
            allSurveys.add(survey);
    }

    /**
     * Picks the first match in insertion order; for example, with [(7,3), (8,3)] queued, a call
     * with 3 shows survey 7 and leaves survey 8 for the next call with 3.
     */
    public void checkForSurveys(final int fk_idAberturaQuestionarioOVG) {

        OVGSurvey surveyToOpen = null;

        for (OVGSurvey survey: allSurveys) {
            if (survey.fk_idAberturaQuestionarioOVG == fk_idAberturaQuestionarioOVG) {
                surveyToOpen = survey;
                break;
            }
        }

        // The survey leaves the queue before its fetch starts, so a failed fetch or a dismissed
        // dialog does not bring it back.
        allSurveys.remove(surveyToOpen);

        if (surveyToOpen != null)
            showSurvey(surveyToOpen.idQuestionariosOVG);
    }

    public void showSurvey(final int idQuestionariosOVG) {

        // The dialog and its views are built on the first call and reused for every later survey.
        if (dialog == null) {
            setUpDialog();
        }

        // The submit button goes back to its inactive look with no listener, so nothing can be
        // sent until a star is tapped for this survey.
        buttonApply.setBackgroundResource(R.drawable.custom_buttom_background_3);
        buttonApply.setOnClickListener(null);
        editTextObs.setText("");
        imageView1Star.setImageResource(R.drawable.aval_quest_empty);
        imageView2Star.setImageResource(R.drawable.aval_quest_empty);
        imageView3Star.setImageResource(R.drawable.aval_quest_empty);
        imageView4Star.setImageResource(R.drawable.aval_quest_empty);
        imageView5Star.setImageResource(R.drawable.aval_quest_empty);

        rank = 0;

        SharedPreferences prefs = activity.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        RequestParams params = new RequestParams();

        params.put("idQuestionariosOVG", idQuestionariosOVG);

        // The static token is set from the stored access token here; the save request sets it to
        // an empty string, and the next showSurvey reloads it from preferences.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");

        RestClient.get("apiInquiriesOVG.php?method=getOVGInquiryById", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String stringResponse = "";

                try {
                    // UTF-8 is a charset every Java platform must support, so this catch is not
                    // expected to run.
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);

                    // Only a value of 1 fills and shows the dialog; any other value, a missing key
                    // or malformed JSON leaves it hidden, because the exception is caught below.
                    int res = jsonResponse.getInt("successGetOVGInquiryById");

                    if (res == 1) {

                        textViewtitulo.setText(jsonResponse.getJSONObject("info").getString("titulo"));
                        // The survey id travels in the title view's tag and is read back when the
                        // answers are submitted.
                        textViewtitulo.setTag(idQuestionariosOVG);

                        JSONArray perguntas = jsonResponse.getJSONArray("perguntas");

                        for (int i = 0; i < perguntas.length(); i++) {

                            JSONObject row = perguntas.getJSONObject(i);

                            // Type 1 fills the rating question and type 3 the text hint, and each
                            // view's tag receives that question's id; other types are skipped, and
                            // if a type repeats, the last row wins.
                            if (row.getInt("fk_idTipoPergunta") == 1) {
                                textViewRankQuestion.setText(row.getString("pergunta"));
                                textViewRankQuestion.setTag(row.getInt("idQuestionariosPerguntasOVG"));
                            } else if (row.getInt("fk_idTipoPergunta") == 3) {
                                editTextObs.setHint(row.getString("pergunta"));
                                editTextObs.setTag(row.getInt("idQuestionariosPerguntasOVG"));
                            }
                        }

                        dialog.show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A failed fetch is ignored: the dialog is not shown, and the survey has already left
            // the queue.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
            }
        });
    }

    /**
     * Runs once; importaAssets must come before setMainButtons because the listeners attached
     * there use the view fields it assigns.
     */
    private void setUpDialog() {

        dialog = new Dialog(activity, R.style.full_screen_dialog);
        dialog.setContentView(R.layout.ovg_survey_layout);

        importaAssets(dialog);
        setMainButtons();
    }

    private void importaAssets(Dialog dialog) {

        textViewtitulo = (TextView) dialog.findViewById(R.id.textViewtitulo);
        textViewRankQuestion = (TextView) dialog.findViewById(R.id.textViewRankQuestion);
        imageView1Star = (ImageView) dialog.findViewById(R.id.imageView1Star);
        imageView2Star = (ImageView) dialog.findViewById(R.id.imageView2Star);
        imageView3Star = (ImageView) dialog.findViewById(R.id.imageView3Star);
        imageView4Star = (ImageView) dialog.findViewById(R.id.imageView4Star);
        imageView5Star = (ImageView) dialog.findViewById(R.id.imageView5Star);
        editTextObs = (EditText) dialog.findViewById(R.id.editTextObs);
        buttonApply = (Button) dialog.findViewById(R.id.buttonApply);

        textViewFechar = (TextView) dialog.findViewById(R.id.textViewFechar);
    }

    private void setMainButtons() {

        // One listener serves all five stars and tells them apart by view id: tapping star n fills
        // stars 1 to n, empties the rest and sets rank to n; for example, star 3 gives filled,
        // filled, filled, empty, empty and rank 3.
        View.OnClickListener starListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.imageView1Star) {

                    imageView1Star.setImageResource(R.drawable.aval_quest);
                    imageView2Star.setImageResource(R.drawable.aval_quest_empty);
                    imageView3Star.setImageResource(R.drawable.aval_quest_empty);
                    imageView4Star.setImageResource(R.drawable.aval_quest_empty);
                    imageView5Star.setImageResource(R.drawable.aval_quest_empty);

                    rank = 1;

                } else if (v.getId() == R.id.imageView2Star) {

                    imageView1Star.setImageResource(R.drawable.aval_quest);
                    imageView2Star.setImageResource(R.drawable.aval_quest);
                    imageView3Star.setImageResource(R.drawable.aval_quest_empty);
                    imageView4Star.setImageResource(R.drawable.aval_quest_empty);
                    imageView5Star.setImageResource(R.drawable.aval_quest_empty);

                    rank = 2;

                } else if (v.getId() == R.id.imageView3Star) {

                    imageView1Star.setImageResource(R.drawable.aval_quest);
                    imageView2Star.setImageResource(R.drawable.aval_quest);
                    imageView3Star.setImageResource(R.drawable.aval_quest);
                    imageView4Star.setImageResource(R.drawable.aval_quest_empty);
                    imageView5Star.setImageResource(R.drawable.aval_quest_empty);

                    rank = 3;

                } else if (v.getId() == R.id.imageView4Star) {

                    imageView1Star.setImageResource(R.drawable.aval_quest);
                    imageView2Star.setImageResource(R.drawable.aval_quest);
                    imageView3Star.setImageResource(R.drawable.aval_quest);
                    imageView4Star.setImageResource(R.drawable.aval_quest);
                    imageView5Star.setImageResource(R.drawable.aval_quest_empty);

                    rank = 4;

                } else if (v.getId() == R.id.imageView5Star) {

                    imageView1Star.setImageResource(R.drawable.aval_quest);
                    imageView2Star.setImageResource(R.drawable.aval_quest);
                    imageView3Star.setImageResource(R.drawable.aval_quest);
                    imageView4Star.setImageResource(R.drawable.aval_quest);
                    imageView5Star.setImageResource(R.drawable.aval_quest);

                    rank = 5;
                }

                // Any star tap turns on the active look and installs the submit listener; rank is
                // a field, so the value sent is whatever star was tapped last before submit.
                buttonApply.setBackgroundResource(R.drawable.custom_buttom_background_2);
                buttonApply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The progress dialog is shown before the JSON is built; if building
                        // fails, it is dismissed before the early return below.
                        final ProgressDialog progressDialog = ProgressDialog.show(activity, activity.getString(R.string.VirtualGymTrainingDataActivity_1), activity.getString(R.string.VirtualGymTrainingDataActivity_2));

                        JSONObject jsonParams = new JSONObject();

                        try {

                            jsonParams.put("typeOS",  8);
                            // The tags are unboxed with casts, so a tag left unset by the fetch
                            // throws here and ends in the catch below.
                            jsonParams.put("idQuestionariosOVG",  (int) textViewtitulo.getTag());

                            JSONArray respostas = new JSONArray();

                            // The body carries two answers; for example, 4 stars and the text
                            // "Great" give respostas = [{question id from the rank tag, resposta:
                            // 4}, {question id from the text tag, resposta: "Great"}].
                            JSONObject resposta1 = new JSONObject();
                            resposta1.put("idQuestionariosPerguntasOVG", (int) textViewRankQuestion.getTag());
                            resposta1.put("resposta", rank);

                            JSONObject resposta2 = new JSONObject();
                            resposta2.put("idQuestionariosPerguntasOVG", (int) editTextObs.getTag());
                            resposta2.put("resposta", editTextObs.getText().toString());

                            respostas.put(resposta1);
                            respostas.put(resposta2);

                            jsonParams.put("respostas", respostas);

                        } catch (Exception e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                            return;
                        }

                        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

                        RestClient.currentToken = "";

                        RestClient.postJson(activity, Constants.BASE_URL, "apiInquiriesOVG.php?method=saveOVGInquiry", entity, new AsyncHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                                String stringResponse = "";

                                try {
                                    stringResponse = new String(response, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    JSONObject json = new JSONObject(stringResponse);

                                    Integer res = json.getInt("successSaveOVGInquiry");

                                    // On success, the progress dialog is dismissed only while the
                                    // activity is still running, and the survey dialog is then
                                    // closed.
                                    if (res == 1) {
                                        if (progressDialog != null && activity!= null && !activity.isFinishing())
                                            progressDialog.dismiss();

                                        if (dialog != null)
                                            dialog.dismiss();

                                    } else {

                                        // When the server rejects the answers, the survey dialog
                                        // stays open, and an alert appears only if the reply
                                        // includes a message.
                                        if(progressDialog != null && activity!= null && !activity.isFinishing()) {
                                            progressDialog.dismiss();
                                            if(json.has("message"))
                                                showAlertDialogMessage(activity, "", json.getString("message"));
                                        }
                                    }
                                } catch (Exception e) {
                                    // A reply that cannot be read as JSON, or that lacks the
                                    // success key, gets the same no-communication alert as a
                                    // network failure.
                                    if (progressDialog != null && activity!= null && !activity.isFinishing()) {
                                        progressDialog.dismiss();
                                        showAlertDialogMessage(activity, activity.getString(R.string.no_comunication), activity.getString(R.string.no_comunication_message));
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                                // The same activity check as above keeps a dialog from being
                                // dismissed or an alert shown over an activity that is finishing.
                                if (progressDialog != null && activity != null && !activity.isFinishing()) {
                                    progressDialog.dismiss();
                                    showAlertDialogMessage(activity, activity.getString(R.string.no_comunication), activity.getString(R.string.no_comunication_message));
                                }
                            }
                        });
                    }
                });
            }
        };

        imageView1Star.setOnClickListener(starListener);
        imageView2Star.setOnClickListener(starListener);
        imageView3Star.setOnClickListener(starListener);
        imageView4Star.setOnClickListener(starListener);
        imageView5Star.setOnClickListener(starListener);

        // Closing does not submit anything, and since the survey already left the queue,
        // checkForSurveys will not offer it again.
        textViewFechar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null)
                    dialog.dismiss();
            }
        });
    }

    /**
     * Any exception from building or showing the alert is swallowed, so a failed alert never
     * propagates into the response handlers that call it.
     */
    private static void showAlertDialogMessage(CustomAppCompatActivity activity, String title, String message) {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message);
            // The OK handler does nothing extra; the positive button's default behaviour dismisses
            // the alert.
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked OK button
                }
            });

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        } catch (Exception e) {
        }
    }
}
