/*
 * Tests the hub's reservations section under Robolectric, opening it through the drawer for each
 * test and driving its screens by clicks, touch events and menu items. Helpers keep the hub and
 * the section in fields, find tabs in their RecyclerView and rows through adapters, and answer the
 * app's alerts and message dialogs. Screens that add reservations are started for result, built by
 * hand from the started intent and their result handed back to the caller. Each test checks what
 * the screen shows and also reads the server's rows afterwards, so both the display and the stored
 * data are checked.
 */
package com.syrevan.Academia20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alamkanak.weekview.CustomWeekViewGymReservations;
import com.google.gson.JsonObject;
import com.syrevan.Academia20.library.ConstantsNew;
import com.syrevan.Academia20.library.RestClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The hub's reservations section: a tab per reservation type, the room blocks of a day
 * and the people of a block, the group classes of a day and the people of a class, editing the
 * weekly classes and a class's attendance chart. Seed data of today: the exercise room (type 1,
 * 4 places) has João and Maria booked and Rita pre-booked at 09:00, a full 18:00 block with Rita
 * waiting; Spinning at 18:00 has 2 reservations, 1 online, 2 pre-reservations and Tiago waiting.
 * Graphics are native so that the week view's blocks are drawn as on a device.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReservationsTest extends AppTestBase {

    /**
     * Formatted as ISO yyyy-MM-dd, the same day format the server rows use for their date fields.
     */
    private static final String TODAY = LocalDate.now().toString();
    /**
     * Day-month-year, the date format the chart page's query string expects.
     */
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    /**
     * Set by openSection and read by the other helpers, so each test must open the section
     * (directly or through openRoom or openClasses) before using them.
     */
    private MainActivity hub;
    private VirtualGymOnlineReservActivity section;

    // ---- helpers ----

    /** The hub's reservations section, chosen in the drawer, once its tabs are shown. */
    private void openSection() {
        hub = loginToHub();
        ((ListView) hub.findViewById(R.id.listViewSections)).performItemClick(null, 2, 2);
        idle();
        section = (VirtualGymOnlineReservActivity) hub.getCurrentFragment();
        // The section's adapter field is filled only once the reservation types have arrived, so
        // this marks the tabs as ready.
        waitFor(() -> section.adapter != null);
    }

    private Object shownTab() {
        // Tab contents live in the section's child fragment manager under R.id.content; null when
        // no tab content is shown.
        return section.getChildFragmentManager().findFragmentById(R.id.content);
    }

    /** The room blocks of a reservation type's tab, once the day's blocks have arrived. */
    private CustomWeekViewGymReservations openRoom(int tab) {
        // Opens a fresh section each call, so the hub and section fields are replaced.
        openSection();
        tab(hub, tab);
        TextView live = hub.findViewById(R.id.textViewLotation);
        // The live occupancy figure is filled once the day's data has come back, which marks the
        // blocks as loaded.
        waitFor(() -> live.length() > 0);
        return hub.findViewById(R.id.weekView);
    }

    /** Taps the block that starts at the given hour of the day shown: the details it opens, loaded. */
    private VirtualGymGymReservationsBlockDetails tapBlock(int hour) {
        CustomWeekViewGymReservations week = hub.findViewById(R.id.weekView);
        // Scrolls the given hour to the top, so a point just below the header falls inside that
        // hour's block.
        week.goToHour(hour);
        // 20 pixels in from the right edge and 10 below the header text, a point inside the first
        // hour shown.
        float x = week.getWidth() - 20, y = week.getHeaderTextHeight() + 10;
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a single tap for the view's gesture
        // detector.
        week.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        week.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a tap is confirmed after the double-tap timeout
        VirtualGymGymReservationsBlockDetails block = next(hub, VirtualGymGymReservationsBlockDetails.class);
        // The details' list adapter appears only after the block's people have loaded.
        waitFor(() -> ((ListView) block.findViewById(R.id.listReserves)).getAdapter() != null);
        return block;
    }

    /** The group classes of today, as listed. */
    private ListView openClasses() {
        openSection();
        VirtualGymListClassesActivity classes = (VirtualGymListClassesActivity) shownTab();
        waitFor(() -> classes.adapter != null);
        return hub.findViewById(R.id.listHistory);
    }

    /** Today's row of the Spinning class, which runs every day at 18:00. */
    private static View spinning(ListView classes) {
        // The loop has no bound of its own: it relies on the seed listing a Spinning class today.
        for (int i = 0; ; i++)
            if (text(row(classes, i), R.id.itemTextViewTitle).equals("Spinning"))
                return row(classes, i);
    }

    /** Today's Spinning class opened: its people, loaded. */
    private VirtualGymDetailsGroupClasses_ClassesSector openSpinning() {
        spinning(openClasses()).performClick();
        VirtualGymDetailsGroupClasses_ClassesSector details = next(hub, VirtualGymDetailsGroupClasses_ClassesSector.class);
        waitFor(() -> details.adapter != null);
        return details;
    }

    private static View row(ListView list, int position) {
        // A new row view is built on each call with no view to reuse, so it shows the adapter's
        // current data; clicking it runs the listeners the adapter set on it.
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> names(Activity activity) {
        ListView list = activity.findViewById(R.id.listReserves);
        List<String> names = new ArrayList<>();
        // Names in adapter order, as shown in the list for the selected tab.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(text(row(list, i), R.id.itemTextViewNome));
        return names;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View tabView(Activity activity, int position) {
        RecyclerView tabs = activity.findViewById(R.id.listViewFilterCategories);
        // Scrolling first and idling lets the RecyclerView lay out the holder;
        // findViewHolderForAdapterPosition returns null for positions not laid out.
        tabs.scrollToPosition(position);
        idle();
        return tabs.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> tabs(Activity activity) {
        List<String> texts = new ArrayList<>();
        // The label of each tab is collected in order; the item count is read again each pass.
        for (int i = 0; i < ((RecyclerView) activity.findViewById(R.id.listViewFilterCategories)).getAdapter().getItemCount(); i++)
            texts.add(text(tabView(activity, i), R.id.textViewDesc));
        return texts;
    }

    private static void tab(Activity activity, int position) {
        tabView(activity, position).performClick();
        idle();
    }

    /** The alert shown last, once it is showing. */
    private static AlertDialog alert() {
        // Also waits for isShowing, so an alert left over from an earlier step is not answered in
        // place of the new one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String alertMessage() {
        return shadowOf(alert()).getMessage().toString();
    }

    /** Presses the positive button of the alert shown last. */
    private static void yes() {
        // Idling after the click lets the work the button starts run before the test checks its
        // result.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Presses a button of the app's own message dialog (LayoutUtilities.showMessageDialog). */
    private static void dialogButton(int index) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(R.id.linearLayoutAllButtons)).getChildAt(index).findViewById(R.id.linearLayoutBackGround).performClick();
        idle();
    }

    /**
     * The add screen that the given screen started for result, with the member found by number. It
     * is created and resumed but not shown: its layout listener invalidates the menu on every
     * layout pass, which Robolectric's looper would run without end.
     */
    private static AddReservationActivity addScreen(Activity from, String numSocio) {
        // The intent is the one the calling screen passed to startActivityForResult, so the add
        // screen gets its extras.
        AddReservationActivity add = Robolectric.buildActivity(AddReservationActivity.class, shadowOf(from).getNextStartedActivityForResult().intent)
                .create().start().resume().get();
        // null skips the member search, as for guests, which need no member.
        if (numSocio != null) {
            EditText search = add.findViewById(R.id.editTextNumSocio);
            search.setText(numSocio);
            // Enter in the number field runs the search; the wait ends when the second number
            // field shows the member found.
            search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            waitFor(() -> text(add, R.id.editTextNumSocio2).contains(numSocio));
        }
        return add;
    }

    /** Hands the add screen's result back to the screen that started it. */
    private static void returnResult(Activity from, AddReservationActivity add) {
        // The add screen's own intent identifies the request, so the caller gets its result code;
        // the data intent is empty.
        shadowOf(from).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), new Intent());
        idle();
    }

    private JsonObject roomReservation(int id) {
        return server.data().find("roomReservations", "id", id);
    }

    /** Books places in today's pool (type 4, gym 1) block at the given hour. */
    private void bookPool(int hour, int places) {
        // Inserts one confirmed-mode row per place for members 101 onwards; for example
        // bookPool(10, 6) books members 101 to 106 from TODAY 10:00:00 to 11:00:00.
        for (int n = 0; n < places; n++)
            server.data().insert("roomReservations", "id", StubServer.obj("fk_idTiposReserva", 4, "fk_idGinasio", 1, "fk_numSocio", 101 + n,
                    "modoReserva", 2, "data_reserva", String.format("%s %02d:00:00", TODAY, hour), "dataFimReserva", String.format("%s %02d:00:00", TODAY, hour + 1),
                    "data_registo", TODAY + " 07:00:00", "confirmadoPorProf", 0));
    }

    // ---- the section ----

    @Test
    public void theSectionHasATabPerReservationTypeAndReloadsForAnotherGym() {
        openSection();
        // The group classes tab comes first and is shown on opening.
        assertEquals(List.of("Aulas de grupo", "Sala de exercício", "Piscina"), tabs(hub));
        assertTrue(shownTab() instanceof VirtualGymListClassesActivity);

        tab(hub, 1);
        assertTrue(shownTab() instanceof VirtualGymGymReservationsFragment);
        waitFor(() -> text(hub, R.id.textViewMaxLotation).length() > 0);
        // Maximum occupancy of the exercise room in the first gym.
        assertEquals("Lotação máxima: 60", text(hub, R.id.textViewMaxLotation));

        // Another gym, chosen on the room's screen: the section is made again for it, on the same type.
        hub.findViewById(R.id.imageViewFilterList).performClick();
        // The filter icon opens a list of gyms; item 1 chooses the second one.
        shadowOf(alert()).clickOnItem(1);
        idle();
        // The section is made again for the other gym, so the field must be read anew.
        section = (VirtualGymOnlineReservActivity) hub.getCurrentFragment();
        waitFor(() -> section.adapter != null);
        // The second gym has no pool, so only two tabs remain and the room tab stays selected.
        assertEquals(List.of("Aulas de grupo", "Sala de exercício"), tabs(hub));
        assertTrue(shownTab() instanceof VirtualGymGymReservationsFragment);
        waitFor(() -> text(hub, R.id.textViewMaxLotation).length() > 0);
        assertEquals("Lotação máxima: 40", text(hub, R.id.textViewMaxLotation));
    }

    @Test
    public void aSectionWithNothingToShowStaysEmptyAndOneLeftIgnoresItsLateAnswer() throws Exception {
        // No reservation types and the group classes hidden: no tabs and no tab's content.
        server.on("apiCalendarAndSchedule.php", "getBlocksReservationTypes", r -> StubServer.obj("successGetBlocksReservationTypes", 1, "showClassesMobileLabel", 0));
        openSection();
        assertEquals(View.GONE, hub.findViewById(R.id.listViewFilterCategories).getVisibility());
        assertNull(shownTab());

        // Opened again and left for the clients before its request fails: no message is shown for it.
        server.on("apiCalendarAndSchedule.php", "getBlocksReservationTypes", r -> { throw new Exception("down"); });
        ListView sections = hub.findViewById(R.id.listViewSections);
        sections.performItemClick(null, 2, 2);
        // Commits the fragment change now, so the section's request is sent before the next item
        // is chosen.
        hub.getSupportFragmentManager().executePendingTransactions();
        // Position 0 replaces the section before its failing request has been answered.
        sections.performItemClick(null, 0, 0);
        hub.getSupportFragmentManager().executePendingTransactions();
        RestClient.getInstance().getThreadPool().submit(() -> { }).get(); // the answer has come
        idle();
        // The failure arrives after the section was left, so no alert may be shown for it.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // ---- room blocks ----

    @Test
    public void aDayOfRoomBlocksWithLiveOccupancyOpensABlocksPeople() {
        openRoom(1);
        // Two people are counted in the room at first.
        assertEquals("2", text(hub, R.id.textViewLotation));
        // A new entry in the gym raises the live figure by one after the refresh button.
        server.data().insert("gymEntries", "id_registoPresencas", StubServer.obj("fk_numSocio", 107, "fk_idGinasio", 1, "dataEntrada", TODAY + " 10:00:00"));
        hub.findViewById(R.id.imageViewUpdate).performClick();
        waitFor(() -> text(hub, R.id.textViewLotation).equals("3"));

        String today = text(hub, R.id.textViewData);
        hub.findViewById(R.id.nextButton).performClick();
        idle();
        // The next-day button changes the date shown and the previous-day button brings it back.
        assertFalse(today.equals(text(hub, R.id.textViewData)));
        hub.findViewById(R.id.previousButton).performClick();
        idle();
        assertEquals(today, text(hub, R.id.textViewData));

        VirtualGymGymReservationsBlockDetails block = tapBlock(9);
        assertEquals("09:00", text(block, R.id.textViewHora));
        assertEquals("10:00", text(block, R.id.textViewHoraFinal));
        // Each tab is labelled with its count; the pre-reservations tab is selected on opening.
        assertEquals(List.of("Pré-reservas (1)", "Reservas (2)", "Lista de espera (0)"), tabs(block));
        assertEquals(List.of("Rita Gonçalves"), names(block));
        tab(block, 1);
        assertEquals(List.of("João Silva", "Maria Costa"), names(block));
        ((EditText) block.findViewById(R.id.inputSearch)).setText("maria");
        // Lets the search filter run; the lowercase text still matches the member's name.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(List.of("Maria Costa"), names(block));
    }

    @Test
    public void aBlocksPeopleAreConfirmedMarkedNotifiedRemovedAndBlocked() {
        openRoom(1);
        VirtualGymGymReservationsBlockDetails block = tapBlock(9);
        ListView list = block.findViewById(R.id.listReserves);

        row(list, 0).findViewById(R.id.buttonConfirm).performClick();
        // The alert appears after the pre-reservation has already been turned into a reservation
        // on the server, mode 2.
        assertEquals("Reserva registada.", alertMessage());
        assertEquals(2, roomReservation(3).get("modoReserva").getAsInt());
        yes();
        // After the alert the reservations count rises from 2 to 3.
        waitFor(() -> tabs(block).get(1).equals("Reservas (3)"));

        tab(block, 1);
        // The checkbox marks the second reservation as confirmed by the instructor on the server.
        row(list, 1).findViewById(R.id.checkBoxGroupClasses).performClick();
        waitFor(() -> roomReservation(2).get("confirmadoPorProf").getAsInt() == 1);

        // All selected, notified in the app: the members without it are named first.
        ((CheckBox) block.findViewById(R.id.checkBoxSelectAll)).setChecked(true);
        block.findViewById(R.id.imageViewSendNotification).performClick();
        // Button 2 of the message dialog chooses notifying in the app.
        dialogButton(2);
        // Member 102 has no app, so the alert names that number before going on.
        assertTrue(alertMessage().contains("102"));
        yes();
        assertEquals(VirtualGymNotificationSendNew.class.getName(), shadowOf(block).getNextStartedActivity().getComponent().getClassName());
        // The members who can be notified are passed to the send screen through shared preferences
        // as a JSON array.
        assertEquals("[101,107]", block.getSharedPreferences("com.ovg_manager", 0).getString("arrayOfClientOrEmployee", ""));
        // By SMS, which needs no permission to call: the messaging app opens.
        shadowOf(block).clickMenuItem(R.id.sendSms);
        Intent sms = shadowOf(block).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms", sms.getScheme());

        // Removing the second reservation asks first and then deletes it from the server.
        row(list, 1).findViewById(R.id.buttonRemove).performClick();
        yes();
        waitFor(() -> names(block).equals(List.of("João Silva", "Rita Gonçalves")));
        assertNull(roomReservation(2));

        row(list, 0).findViewById(R.id.buttonBlock).performClick();
        // Option 0 of the block list blocks pre-reservations for 7 days from today.
        shadowOf(alert()).clickOnItem(0);
        waitFor(() -> row(list, 0).findViewById(R.id.buttonUnBlock).getVisibility() == View.VISIBLE);
        assertEquals(LocalDate.now().plusDays(7).toString(), server.data().find("memberBlocks", "fk_numSocio", 101).get("dataBloqueioPreReservasMobile").getAsString());
        // Unblocking deletes the member's block row and swaps the button back.
        row(list, 0).findViewById(R.id.buttonUnBlock).performClick();
        waitFor(() -> row(list, 0).findViewById(R.id.buttonBlock).getVisibility() == View.VISIBLE);
        assertNull(server.data().find("memberBlocks", "fk_numSocio", 101));

        // Back on the day, which is told to load the block's day again.
        block.onBackPressed();
        assertEquals(ConstantsNew.OPEN_BLOCK_DETAILS_RELOAD, shadowOf(block).getResultCode());
    }

    @Test
    public void aBlockTakesReservationsUntilFullThenItsWaitingListDoes() {
        openRoom(1);
        VirtualGymGymReservationsBlockDetails block = tapBlock(9);
        tab(block, 1);
        shadowOf(block).clickMenuItem(R.id.itemAdd);
        // Member 103 is found by number and booked on the 09:00 block, which still has places.
        AddReservationActivity add = addScreen(block, "103");
        add.findViewById(R.id.buttonAddReservation).performClick();
        assertEquals("Reserva registada.", alertMessage());
        yes();
        returnResult(block, add);
        // The returned result makes the block reload its people, which now include the new member.
        waitFor(() -> names(block).contains("Pedro Almeida"));
        assertEquals(1, server.data().where("roomReservations", "fk_numSocio", 103).size());
        block.onBackPressed();

        // 18:00 has its 4 places taken: another member is refused.
        VirtualGymGymReservationsBlockDetails full = tapBlock(18);
        tab(full, 1);
        shadowOf(full).clickMenuItem(R.id.itemAdd);
        AddReservationActivity refused = addScreen(full, "104");
        refused.findViewById(R.id.buttonAddReservation).performClick();
        assertEquals("Não há lugares livres neste horário.", alertMessage());
        yes();
        // After a refusal the add screen stays open and nothing is stored.
        assertFalse(refused.isFinishing());
        assertTrue(server.data().where("roomReservations", "fk_numSocio", 104).isEmpty());

        // Sofia goes on its waiting list instead, and Rita, who was waiting, is removed from it.
        tab(full, 2);
        shadowOf(full).clickMenuItem(R.id.itemAdd);
        AddReservationActivity waiting = addScreen(full, "104");
        waiting.findViewById(R.id.buttonAddReservation).performClick();
        // Adding on the waiting list tab puts the member on that block's waiting list.
        yes();
        returnResult(full, waiting);
        waitFor(() -> names(full).equals(List.of("Rita Gonçalves", "Sofia Martins")));
        // Removes the first waiting row, the member who was already waiting, leaving only member
        // 104.
        row(full.findViewById(R.id.listReserves), 0).findViewById(R.id.buttonRemove).performClick();
        yes();
        waitFor(() -> tabs(full).get(2).equals("Lista de espera (1)"));
        assertEquals(1, server.data().rows("roomWaitingList").size());
        assertEquals(104, server.data().rows("roomWaitingList").get(0).get("fk_numSocio").getAsInt());
    }

    @Test
    public void blocksAreColouredByOccupancyAndEntriesAreNotRemovable() {
        // Six and eight places booked in the pool at 10:00 and 11:00, and none at 12:00.
        bookPool(10, 6);
        bookPool(11, 8);
        CustomWeekViewGymReservations week = openRoom(2);
        // The pool's threshold is 0.75 of 8 places: 6 taken is "medium", 8 is full, none is free.
        int[] colours = {hub.getColor(R.color.gym_reservation_state_2), hub.getColor(R.color.gym_reservation_state_3), hub.getColor(R.color.gym_reservation_state_1)};
        for (int hour = 10; hour <= 12; hour++) {
            week.goToHour(hour);
            Bitmap shown = Bitmap.createBitmap(week.getWidth(), week.getHeight(), Bitmap.Config.ARGB_8888);
            week.draw(new Canvas(shown));
            // The pixel is 20 in from the right and 25 below the header, inside the block of the
            // hour scrolled to the top.
            assertEquals("block at " + hour, colours[hour - 10], shown.getPixel(week.getWidth() - 20, week.getHeaderTextHeight() + 25));
        }

        // At 09:00 Sofia came in without a reservation: she can be notified, not removed.
        VirtualGymGymReservationsBlockDetails block = tapBlock(9);
        // For this block the third tab lists gym entries without a reservation instead of a
        // waiting list.
        assertEquals("Entradas sem reserva (1)", tabs(block).get(2));
        tab(block, 2);
        ((CheckBox) block.findViewById(R.id.checkBoxSelectAll)).setChecked(true);
        assertEquals(View.VISIBLE, block.findViewById(R.id.imageViewSendNotification).getVisibility());
        // With all rows of that tab selected, they can be notified but the remove-all icon is
        // hidden.
        assertEquals(View.GONE, block.findViewById(R.id.imageViewRemoveAll).getVisibility());
    }

    // ---- group classes ----

    @Test
    public void aClassOfTheDayHasItsPeopleMarkedRemovedAndBlocked() {
        ListView classes = openClasses();
        // Reservations over places for today's class.
        assertEquals("2/6", text(spinning(classes), R.id.itemTextViewSequence));
        spinning(classes).performClick();
        VirtualGymDetailsGroupClasses_ClassesSector details = next(hub, VirtualGymDetailsGroupClasses_ClassesSector.class);
        waitFor(() -> details.adapter != null);
        assertEquals(List.of("Pré-reservas (2)", "Reservas (2)", "Online (1)", "Lista de espera (1)"), tabs(details));
        // The pre-reservations tab is selected first and lists both pre-reservations.
        assertEquals(List.of("João Silva", "Rita Gonçalves"), names(details));

        tab(details, 1);
        ListView list = details.findViewById(R.id.listReserves);
        row(list, 0).findViewById(R.id.checkBoxGroupClasses).performClick();
        // Ticking the first reservation sets the class reservation's confirmed flag, the field
        // spelled confirmadPorProf.
        waitFor(() -> server.data().find("groupClassReservations", "idReservasAtividadesGrupo", 1).get("confirmadPorProf").getAsInt() == 1);

        row(list, 1).findViewById(R.id.buttonRemove).performClick();
        yes();
        waitFor(() -> server.data().find("groupClassReservations", "idReservasAtividadesGrupo", 2) == null);
        assertEquals(List.of("João Silva"), names(details));
        // The reservations counter drops to 1 after the removal.
        assertEquals("1", text(details, R.id.textViewTypeHistory2));

        row(list, 0).findViewById(R.id.buttonBlock).performClick();
        // Option 1 of the block list blocks pre-reservations for 15 days.
        shadowOf(alert()).clickOnItem(1);
        waitFor(() -> server.data().find("memberBlocks", "fk_numSocio", 101) != null);
        assertEquals(LocalDate.now().plusDays(15).toString(), server.data().find("memberBlocks", "fk_numSocio", 101).get("dataBloqueioPreReservasMobile").getAsString());
    }

    @Test
    public void aClassConfirmsAPreReservationAndTakesReservationsUntilFull() {
        VirtualGymDetailsGroupClasses_ClassesSector details = openSpinning();
        row(details.findViewById(R.id.listReserves), 1).findViewById(R.id.buttonConfirm).performClick();
        // Button 0 of the message dialog confirms the second pre-reservation.
        dialogButton(0);
        waitFor(() -> shadowOf(details).peekNextStartedActivity() != null);
        // Confirmed: the screen opens again, on the reservations.
        VirtualGymDetailsGroupClasses_ClassesSector again = next(details, VirtualGymDetailsGroupClasses_ClassesSector.class);
        waitFor(() -> again.adapter != null);
        assertEquals(List.of("João Silva", "Maria Costa", "Rita Gonçalves"), names(again));

        shadowOf(again).clickMenuItem(R.id.itemAdd);
        // Member 105 is the one on the class's waiting list; booking moves him off it.
        AddReservationActivity add = addScreen(again, "105");
        add.findViewById(R.id.buttonAddReservation).performClick();
        waitFor(add::isFinishing);
        returnResult(again, add);
        waitFor(() -> names(again).contains("Tiago Ferreira"));
        assertTrue(server.data().where("groupClassWaitingList", "fk_numSocio", 105).isEmpty());

        // Two guests fill the class's 6 places; a seventh reservation is refused.
        shadowOf(again).clickMenuItem(R.id.itemAddMultipleGuest);
        AddReservationActivity guests = addScreen(again, null);
        ((EditText) guests.findViewById(R.id.editTextCount)).setText("2");
        guests.findViewById(R.id.buttonAddReservation).performClick();
        waitFor(guests::isFinishing);
        returnResult(again, guests);
        shadowOf(again).clickMenuItem(R.id.itemAdd);
        AddReservationActivity refused = addScreen(again, "108");
        refused.findViewById(R.id.buttonAddReservation).performClick();
        // The seventh reservation is refused and the add screen stays open.
        assertEquals("A aula está lotada.", alertMessage());
        assertFalse(refused.isFinishing());
        assertTrue(server.data().where("groupClassReservations", "fk_numSocio", 108).isEmpty());
    }

    @Test
    public void markAllOffersTheOtherStateAndTheWaitingListCountsARemoval() {
        VirtualGymDetailsGroupClasses_ClassesSector details = openSpinning();
        ListView list = details.findViewById(R.id.listReserves);
        // Both reservations selected, then each marked present: the icon now offers "absent".
        tab(details, 1);
        ((CheckBox) details.findViewById(R.id.checkBoxSelectAll)).setChecked(true);
        row(list, 0).findViewById(R.id.checkBoxGroupClasses).performClick();
        row(list, 1).findViewById(R.id.checkBoxGroupClasses).performClick();
        // With every selected reservation already present, the check-all icon shows the
        // checkReserves_4 message instead of marking them.
        details.findViewById(R.id.imageViewCheckAllAsPresent).performClick();
        assertEquals(details.getString(R.string.checkReserves_4), alertMessage());
        alert().dismiss();

        tab(details, 3);
        row(list, 0).findViewById(R.id.buttonRemove).performClick();
        yes();
        // Removing the only waiting member empties the waiting list on the server.
        waitFor(() -> server.data().rows("groupClassWaitingList").isEmpty());
        assertEquals("Lista de espera (0)", tabs(details).get(3));
        // The counter shown with the waiting list tab falls to 0.
        assertEquals("0", text(details, R.id.textViewTypeHistory2));
        assertTrue(names(details).isEmpty());
    }

    @Test
    public void aWeeklyClassIsEditedClonedAndCreated() {
        ListView classes = openClasses();
        spinning(classes).findViewById(R.id.imageViewEditClass).performClick();
        VirtualGymEditGroupClassConfiguration edit = next(hub, VirtualGymEditGroupClassConfiguration.class);
        EditText places = edit.findViewById(R.id.editTextLotacaoTotal);
        waitFor(() -> places.length() > 0);
        assertEquals("6", places.getText().toString());
        // Changing total places from 6 to 8 and saving writes the class's week row.
        places.setText("8");
        edit.findViewById(R.id.buttonSaveClassData).performClick();
        waitFor(edit::isFinishing);
        assertEquals(8, server.data().find("groupClassWeeks", "idFuncionariosAtividadesGrupoSemana", 1).get("lotacaoTotal").getAsInt());

        // New classes are appended after the existing rows, so the clone is read at index before.
        int before = server.data().rows("groupClasses").size();
        spinning(classes).findViewById(R.id.imageViewCloneClass).performClick();
        // Button 0 of the clone dialog opens the edit screen filled from the class.
        dialogButton(0);
        VirtualGymEditGroupClassConfiguration clone = next(hub, VirtualGymEditGroupClassConfiguration.class);
        waitFor(() -> ((TextView) clone.findViewById(R.id.buttonActivity)).length() > 0);
        // The clone menu item asks again; button 0 confirms before saving.
        shadowOf(clone).clickMenuItem(R.id.clonar_aula);
        dialogButton(0);
        clone.findViewById(R.id.buttonSaveClassData).performClick();
        waitFor(clone::isFinishing);
        JsonObject cloned = server.data().rows("groupClasses").get(before);
        assertEquals(3, cloned.get("fk_idAtividadeGrupo").getAsInt());
        assertEquals("18:00:00", cloned.get("hora").getAsString());

        shadowOf(hub).clickMenuItem(R.id.calendar_add);
        VirtualGymEditGroupClassConfiguration create = next(hub, VirtualGymEditGroupClassConfiguration.class);
        waitFor(() -> ((TextView) create.findViewById(R.id.buttonActivity)).length() > 0);
        create.findViewById(R.id.buttonActivity).performClick();
        // Item 3 of the activity list is activity id 4.
        shadowOf(alert()).clickOnItem(3);
        ((EditText) create.findViewById(R.id.editTextDuracao)).setText("60");
        ((EditText) create.findViewById(R.id.editTextLotacaoTotal)).setText("10");
        create.findViewById(R.id.buttonSaveClassData).performClick();
        waitFor(create::isFinishing);
        // The created class is appended right after the clone.
        JsonObject created = server.data().rows("groupClasses").get(before + 1);
        assertEquals(4, created.get("fk_idAtividadeGrupo").getAsInt());
        assertEquals(60, created.get("duracao").getAsInt());
        assertEquals(10, created.get("lotacaoTotal").getAsInt());
    }

    @Test
    public void theAttendanceChartOfAClassAndOfOneWithoutHistory() {
        ListView classes = openClasses();
        spinning(classes).findViewById(R.id.itemImageViewFavoritos).performClick();
        VirtualGymChartsEvolutionGroupClassesActivity chart = next(hub, VirtualGymChartsEvolutionGroupClassesActivity.class);
        WebView page = chart.findViewById(R.id.chartview);
        // The chart is a web page whose address is built from the class and a date range.
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        // Spinning was booked today and 7 and 14 days ago; the range starts at the first of those in this month.
        LocalDate start = LocalDate.now();
        while (start.minusDays(7).getMonth() == LocalDate.now().getMonth() && start.isAfter(LocalDate.now().minusDays(14)))
            start = start.minusDays(7);
        int id = server.data().find("groupClassReservations", "idReservasAtividadesGrupo", 1).get("fk_id_funcionariosAtividadesGrupo").getAsInt();
        assertEquals(server.baseUrl() + "charts/groupClasses/historyAssiduityMobile.php?fk_idFuncionariosAtividadesGrupo=" + id
                + "&data_inicio=" + start.format(DMY) + "&data_fim=" + LocalDate.now().format(DMY) + "&blackBackground=1", shadowOf(page).getLastLoadedUrl());

        // Once its reservations are gone the class has no history: the screen says so instead of waiting.
        server.data().delete("groupClassReservations", "fk_id_funcionariosAtividadesGrupo", id);
        server.data().delete("groupClassPreReservations", "fk_id_funcionariosAtividadesGrupo", id);
        spinning(classes).findViewById(R.id.itemImageViewFavoritos).performClick();
        VirtualGymChartsEvolutionGroupClassesActivity none = next(hub, VirtualGymChartsEvolutionGroupClassesActivity.class);
        // Waits until the progress dialog has closed, meaning the history request has been
        // answered.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Data inicial: Selecionar", text(none, R.id.bt_dataInicio));
        none.findViewById(R.id.bt_dataFim).performClick();
        // With no start date chosen, tapping the end date shows a toast instead of picking a date.
        assertEquals(none.getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_1), ShadowToast.getTextOfLatestToast());
    }
}
