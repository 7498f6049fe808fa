/*
 * Loads one conversation from the server by the message id in messageToRead, fills items, redraws
 * the list and only then posts the read mark. The load also stores the contact type, contact id
 * and subject, which deleteConversation later sends to identify the conversation; deleteMessage
 * sends a single message id. Both confirm with a dialog and go through postDelete, which runs a
 * callback only on a success flag of 1. Every request first copies the stored access token into
 * RestClient.currentToken. The adapter draws each message from items and, for media, starts a
 * thumbnail task and picks the download or play icon by whether the file already exists under
 * MEDIA_FOLDER.
 */
package com.syrevan.Academia20;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.ConstantsNew;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.DownloadMessageMediaToCacheTask;
import com.syrevan.Academia20.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One notification conversation: every message between the employee and one contact about one
 * subject, opened with the id of one of its messages (extra "messageToRead"). Opening it marks the
 * conversation read. A long press deletes a message; the button deletes the whole conversation.
 * A message with media shows its thumbnail and a button that downloads the file
 * (DownloadMessageMediaToCacheTask) and, once downloaded, opens it in MediaFullScreen.
 */
public class VirtualGymNotificationDetails extends CustomAppCompatActivity {

    /** Folder, under external storage, where DownloadMessageMediaToCacheTask keeps the media. */
    private static final String MEDIA_FOLDER = "FitnessApp - Gym/MessageMedia";

    /**
     * One message of the conversation; mediaType 0 none, 1 jpg, 2 mp4, 3 pdf, media being the file
     * name without extension.
     */
    public static class NotificationDetails {
        /**
         * Filled field by field from each row of the server's answer in loadConversation.
         */
        public Integer idFuncionariosMensagens;
        public String remetente;
        public String mensagem;
        public String data_registo;
        /**
         * True only when the row's enviada is 1; it sets which side the message is drawn on.
         */
        public Boolean enviada;
        public String media;
        public Integer mediaType;
    }

