/*
 * Sends the app's HTTP requests through one shared AsyncHttpClient and wraps each caller's
 * handler, so that a reply whose JSON status is 110 or 111 triggers a new token request and a
 * replay of the original call. get, postImage and postJsonAux register a tag for each request in
 * calledMethods before sending. CustomAsyncHttpResponseHandler reads that tag's count on reply,
 * maps the body's status to success or failure, and removes the tag. generateToken logs in again
 * with stored credentials, stores the token in currentToken and preferences, and re-dispatches by
 * method name; a refused login sends the user to the login screen.
 */
package com.syrevan.Academia20.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.Academia20.MainActivity;
import com.syrevan.Academia20.OnVirtualGym;
import com.syrevan.Academia20.VirtualGymMainLoginActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {

    public static final String TAG = "RESTCLIENT";

    /**
     * Headers are added to this shared client rather than to a single request.
     */
    public static AsyncHttpClient client = new AsyncHttpClient();
    /**
     * Empty until generateToken succeeds; the request methods add an Authorization header only
     * when it is non-empty.
     */
    public static String currentToken = "";
    /**
     * Sent as Accept-Language: by get only while a token is set, by the post methods always.
     */
    public static String lang = "";
    public Context context = null;
    /**
     * Once a request tag's count exceeds this, its reply is forced to status 500, which ends the
     * token-refresh loop.
     */
    public static int maximoTentativas = 2;

    /**
     * Recreates the client only if it was set to null, and reapplies the timeouts on every call; 5
     * * 60 * 1000 ms is 300000 ms, five minutes.
     */
    public static AsyncHttpClient getInstance()
    {
        if("Academia20".equals("Tests"))
            maximoTentativas = 20;

        if(client == null)
            client = new AsyncHttpClient();

        client.setConnectTimeout(5 * 60 * 1000 );
        client.setResponseTimeout(5 * 60 * 1000 );
        client.setTimeout(5 * 60 * 1000 );

        return client;
    }

    /**
     * Maps a tag from getMethodTag to how many times that request has been sent without finishing;
     * a token refresh replays under the same tag and raises the count.
     */
    static HashMap<String, Integer> calledMethods = new HashMap<>();


    /**
     * Starts an absent tag at 0 before incrementing, so a first send leaves 1 and a replay leaves
     * 2.
     */
    static void addMethodToStack(String METHOD_TAG)
    {
        if(!calledMethods.containsKey(METHOD_TAG))
            calledMethods.put(METHOD_TAG, 0);
        calledMethods.put(METHOD_TAG, calledMethods.get(METHOD_TAG) + 1);
    }

    /**
     * Drops the tag whatever its count, so a finished request resets its retry budget.
     */
    static void removeMethodFromStack(String METHOD_TAG)
    {
        calledMethods.remove(METHOD_TAG);
    }

    /**
     * Uses the body's status field, not the HTTP code: {"status":111} gives 111, and a JSON object
     * without status or a body that is not a JSON object gives 200.
     */
    private static int getStatus(int statusCode, Header[] headers, byte[] responseBody )
    {
        String response = "";

        try {
            response = new String(responseBody, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            JSONObject jsonRes = new JSONObject(response);

            if(jsonRes.has("status"))
                return jsonRes.getInt("status");
            else
            {
                return 200;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return 200;
    }

    /**
     * On success, replays the call described by method and the other arguments, so the caller's
     * responseHandler receives the replayed reply.
     */
    private static void generateToken(final String method, final String url, final RequestParams params, final Context context, final StringEntity stringEntity, final HttpEntity httpEntity, final AsyncHttpResponseHandler responseHandler)
    {
        // Without the application instance there is no context for preferences or the login
        // screen, so nothing is sent.
        if(OnVirtualGym.onVirtualGym == null)
            return;

        final SharedPreferences sharedPref = OnVirtualGym.onVirtualGym.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        JSONObject json = new JSONObject();
        try {
            json.put("username", sharedPref.getString("username", ""));
            json.put("password", sharedPref.getString("password", ""));
            json.put("typeOS", 8);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(json.toString(), "UTF-8");
        // Cleared so the token request does not add an Authorization header built from the
        // rejected token.
        currentToken = "";

        postJson(OnVirtualGym.onVirtualGym.getApplicationContext(), Constants.BASE_URL, "apiUsers.php?method=generateTokenByEmployee", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = "";

                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try
                {
                    JSONObject jsonResposta = new JSONObject(response);
                    // A missing key or non-numeric value lands in the catch below and is reported
                    // to the caller as a failure.
                    int success = Integer.parseInt(jsonResposta.getString("successGenerateTokenByEmployee"));

                    if(success == 1)
                    {
                        String newToken = jsonResposta.getString("token");
                        sharedPref.edit().putString("accessToken", newToken).apply();

                        currentToken = newToken;

                        // These names must match the strings the request methods pass to
                        // CustomAsyncHttpResponseHandler. postJsonAux receives the already
                        // absolute url built by postJson, while get and postImage prepend the base
                        // URL to their relative url again.
                        if(method.equals("get"))
                            get(url, params, responseHandler);
                        else if(method.equals("postJsonAux"))
                            postJsonAux(context, url, stringEntity, responseHandler);
                        else if(method.equals("postImage"))
                            postImage(context, url, httpEntity, responseHandler);
                    }
                    else
                    {
                        // Login was refused: cached plan data is cleared, open progress dialogs
                        // are closed and the login screen is shown; responseHandler is not called
                        // on this path.
                        ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();

                        try
                        {
                            // Loops over a copy of allOpenDialogs, and exceptions are ignored so
                            // the redirect still runs.
                            for (ProgressBuilder dialog : new ArrayList<>(ProgressBuilder.allOpenDialogs)) {
                                dialog.dismissProgressDialog();
                            }
                        }
                        catch (Exception e) { }

                        Intent intent = new Intent (OnVirtualGym.onVirtualGym.getApplicationContext(), VirtualGymMainLoginActivity.class);
                        // Needed because the activity is started from the application context
                        // rather than from an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        OnVirtualGym.onVirtualGym.startActivity(intent);

                        if(MainActivity.instance != null)
                        {
                            MainActivity.instance.finish();
                            MainActivity.instance = null;
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The caller gets the token reply's status code and body with a Throwable that
                    // has no message.
                    responseHandler.onFailure(statusCode, headers, responseBody, new Throwable());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                responseHandler.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    /**
     * Sends a GET to the base URL plus url.
     */
    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {

        client = getInstance();
        if(!currentToken.equals(""))
        {
            client.addHeader("Authorization", "Bearer " + currentToken);
            client.addHeader("Content-type", "application/json");
            client.addHeader("Accept-Language", lang);
        }
        Log.i(TAG, "get: " + getAbsoluteUrl(url));
        Log.i(TAG, "params: " + params.toString());

        CustomAsyncHttpResponseHandler newResponseHandler = new CustomAsyncHttpResponseHandler("get", url, params, null, null, null, responseHandler);
        addMethodToStack(newResponseHandler.getMethodTag());

        client.get(getAbsoluteUrl(url), params, newResponseHandler);
    }


    /**
     * Keeps every argument of the original call so generateToken can replay it; the same arguments
     * form the tag used in calledMethods.
     */
    private static class CustomAsyncHttpResponseHandler extends AsyncHttpResponseHandler
    {
        String method;
        String url;
        RequestParams params;
        Context context;
        StringEntity stringEntity;
        HttpEntity httpEntity;
        AsyncHttpResponseHandler responseHandler;

        public CustomAsyncHttpResponseHandler(String method, String url, RequestParams params, Context context, StringEntity stringEntity, HttpEntity httpEntity, AsyncHttpResponseHandler responseHandler) {
            this.method = method;
            this.url = url;
            this.params = params;
            this.context = context;
            this.stringEntity = stringEntity;
            this.httpEntity = httpEntity;
            this.responseHandler = responseHandler;
        }

        /**
         * Joins method, url, params and the JSON body with ---, writing null for absent parts: a
         * GET of a.php without params gives get---a.php---null---null. httpEntity is left out, so
         * image posts to the same url share a tag.
         */
        public String getMethodTag()
        {
            String METHOD_TAG = method + "---" + url;

            if(params != null)
                METHOD_TAG += "---" + params.toString();
            else
                METHOD_TAG += "---" + null;

            try {
                // A null stringEntity makes EntityUtils.toString throw IllegalArgumentException,
                // which the catch turns into null.
                String json = EntityUtils.toString(stringEntity);
                METHOD_TAG += "---" + json;
            } catch (Exception e) {
                METHOD_TAG += "---" + null;
            }

            return METHOD_TAG;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            // The tag is missing if an identical request already finished and removed it;
            // re-adding it counts this reply as one attempt.
            Integer tentativas = calledMethods.get(getMethodTag());
            if(tentativas == null)
            {
                addMethodToStack(getMethodTag());
                tentativas = calledMethods.get(getMethodTag());
            }

            int status = getStatus(statusCode, headers, responseBody);

            //EM CASO DE FALHAS INFINITAS, LIMITA A N TENTATIVAS.
            if(tentativas > maximoTentativas)
                status = 500;

            // The tag is kept here, so the replay's reply returns with a higher count. With
            // maximoTentativas 2, the first reply sees 1, the replay sees 2, and a third attempt
            // sees 3, is forced to 500 and fails.
            if(status == 110 || status == 111)
            {
                generateToken(method, url, params, context, stringEntity, httpEntity, responseHandler);
                return;
            }

            // Only status 200 reaches the caller's onSuccess; any other value, including the
            // forced 500, goes to onFailure with the HTTP statusCode.
            switch (status)
            {
                case 200:
                    removeMethodFromStack(getMethodTag());
                    responseHandler.onSuccess(statusCode, headers, responseBody);
                    break;
                default:
                    removeMethodFromStack(getMethodTag());
                    responseHandler.onFailure(statusCode, headers, responseBody, new Throwable());
                    break;
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
        {
            // Transport failures are not retried; clearing the tag lets a later identical request
            // count from one.
            removeMethodFromStack(getMethodTag());
            responseHandler.onFailure(statusCode, headers, responseBody, error);
        }
    }

    /**
     * url must already be absolute; the entity is posted as application/json.
     */
    private static void postJsonAux(Context context, String url, StringEntity entity, AsyncHttpResponseHandler responseHandler)
    {
        client = getInstance();

        if(!currentToken.equals(""))
            client.addHeader("Authorization", "Bearer " + currentToken);
        client.addHeader("Accept-Language", lang);

        // The request body is not logged: it may carry the stored login credentials.
        Log.i(TAG, "postJson: " + url);

        CustomAsyncHttpResponseHandler newResponseHandler = new CustomAsyncHttpResponseHandler("postJsonAux", url, null, context, entity, null, responseHandler);
        addMethodToStack(newResponseHandler.getMethodTag());

        client.post(context, url, entity, "application/json", newResponseHandler);
    }

    /**
     * The body is posted as image/jpeg to the base URL plus url.
     */
    public static void postImage(Context context, String url, HttpEntity httpEntity, AsyncHttpResponseHandler responseHandler)
    {
        client = getInstance();

        if(!currentToken.equals(""))
            client.addHeader("Authorization", "Bearer " + currentToken);
        client.addHeader("Accept-Language", lang);

        Log.i(TAG, "postImage: " +  getAbsoluteUrl(url));

        CustomAsyncHttpResponseHandler newResponseHandler = new CustomAsyncHttpResponseHandler("postImage", url, null, context, null, httpEntity, responseHandler);
        addMethodToStack(newResponseHandler.getMethodTag());

        client.post(context, getAbsoluteUrl(url), httpEntity, "image/jpeg", newResponseHandler);
    }

    public static void postJson(Context context, String url, StringEntity entity, AsyncHttpResponseHandler responseHandler)
    {
        postJsonAux(context, getAbsoluteUrl(url), entity, responseHandler);
    }

    public static void postJson(Context context, String BaseURL, String url, StringEntity entity, AsyncHttpResponseHandler responseHandler)
    {
        postJsonAux(context, BaseURL + url, entity, responseHandler);
    }

    /**
     * Logs every URL it builds under the tag URL.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        Log.i("URL", Constants.BASE_URL + relativeUrl);
        return Constants.BASE_URL + relativeUrl;
    }
}
