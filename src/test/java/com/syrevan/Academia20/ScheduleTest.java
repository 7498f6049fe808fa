/*
 * Robolectric tests that drive the hub's schedule section (a week view of tasks, availabilities,
 * blocks and rooms) and its PT availability section through views, menus and dialogs, then check
 * what the views show and what reaches the server's data store. Each test seeds records with task,
 * request or availability, opens a section through the login helpers, then acts by touches, menu
 * clicks and dialog answers. Loads answer asynchronously, so results are polled with waitFor. The
 * helpers share hub, calendar and started, so a section must be opened before events or touch are
 * used, and started must hold an intent before back runs.
 */
package com.syrevan.Academia20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.alamkanak.weekview.WeekViewLoader;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stubserver.Store;
import stubserver.StubServer;

/** The schedule (week calendar, availabilities and blocks) and the PT availability sections of the hub. */
public class ScheduleTest extends AppTestBase {

    /**
     * Formats LocalDateTime values as the server's "yyyy-MM-dd HH:mm:ss" strings, used for task
     * end times and request activation times.
     */
    private static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Set by loginToHub in each test; menu clicks, drawer choices and the started-activity checks
     * all go through it, so a test must log in before using them.
     */
    private MainActivity hub;
    /**
     * Set by openCalendar, or directly when a test reaches the schedule some other way; events,
     * touch and open read it.
     */
    private VirtualGymCalendarActivity calendar;
    /**
     * Intent of the last activity built by started, or one set by hand; back passes it to
     * receiveResult so the result reaches the hub under the request that launched the screen.
     */
    private Intent started;

    /** Logs in and picks the schedule in the hub's drawer, once the week has loaded. */
    private void openCalendar(String user, String password) {
        hub = loginToHub(user, password);
        // Position 3 of the drawer list is the schedule; waiting for a non-empty week keeps later
        // event lookups from racing the first load.
        section(3);
        calendar = (VirtualGymCalendarActivity) hub.getCurrentFragment();
        waitFor(() -> !events(0).isEmpty());
    }

    /** The events the week view gets from its loader for the week of its first visible day (0) or the week after (1). */
    private List<WeekViewEvent> events(int week) {
        // The loader is asked directly rather than read from what is drawn, so a week can be
        // checked without scrolling to it.
        WeekViewLoader loader = calendar.mWeekViewLoader;
        // The first visible day is turned into the loader's period index and the offset added: if
        // that day falls in period p, events(1) asks for p+1. The second argument is true only for
        // the current week. The result is a new list, so a snapshot such as week in the first test
        // keeps its size after a reload.
        return new ArrayList<>(loader.onLoad((int) loader.toWeekViewPeriodIndex(calendar.mWeekView.getFirstVisibleDay()) + week, week == 0));
    }

    private WeekViewEvent event(int week, long id) {
        // Each call reloads the week through events; a null result is what tests wait for after a
        // deletion.
        for (WeekViewEvent e : events(week)) if (e.getId() == id) return e;
        return null;
    }

    /** Whether the week (0 the first visible day's, 1 the next) has an event of that type starting then ("yyyy-MM-dd HH:mm"). */
    private boolean shows(int week, String type, String start) {
        // Matches on the "type" detail and on the start formatted to the minute, so shows(1, "AG",
        // "2029-03-05 09:00") holds for a 09:00:00 availability on that day when it lies in the
        // following week.
        for (WeekViewEvent e : events(week))
            if (e.getTaskDetails().get("type").equals(type) && new SimpleDateFormat("yyyy-MM-dd HH:mm").format(e.getStartTime().getTime()).equals(start)) return true;
        return false;
    }

    /** Menu "go to" and the day chosen in its date picker. */
    private void goTo(String day) {
        // ISO date such as "2029-03-02"; a malformed day throws before any menu is touched.
        LocalDate d = LocalDate.parse(day);
        shadowOf(hub).clickMenuItem(R.id.action_GoTo);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        picker.findViewById(R.id.date_time_set).performClick();
        // Lets the week view move to the chosen day before the caller reads events.
        idle();
    }

    /** A finger on the week view at (x, y), lifted after the given time, then left until a tap is confirmed. */
    private void touch(float x, float y, long millis) {
        touch(calendar.mWeekView, x, y, millis);
    }

    /**
     * Down and up share the same downTime so the view sees one gesture; the test passes 50 ms for
     * a tap and 800 ms to get a long press.
     */
    private static void touch(WeekView view, float x, float y, long millis) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // The 400 ms after lifting let the wait for a possible second tap run out, so a single tap
        // is reported before the caller looks for its dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** The question shown last, answered. */
    private static void answer(int button) {
        // The latest dialog is either a framework or a support-library AlertDialog; both have
        // getButton but share no type, hence the cast picked by instanceof. button is a
        // DialogInterface.BUTTON_* constant.
        Dialog question = ShadowDialog.getLatestDialog();
        (question instanceof android.app.AlertDialog ? ((android.app.AlertDialog) question).getButton(button)
                : ((android.support.v7.app.AlertDialog) question).getButton(button)).performClick();
        idle();
    }