    private SharedPreferences prefs;
    private String messageToRead;
    private String tipoContacto;
    private Integer idContacto;
    private String assunto;
    /**
     * The adapter is built on this same list, so changing it and calling notifyDataSetChanged
     * redraws the rows.
     */
    private ArrayList<NotificationDetails> items = new ArrayList<>();
    private NotificationDetailsAdapter adapter;
    /**
     * Kept as a field so the network callbacks can dismiss it on success and on failure.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_details);

        prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        // Null when the extra is missing; it is sent unchanged as the id both to load and to mark
        // read.
        messageToRead = getIntent().getStringExtra("messageToRead");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_Notifications);

        // mkdirs creates MessageMedia and its Thumbs folder in one call. Its result is ignored, so
        // folders that already exist are fine.
        new File(Environment.getExternalStorageDirectory(), MEDIA_FOLDER + "/Thumbs").mkdirs();

        ListView listViewMessages = findViewById(R.id.listViewMessages);
        adapter = new NotificationDetailsAdapter();
        listViewMessages.setAdapter(adapter);
        listViewMessages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes items directly, which is the list the adapter shows.
                deleteMessage(items.get(position));
                return true;
            }
        });

        findViewById(R.id.buttonDeleteConversation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteConversation();
            }
        });

        loadConversation();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadConversation() {
        // Each of the two callbacks dismisses it before anything else.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.wait_please_label));

        RequestParams params = new RequestParams();
        params.put("idFuncionariosMensagens", messageToRead);

        // currentToken is a static field, so it is set from preferences right before every request
        // in this class, overwriting whatever any other screen left there.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get(Constants.URL_GET_DETAILS_NOTIFICATIONS, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressDialog.dismiss();
                String stringResponse = "";
                try {
                    // UTF-8 is always available in Java. If decoding still failed, the empty
                    // string would fail to parse and reach the same error toast.
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject json = new JSONObject(stringResponse);
                    // Any flag other than 1 leaves the title and list as they were and skips the
                    // read mark.
                    if (json.getInt("successGetAllNotificationDetails") != 1) {
                        Toast.makeText(getApplicationContext(), R.string.no_comunication_message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // deleteConversation needs these three values, so it depends on this load
                    // having succeeded.
                    tipoContacto = json.getString("tipoContacto");
                    idContacto = json.getInt("idContacto");
                    assunto = json.getString("assunto");
                    // The title switches from the generic label to the contact's name, and the
                    // subject becomes the subtitle.
                    getSupportActionBar().setTitle(json.getString("nomeContacto"));
                    getSupportActionBar().setSubtitle(assunto);

                    // Cleared before refilling so a load never appends to earlier rows.
                    items.clear();
                    JSONArray rows = json.getJSONArray("getAllNotificationDetails");
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        NotificationDetails item = new NotificationDetails();
                        item.idFuncionariosMensagens = row.getInt("idFuncionariosMensagens");
                        // An employee sender has a nickname, a client sender a member name.
                        item.remetente = row.isNull("nicknameRemetente") ? row.getString("nomeSocioRemetente") : row.getString("nicknameRemetente");
                        item.mensagem = row.getString("mensagem");
                        item.data_registo = row.getString("data_registo");
                        item.enviada = row.getInt("enviada") == 1;
                        item.media = row.getString("media");
                        // A missing key in any row ends the loop in the catch below, which shows
                        // the error toast.
                        item.mediaType = row.getInt("mediaType");
                        items.add(item);
                    }
                    adapter.notifyDataSetChanged();
                    // Sent only after every row parsed, so a conversation that failed to load is
                    // not marked read.
                    setAsRead();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.no_comunication_message, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.no_comunication_message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Marks the messages received in this conversation as read; nothing is shown either way.
     */
    private void setAsRead() {
        JSONObject jsonParams = new JSONObject();
        try {
            // Only the id the screen was opened with is sent, not the ids of the loaded rows; both
            // handlers ignore the answer.
            jsonParams.put("idFuncionariosMensagens", messageToRead);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        // The read mark goes to BASE_URL with a JSON body, unlike the load's GET with parameters.
        RestClient.postJson(this, Constants.BASE_URL, Constants.URL_NOTIFICATION_READED, entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            }
        });
    }

    private void deleteMessage(final NotificationDetails item) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.notification_details_delete)
                .setMessage(R.string.notification_details_delete_question)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        JSONObject jsonParams = new JSONObject();
                        try {
                            jsonParams.put("idFuncionariosMensagens", item.idFuncionariosMensagens);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The answer key differs from the conversation delete's, so each call
                        // names its own success key.
                        postDelete(Constants.URL_NOTIFICATION_DELETE_NOTIFICATION_MESSAGE, jsonParams, "successDeleteNotificationOfClientOrEmployee", new Runnable() {
                            @Override
                            public void run() {
                                // Removed by identity from the shared list only after the server
                                // confirms, then the list redraws.
                                items.remove(item);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private void deleteConversation() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.notification_details_delete_all)
                .setMessage(R.string.notification_details_delete_all_question)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        JSONObject jsonParams = new JSONObject();
                        try {
                            // Contact type, contact id and subject are the three values the load
                            // stored; together they name the conversation sent for deletion.
                            jsonParams.put("tipoContacto", tipoContacto);
                            jsonParams.put("idContacto", idContacto);
                            jsonParams.put("assunto", assunto);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        postDelete(Constants.URL_NOTIFICATION_DELETE_ALL_NOTIFICATION_CONVERSATION, jsonParams, "successDeleteAllNotificationOfClientOrEmployeeBySubject", new Runnable() {
                            @Override
                            public void run() {
                                // With the whole conversation gone there is nothing left to show,
                                // so the screen closes.
                                finish();
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Posts a deletion and runs deleted when the answer's success key is 1.
     */
    private void postDelete(String url, JSONObject jsonParams, final String successKey, final Runnable deleted) {
        // Unlike loadConversation, no progress dialog is shown while the deletion runs.
        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.postJson(this, Constants.BASE_URL, url, entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    // Non-JSON text or a missing key ends in the catch, and a flag other than 1
                    // falls through; both reach the error toast below.
                    if (new JSONObject(stringResponse).getInt(successKey) == 1) {
                        deleted.run();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Toast.makeText(getApplicationContext(), R.string.no_comunication_message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(getApplicationContext(), R.string.no_comunication_message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private File mediaFile(NotificationDetails item) {
        // For example, media "abc" with type 3 maps to abc.pdf under MEDIA_FOLDER. Type 1 gives
        // .jpg, and every other type, 2 included, gives .mp4.
        String extension = item.mediaType == 1 ? ".jpg" : item.mediaType == 3 ? ".pdf" : ".mp4";
        return new File(new File(Environment.getExternalStorageDirectory(), MEDIA_FOLDER), item.media + extension);
    }

    /**
     * A downloaded file opens in MediaFullScreen (one at a time), with the message as its
     * subtitle; otherwise the download starts and the button turns into "play" when it ends.
     */
    private void openMedia(int position, NotificationDetails item, ProgressBar progressBar, ImageView imageView, ImageButton imageButton) {
        // Whether the file is on disk decides between opening and downloading.
        if (mediaFile(item).exists()) {
            // The static flag lets only one MediaFullScreen open at a time; this class only clears
            // it and never sets it back.
            if (ConstantsNew.canMediaFullScreenOpen) {
                ConstantsNew.canMediaFullScreenOpen = false;
                Intent fullScreen = new Intent(this, MediaFullScreen.class);
                fullScreen.putExtra("media", item.media);
                fullScreen.putExtra("type", item.mediaType.intValue());
                // MediaFullScreen gets the file name, type and subfolder separately rather than a
                // path.
                fullScreen.putExtra("folder", "/MessageMedia");
                fullScreen.putExtra("sub", item.mensagem);
                startActivity(fullScreen);
            }
        } else {
            progressBar.setVisibility(View.VISIBLE);
            // The task gets this row's position, progress bar and picture plus the message, and
            // setImageViewStartDownload hands it the button as well.
            DownloadMessageMediaToCacheTask download = new DownloadMessageMediaToCacheTask(position, progressBar, imageView, item, this);
            download.setImageViewStartDownload(imageButton);
            download.execute();
        }
    }

    private class NotificationDetailsAdapter extends ArrayAdapter<NotificationDetails> {

        NotificationDetailsAdapter() {
            // Resource 0 is never used because getView inflates its own layout and does not call
            // super.getView.
            super(VirtualGymNotificationDetails.this, 0, items);
        }

        @Override
        public View getView(final int position, View vi, ViewGroup parent) {
            // Recycled rows are reused as they are, so every view below is set again on each call,
            // media visibility included.
            if (vi == null)
                vi = getLayoutInflater().inflate(R.layout.item_notification_details, parent, false);

            final NotificationDetails item = items.get(position);
            // Sent messages on the right, received ones on the left.
            ((LinearLayout) vi).setGravity(item.enviada ? Gravity.END : Gravity.START);
            ((TextView) vi.findViewById(R.id.textViewSender)).setText(item.remetente + " · " + item.data_registo);
            ((TextView) vi.findViewById(R.id.textViewMessage)).setText(item.mensagem);

            final ImageView imageViewMedia = vi.findViewById(R.id.imageViewMedia);
            final ProgressBar progressBarMedia = vi.findViewById(R.id.progressBarMedia);
            final ImageButton imageButtonMedia = vi.findViewById(R.id.imageButtonMedia);
            // mediaType 0 hides the whole media area; any other value shows it and wires the
            // button.
            vi.findViewById(R.id.linearLayoutMedia).setVisibility(item.mediaType == 0 ? View.GONE : View.VISIBLE);
            if (item.mediaType != 0) {
                // A new thumbnail task starts on every getView of a media row, with no progress
                // bar or position.
                DownloadMessageMediaToCacheTask thumbnail = new DownloadMessageMediaToCacheTask(null, null, imageViewMedia, item, VirtualGymNotificationDetails.this);
                thumbnail.setThumbnail(true);
                thumbnail.execute();

                // The icon is chosen when the row is drawn, from whether the file already exists.
                imageButtonMedia.setImageResource(mediaFile(item).exists() ? R.drawable.play : R.drawable.down_arrow);
                imageButtonMedia.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openMedia(position, item, progressBarMedia, imageViewMedia, imageButtonMedia);
                    }
                });
            }
            return vi;
        }
    }
}
