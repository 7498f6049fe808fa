/*
 * Requests a new access token from the server using the username and password stored in shared
 * preferences, saves the returned token in the same preferences, and reports the outcome to
 * registered observers as 1 for success or 0 for failure. One shared instance holds the observer
 * list, and a static counter allows at most five attempts before failing without a request. Each
 * notification also unregisters every observer, so callers register before calling
 * generateAccessToken and register again for any later result.
 */
package com.syrevan.Academia20.library.tokenObserver;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.Academia20.R;
import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.LayoutUtilities;
import com.syrevan.Academia20.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessTokenUtilities implements Subject{

    /**
     * Created on the first getInstance call and then reused.
     */
    private static AccessTokenUtilities INSTANCE = null;
    /**
     * registerObserver keeps duplicates out, and notifyObservers empties the list.
     */
    private ArrayList<TokenObserver> mObservers = new ArrayList();
    /**
     * Set again on each attempt and read in the success callback to store the token.
     */
    private static SharedPreferences prefs;
    /**
     * Counts attempts since the last reset. getInstance, a failed call, a non-success reply and a
     * parse error all reset it to 0, but a success does not.
     */
    public static int maxRequest = 0;

    /**
     * Every call resets the attempt counter, so getting the instance again restores the full
     * allowance of five attempts.
     */
    public static AccessTokenUtilities getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new AccessTokenUtilities();
        }
        maxRequest = 0;
        return INSTANCE;
    }

    private AccessTokenUtilities() {

    }

    /**
     * With a null activity or context, nothing happens: no request is sent, no observer is
     * notified and the dialog stays open.
     */
    public void generateAccessToken(final Activity activity, final Context context, final Object progressDialog) {
        if(activity != null && context != null) {
            maxRequest++;
            // Example: six successful calls on an instance fetched once raise the counter to 6, so
            // the sixth call reports 0 and sends no request.
            if(maxRequest > 5) {
                notifyObservers(0);
                LayoutUtilities.dismissDialog(activity,progressDialog);
            } else {
                prefs = activity.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

                JSONObject jsonInput = new JSONObject();
                try {
                    jsonInput.put("username", prefs.getString("username", ""));
                    jsonInput.put("password", prefs.getString("password", ""));
                    jsonInput.put("typeOS", 8);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");
                RestClient.currentToken = "";
                RestClient.postJson(context, Constants.BASE_URL, "apiUsers.php?method=generateTokenByEmployee", entity, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        String stringResponse = "";
                        try {
                            // If decoding fails, stringResponse stays empty, the JSON parse below
                            // throws, and the catch block handles it as a failure.
                            stringResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject jsonResponse = new JSONObject(stringResponse);
                            // The flag arrives as a string. A non-numeric value throws
                            // NumberFormatException, which is handled as a failure below.
                            int res = Integer.parseInt(jsonResponse.getString("successGenerateTokenByEmployee"));
                            if(res == 1) {
                                // apply updates the in-memory preferences at once, so observers
                                // notified with 1 can already read the new token.
                                prefs.edit().putString("accessToken", jsonResponse.getString("token")).apply();
                                notifyObservers(1);
                                LayoutUtilities.dismissDialog(activity,progressDialog);
                            } else {
                                notifyObservers(0);
                                maxRequest = 0;
                                LayoutUtilities.dismissDialog(activity,progressDialog);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            notifyObservers(0);
                            maxRequest = 0;
                            Toast.makeText(activity, R.string.no_comunication_message, Toast.LENGTH_SHORT).show();
                            LayoutUtilities.dismissDialog(activity,progressDialog);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                        Toast.makeText(activity, R.string.no_comunication_message, Toast.LENGTH_SHORT).show();
                        notifyObservers(0);
                        maxRequest = 0;
                        LayoutUtilities.dismissDialog(activity,progressDialog);
                    }
                });
            }
        }
    }

    @Override
    public void registerObserver(TokenObserver tokenObserver) {
        if(!mObservers.contains(tokenObserver)) {
            mObservers.add(tokenObserver);
        }
    }

    @Override
    public void removeObserver(TokenObserver tokenObserver) {
        if(mObservers.contains(tokenObserver)) {
            mObservers.remove(tokenObserver);
        }
    }

    @Override
    public void notifyObservers(Integer res) {
        // Each observer is removed right after its callback, which leaves the list empty.
        // Observers must not register or unregister from inside onTokenChange while this iteration
        // runs.
        Iterator<TokenObserver> iterator = mObservers.iterator();
        while(iterator.hasNext()) {
            TokenObserver observer = iterator.next();
            observer.onTokenChange(res);
            iterator.remove();
        }
    }

}
