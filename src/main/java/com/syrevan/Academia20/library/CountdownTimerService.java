/*
 * Runs a foreground countdown and reports it through local broadcasts. A start intent reads the
 * static seconds, label and nomeExercicio, starts a CounterClass that ticks once a second, and
 * posts an ongoing notification whose stop button sends a stop intent back to this same service.
 * Each tick writes the remaining whole seconds back into seconds, rebuilds the notification and
 * broadcasts that number. Finishing broadcasts STOPPED and vibrates. A stop intent, or destruction
 * while a timer is held, cancels the timer and broadcasts on TIME_INFO, leaving out the VALUE
 * extra when canceledOnStart is set.
 */
package com.syrevan.Academia20.library;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.syrevan.Academia20.R;

import java.util.concurrent.TimeUnit;

public class CountdownTimerService extends Service {


    /**
     * When true, the next stop broadcast from onStartCommand or onDestroy carries no VALUE extra;
     * both paths reset it to false right after reading it.
     */
    public static Boolean canceledOnStart = false;

    String NOTIFICATION_CHANNEL_ID = "Timer";
    String channelName = "Timer Service";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private CounterClass timer;
    /**
     * label, seconds and nomeExercicio are read when the service starts and on each tick, so
     * callers set them before starting it; seconds is overwritten with the remaining time on every
     * tick.
     */
    public static String label;
    public static int seconds;
    public static String nomeExercicio;
    public static String tipoPlanoTreino;
    public static String idExercicio;

    /**
     * Action of every local broadcast sent here; its VALUE extra is either the remaining seconds
     * as a string or STOPPED.
     */
    public final static String TIME_INFO = "time_info";


    NotificationChannel chan = null;


    /**
     * The notification's stop button sends this action back into onStartCommand.
     */
    String ACTION_STOP_SERVICE = "STOP";
    String ACTION_PAUSE_SERVICE  = "STOP";
    Intent stopSelf;
    PendingIntent pStopSelf;
    /**
     * Only assigned on API 26 and up, where the channel is created.
     */
    private static NotificationManager manager;

    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A stop request broadcasts, ends the service and returns before any timer or notification
        // is set up.
        if (ACTION_STOP_SERVICE.equals(intent.getAction())) {

            Intent timerInfoIntent = new Intent(TIME_INFO);

            if(!canceledOnStart) {
                timerInfoIntent.putExtra("VALUE", "STOPPED");
            }

            canceledOnStart = false;

            LocalBroadcastManager.getInstance(this).sendBroadcast(timerInfoIntent);

            stopSelf();




            // timer is the field from the previous start. On a stop arriving in a fresh process it
            // is still null here. Clearing it tells onDestroy the stop broadcast was already sent.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            return Service.START_NOT_STICKY;
        }

        // Explicit intent to this service carrying the stop action; it backs the stop button on
        // every notification this service builds.
        stopSelf = new Intent(this, CountdownTimerService.class);
        stopSelf.setAction(ACTION_STOP_SERVICE);

        // Below API 23, FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same intent
        // and request code 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pStopSelf = PendingIntent.getService(this, 0, stopSelf, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pStopSelf = PendingIntent.getService(this, 0, stopSelf, PendingIntent.FLAG_CANCEL_CURRENT);
        }



        // The total is seconds converted to milliseconds with a one-second interval, e.g. seconds
        // 30 gives 30000 ms and about one onTick per second.
        timer = new CounterClass(seconds * 1000, 1000);
        timer.start();


        // Channels exist only from API 26; on earlier versions NotificationCompat ignores the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            assert manager != null;


            manager.createNotificationChannel(chan);

        }



        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true).setSmallIcon(R.drawable.ic_gcm_small)
                .setContentTitle(nomeExercicio)
                .setContentText(String.format(getString(R.string.CountdownTimerService_1),label,seconds))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .addAction(R.drawable.stop,getString(R.string.CountdownTimerService_2),pStopSelf)
                .build();

        // Id 101 is reused by every tick and by onFinish, so later calls replace this notification
        // instead of adding new ones.
        startForeground(101, notification);

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancels first so no tick fires after the service is destroyed. A null timer means no
        // timer ran or the stop action already cancelled it and sent the stop broadcast.
        if (timer == null) {
            super.onDestroy();
            return;
        }
        timer.cancel();
        super.onDestroy();

        Intent timerInfoIntent = new Intent(TIME_INFO);
        if(!canceledOnStart) {
            timerInfoIntent.putExtra("VALUE", "STOPPED");
        }

        canceledOnStart = false;


        LocalBroadcastManager.getInstance(this).sendBroadcast(timerInfoIntent);
    }

    /**
     * Each callback rebuilds the whole notification because no builder is kept between calls.
     */
    public class CounterClass extends CountDownTimer {
        public CounterClass(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            long millis = millisUntilFinished;
            // toSeconds truncates, e.g. 29950 ms left gives 29.
            String hms = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(millis));
            Intent timerInfoIntent = new Intent(TIME_INFO);
            // Stores the remaining seconds in the shared static field so other readers of seconds
            // see the current value.
            seconds = Integer.parseInt(hms);


            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setOngoing(true)
                    .setSmallIcon(R.drawable.ic_gcm_small)
                    .setContentTitle(nomeExercicio)
                    .setContentText(String.format(getString(R.string.CountdownTimerService_1),label,Integer.parseInt(hms)))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .addAction(R.drawable.stop,getString(R.string.CountdownTimerService_2),pStopSelf)
                    .build();

            startForeground(101, notification);


            timerInfoIntent.putExtra("VALUE", hms);
            LocalBroadcastManager.getInstance(CountdownTimerService.this).sendBroadcast(timerInfoIntent);
        }

        @Override
        public void onFinish() {

            // Sends STOPPED regardless of canceledOnStart, then swaps the notification text to the
            // finished message; the service stays in the foreground until a stop action or
            // destruction.
            Intent timerInfoIntent = new Intent(TIME_INFO);
            timerInfoIntent.putExtra("VALUE", "STOPPED");

            LocalBroadcastManager.getInstance(CountdownTimerService.this).sendBroadcast(timerInfoIntent);

             NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
             Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.ic_gcm_small)
                .setContentTitle(nomeExercicio)
                .setContentText(String.format(getString(R.string.CountdownTimerService_3),label))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .addAction(R.drawable.stop,getString(R.string.CountdownTimerService_2),pStopSelf)
                .build();

                startForeground(101, notification);

                // Vibrates for 1000 ms only when the vibrator service is available.
                Vibrator vibe = (Vibrator)  getSystemService(VIBRATOR_SERVICE);
                if(vibe != null){
                    vibe.vibrate(1000);
                }
            }
    }

}
