/*
 * Reports an uncaught crash to the backend as a JSON issue, then hands the crash on to the handler
 * that was the process default when this one was built. uncaughtException first reads the employee
 * number from shared preferences and skips the report for some accounts. Otherwise it builds a
 * short title from the top stack frame and a message with language, time, SDK level, app version,
 * employee number, messages and full stack trace. The JSON is posted through RestClient from a
 * helper thread while the crashing thread waits on a latch, so the crash is passed on only after
 * the post succeeds, fails or throws.
 */
package com.syrevan.Academia20.ExceptionHandler;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Used for shared preferences, the package manager and the context of the post; every crash
     * goes through it.
     */
    Application application;
    /**
     * Captured once in the constructor: whatever default handler is installed at that moment
     * receives every crash once this one is done, whether or not a report was sent.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;

    public CustomExceptionHandler(Application a) {
        application = a;
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        // Stays empty if the preference read below fails; the report is then still attempted and
        // carries an empty employee number.
        String numFuncionario="";
        try{
            SharedPreferences prefs = application.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            numFuncionario = prefs.getString("numFuncionario", "");
            // No report is sent when there is no employee number, when the number is "2", or when
            // the username is "profovg"; the crash still goes on to the saved handler.
            if( numFuncionario.equals("") || numFuncionario.equals("2") || prefs.getString("username", "").equals("profovg")){
                defaultUEH.uncaughtException(t, e);
                return;
            }
        }catch(Exception ex){

        }

        try{
            // Kept when the package can't be looked up; otherwise replaced by the numeric
            // versionCode, e.g. 42 becomes "42".
            String strVersionApp = "Desconhecida";

            try {
                PackageInfo pInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
                strVersionApp = "" + pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e1) {
            }

            StringBuilder title = new StringBuilder("");
            final StackTraceElement[] stackTraceElements = e.getStackTrace();
            final int index = 0;
            if (stackTraceElements.length > index) {
                final StackTraceElement stackTraceElement = stackTraceElements[index];
                title.append(".");
                title.append(stackTraceElement.getClassName());
                title.append(".");
                title.append(stackTraceElement.getMethodName());
                title.append(".");
                title.append(stackTraceElement.getLineNumber());
            }

            // printStackTrace into a StringWriter gives the same text as the console output,
            // causes included.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String sStackTrace = sw.toString(); // stack trace as a string

            // Each field is a label line, its value, then a dashed line; a null from getMessage or
            // getLocalizedMessage is appended as the text null.
            StringBuilder message = new StringBuilder("");

            message.append("Idioma: \n");
            message.append(RestClient.lang);
            message.append("\n-------------------------------------------------\n");
            message.append("Hora do Crash: \n");
            Date date = new Date();
            // Minute precision, in the device's default time zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            message.append(simpleDateFormat.format(date));
            message.append("\n-------------------------------------------------\n");
            message.append("Versão do SDK: \n");
            message.append(Build.VERSION.SDK_INT);
            message.append("\n-------------------------------------------------\n");
            message.append("Versão da App: \n");
            message.append(strVersionApp);
            message.append("\n-------------------------------------------------\n");
            message.append("Número de funcionário: \n");
            message.append(numFuncionario);
            message.append("\n-------------------------------------------------\n");
            message.append("Mensagem: \n");
            message.append(e.getMessage());
            message.append("\n-------------------------------------------------\n");
            message.append("Mensagem2: \n");
            message.append(e.getLocalizedMessage());
            message.append("\n-------------------------------------------------\n");
            message.append("StackTrace: \n");
            message.append(sStackTrace);
            message.append("\n-------------------------------------------------\n");


            JSONObject jsonObject = new JSONObject();
            jsonObject.put("title", title);
            jsonObject.put("message", message);

            // The same labels are attached to every report, whatever the crash.
            JSONArray arrayLabels = new JSONArray();
            arrayLabels.put("Crash_Report");
            arrayLabels.put("Android");
            arrayLabels.put("Manager");
            arrayLabels.put("Academia20");
            jsonObject.put("labels", arrayLabels);

            // The text is encoded as UTF-8, which keeps the accented section labels intact.
            final StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
            final String param = "apiUsers.php?method=sendCrashingErrorToJira";
            // The post is sent from a thread of its own, whose looper runs its callbacks while this
            // thread waits; they release the latch, so the saved handler is only called once the
            // request has finished.
            final CountDownLatch latch = new CountDownLatch(1);
            HandlerThread sender = new HandlerThread("CrashReport");
            sender.start();
            new Handler(sender.getLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        RestClient.postJson(application.getApplicationContext(), Constants.BASE_URL, param, entity, new AsyncHttpResponseHandler(true) {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                latch.countDown();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                latch.countDown();
                            }
                        });
                    } catch (Exception ex) {
                        // If postJson throws, neither callback runs, so the latch is released here
                        // to keep await from blocking.
                        ex.printStackTrace();
                        latch.countDown();
                    }
                }
            });
            // Blocks the crashing thread, with no time limit, until one of the three countDown
            // calls runs.
            latch.await();
            // Stops the helper thread's looper once the request is done.
            sender.quit();

        }catch(Exception ex){
            // Any failure while building or sending the report ends here, and the crash still
            // reaches the saved handler below.
            ex.printStackTrace();
        }

        defaultUEH.uncaughtException(t, e);
    }


};
