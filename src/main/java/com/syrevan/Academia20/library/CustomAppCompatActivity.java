/*
 * Base activity that reports which app area the user opened, once per area per day. Each resume
 * clears paused and schedules runnable three seconds later; onPause sets paused so a screen left
 * sooner is not counted. The runnable maps the concrete subclass, or MainActivity's title and
 * current fragment, to an area code and passes it to sendUsageDateToServer(Integer). That method
 * posts the employee number, area and SDK level as JSON. Only after a success flag of 1 does it
 * add any returned surveys to the shared survey dialog and record the area under a per-employee,
 * per-day preference key.
 */
package com.syrevan.Academia20.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.Academia20.MainActivity;
import com.syrevan.Academia20.R;
import com.syrevan.Academia20.VirtualGymAddImages;
import com.syrevan.Academia20.VirtualGymCompareImages;
import com.syrevan.Academia20.VirtualGymEditPhyEvalActivity;
import com.syrevan.Academia20.VirtualGymInsertDataActivity;
import com.syrevan.Academia20.VirtualGymListExercisesActivity;
import com.syrevan.Academia20.VirtualGymMainActivity;
import com.syrevan.Academia20.VirtualGymManageExercisesValuesActivity;
import com.syrevan.Academia20.VirtualGymManageTrainPlanAddExerciseAtivity;
import com.syrevan.Academia20.VirtualGymManageTrainPlanAtivity;
import com.syrevan.Academia20.VirtualGymManageTrainPlanGeneralInfoAtivity;
import com.syrevan.Academia20.VirtualGymOnlineReservActivity;
import com.syrevan.Academia20.VirtualGymPhysicalCondictionData;
import com.syrevan.Academia20.VirtualGymPhysicalEvaluationActivity;
import com.syrevan.Academia20.VirtualGymTrainingDataActivity;
import com.syrevan.Academia20.VirtualGymTrainingPlanHistoryActivity;
import com.syrevan.Academia20.library.ovgSurveysUtilities.OVGSurvey;
import com.syrevan.Academia20.library.ovgSurveysUtilities.OVGSurveyDialog;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomAppCompatActivity extends AppCompatActivity {

    /**
     * Starts true and is flipped by onResume and onPause; the runnable checks it when it fires,
     * not when it is posted.
     */
    boolean paused = true;
    /**
     * Bound to the thread that creates the activity, so runnable runs on that thread.
     */
    final Handler handler = new Handler();


    /**
     * Type checks go from specific screens to the fallback; any subclass not listed below gets
     * GERAL_ACCESS.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if(!paused) {
                Integer area = null;
                if(CustomAppCompatActivity.this instanceof MainActivity){
                    // MainActivity hosts several sections, so its area comes from the current
                    // title compared with string resources.
                    String mTitle = ((MainActivity) CustomAppCompatActivity.this).mTitle.toString();
                    if(mTitle.equals(CustomAppCompatActivity.this.getString(R.string.title_section1))){
                        area = ConstantsNew.CLIENTS_MANAGMENT_ACCESS;
                    }else if(mTitle.equals(CustomAppCompatActivity.this.getString(R.string.title_section2))){
                        area = ConstantsNew.TASKS_MANAGMENT_ACCESS;
                    }else if(mTitle.equals(CustomAppCompatActivity.this.getString(R.string.title_Notifications))){
                        area = ConstantsNew.NOTIFICATION_ACCESS;
                    }else if(mTitle.equals(CustomAppCompatActivity.this.getString(R.string.title_section4))){
                        area = ConstantsNew.SCHEDULE_ACCESS;
                    }else if(mTitle.equals(CustomAppCompatActivity.this.getString(R.string.title_section3))){
                        // For this title the area depends on the fragment shown; any other
                        // fragment leaves area null and nothing is sent.
                        Fragment f = ((MainActivity) CustomAppCompatActivity.this).getCurrentFragment();
                        if(f instanceof VirtualGymOnlineReservActivity){
                            int id = ((VirtualGymOnlineReservActivity) f).id;
                            // id 0 counts as group classes; any other id counts as other reserves.
                            if(id == 0){
                                area = ConstantsNew.GROUP_CLASSES_ACCESS;
                            }else{
                                area = ConstantsNew.OTHER_RESERVES_ACCESS;
                            }
                        }
                    }else{
                        area = ConstantsNew.GERAL_ACCESS;
                    }
                }else if(CustomAppCompatActivity.this instanceof VirtualGymTrainingPlanHistoryActivity
                        || CustomAppCompatActivity.this instanceof VirtualGymManageTrainPlanAtivity
                        || CustomAppCompatActivity.this instanceof VirtualGymListExercisesActivity
                        || CustomAppCompatActivity.this instanceof VirtualGymManageExercisesValuesActivity
                        || CustomAppCompatActivity.this instanceof VirtualGymManageTrainPlanGeneralInfoAtivity
                        || CustomAppCompatActivity.this instanceof VirtualGymManageTrainPlanAddExerciseAtivity
                        || CustomAppCompatActivity.this instanceof VirtualGymTrainingDataActivity
                        || CustomAppCompatActivity.this instanceof VirtualGymMainActivity
                        || CustomAppCompatActivity.this instanceof VirtualGymInsertDataActivity
                ){
                    area = ConstantsNew.TRAINING_PLAN_ACCESS;

                } else if(CustomAppCompatActivity.this instanceof VirtualGymPhysicalEvaluationActivity
                        || CustomAppCompatActivity.this instanceof VirtualGymPhysicalCondictionData
                        || CustomAppCompatActivity.this instanceof VirtualGymEditPhyEvalActivity
                        || CustomAppCompatActivity.this instanceof VirtualGymCompareImages
                        || CustomAppCompatActivity.this instanceof VirtualGymAddImages
                ){
                    area = ConstantsNew.PHYS_EVAL_ACCESS;
                }else{
                    area = ConstantsNew.GERAL_ACCESS;

                }

                // Only the title_section3 branch can leave area null.
                if(area != null){
                    sendUsageDateToServer(area);
                }
            }

        }
    };



    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        // Every resume restarts the three-second wait.
        sendUsageDateToServer();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }


    public void sendUsageDateToServer() {
        // Removing first keeps at most one pending run; e.g. calls at 0 s and 2 s give a single
        // run near 5 s.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 3000);

    }



    /**
     * Does nothing for a null area or when no employee number is stored; an area already recorded
     * for today is not sent again.
     */
    public void sendUsageDateToServer(Integer area) {
        if (area != null) {
            // Preferences file that holds the employee number and the daily area lists.
            final SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            String numFuncionario = prefs.getString("numFuncionario", "");
            if(!numFuncionario.equals("")) {

                final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
                Date now = new Date();
                String strDate = sdfDate.format(now);
                // Key has the form logAreas_<numFuncionario>_<yyyy-MM-dd>, dated in the device's
                // default time zone.
                final String code = "logAreas_" + numFuncionario + "_" + strDate;

                Map<String, ?> allEntries = prefs.getAll();
                for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                    String prefKey = entry.getKey();
                    // Drops this employee's keys from earlier days so only today's list is kept.
                    if (prefKey.startsWith("logAreas_" + numFuncionario + "_") && !prefKey.equals(code)) {
                        prefs.edit().remove(prefKey).apply();
                    }
                }

                // The value is a semicolon-separated list of area codes, e.g. "3;7". An empty
                // value splits to one empty string, which matches no area.
                String areas = prefs.getString(code, "");
                ArrayList<String> areasArray = new ArrayList<>(Arrays.asList(areas.split(";")));
                if (!areasArray.contains(String.valueOf(area))) {
                    JSONObject jsonParams = new JSONObject();

                    try {

                        jsonParams.put("numFuncionario", numFuncionario);
                        jsonParams.put("typeOS", 8);
                        jsonParams.put("fk_idOperacoesUtilizador", area);
                        jsonParams.put("versionOS", android.os.Build.VERSION.SDK_INT);

                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
                    RestClient.currentToken = "";
                    // The area is recorded only inside the success callback, so a failed or
                    // rejected request leaves it to be sent on a later visit.
                    RestClient.postJson(CustomAppCompatActivity.this, Constants.BASE_URL, "apiUsers.php?method=addUserOperation", entity, new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                            String stringResponse = "";
                            try {
                                stringResponse = new String(response, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            JSONObject json;

                            try {
                                json = new JSONObject(stringResponse);
                                // A missing key or a non-JSON body throws and is swallowed by the
                                // catch below, so the area stays unrecorded.
                                Integer res = json.getInt("successAddUserOperation");

                                if (res == 1) {

                                // One shared dialog instance collects the rows from every response
                                // before checkForSurveys runs.
                                OVGSurveyDialog dialog = OVGSurveyDialog.getSingletonInstance(CustomAppCompatActivity.this);

                                if(json.has("userInquiries")){
                                    JSONArray userInquiries =  json.getJSONArray("userInquiries");
                                    OVGSurvey survey;
                                    for(int i = 0; i < userInquiries.length(); i++){
                                        JSONObject row = userInquiries.getJSONObject(i);
                                        // Each row needs both integer ids; a bad row throws,
                                        // skipping the remaining rows and the recording of the
                                        // area.
                                        survey = new OVGSurvey(row.getInt("idQuestionariosOVG"),row.getInt("fk_idAberturaQuestionarioOVG"));
                                        dialog.addSurvey(survey);
                                    }
                                }

                                dialog.checkForSurveys(1);

                                // Appends to today's list or starts it, e.g. "7" followed by area
                                // 3 gives "7;3".
                                if(prefs.contains(code)){
                                    String areas = prefs.getString(code,"") + ";" + String.valueOf(area);
                                    prefs.edit().putString(code,areas).apply();
                                }else{
                                    prefs.edit().putString(code,String.valueOf(area)).apply();
                                }
                            }
                        } catch(Exception e){
                            }
                        }

                // Failures are ignored; since nothing is stored, the next resume tries again.
                @Override
                public void onFailure(int statusCode, Header[] headers,
                byte[] errorResponse, Throwable e) {
                }

            });
                }
            }
        }
    }
}
