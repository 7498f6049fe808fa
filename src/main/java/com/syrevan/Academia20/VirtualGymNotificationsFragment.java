/*
 * Lists the logged-in employee's conversations and the unread total, fetching both again each time
 * the fragment resumes. onCreateView builds the views and an ArrayAdapter backed by the
 * conversations list. loadNotifications refills that list in place, and loadNumberOfUnread
 * separately updates the header. The two requests run independently and may finish in either
 * order. Tapping a row passes that conversation's id to the details screen.
 */
package com.syrevan.Academia20;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.RestClient;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hub's notifications section: the employee's conversations, newest first, each with its
 * contact, subject, last message and unread count, and the number of unread messages on top. A tap
 * opens the conversation (VirtualGymNotificationDetails with "messageToRead"). The list is loaded
 * again on every resume, so it shows what was read or deleted there.
 */
public class VirtualGymNotificationsFragment extends Fragment {

    /**
     * Set in onCreateView and read for the access token before each request.
     */
    private SharedPreferences prefs;
    private TextView textViewUnread;
    private TextView textViewNoNotifications;
    /**
     * This same instance backs the adapter, so it is cleared and refilled, never replaced. A new
     * list would leave the adapter showing the old rows.
     */
    private ArrayList<JSONObject> conversations = new ArrayList<>();
    private ArrayAdapter<JSONObject> adapter;

    public VirtualGymNotificationsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.notifications_list, container, false);
        prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        textViewUnread = rootView.findViewById(R.id.textViewUnread);
        textViewNoNotifications = rootView.findViewById(R.id.textViewNoNotifications);
        ListView listViewNotifications = rootView.findViewById(R.id.listViewNotifications);

        // Resource id 0 is enough because getView inflates item_notification itself.
        adapter = new ArrayAdapter<JSONObject>(getActivity(), 0, conversations) {
            @Override
            public View getView(int position, View vi, ViewGroup parent) {
                // A non-null view is a recycled row, so every field below is set again for the
                // current position.
                if (vi == null)
                    vi = LayoutInflater.from(getContext()).inflate(R.layout.item_notification, parent, false);

                JSONObject conversation = conversations.get(position);
                try {
                    ((TextView) vi.findViewById(R.id.textViewContact)).setText(conversation.getString("nomeContacto"));
                    ((TextView) vi.findViewById(R.id.textViewSubject)).setText(conversation.getString("assunto"));
                    ((TextView) vi.findViewById(R.id.textViewLastMessage)).setText(conversation.getString("mensagem"));
                    ((TextView) vi.findViewById(R.id.textViewDate)).setText(conversation.getString("data_registo"));

                    // For example naoLidas 3 shows a "3" badge, and 0 hides it.
                    int naoLidas = conversation.getInt("naoLidas");
                    TextView textViewUnreadCount = vi.findViewById(R.id.textViewUnreadCount);
                    textViewUnreadCount.setText(String.valueOf(naoLidas));
                    // Visibility is set both ways because a recycled row may carry the previous
                    // row's hidden or visible badge.
                    textViewUnreadCount.setVisibility(naoLidas > 0 ? View.VISIBLE : View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return vi;
            }
        };
        listViewNotifications.setAdapter(adapter);

        listViewNotifications.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent details = new Intent(getActivity(), VirtualGymNotificationDetails.class);
                try {
                    // If the id is missing, the exception is only logged and the details screen
                    // still opens without the extra.
                    details.putExtra("messageToRead", conversations.get(position).getString("idFuncionariosMensagens"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                startActivity(details);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        // Reloading on every resume means returning from the details screen shows messages read or
        // deleted there.
        super.onResume();
        loadNotifications();
        loadNumberOfUnread();
    }

    private void loadNotifications() {
        // currentToken is static, so it is set before each request.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get(Constants.URL_GET_ALL_NOTIFICATIONS, new RequestParams(), new AsyncHttpResponseHandler() {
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
                    if (json.getInt("successGetAllNotificationsOfEmployee") != 1) {
                        // The response may arrive after the fragment is detached; the toast needs
                        // an attached activity.
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), R.string.no_comunication_message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Clearing only after the success flag means a failed reload keeps the
                    // previous rows.
                    conversations.clear();
                    JSONArray rows = json.getJSONArray("getAllNotificationsOfEmployee");
                    for (int i = 0; i < rows.length(); i++)
                        conversations.add(rows.getJSONObject(i));
                    adapter.notifyDataSetChanged();
                    // Zero conversations shows the empty-state label in place of the list.
                    textViewNoNotifications.setVisibility(conversations.isEmpty() ? View.VISIBLE : View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), R.string.no_comunication_message, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // On network failure the list keeps what it last showed.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), R.string.no_comunication_message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void loadNumberOfUnread() {
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get(Constants.URL_GET_NUMBER_OF_NOTIFICATIONS, new RequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    // Decoding and parsing happen in one step; errors are only logged, and the
                    // header keeps its last text.
                    JSONObject json = new JSONObject(new String(response, "UTF-8"));
                    // The attached check also guards getString, which needs a context; for example
                    // a count of 5 is formatted into notifications_list_unread.
                    if (json.getInt("successGetNumberOfUnreadNotificationsOfEmployee") == 1 && getActivity() != null)
                        textViewUnread.setText(String.format(getString(R.string.notifications_list_unread), json.getInt("getNumberOfUnreadNotificationsOfEmployee")));
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // A failed count request is ignored and the header stays as it was.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            }
        });
    }
}
