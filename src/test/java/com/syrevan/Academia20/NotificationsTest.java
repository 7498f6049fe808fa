/*
 * Drives push handling and the hub's notifications section under Robolectric. Each push test
 * builds a message intent from key/value pairs, runs FcmMessageService once, then reads the Intent
 * saved in a posted notification's PendingIntent to see where a tap would go. Taps aimed at
 * VirtualGymLoginActivity are played through that activity, which logs in and starts MainActivity,
 * so a test can check which fragment or detail screen the hub ends on. Section tests read the
 * server's data from AppTestBase afterwards to check that reads and deletions reached it.
 */
package com.syrevan.Academia20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.syrevan.Academia20.fcm.FcmMessageService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;

/** Push notifications (FcmMessageService, FcmBadgeService) and the hub's notifications section. */
public class NotificationsTest extends AppTestBase {

    /**
     * Looked up from the current Robolectric application on each call rather than kept in a field,
     * since Robolectric gives each test its own application.
     */
    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Delivers a push with this data as the Firebase stand-in does; the notification posted for it (not the badge's). */
    private static Notification push(String... data) {
        Intent message = new Intent();
        // Arguments are read as alternating key and value, so data must hold an even count; an odd
        // count makes data[i + 1] run past the end.
        for (int i = 0; i < data.length; i += 2) message.putExtra(data[i], data[i + 1]);
        // Clears earlier notifications so the search below can only find ones posted for this
        // message; otherwise a notification left by an earlier push in the same test could match
        // first.
        notificationManager().cancelAll();
        // The search right after this relies on the service posting its notifications during
        // create and startCommand, with flags 0 and start id 1.
        Robolectric.buildService(FcmMessageService.class, message).create().startCommand(0, 1);
        // The channel check is what separates the message's own notification from the badge
        // notification, which tests read by its id, 1.
        for (Notification n : shadowOf(notificationManager()).getAllNotifications())
            if (n.getChannelId().equals("my_channel_01")) return n;
        // Reached when nothing was posted on that channel, for example when the service dropped
        // the message.
        throw new AssertionError("no notification");
    }

    private static Intent tap(PendingIntent pendingIntent) {
        // Nothing is sent: the Intent the PendingIntent wraps is returned as-is, so tests can
        // inspect its component, action and extras.
        return shadowOf(pendingIntent).getSavedIntent();
    }

    /** A tap that lands in the login activity, which logs in with the stored credentials: the hub it opens. */
    private static MainActivity land(Intent tap) {
        // Fails at once if the tap targets any other activity, so later steps never run against
        // the wrong screen.
        assertEquals(VirtualGymLoginActivity.class.getName(), tap.getComponent().getClassName());
        // setup() runs create, start and resume with the tap as the launch intent, so the login
        // activity sees the tap's extras.
        VirtualGymLoginActivity login = Robolectric.buildActivity(VirtualGymLoginActivity.class, tap).setup().get();
        // The login finishes asynchronously; waits until the activity has queued the start of the
        // hub.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return next(login, MainActivity.class);
    }

    /** The hub's notifications section, chosen in the drawer, once its list has loaded. */
    private static ListView notificationsSection(MainActivity hub) {
        ListView sections = hub.findViewById(R.id.listViewSections);
        sections.performItemClick(null, 5, 5);
        // Runs the pending fragment transaction so getCurrentFragment below returns the
        // notifications fragment, not the previous one.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = hub.getCurrentFragment().getView().findViewById(R.id.listViewNotifications);
        // The list loads from the server; a section with no notifications keeps this wait from
        // passing.
        waitFor(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The last support-library AlertDialog shown (progress dialogs come and go around it). */
    private static AlertDialog alertDialog() {
        AlertDialog last = null;
        // Walks every shown dialog in list order and keeps the last AlertDialog; returns null if
        // none was shown, so confirm() would fail with a null pointer.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof AlertDialog) last = (AlertDialog) d;
        return last;
    }

    private static void confirm() {
        alertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void messagePushOpensItsConversationAndTheBadgeTheSection() {
        loginToHub();
        // Type 3 names a conversation by IdFuncionariosMensagens, and the badge value 5 makes the
        // service post a second, badge notification as well.
        Notification n = push("Type", "3", "Title", "Reunião de equipa", "Message", "A reunião passa para as 14h.",
                "Professor", "Bruno", "IdFuncionariosMensagens", "3", "badge", "5");
        assertEquals("Reunião de equipa", n.extras.getString(Notification.EXTRA_TITLE));

        MainActivity hub = land(tap(n.contentIntent));
        // The hub, started by the login with the tap's extras, opens the conversation's detail
        // screen by itself.
        VirtualGymNotificationDetails details = next(hub, VirtualGymNotificationDetails.class);
        ListView messages = details.findViewById(R.id.listViewMessages);
        waitFor(() -> messages.getAdapter().getCount() == 1);
        assertEquals("A reunião passa para as 14h.", text(messages.getAdapter().getView(0, null, messages), R.id.textViewMessage));

        // The badge notification is read by id 1, not by channel as push() does.
        Notification badge = shadowOf(notificationManager()).getNotification(1);
        assertEquals("Tem 5 notificações por ler", badge.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the badge also goes through the login, but the hub then shows the notifications
        // fragment instead of a conversation.
        assertTrue(land(tap(badge.contentIntent)).getCurrentFragment() instanceof VirtualGymNotificationsFragment);
    }

    @Test
    public void urlPreReservationAndOtherPushesOpenTheirScreens() {
        loginToHub();
        // Type 1 with a Url builds an ACTION_VIEW intent on that address rather than an app
        // screen, so it is not passed through land().
        Intent url = tap(push("Type", "1", "Title", "Horário", "Message", "Novo horário", "Professor", "Ana",
                "Url", "https://gym.example/horario").contentIntent);
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals("https://gym.example/horario", url.getDataString());

        // Type 2 hands the message text on as the "Mensagem" extra and lands the hub on the users
        // list.
        Intent other = tap(push("Type", "2", "Title", "Aviso", "Message", "Ginásio fechado amanhã", "Professor", "Ana").contentIntent);
        assertEquals("Ginásio fechado amanhã", other.getStringExtra("Mensagem"));
        assertEquals(VirtualGymListUsersActivity.class, land(other).getCurrentFragment().getClass());

        // Type 7 carries the pre-reservation's start, duration, task type and dialog text as
        // strings.
        Notification preReserve = push("Type", "7", "Title", "Pré-reserva", "Message", "Pedido de sessão", "Professor", "Carla",
                "inicio", "2030-01-07 10:00:00", "duracao", "60", "idTipoTarefa", "3", "messageDialog", "Aceita a sessão?");
        MainActivity hub = land(tap(preReserve.contentIntent));
        assertTrue(hub.getCurrentFragment() instanceof VirtualGymCheckPtAvailability);
        assertEquals(hub.getString(R.string.title_pt_availability), hub.getSupportActionBar().getTitle().toString());
        // The reservations list is started by the hub after it shows the availability fragment, so
        // its start is waited for.
        waitFor(() -> shadowOf(hub).peekNextStartedActivity() != null);
        Intent reservations = shadowOf(hub).getNextStartedActivity();
        assertEquals(VirtualGymPTListOfReservationsActivity.class.getName(), reservations.getComponent().getClassName());
        assertEquals("2030-01-07 10:00:00", reservations.getStringExtra("dataInicio"));
        // The string extras are turned into ints on the way: "duracao" "60" becomes 60 and
        // "idTipoTarefa" "3" becomes "fk_idTipoTarefa" 3.
        assertEquals(60, reservations.getIntExtra("duracao", 0));
        assertEquals(3, reservations.getIntExtra("fk_idTipoTarefa", 0));
        assertEquals("Aceita a sessão?", reservations.getStringExtra("messageDialog"));
    }

    @Test
    public void typeZeroPushHasBlockAndOpenAndShowsTheMessage() {
        MainActivity front = loginToHub();
        // The app has no task: both actions go through the login activity.
        Notification n = push("Type", "0", "Title", "Aula cancelada", "Message", "A aula das 19h foi cancelada.", "Professor", "Ana");
        // The block action carries "2" under messageToReadType0, which tells it apart from the
        // open tap.
        assertEquals("2", tap(n.actions[0].actionIntent).getStringExtra("messageToReadType0"));
        // The content PendingIntent must be created immutable.
        assertTrue(shadowOf(n.contentIntent).isImmutable());
        land(tap(n.contentIntent));
        assertEquals("A aula das 19h foi cancelada.", ((TextView) alertDialog().findViewById(android.R.id.message)).getText().toString());

        // The hub in front: the tap goes to it.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(front, MainActivity.class);
        // Makes the activity manager report MainActivity on top of the running task, which routes
        // the next type 0 tap straight to the hub with messageToReadType0 "1".
        shadowOf((ActivityManager) front.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        Intent open = tap(push("Type", "0", "Title", "Aula", "Message", "Texto", "Professor", "Ana").contentIntent);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1", open.getStringExtra("messageToReadType0"));
    }

    @Test
    public void typeZeroPushWithTheLauncherInFrontGoesThroughTheLogin() {
        VirtualGymMainLoginActivity launcher = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(launcher, VirtualGymMainLoginActivity.class);
        // Here the launcher activity, not the hub, is on top, so the tap still goes through the
        // login.
        shadowOf((ActivityManager) launcher.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        Notification n = push("Type", "0", "Title", "Aula", "Message", "Texto", "Professor", "Ana", "badge", "5");
        assertEquals(VirtualGymLoginActivity.class.getName(), tap(n.contentIntent).getComponent().getClassName());
        // The badge's tap and the block button, both to the login activity, keep their own extras.
        assertEquals("-1", tap(shadowOf(notificationManager()).getNotification(1).contentIntent).getStringExtra("messageToRead"));
        assertEquals("2", tap(n.actions[0].actionIntent).getStringExtra("messageToReadType0"));
    }

    @Test
    public void sectionListsOpensMarksReadAndDeletes() {
        MainActivity hub = loginToHub();
        ListView list = notificationsSection(hub);
        // The seed holds two conversations; the second row's unread counter shows 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Bruno", text(list.getAdapter().getView(0, null, list), R.id.textViewContact));
        View clientRow = list.getAdapter().getView(1, null, list);
        assertEquals("Horário", text(clientRow, R.id.textViewSubject));
        assertEquals("1", text(clientRow, R.id.textViewUnreadCount));

        list.performItemClick(null, 1, 1);
        VirtualGymNotificationDetails details = next(hub, VirtualGymNotificationDetails.class);
        ListView messages = details.findViewById(R.id.listViewMessages);
        // Opening a conversation marks its message read on the server by setting "lida" to 1.
        waitFor(() -> server.data().find("notifications", "idFuncionariosMensagens", 1).get("lida").getAsInt() == 1);
        assertEquals(2, messages.getAdapter().getCount());

        // A long press on a message asks to delete it; the positive button removes it from the
        // list and the server.
        messages.getOnItemLongClickListener().onItemLongClick(messages, null, 0, 0);
        confirm();
        waitFor(() -> messages.getAdapter().getCount() == 1);
        assertNull(server.data().find("notifications", "idFuncionariosMensagens", 1));

        // Deleting the whole conversation removes its remaining message and finishes the detail
        // screen.
        click(details, R.id.buttonDeleteConversation);
        confirm();
        waitFor(details::isFinishing);
        assertNull(server.data().find("notifications", "idFuncionariosMensagens", 2));
    }

    @Test
    public void messageMediaDownloadedOpensFullScreen() throws Exception {
        JsonObject message = server.data().find("notifications", "idFuncionariosMensagens", 3);
        // Message 3 is given a picture before login, so the section and the conversation load it
        // with media.
        message.addProperty("media", "planta");
        message.addProperty("mediaType", 1);
        // The file as DownloadMessageMediaToCacheTask leaves it: a landscape picture.
        File folder = new File(Environment.getExternalStorageDirectory(), "FitnessApp - Gym/MessageMedia");
        folder.mkdirs();
        // The picture is 40 wide by 20 high, wider than tall, which makes the full-screen view ask
        // for landscape.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", new File(folder, "planta.jpg"));

        MainActivity hub = loginToHub();
        notificationsSection(hub).performItemClick(null, 0, 0);
        VirtualGymNotificationDetails details = next(hub, VirtualGymNotificationDetails.class);
        ListView messages = details.findViewById(R.id.listViewMessages);
        waitFor(() -> messages.getAdapter().getCount() == 1);
        messages.getAdapter().getView(0, null, messages).findViewById(R.id.imageButtonMedia).performClick();
        MediaFullScreen fullScreen = next(details, MediaFullScreen.class);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, fullScreen.getRequestedOrientation());
    }
}