    /** Picks the action with this label in the event dialog's menu of further actions. */
    private void more(Dialog dialog, int label) {
        // After this click the latest dialog is the options menu, which the next line searches.
        dialog.findViewById(R.id.imageViewMultipleOptions).performClick();
        ViewGroup buttons = ShadowDialog.getLatestDialog().findViewById(R.id.linearLayoutAllButtons);
        // Every row whose label equals the hub's string for label is clicked; with no match
        // nothing is clicked and the test fails later, at the wait on the server.
        for (int i = 0; i < buttons.getChildCount(); i++)
            if (((TextView) buttons.getChildAt(i).findViewById(R.id.textView)).getText().toString().equals(hub.getString(label)))
                buttons.getChildAt(i).findViewById(R.id.linearLayoutBackGround).performClick();
        idle();
    }

    /** The event's dialog, as a tap on it opens it. */
    private Dialog open(WeekViewEvent event) {
        // Calls the calendar's click handler directly with an empty rectangle, so no screen
        // position is needed; the dialog it shows is taken as the latest one.
        calendar.onEventClick(event, new RectF());
        return ShadowDialog.getLatestDialog();
    }

    /** The activity the hub was asked to start last, built and shown; its intent is kept for the result. */
    private <T extends Activity> T started(Class<T> type) {
        return started(hub, type);
    }

    private <T extends Activity> T started(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the queue, so each call sees the next start;
        // the class name is checked before the screen is built with setup().
        started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Hands the finished screen's result to the hub, as Android does. */
    private void back(Activity screen) {
        back(screen, hub);
    }

    private void back(Activity screen, Activity to) {
        // The screen must have called finish; otherwise its result code and intent would not be
        // final.
        assertTrue(screen.isFinishing());
        // Delivers the finished screen's result code and data with the intent that started it, as
        // the system does when a screen launched for a result ends.
        shadowOf(to).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /** Sets the time picker dialog shown last and confirms it. */
    private static void time(int hour, int minute) {
        // Assumes the last dialog shown is a TimePickerDialog; any other dialog makes the cast
        // throw.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void item(int index) {
        // Clicks the row at index in the latest AlertDialog's list; in these tests 0 in the slot
        // menu opens the editor, and 1 and 2 in the editor's type chooser give an availability and
        // a block.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    /** The row of the list whose text view with this id reads so. */
    private static View row(ListView list, int id, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each position's view is asked of the adapter with no view to reuse, so the whole
            // list is searched, not only rows laid out on screen.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(id)).getText().toString().equals(text)) return row;
        }
        // The message names the text, so a missing row shows which one was sought.
        throw new AssertionError("no row " + text);
    }

    /** The child of the layout that is, or holds, a text view reading so. */
    private static View child(ViewGroup parent, int id, String text) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            // findViewById on v searches v itself and its descendants, so a child that is the text
            // view and a child that holds it both match; children without the id give null and
            // fail instanceof.
            View v = parent.getChildAt(i), t = v.findViewById(id);
            if (t instanceof TextView && ((TextView) t).getText().toString().equals(text)) return v;
        }
        throw new AssertionError("no " + text);
    }

    private void section(int position) {
        ((ListView) hub.findViewById(R.id.listViewSections)).performItemClick(null, position, position);
        idle();
    }

    /** Logs in and picks the PT availability in the hub's drawer, once its task types have loaded. */
    private VirtualGymCheckPtAvailability openPtAvailability(String user, String password) {
        hub = loginToHub(user, password);
        // Position 4 of the drawer is the PT availability; the wait on n returns only after that
        // fragment's field n reads 0.
        section(4);
        VirtualGymCheckPtAvailability pt = (VirtualGymCheckPtAvailability) hub.getCurrentFragment();
        waitFor(() -> pt.n == 0);
        return pt;
    }

    /** What the PT availability's week view holds to draw on the day it shows (its loader asks for a day it has not loaded). */
    @SuppressWarnings("unchecked")
    private static List<WeekViewEvent> day(VirtualGymCheckPtAvailability pt) {
        WeekView view = pt.getView().findViewById(R.id.weekView);
        List<WeekViewEvent> day = new ArrayList<>();
        try {
            // mEvents is private to WeekView, so reflection reads what the view holds to draw,
            // since its loader asks for a day it has not loaded.
            Field drawn = WeekView.class.getDeclaredField("mEvents");
            drawn.setAccessible(true);
            for (WeekViewEvent e : (List<WeekViewEvent>) drawn.get(view))
                if (e.getStartTime().get(Calendar.DAY_OF_YEAR) == view.getFirstVisibleDay().get(Calendar.DAY_OF_YEAR)) day.add(e);
        } catch (ReflectiveOperationException e) {
            // Wraps reflection failures so the helper needs no throws clause and the test fails
            // with the cause.
            throw new AssertionError(e);
        }
        return day;
    }

