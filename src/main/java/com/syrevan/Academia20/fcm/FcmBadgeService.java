/*
 * Posts a single summary notification, id 1, that states a waiting count and carries it as the
 * launcher badge number; tapping it opens the login activity. It uses its own channel with badges
 * on and lights and vibration off, created before posting on Android O and later.
 */
package com.syrevan.Academia20.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.syrevan.Academia20.R;
import com.syrevan.Academia20.VirtualGymLoginActivity;

public class FcmBadgeService {

    /**
     * The text is formatted with badge + 1 while setNumber gets badge itself; FcmMessageService
     * passes the server value minus one, so a server badge of 5 arrives as 4, the text is
     * formatted with 5 and the number is 4.
     */
    public static void showBadge(Context context, Integer badge) {

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent resultIntent = new Intent(context, VirtualGymLoginActivity.class);
        resultIntent.putExtra("messageToRead", "-1");
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Creating the channel on every call is harmless, since Android does not create a second
        // channel with an existing id.
        String CHANNEL_ID = "my_channel_02";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = "Notificações Clube 2";
            String Description = "Notificações Clube 2";

            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription(Description);
            mChannel.enableLights(false);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(false);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mChannel.setShowBadge(true);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_gym);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
        mBuilder.setAutoCancel(true);

        mBuilder.setSmallIcon(R.drawable.ic_gcm_small);
        mBuilder.setLargeIcon(icon);

        // A fixed id, so each call replaces the previous badge notification instead of adding one;
        // it is also the pending intent's request code.
        int mId = 1;

        mBuilder.setContentText(String.format(context.getString(R.string.FcmBadgeService_1), badge + 1));

        PendingIntent contentIntent;
        // From Android 12 a pending intent must state its mutability, hence FLAG_IMMUTABLE there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(context, mId, resultIntent, PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setContentIntent(contentIntent);
        } else {
            contentIntent = PendingIntent.getActivity(context, mId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(contentIntent);
        }
        mBuilder.setContentIntent(contentIntent);


        mBuilder.setNumber(badge);

        mNotificationManager.notify(mId, mBuilder.build());
    }

}
