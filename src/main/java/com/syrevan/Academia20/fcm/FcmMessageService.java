/*
 * Turns each incoming Firebase data message into a notification and, when the data holds a badge
 * value, a badge summary through FcmBadgeService. The Title and Message values are decoded first,
 * then the numeric Type chooses the texts and what a tap opens. Type 1 opens the given Url. Types
 * other than 0 and 1 open the login activity with extras for a stored message, a pre-reservation
 * or the text itself. Type 0 instead gets a tap action and a block action, aimed at MainActivity
 * or the login activity depending on which activity is in front.
 */
package com.syrevan.Academia20.fcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.syrevan.Academia20.MainActivity;
import com.syrevan.Academia20.R;
import com.syrevan.Academia20.VirtualGymLoginActivity;
import com.syrevan.Academia20.library.LayoutUtilities;

import java.util.List;
import java.util.Map;

public class FcmMessageService extends FirebaseMessagingService {

    /**
     * Fetched again for each message; only onMessageReceived uses it.
     */
    private NotificationManager mNotificationManager;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("FCM", "From: " + remoteMessage.getFrom());

        if (remoteMessage.getNotification() != null) {
            Log.d("FCM", "Notification Message Body: " + remoteMessage.getNotification().getBody());
        }

        Map<String, String> data = remoteMessage.getData();
        // Decoded in place before any other read, so the log lines, texts and intent extras below
        // all get the decoded values.
        if (data.containsKey("Title"))
            data.put("Title", LayoutUtilities.decodeFromNonLossyAscii(data.get("Title")));

        if (data.containsKey("Message"))
            data.put("Message", LayoutUtilities.decodeFromNonLossyAscii(data.get("Message")));

        if (data != null) {
            for (String key : data.keySet())
                Log.i("FCM", key + ": " + data.get(key));

            Log.i("FCM", "Message ID: " + remoteMessage.getMessageId());

            // Masking with 0xfffffff keeps the low 28 bits of the clock, so the id is never
            // negative and differs between messages posted in different milliseconds; as the
            // request code, it also gives each tap its own pending intent.
            Integer NOTIFICATION_ID = (int) (System.currentTimeMillis() & 0xfffffff);
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.logo_gym);

            // Separate from the badge channel: lights and vibration are on and badges off, leaving
            // the count to FcmBadgeService's notification.
            String CHANNEL_ID = "my_channel_01";
            NotificationChannel mChannel;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                CharSequence name = "Notificações Clube";
                String Description = "Notificações Clube";


                mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);

                mChannel.setDescription(Description);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                mChannel.setShowBadge(false);
                mNotificationManager.createNotificationChannel(mChannel);

            }

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getBaseContext(), CHANNEL_ID);

            mBuilder.setAutoCancel(true);

            mBuilder.setSmallIcon(R.drawable.ic_gcm_small);
            mBuilder.setLargeIcon(icon);


            Intent resultIntent;
            // Type must be present and numeric: parseInt throws on null or other text, and the
            // message then ends without a notification.
            if (Integer.parseInt(data.get("Type")) == 1) {
                // Type 1 opens the Url value in whatever app handles ACTION_VIEW for it.
                resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.get("Url")));

                mBuilder.setContentTitle(String.format(getString(R.string.FcmMessageService_1), "Academia20"));
                mBuilder.setContentText(data.get("Message"))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(data.get("Message")).setBigContentTitle(data.get("Title")).setSummaryText(String.format(getString(R.string.FcmMessageService_2), data.get("Professor"))));
            } else {
                // Default text for types other than 1; types 3, 4, 5 and 7 replace it below with
                // their own wording and take the title from the data.
                mBuilder.setContentText(String.format(getString(R.string.FcmMessageService_3), data.get("Professor")));

                if (Integer.parseInt(data.get("Type")) == 2)
                {
                    mBuilder.setContentTitle(String.format(getString(R.string.FcmMessageService_4), "Academia20"));
                } else if (Integer.parseInt(data.get("Type")) == 3)
                {
                    mBuilder.setContentTitle(data.get("Title"));
                    mBuilder.setContentText(String.format(getString(R.string.FcmMessageService_5), data.get("Professor")));
                }
                else if (Integer.parseInt(data.get("Type")) == 4)
                {
                    mBuilder.setContentTitle(data.get("Title"));
                    mBuilder.setContentText(String.format(getString(R.string.FcmMessageService_6), data.get("Professor")));
                }
                else if (Integer.parseInt(data.get("Type")) == 5)
                {
                    mBuilder.setContentTitle(data.get("Title"));
                    mBuilder.setContentText(String.format(getString(R.string.FcmMessageService_7), data.get("Professor")));
                }
                else if (Integer.parseInt(data.get("Type")) == 7) //PRE-RESERVA
                {
                    mBuilder.setContentTitle(data.get("Title"));
                    mBuilder.setContentText(String.format(getString(R.string.FcmMessageService_8), data.get("Professor")));
                }
                else // OUTROS
                {
                    // Type 0, type 6 and any value not listed above get this title.
                    mBuilder.setContentTitle(String.format(getString(R.string.FcmMessageService_9), "Academia20"));
                }


                // Every type but 1 opens the login activity; the extras below decide what it
                // shows.
                resultIntent = new Intent(this, VirtualGymLoginActivity.class);
                // A message id in the data, or type 7, selects the extras for reading a stored
                // message or opening a pre-reservation; otherwise the title, sender and text
                // travel in the intent itself.
                if (data.containsKey("IdFuncionariosMensagens") || Integer.parseInt(data.get("Type")) == 7) {

                    try {
                        android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
                        List<android.app.ActivityManager.RunningTaskInfo> ar = am.getRunningTasks(1);
                        String activityName = ar.get(0).topActivity.getClassName();
                        if (!(activityName.contains("VirtualGymLoginActivity")) && !(activityName.contains("Launcher"))) {
                            resultIntent = new Intent(this, VirtualGymLoginActivity.class);
                        }
                    } catch (Exception e) {

                    }

                    // Type 7 wins even when IdFuncionariosMensagens is also present.
                    if (Integer.parseInt(data.get("Type")) == 7) {
                        resultIntent.putExtra("openPreReserve", "");
                        resultIntent.putExtra("inicio", data.get("inicio"));
                        resultIntent.putExtra("duracao", data.get("duracao"));
                        resultIntent.putExtra("idTipoTarefa", data.get("idTipoTarefa"));
                        resultIntent.putExtra("messageDialog", data.get("messageDialog"));
                    } else {
                        resultIntent.putExtra("messageToRead", data.get("IdFuncionariosMensagens"));
                    }
                } else {
                    resultIntent.putExtra("Title", data.get("Title"));
                    resultIntent.putExtra("From", data.get("Professor"));
                    resultIntent.putExtra("Mensagem", data.get("Message"));
                }

                // Expanded view for every type but 1, with the sender in the summary line.
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(data.get("Message")).setBigContentTitle(data.get("Title")).setSummaryText(String.format(getString(R.string.FcmMessageService_10), data.get("Professor"))));
            }

            // Applies to the intent chosen above; type 0 builds its own intents below and sets the
            // flags on them itself.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);


            PendingIntent resultPendingIntent;
            // code = 0 é bloquear notification
            if (Integer.parseInt(data.get("Type")) != 0) {
                // From Android 12 a mutability flag is required; older versions use
                // FLAG_UPDATE_CURRENT.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    resultPendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, resultIntent, PendingIntent.FLAG_IMMUTABLE);
                    mBuilder.setContentIntent(resultPendingIntent);
                } else {
                    resultPendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(resultPendingIntent);
                }

            } else {
                Intent intentStop = null;
                Intent intentOpen = null;

                // Type 0 notifications are sent to MainActivity when the app's main screens are in
                // front, and to the login activity otherwise (also when the app has no task).
                try {
                    android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    List<android.app.ActivityManager.RunningTaskInfo> ar = am.getRunningTasks(1);
                    String activityName = ar.isEmpty() ? "" : ar.get(0).topActivity.getClassName();
                    if (!ar.isEmpty() && !(activityName.contains("VirtualGymLoginActivity")) && !(activityName.contains("VirtualGymMainLoginActivity"))) {
                        intentStop = new Intent(this, MainActivity.class);
                        intentStop.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        // Tap and block go to the same activity. The messageToReadType0 extra, 1
                        // for the tap and 2 for block, tells them apart, and only the tap carries
                        // the sender, text and title.
                        intentOpen = new Intent(this, MainActivity.class);
                        intentOpen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intentOpen.putExtra("messageToReadType0", "1");
                        intentOpen.putExtra("profNot", data.get("Professor"));
                        intentOpen.putExtra("messageNot", data.get("Message"));
                        intentOpen.putExtra("titleNot", data.get("Title"));
                        intentStop.putExtra("messageToReadType0", "2");
                    } else {
                        intentStop = new Intent(this, VirtualGymLoginActivity.class);
                        intentStop.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        intentOpen = new Intent(this, VirtualGymLoginActivity.class);
                        intentOpen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intentOpen.putExtra("messageToReadType0", "1");
                        intentOpen.putExtra("profNot", data.get("Professor"));
                        intentOpen.putExtra("messageNot", data.get("Message"));
                        intentOpen.putExtra("titleNot", data.get("Title"));
                        intentStop.putExtra("messageToReadType0", "2");
                    }
                } catch (Exception e) {
                }

                // The block action always uses request code 2 with FLAG_UPDATE_CURRENT, so every
                // block button shares one pending intent and gets the latest extras. The badge
                // notification's tap, to the same activity, has request code 1.
                PendingIntent resultPendingIntentStop = PendingIntent.getActivity(this, 2, intentStop, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                mBuilder.addAction(R.drawable.icon_not_fechar, "Bloquear Notificação", resultPendingIntentStop);
                // Maximum priority takes effect before Android O; from O on, the channel's default
                // importance governs.
                mBuilder.setPriority(Notification.PRIORITY_MAX);
                // FLAG_CANCEL_CURRENT replaces any pending intent with the same request code; with
                // the per-message id, each type 0 tap keeps its own extras.
                PendingIntent resultPendingIntentOpen = PendingIntent.getActivity(this, NOTIFICATION_ID, intentOpen, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                mBuilder.setContentIntent(resultPendingIntentOpen);
            }



            // Each message gets a new id, so these notifications stack, unlike the badge summary,
            // which replaces itself.
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());


            if (data.containsKey("badge")) {
                // Lowered by one because FcmBadgeService adds it back in its text: a badge of 3
                // gives 2 here, the summary is formatted with 3 and its number is 2. A non-numeric
                // badge throws after the message notification has been posted.
                int badge = Integer.parseInt(data.get("badge")) - 1;
                FcmBadgeService.showBadge(getApplicationContext(), badge);
            }


        }
    }

}