    /** The event the PT availability draws on its day from that hour ("HH:mm"), or null. */
    private static WeekViewEvent slot(VirtualGymCheckPtAvailability pt, String hour) {
        // First drawn event on that day starting at the given "HH:mm"; null lets waitFor keep
        // polling until the day has drawn it.
        for (WeekViewEvent e : day(pt))
            if (new SimpleDateFormat("HH:mm").format(e.getStartTime().getTime()).equals(hour)) return e;
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** A task of type 1 for client 101 at gym 1, from the hour for the minutes given; type "1" makes it a temporary task. */
    private static JsonObject task(String day, String hour, int minutes, int responsible, int status, String type) {
        // Inserts into "tasks" keyed by idTarefas. hora_tarefa gets seconds appended and the end
        // is start plus minutes: day "2030-01-09", hour "10:00", 120 minutes gives "10:00:00" and
        // dataFimTarefa "2030-01-09 12:00:00". The returned record gives tests the id and is
        // reread for server-side changes.
        return server.data().insert("tasks", "idTarefas", StubServer.obj("fk_idTipoTarefa", 1, "fk_numSocio", 101,
                "numFuncionarioResponsavel", responsible, "numFuncionarioAtribuidor", 11, "fk_idGinasio", 1, "fk_idGabinetes", 0,
                "fk_idStatusGlobalTarefas", status, "fk_idStatusConfirmacao", 3, "archived", 0, "type", type, "secondaryClients", new JsonArray(),
                "data_tarefa", day, "hora_tarefa", hour + ":00", "dataFimTarefa", LocalDateTime.parse(day + "T" + hour).plusMinutes(minutes).format(DT),
                "dataUltimaAlteracao", day));
    }

    /** A member's pending request for a PT session (task type 3, gym 1) with employee 12. */
    private static JsonObject request(int member, String start, int minutes) {
        // The request starts in state 2 with fk_idTarefas 0; accepting it is expected to set state
        // 1 and fk_idTarefas to the new session's task id, as the PT list test checks.
        return server.data().insert("ptRequests", "id", StubServer.obj("fk_numSocio", member, "fk_numFuncionario", 12, "fk_idTipoTarefa", 3,
                "fk_idGinasio", 1, "tiposHorario", "4", "dataInicio", start, "duracao", minutes, "state", 2, "dataAtivacao", LocalDateTime.now().format(DT),
                "fk_idTarefas", 0));
    }

    /** An availability of the employee, of schedule type 4 (PT), at the gym. */
    private static JsonObject availability(int employee, int gym, String start, String end) {
        // Title and notes are empty; the calendar shows the record as an event whose id is
        // 10000000 plus the stored id.
        return server.data().insert("schedules", "id", StubServer.obj("numFuncionario", employee, "fk_idTipoHorario", 4, "fk_idGinasio", gym,
                "start", start, "end", end, "titulo", "", "observacoes", ""));
    }

    @Test
    public void weekCalendarShowsTheWeeksTasksAvailabilitiesBlocksAndRooms() {
        openCalendar("ana", "ana123");
        List<WeekViewEvent> week = events(0);
        // Ids and the type each should carry: a task, an availability, a block and a room from the
        // seeded data, the last three under their offsets.
        String[][] expected = {{"1", "T"}, {"10000001", "AG"}, {"20000001", "B"}, {"40000001", "S"}};
        for (String[] e : expected) {
            WeekViewEvent found = event(0, Long.parseLong(e[0]));
            assertNotNull(e[0], found);
            assertEquals(e[1], found.getTaskDetails().get("type"));
        }
        // The name reads start - end - label - employee, so the availability label and the
        // employee's name are both part of it.
        assertEquals("09:00 - 13:00 - Disponibilidade PT - Bruno", event(0, 10000001).getName());
        boolean prevision = false;
        // The prevision (TP) event is found by its idTarefa detail rather than by event id.
        for (WeekViewEvent e : week) prevision |= e.getTaskDetails().get("type").equals("TP") && e.getTaskDetails().get("idTarefa").equals("2");
        assertTrue(prevision);

        for (int item : new int[]{R.id.action_week_view, R.id.action_day_view, R.id.action_three_day_view, R.id.action_today}) {
            shadowOf(hub).clickMenuItem(item);
            idle();
            // Only the day of the month is compared: each of these menu items must leave the view
            // starting on today.
            assertEquals(LocalDate.now().getDayOfMonth(), calendar.mWeekView.getFirstVisibleDay().get(Calendar.DAY_OF_MONTH));
        }
        // With block 1 gone from the store, the reload must drop its event and nothing else, hence
        // exactly one fewer than the earlier snapshot.
        server.data().delete("scheduleBlocks", "id", 1);
        shadowOf(hub).clickMenuItem(R.id.action_reload);
        waitFor(() -> !events(0).isEmpty() && event(0, 20000001) == null);
        assertEquals(week.size() - 1, events(0).size());
    }

    @Test
    public void tappingATaskOpensItsDialogWhoseActionsReachTheServer() {
        // A task of responsible 11 on 2030-01-09 from 10:00 for two hours, in status 1 and not
        // temporary.
        JsonObject task = task("2030-01-09", "10:00", 120, 11, 1, "0");
        openCalendar("ana", "ana123");
        goTo("2030-01-09");
        // Day view makes the one day fill the width, so a point near the right edge falls in that
        // day's column.
        shadowOf(hub).clickMenuItem(R.id.action_day_view);
        idle();
        waitFor(() -> event(0, Store.num(task, "idTarefas")) != null);
        calendar.mWeekView.goToHour(10);
        // After scrolling to 10:00, y 80 lies below the header inside the two-hour task, and x 40
        // pixels from the right edge stays inside its column.
        float x = calendar.mWeekView.getWidth() - 40, y = 80;

        touch(x, y, 50);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Marcação de avaliação", text(dialog, R.id.textViewDialog));
        more(dialog, R.string.arquivar_tarefa);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Archiving answers through the server, so the test polls the stored task until archived
        // becomes 1.
        waitFor(() -> Store.num(task, "archived") == 1);

        touch(x, y, 50);
        more(ShadowDialog.getLatestDialog(), R.string.tasks_adapter_5);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> Store.num(task, "fk_idStatusGlobalTarefas") == 4);
        // The week must also show status 4 before the next tap, otherwise the dialog would open
        // from the old event without its reopen control.
        waitFor(() -> event(0, Store.num(task, "idTarefas")) != null && "4".equals(event(0, Store.num(task, "idTarefas")).getTaskDetails().get("fk_idStatusGlobalTarefas")));

        touch(x, y, 50);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.textViewReOpen).getVisibility());
        dialog.findViewById(R.id.textViewReOpen).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> Store.num(task, "fk_idStatusGlobalTarefas") == 1);
    }

    @Test
    public void theWeekAfterAndTheWeeksAtAYearsEndAreLoadedWithTheirOwnDays() {
        // The first day is in the week after 2029-03-02; the other two sit in weeks that cross
        // from one year into the next.
        availability(12, 1, "2029-03-05 09:00:00", "2029-03-05 10:00:00");
        availability(12, 1, "2027-01-01 09:00:00", "2027-01-01 10:00:00");
        availability(12, 1, "2030-12-31 09:00:00", "2030-12-31 10:00:00");
        openCalendar("ana", "ana123");
        goTo("2029-03-02");
        waitFor(() -> shows(1, "AG", "2029-03-05 09:00"));
        goTo("2027-01-01");
        waitFor(() -> shows(0, "AG", "2027-01-01 09:00"));
        goTo("2030-12-31");
        waitFor(() -> shows(0, "AG", "2030-12-31 09:00"));
    }

    @Test
    public void taskDialogOpensTheEditorTheCloseFormTheHistoryAndTheClientsMenu() {
        // Today at 20:00 so the task lies in the week openCalendar loads.
        JsonObject task = task(LocalDate.now().toString(), "20:00", 30, 11, 1, "0");
        int id = Store.num(task, "idTarefas");
        openCalendar("ana", "ana123");
        waitFor(() -> event(0, id) != null);
        Dialog dialog = open(event(0, id));
        dialog.findViewById(R.id.buttonEditar).performClick();
        // Each getNextStartedActivity takes one start off the queue, so the reads below match the
        // clicks in order.
        Intent edit = shadowOf(hub).getNextStartedActivity();
        assertEquals(VirtualGymTaskEditorActivity.class.getName(), edit.getComponent().getClassName());
        // The editor gets the id as an int extra, while the close form on the next lines gets it
        // as a string.
        assertEquals(id, edit.getIntExtra("idTarefa", 0));
        dialog.findViewById(R.id.buttonFinalizar).performClick();
        assertEquals(String.valueOf(id), shadowOf(hub).getNextStartedActivity().getStringExtra("idTarefa"));
        dialog.findViewById(R.id.imageViewClientHistory).performClick();
        assertTrue(shadowOf(hub).getNextStartedActivity().getStringExtra("directUrl").startsWith(server.baseUrl() + "logView/taskLog.php?fk_idTarefas=" + id + "&"));
        dialog.findViewById(R.id.imageViewClientOptions).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.linearLayoutOptions));
        // Event 8 is a seeded task whose dialog must show the inquiry button; its screen gets the
        // id as the string extra idTarefas.
        Dialog answered = open(event(0, 8));
        assertEquals(View.VISIBLE, answered.findViewById(R.id.buttonCheckInquiry).getVisibility());
        answered.findViewById(R.id.buttonCheckInquiry).performClick();
        assertEquals("8", shadowOf(hub).getNextStartedActivity().getStringExtra("idTarefas"));
    }

    @Test
    public void temporaryTasksKeepTheirOwnIdWhenArchivedOrReopened() {
        // Type "1" makes a temporary task; it appears under 30000000 plus its stored id, with type
        // TT.
        int open = Store.num(task(LocalDate.now().toString(), "07:00", 30, 11, 1, "1"), "idTarefas");
        JsonObject closed = task(LocalDate.now().toString(), "08:00", 30, 11, 4, "1");
        openCalendar("ana", "ana123");
        waitFor(() -> event(0, 30000000 + open) != null);
        assertEquals("TT", event(0, 30000000 + open).getTaskDetails().get("type"));

        open(event(0, 30000000 + open)).findViewById(R.id.imageViewArchive).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Looked up by the stored id, without the offset, to show the server record changed under
        // its own id.
        waitFor(() -> Store.num(server.data().find("tasks", "idTarefas", open), "archived") == 1);

        // The second task was seeded in status 4, so its dialog offers reopening, which must set
        // status 1.
        open(event(0, 30000000 + Store.num(closed, "idTarefas"))).findViewById(R.id.textViewReOpen).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> Store.num(closed, "fk_idStatusGlobalTarefas") == 1);
    }

    @Test
    public void longPressOnAFreeSlotAddsAnAvailabilityThatTheNextWeekThenShows() {
        openCalendar("ana", "ana123");
        // 2028-01-02 is a Sunday; the wait on week 1 makes sure the following week, where the new
        // availability will show, has loaded.
        goTo("2028-01-02");
        waitFor(() -> events(1).size() > 0);
        calendar.mWeekView.goToHour(11);
        // An 800 ms press at x 180 lands in the column after the first visible day, as the
        // asserted date 2028-01-03 shows, and y 30 just below 11:00.
        touch(180, 30, 800);
        item(0);
        VirtualGymCreateEventActivity editor = started(VirtualGymCreateEventActivity.class);
        // The date extra is the pressed slot; only the hour is checked, since the minute depends
        // on where in the hour the press fell.
        assertTrue(started.getStringExtra("date"), started.getStringExtra("date").startsWith("2028-01-03 11:"));
        // The editor fills the employee button asynchronously; it must read the logged-in employee
        // before the type is chosen.
        waitFor(() -> ((TextView) editor.findViewById(R.id.buttonChooseFunc)).getText().toString().equals("Ana - 11"));
        editor.findViewById(R.id.buttonChooseDisp).performClick();
        item(1);
        editor.findViewById(R.id.imageViewAddHour2).performClick();
        time(13, 0);
        editor.findViewById(R.id.buttonSave).performClick();
        waitFor(editor::isFinishing);
        // The saved availability is found by its end, 13:00 on the pressed day, and must belong to
        // employee 11 with schedule type 4.
        JsonObject added = server.data().find("schedules", "end", "2028-01-03 13:00:00");
        assertEquals(11, Store.num(added, "numFuncionario"));
        assertEquals(4, Store.num(added, "fk_idTipoHorario"));
        back(editor);
        // The new record appears in the following week under 10000000 plus its id once the result
        // has been handed back.
        waitFor(() -> event(1, 10000000 + Store.num(added, "id")) != null);
    }

    @Test
    public void anAvailabilityIsEditedAndDeletedFromItsDialog() {
        openCalendar("ana", "ana123");
        // Seeded availability 11 belongs to the logged-in employee; its event is 10000011.
        JsonObject own = server.data().find("schedules", "id", 11);
        open(event(0, 10000011)).findViewById(R.id.buttonEditarAG).performClick();
        VirtualGymCreateEventActivity editor = started(VirtualGymCreateEventActivity.class);
        editor.findViewById(R.id.imageViewAddHour2).performClick();
        time(19, 0);
        editor.findViewById(R.id.buttonSave).performClick();
        waitFor(editor::isFinishing);
        assertTrue(Store.str(own, "end").endsWith(" 19:00:00"));
        back(editor);
        // The name starts with the start and end hours, so the edited end shows as 14:00 - 19:00.
        waitFor(() -> event(0, 10000011) != null && event(0, 10000011).getName().startsWith("14:00 - 19:00"));

        open(event(0, 10000011)).findViewById(R.id.buttonDeleteAG).performClick();
        // Waiting also for a non-empty week avoids reading a week that is still reloading as a
        // deletion.
        waitFor(() -> !events(0).isEmpty() && event(0, 10000011) == null);
        assertEquals(null, server.data().find("schedules", "id", 11));
    }

    @Test
    public void reloadAsksAgainForAWeekThatCouldNotBeLoaded() {
        availability(12, 1, "2029-05-08 09:00:00", "2029-05-08 10:00:00");
        openCalendar("ana", "ana123");
        // The date picker, then one error for each week asked for: that week and the two beside it.
        int shown = ShadowDialog.getShownDialogs().size();
        // An end the server cannot read as a time makes that week's load fail once the view moves
        // there.
        JsonObject broken = availability(12, 1, "2029-05-09 09:00:00", "never");
        goTo("2029-05-08");
        waitFor(() -> ShadowDialog.getShownDialogs().size() == shown + 4);
        // Only after the failing record is removed can the reload succeed and show the first
        // availability.
        server.data().delete("schedules", "id", Store.num(broken, "id"));
        shadowOf(hub).clickMenuItem(R.id.action_reload);
        waitFor(() -> shows(0, "AG", "2029-05-08 09:00"));
    }

    @Test
    public void searchAndSavedPinnedAndPredefinedFiltersNarrowTheWeek() {
        openCalendar("ana", "ana123");
        shadowOf(hub).clickMenuItem(R.id.action_search);
        ((EditText) hub.findViewById(R.id.inputSearch)).setText("silva");
        idle();
        assertFalse(events(0).isEmpty());
        for (WeekViewEvent e : events(0)) assertEquals("João Silva", e.getTaskDetails().get("nome"));
        hub.findViewById(R.id.imageViewCancelSearch).performClick();
        idle();

        // The pinned filter is clicked through its text view; it keeps employee 12's availability
        // and drops employee 11's.
        child(hub.findViewById(R.id.linearLayoutPinned), R.id.textViewSecondPinned, "Agenda do Bruno").findViewById(R.id.textViewSecondPinned).performClick();
        waitFor(() -> event(0, 10000001) != null && event(0, 10000011) == null);
        for (WeekViewEvent e : events(0))
            if (e.getTaskDetails().containsKey("numFuncionarioResponsavel")) assertEquals("12", e.getTaskDetails().get("numFuncionarioResponsavel"));

        hub.findViewById(R.id.imageViewFilterList).performClick();
        Dialog list = ShadowDialog.getLatestDialog();
        View open = child(list.findViewById(R.id.linearLayoutOtherFilters), R.id.textView, "Tarefas abertas");
        open.findViewById(R.id.imageView).performClick();
        // child throws if absent, so this bare call asserts that the pin icon added the filter to
        // the pinned row.
        child(hub.findViewById(R.id.linearLayoutPinned), R.id.textViewSecondPinned, "Tarefas abertas");
        open.findViewById(R.id.imageViewPredefined).performClick();
        // The predefined icon saves the filter for area 2; the saved row must name employee 11 and
        // filter 9.
        waitFor(() -> server.data().find("predefinedFilters", "fk_idAreas", 2) != null);
        JsonObject predefined = server.data().find("predefinedFilters", "fk_idAreas", 2);
        assertEquals(11, Store.num(predefined, "fk_numFuncionario"));
        assertEquals(9, Store.num(predefined, "fk_idFiltros"));
    }

    @Test
    public void droppingTheStatusFilterOfASavedFilterBringsBackTheClosedTasks() {
        openCalendar("ana", "ana123");
        // Task 6 is seeded in a state the open-tasks filter leaves out, while task 1 stays in.
        assertNotNull(event(0, 6));
        hub.findViewById(R.id.imageViewFilterList).performClick();
        child(ShadowDialog.getLatestDialog().findViewById(R.id.linearLayoutOtherFilters), R.id.textView, "Tarefas abertas")
                .findViewById(R.id.textView).performClick();
        waitFor(() -> event(0, 1) != null && event(0, 6) == null);

        hub.findViewById(R.id.imageViewFilterList).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.relativeLayoutAdvancedSearch).performClick();
        Dialog filters = ShadowDialog.getLatestDialog();
        // Toggling this row in the advanced search removes the filter's status condition, so task
        // 6 must come back after confirming.
        filters.findViewById(R.id.relativeLayoutFiltrado).performClick();
        filters.findViewById(R.id.textViewConfirm).performClick();
        waitFor(() -> event(0, 6) != null);
    }

    @Test
    public void aBlockedSlotIsAddedEditedAndDeleted() {
        openCalendar("ana", "ana123");
        // add_task opens the same editor as a slot, with index 0 in its chooser and index 2 for a
        // block.
        shadowOf(hub).clickMenuItem(R.id.add_task);
        item(0);
        VirtualGymCreateEventActivity editor = started(VirtualGymCreateEventActivity.class);
        editor.findViewById(R.id.buttonChooseDisp).performClick();
        item(2);
        editor.findViewById(R.id.buttonConfigBlock).performClick();
        Dialog config = ShadowDialog.getLatestDialog();
        // Selects every employee for the block, checked below as at least five in its employees
        // list.
        config.findViewById(R.id.linearLayoutSelectAll).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        editor.findViewById(R.id.imageViewAddHour1).performClick();
        time(7, 0);
        editor.findViewById(R.id.imageViewAddHour2).performClick();
        time(8, 0);
        ((EditText) editor.findViewById(R.id.editTextTitle)).setText("Formação");
        editor.findViewById(R.id.buttonSave).performClick();
        waitFor(editor::isFinishing);
        JsonObject added = server.data().find("scheduleBlocks", "titulo", "Formação");
        // Without a chosen day the block falls on today, from the 07:00 chosen above.
        assertEquals(LocalDate.now() + " 07:00:00", Store.str(added, "start"));
        assertTrue(added.getAsJsonArray("employees").size() >= 5);
        back(editor);
        // The new block appears under 20000000 plus its stored id.
        waitFor(() -> event(0, 20000000 + Store.num(added, "id")) != null);

        open(event(0, 20000001)).findViewById(R.id.buttonEditarAG).performClick();
        editor = started(VirtualGymCreateEventActivity.class);
        ((EditText) editor.findViewById(R.id.editTextTitle)).setText("Reunião geral");
        editor.findViewById(R.id.buttonSave).performClick();
        waitFor(editor::isFinishing);
        // Seeded block 1 keeps its id through the edit; its event name ends with the title.
        assertEquals("Reunião geral", Store.str(server.data().find("scheduleBlocks", "id", 1), "titulo"));
        back(editor);
        waitFor(() -> event(0, 20000001) != null && event(0, 20000001).getName().endsWith("Reunião geral"));

        open(event(0, 20000001)).findViewById(R.id.buttonDeleteAG).performClick();
        waitFor(() -> !events(0).isEmpty() && event(0, 20000001) == null);
        // Deleting through the dialog removes block 1 from the store as well as from the week.
        assertEquals(null, server.data().find("scheduleBlocks", "id", 1));
    }

    @Test
    public void ptAvailabilityShowsTheDaysSlotsAndRequestsWhoseListAcceptsAndRefusesThem() {
        String tomorrow = LocalDate.now().plusDays(1).toString();
        // Employee 12 is free tomorrow from 14:00 to 18:00, with two pending requests inside that
        // window.
        availability(12, 1, tomorrow + " 14:00:00", tomorrow + " 18:00:00");
        int first = Store.num(request(107, tomorrow + " 15:00:00", 60), "id"), second = Store.num(request(102, tomorrow + " 15:30:00", 45), "id");
        VirtualGymCheckPtAvailability pt = openPtAvailability("bruno", "bruno123");
        // Moves the view from today to tomorrow, where the availability and requests are.
        pt.getView().findViewById(R.id.nextButton).performClick();
        waitFor(() -> slot(pt, "14:00") != null && slot(pt, "15:00") != null);
        // The free slot carries reservation state 9999 and the requests' slot is named "2", the
        // count of requests seeded.
        assertEquals(9999, slot(pt, "14:00").getReservation().state);
        assertEquals("2", slot(pt, "15:00").getName());

        pt.mEventClickListener.onEventClick(slot(pt, "14:00"), new RectF());
        // Clicking the free slot starts a screen whose intent has the add extra.
        assertTrue(shadowOf(hub).getNextStartedActivity().hasExtra("add"));
        WeekView view = pt.getView().findViewById(R.id.weekView);
        view.goToHour(15);
        // After scrolling to 15:00, a tap near the right edge and just below the header hits the
        // requests' slot and opens their list.
        touch(view, view.getWidth() - 30, 30, 50);
        VirtualGymPTListOfReservationsActivity list = started(VirtualGymPTListOfReservationsActivity.class);
        ListView rows = list.findViewById(R.id.listViewPTReservations);
        assertEquals(2, rows.getAdapter().getCount());
        String number = list.getString(R.string.client_number);
        // Rows are told apart by the member number label, such as client_number followed by 107.
        row(rows, R.id.textViewNumber, number + " 107").findViewById(R.id.imageButtonConfirm).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> Store.num(server.data().find("ptRequests", "id", first), "state") == 1);
        // The accepted request now points to a new task, which must start at the requested 15:00
        // for member 107.
        JsonObject session = server.data().find("tasks", "idTarefas", Store.num(server.data().find("ptRequests", "id", first), "fk_idTarefas"));
        assertEquals(tomorrow + " 15:00:00", Store.str(session, "data_tarefa") + " " + Store.str(session, "hora_tarefa"));
        assertEquals(107, Store.num(session, "fk_numSocio"));

        // The confirm control disappears once the list has refreshed after the acceptance;
        // refusing before that would act on stale rows.
        waitFor(() -> row(rows, R.id.textViewNumber, number + " 107").findViewById(R.id.linearLayoutimageButtonConfirm).getVisibility() != View.VISIBLE);
        row(rows, R.id.textViewNumber, number + " 102").findViewById(R.id.imageButtonCancel).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // A refused request ends in state 3.
        waitFor(() -> Store.num(server.data().find("ptRequests", "id", second), "state") == 3);
    }

    @Test
    public void aRequestOnADaySteppedToWhileItLoadsIsShownOnce() {
        request(107, LocalDate.now().plusDays(2) + " 15:00:00", 60);
        VirtualGymCheckPtAvailability pt = openPtAvailability("bruno", "bruno123");
        click(hub, R.id.nextButton);
        click(hub, R.id.nextButton);
        // The answers still on their way arrive before the day is read.
        long answered = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > answered && slot(pt, "15:00") != null);
        // A single request named with its 60-minute length shows that the event was added once.
        assertEquals("60'", slot(pt, "15:00").getName());
    }

    @Test
    public void aTimeSuggestedToAMemberBecomesAPendingRequestInTheList() {
        String tomorrow = LocalDate.now().plusDays(1).toString();
        availability(12, 1, tomorrow + " 14:00:00", tomorrow + " 18:00:00");
        VirtualGymCheckPtAvailability pt = openPtAvailability("bruno", "bruno123");
        pt.getView().findViewById(R.id.nextButton).performClick();
        waitFor(() -> slot(pt, "14:00") != null);
        pt.mEventClickListener.onEventClick(slot(pt, "14:00"), new RectF());
        VirtualGymPTListOfReservationsActivity list = started(VirtualGymPTListOfReservationsActivity.class);
        shadowOf(list).clickMenuItem(R.id.showAddReservation);
        // Not made visible: its keyboard watcher clears the member field on every layout while the
        // field has the focus and no soft keyboard shows, so the layouts never end here.
        started = shadowOf(list).getNextStartedActivity();
        // Built by hand up to resume, skipping the visible step the comment above explains.
        AddReservationActivity add = Robolectric.buildActivity(AddReservationActivity.class, started).create().start().postCreate(null).resume().get();
        EditText member = add.findViewById(R.id.editTextNumSocio);
        member.setText("105");
        // Enter on the member field sends the lookup of member 105, which the idle then lets
        // finish.
        member.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
        add.findViewById(R.id.relativeLayoutTime).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((TimePicker) picker.findViewById(R.id.time_picker)).setHour(17);
        ((TimePicker) picker.findViewById(R.id.time_picker)).setMinute(0);
        // The time dialog's own confirm control, not a framework button, applies 17:00.
        picker.findViewById(R.id.date_time_set).performClick();
        add.findViewById(R.id.buttonAddReservation).performClick();
        waitFor(add::isFinishing);
        JsonObject suggested = server.data().find("ptRequests", "fk_numSocio", 105);
        // A suggestion is stored like a member's request, pending in state 2, on the
        // availability's day at the chosen time.
        assertEquals(tomorrow + " 17:00:00", Store.str(suggested, "dataInicio"));
        assertEquals(2, Store.num(suggested, "state"));
        // The result goes back to the list, the screen that started the form, not to the hub.
        back(add, list);
        ListView rows = list.findViewById(R.id.listViewPTReservations);
        waitFor(() -> rows.getAdapter().getCount() == 1);
        // row throws unless the list shows a row reading 17:00 - 17:45.
        row(rows, R.id.textViewHour, "17:00 - 17:45");
    }

    @Test
    public void theGymChosenForThePtAvailabilityStaysWhenTheSectionIsOpenedAgain() {
        // Employee 11, the logged-in user, is free today at gym 2 only.
        availability(11, 2, LocalDate.now() + " 07:00:00", LocalDate.now() + " 08:00:00");
        VirtualGymCheckPtAvailability pt = openPtAvailability("ana", "ana123");
        // The days asked for again (the refresh's load alone run), and the gym changed before their answers come.
        shadowOf(hub).clickMenuItem(R.id.refreshItem);
        // Runs just the refresh's load, so its answers are still pending when the gym changes
        // below.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(hub).clickMenuItem(R.id.calendartype_filter);
        // Index 1 of the gym chooser is gym 2, whose availability is the day's only event.
        item(1);
        waitFor(() -> day(pt).size() == 1);
        section(3);
        // Leaving to the schedule and coming back builds a new fragment, which must keep gym 2 and
        // its label.
        section(4);
        VirtualGymCheckPtAvailability again = (VirtualGymCheckPtAvailability) hub.getCurrentFragment();
        waitFor(() -> again.n == 0);
        assertEquals(1, day(again).size());
        assertEquals("Ginásio Norte", ((TextView) again.getView().findViewById(R.id.textViewGymAtual)).getText().toString());
    }

    @Test
    public void ptDaysAnsweredWithAnErrorAreAskedOnceMoreAndTheirLateAnswersAfterLeavingAreDropped() {
        // A one-element array so the handler lambda can count the calls.
        int[] asked = {0};
        server.on("apiTaskSugestions.php", "getEmployeeAvailabilityForTaskForEmployee", r -> {
            // After the first six, slow enough for the screen to be left before the answers come.
            if (++asked[0] > 6) Thread.sleep(500);
            return StubServer.obj("successGetEmployeeAvailabilityForTaskForEmployee", 0);
        });
        openPtAvailability("bruno", "bruno123");
        // The three days, then once more at the refresh that the count reaching zero brings.
        waitFor(() -> asked[0] == 6 && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        shadowOf(hub).clickMenuItem(R.id.refreshItem);
        idle();
        // The schedule is opened right after the refresh, while the slowed answers are still on
        // their way.
        section(3);
        // The schedule is asked for after the three days, so its week shows once their answers have come.
        calendar = (VirtualGymCalendarActivity) hub.getCurrentFragment();
        waitFor(() -> !events(0).isEmpty());
    }

    @Test
    public void aPushForATaskTypeNotOfferedOpensTheFirstTypeAndNoTypesLeaveAnEmptyDay() {
        hub = loginToHub("bruno", "bruno123");
        // A push tap reaching login with a pre-reserve for task type 9, which the employee does
        // not offer.
        Intent tap = new Intent(hub, VirtualGymLoginActivity.class).putExtra("openPreReserve", "")
                .putExtra("inicio", "2030-01-07 10:00:00").putExtra("duracao", "60").putExtra("idTipoTarefa", "9");
        VirtualGymLoginActivity login = Robolectric.buildActivity(VirtualGymLoginActivity.class, tap).setup().get();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // Login hands over to a new hub, which then starts the reserve screen with type 3 in place
        // of 9.
        hub = next(login, MainActivity.class);
        waitFor(() -> shadowOf(hub).peekNextStartedActivity() != null);
        assertEquals(3, shadowOf(hub).getNextStartedActivity().getIntExtra("fk_idTipoTarefa", 0));

        // Answers the configuration call with success 1 from now on, for the PT section opened
        // next.
        server.on("apiTaskSugestions.php", "getCalendarAvailabilityConfigurationsForEmployees", r -> StubServer.obj("successGetCalendarAvailabilityConfigurationsForEmployees", 1));
        section(4);
        VirtualGymCheckPtAvailability pt = (VirtualGymCheckPtAvailability) hub.getCurrentFragment();
        // The type filter adapter is set once the configuration has been handled; the day must
        // then draw nothing.
        waitFor(() -> pt.customAdapterFilterForTasks != null);
        assertTrue(day(pt).isEmpty());
    }

    @Test
    public void anAvailabilitysRequestsListOpensFromTheCalendarAlsoOnADayWithoutRequests() {
        openCalendar("bruno", "bruno123");
        // Employee 12's availability 10000001 from 09:00 to 13:00 has no requests seeded.
        open(event(0, 10000001)).findViewById(R.id.buttonViewSugestions).performClick();
        VirtualGymPTListOfReservationsActivity list = started(VirtualGymPTListOfReservationsActivity.class);
        // The list's time reads the availability's hours even though it has no rows.
        waitFor(() -> text(list, R.id.textViewTime).equals("09:00 - 13:00"));
        assertEquals(0, ((ListView) list.findViewById(R.id.listViewPTReservations)).getAdapter().getCount());
    }
}
