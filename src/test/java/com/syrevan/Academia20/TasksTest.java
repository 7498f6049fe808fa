/*
 * Robolectric tests that drive the app's task section against a stub server. Each test logs in
 * through openTasks, which opens the hub's second section and keeps the hub and its task-list
 * fragment in the two fields that most helpers read. Helpers find a row by task id and click its
 * icons, take the screen this starts with start, and hand a finished screen's result back with
 * back. Assertions check both the views and the stub store's rows, read live through task and
 * Store. The dialog helpers pick, tap, press and confirm act on the latest dialog, so each must
 * follow the action that opened it.
 */
package com.syrevan.Academia20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.Store;
import stubserver.StubServer;

public class TasksTest extends AppTestBase {

    /**
     * Set by openTasks; every row, menu and preference lookup goes through this hub activity.
     */
    private MainActivity hub;
    /**
     * The fragment that the hub shows for the task section. savedPinnedAndPredefinedFilters
     * replaces it after reselecting the section, because the hub then shows a new fragment.
     */
    private VirtualGymListTasksActivity list;

    // ---- the task section ----

    private void openTasks(String user) {
        hub = loginToHub(user, user + "123");
        ListView sections = (ListView) hub.findViewById(R.id.listViewSections);
        // Clicks position 1 with a row view built by the adapter, so the click carries a real view
        // as a user's tap would.
        sections.performItemClick(sections.getAdapter().getView(1, null, sections), 1, 1);
        idle();
        list = (VirtualGymListTasksActivity) hub.getCurrentFragment();
        // Until the adapter exists and no page is loading, items may be null or only partly
        // filled.
        waitFor(() -> list.adapter != null && !list.isLoadingMoreItems);
    }

    private void loaded() {
        // The same readiness test as openTasks, used after reloads, filter changes and returning
        // screens, when the adapter already exists.
        frames(() -> list.items != null && !list.isLoadingMoreItems);
    }

    /**
     * Keeps list order, so tests can compare whole lists when order matters, as in
     * filterByTaskType.
     */
    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (VirtualGymListTasksActivity.ListViewItem item : list.items) ids.add(item.idTarefas);
        return ids;
    }

    private VirtualGymListTasksActivity.ListViewItem item(String idTarefa) {
        for (VirtualGymListTasksActivity.ListViewItem item : list.items) if (item.idTarefas.equals(idTarefa)) return item;
        // A missing row fails the test here with the task id instead of a NullPointerException
        // later.
        throw new AssertionError("no row for task " + idTarefa);
    }

    private View row(String idTarefa) {
        ListView rows = (ListView) hub.findViewById(R.id.listTasksListView);
        // Asks the adapter for the row at the item's index with no recycled view, so rows scrolled
        // off screen can be reached as well.
        return rows.getAdapter().getView(list.items.indexOf(item(idTarefa)), null, rows);
    }

    private VirtualGymTaskEditorActivity editTask(String idTarefa) {
        row(idTarefa).findViewById(R.id.imageViewEditarTarefa).performClick();
        VirtualGymTaskEditorActivity editor = start(hub, VirtualGymTaskEditorActivity.class);
        // The editor has loaded the task once its status id is non-zero and the responsible button
        // text differs from that string resource; clicking before this would act on an empty form.
        frames(() -> editor.fk_idStatusGlobalTarefas != 0 && !text(editor, R.id.buttonChooseResponsavel).equals(editor.getString(R.string.VirtualGymTaskEditorActivity_21)));
        return editor;
    }

    // ---- screens, results and dialogs ----

    private <T extends Activity> T start(Activity from, Class<T> type) {
        // Takes the activity that from asked to start; the always-true frames call then runs the
        // clock once so the new screen finishes its startup before the caller touches it.
        T activity = next(from, type);
        frames(() -> true);
        return activity;
    }

    /** Hands the finished screen's result to the screen that started it. */
    private void back(Activity from, Activity finished) {
        // A screen that did not close fails here rather than handing over a stale result.
        assertTrue(finished.isFinishing());
        // Passes the finished screen's starting intent, result code and result intent to from, as
        // the system does when a started screen returns.
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        frames(() -> true);
    }

    private static String text(Activity activity, int id) {
        // Buttons are TextViews too, so this also reads button labels.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks the entry of the list dialog that shows this text. */
    private static void pick(String entry) {
        // Only framework AlertDialogs built with a list of items work here; the match is on exact
        // text.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().equals(entry)) {
                shadowOf(dialog).clickOnItem(i);
                frames(() -> true);
                return;
            }
        throw new AssertionError("no entry " + entry);
    }

    /** Taps what shows this text in the latest dialog (its clickable parent for the app's custom dialogs). */
    private static void tap(String label) {
        // Searches the whole window of the latest dialog, so the label must be unique on it.
        clickable(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label)).performClick();
        frames(() -> true);
    }

    /** The view under this one that shows the text, or null. */
    private static View withText(View view, String label) {
        // Depth-first in child order; the first exact match wins, including the view itself.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    private static View clickable(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        return view;
    }

    /** Waits until the editor's reload has replaced the notes it added locally (those have no id yet). */
    private static void reloaded(VirtualGymTaskEditorActivity editor) {
        // A note added locally has no idLogTarefas, which optString turns into an empty string;
        // the condition holds once every note carries an id. With no notes it holds at once.
        frames(() -> {
            for (int i = 0; i < editor.observations.length(); i++)
                if (editor.observations.optJSONObject(i).optString("idLogTarefas").isEmpty()) return false;
            return true;
        });
    }

    private static void confirm(int button) {
        // Unlike press, the clock then runs, so the work that the button starts gets done.
        press(button);
        frames(() -> true);
    }

    /** Presses a button of the latest dialog without running the clock. */
    private static void press(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The support library's AlertDialog is not a framework AlertDialog, so each needs its own
        // cast; any other dialog here must be a framework AlertDialog.
        if (dialog instanceof android.support.v7.app.AlertDialog) ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        else ((AlertDialog) dialog).getButton(button).performClick();
    }

    /** Taps the tab with this label once the tab bar shows it. */
    private static void tab(View tabs, String label) {
        // The tab bar fills in after the screen starts, so the label is awaited before it is
        // searched for again and clicked.
        frames(() -> withText(tabs, label) != null);
        clickable(withText(tabs, label)).performClick();
        frames(() -> true);
    }

    private static void tab(VirtualGymTaskEditorActivity editor, String label) {
        // The editor's tab bar is the listViewFilterCategories view.
        tab(editor.findViewById(R.id.listViewFilterCategories), label);
    }

    /** Whether the calendar's week view draws a slot with this name on this day (the view draws what its loader gave it). */
    private static boolean shows(VirtualGymTaskEditorCalendarActivity calendar, String name, LocalDate day) {
        try {
            // WeekView keeps what it draws in the private mEvents list, read here by reflection.
            java.lang.reflect.Field drawn = com.alamkanak.weekview.WeekView.class.getDeclaredField("mEvents");
            drawn.setAccessible(true);
            for (Object event : (List<?>) drawn.get(calendar.findViewById(R.id.weekView)))
                if (name.equals(((com.alamkanak.weekview.WeekViewEvent) event).getName())
                        && day.toString().equals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(((com.alamkanak.weekview.WeekViewEvent) event).getStartTime().getTime()))) return true;
            return false;
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test with the reflective cause attached.
            throw new RuntimeException(e);
        }
    }

    private static JsonObject task(int id) {
        // The live row in the stub's store, so tests can change it in place, as
        // editATaskFromItsRow and notificationsTabFollowsTheTaskAndSends do.
        return server.data().find("tasks", "idTarefas", id);
    }

    private static String str(JsonObject row, String key) {
        return Store.str(row, key);
    }

    private static LocalDate monday() {
        // Monday of the current ISO week: on a Sunday this goes back six days. Tests add 7 for the
        // next Monday and 8 for the next Tuesday.
        return LocalDate.now().with(DayOfWeek.MONDAY);
    }

    private static void chooseDate(VirtualGymTaskEditorActivity editor, LocalDate date) {
        editor.findViewById(R.id.textViewData).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at zero, so March (3) is passed as 2.
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void chooseHour(VirtualGymTaskEditorActivity editor, int hour, int minute) {
        editor.findViewById(R.id.textViewHora).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void typeNumber(EditText field, String number) {
        field.setText(number);
        // Setting the text alone is not enough; the Enter key-up that follows is what the
        // member-number lookups awaited in newTask and
        // secondaryMembersAreKeptAcrossReloadsAndAdded follow.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** A new task's editor from the list's menu, with the member, type, gym, date, hour and duration chosen. */
    private VirtualGymTaskEditorActivity newTask(String type, String gym, LocalDate date, int hour, String duration) {
        shadowOf(hub).clickMenuItem(R.id.add_task);
        VirtualGymTaskEditorActivity editor = start(hub, VirtualGymTaskEditorActivity.class);
        // The member lookup must end before the type and gym are picked, which the next line
        // awaits.
        typeNumber((EditText) editor.findViewById(R.id.editTextNumSocio), "102");
        frames(() -> text(editor, R.id.editTextNumSocio2).contains("Maria Costa"));
        editor.findViewById(R.id.buttonChooseTiposTarefas).performClick();
        pick(type);
        editor.findViewById(R.id.buttonChooseGinasio).performClick();
        pick(gym);
        // Picking the gym fills in a default responsible; waiting for it keeps that later update
        // from overwriting the date and hour steps.
        frames(() -> text(editor, R.id.buttonChooseResponsavel).equals("Ana"));
        chooseDate(editor, date);
        chooseHour(editor, hour, 0);
        // A null duration skips the choice, which saveWithoutADurationIsRefused and
        // aPhoneContactTaskIsSavedWithItsDuration need.
        if (duration != null) {
            editor.findViewById(R.id.buttonChooseDuration).performClick();
            pick(duration);
        }
        return editor;
    }

    private static int lastTaskId() {
        // With no tasks this returns 0; createATaskFromTheListMenu takes the next created id to be
        // this plus one.
        int max = 0;
        for (JsonObject t : server.data().rows("tasks")) max = Math.max(max, Store.num(t, "idTarefas"));
        return max;
    }

    private static String get(String url) throws Exception {
        // The \A delimiter matches only at the start of input, so the whole body is one token; an
        // empty body has no token and gives an empty string.
        try (java.util.Scanner in = new java.util.Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        }
    }

    // ---- the task list ----

    @Test
    public void listLoadsMorePagesAsItScrollsAndReloads() {
        Store db = server.data();
        // Each copy is a separate deepCopy, so the 25 rows do not share one object; with the 8
        // seeded tasks that makes 33.
        for (int i = 0; i < 25; i++) db.insert("tasks", "idTarefas", task(3).deepCopy());
        openTasks("ana");
        // The first page holds 25 of the 33 tasks, while the total label shows all 33.
        assertEquals(25, list.items.size());
        assertEquals("33", text(hub, R.id.textViewTypeHistory2));

        ((ListView) hub.findViewById(R.id.listTasksListView)).setSelection(24);
        // Selecting the last loaded row triggers the next page: 25 plus the remaining 8 gives 33.
        frames(() -> list.items.size() == 33 && !list.isLoadingMoreItems);

        db.delete("tasks", "idTarefas", 5);
        shadowOf(hub).clickMenuItem(R.id.action_reload);
        // A reload shows a progress dialog until it ends; after removing task 5 it gives back 32
        // rows.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        loaded();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(32, list.items.size());
        assertFalse(ids().contains("5"));
    }

    @Test
    public void searchByNameOrNumberNarrowsTheList() {
        openTasks("ana");
        shadowOf(hub).clickMenuItem(R.id.action_search);
        assertEquals(View.VISIBLE, hub.findViewById(R.id.relativeLayoutSearch).getVisibility());
        EditText search = (EditText) hub.findViewById(R.id.inputSearch);
        // Matching ignores case: this text narrows the list to task 3 alone.
        search.setText("costa");
        frames(() -> list.items != null && list.items.size() == 1);
        assertEquals("3", ids().get(0));
        // A number narrows the list to task 2; clearing the search brings back all 8 tasks.
        search.setText("107");
        frames(() -> list.items != null && ids().contains("2"));
        assertEquals(1, list.items.size());
        hub.findViewById(R.id.imageViewCancelSearch).performClick();
        frames(() -> list.items != null && list.items.size() == 8);
    }

    @Test
    public void savedPinnedAndPredefinedFilters() {
        openTasks("ana");
        LinearLayout pinned = (LinearLayout) hub.findViewById(R.id.linearLayoutPinned);
        // Two filters start pinned to the list.
        assertEquals(2, pinned.getChildCount());
        withText(pinned, "Tarefas abertas").performClick();
        loaded();
        assertEquals(5, list.items.size());
        for (VirtualGymListTasksActivity.ListViewItem item : list.items) assertEquals(1, (int) item.fk_idStatusGlobalTarefas);

        hub.findViewById(R.id.imageViewFilterList).performClick();
        View open = withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Tarefas abertas");
        ((View) open.getParent()).findViewById(R.id.imageViewPredefined).performClick();
        frames(() -> server.data().where("predefinedFilters", "fk_idAreas", 1).size() == 1);
        assertEquals(10, Store.num(server.data().find("predefinedFilters", "fk_idAreas", 1), "fk_idFiltros"));
        View all = withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Todas as tarefas");
        ((View) all.getParent()).findViewById(R.id.imageView).performClick();
        assertEquals(1, pinned.getChildCount());

        ListView sections = (ListView) hub.findViewById(R.id.listViewSections);
        // A new fragment for the section starts from the predefined filter, so it shows the 5 open
        // tasks without any click.
        sections.performItemClick(null, 1, 1);
        frames(() -> hub.getCurrentFragment() != list);
        list = (VirtualGymListTasksActivity) hub.getCurrentFragment();
        frames(() -> list.adapter != null && !list.isLoadingMoreItems);
        assertEquals(5, list.items.size());
    }

    @Test
    public void filterByTaskType() {
        openTasks("ana");
        hub.findViewById(R.id.imageViewFilterList).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.relativeLayoutAdvancedSearch).performClick();
        Dialog filters = ShadowDialog.getLatestDialog();
        tab(filters.findViewById(R.id.listViewFilterTypes), "Tipo de tarefa");
        // Picks the filtered mode of the type tab, clears every option, then ticks only the
        // phone-contact type.
        filters.findViewById(R.id.relativeLayoutNFiltrado).performClick();
        ((CheckBox) filters.findViewById(R.id.checkBoxSelectAll)).setChecked(false);
        ListView options = (ListView) filters.findViewById(R.id.listViewFilters);
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            View option = options.getAdapter().getView(i, null, options);
            if (withText(option, "Contacto telefónico") != null) ((CheckBox) option.findViewById(R.id.checkboxFilter)).setChecked(true);
        }
        filters.findViewById(R.id.textViewConfirm).performClick();
        loaded();
        // Only tasks 7 and 3 have that type, and the list gives them in this order.
        assertEquals(Arrays.asList("7", "3"), ids());
    }

    @Test
    public void closingATaskThroughTheFormPage() throws Exception {
        openTasks("ana");
        row("3").findViewById(R.id.imageViewFinalizarTarefa).performClick();
        VirtualGymWebCloseTask close = start(hub, VirtualGymWebCloseTask.class);
        WebView web = (WebView) close.findViewById(R.id.webView);
        // The form page's URL comes only after the screen has asked the stub for it, so it is
        // awaited.
        frames(() -> shadowOf(web).getLastLoadedUrl() != null);

        // What the page does: its form is sent to close.html, whose answer writes the outcome to the console.
        String form = get(shadowOf(web).getLastLoadedUrl());
        // Replaces index.html and everything after it with close.html plus the note, then appends
        // each hidden field of the form as given, without URL-encoding.
        StringBuilder submit = new StringBuilder(shadowOf(web).getLastLoadedUrl().replaceFirst("index\\.html.*", "close.html?observacoes=Cliente+contactado"));
        Matcher hidden = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(form);
        while (hidden.find()) submit.append('&').append(hidden.group(1)).append('=').append(hidden.group(2));
        Matcher console = Pattern.compile("console\\.log\\(\"(.*?)\"\\)").matcher(get(submit.toString()));
        assertTrue(console.find());
        // Hands the page's console output to the screen's WebChromeClient, which is how the screen
        // learns the outcome; a confirmation dialog follows.
        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage(console.group(1), "", 0, ConsoleMessage.MessageLevel.LOG));
        confirm(DialogInterface.BUTTON_POSITIVE);
        // The screen returns result code 601 to the hub, which reloads; task 3 then has status 3,
        // the note is stored and the row shows Concluída.
        assertEquals(601, shadowOf(close).getResultCode());

        back(hub, close);
        loaded();
        assertEquals(3, Store.num(task(3), "fk_idStatusGlobalTarefas"));
        assertEquals("Cliente contactado", str(server.data().where("taskObservations", "fk_idTarefas", 3).get(0), "observacoes"));
        assertEquals("Concluída", ((TextView) row("3").findViewById(R.id.textViewStatus)).getText().toString());
    }

    @Test
    public void leavingTheFormPageBeforeItsTokenComesLoadsNothing() throws Exception {
        openTasks("ana");
        // The form page's token comes only once the user has left the page.
        java.util.concurrent.CountDownLatch left = new java.util.concurrent.CountDownLatch(1);
        // The token answer blocks until the latch opens or 20 seconds pass; after a timeout the
        // handler returns null.
        server.on("apiUsers.php", "generateTokenByEmployee", StubServer.Access.OPEN, r ->
                left.await(20, java.util.concurrent.TimeUnit.SECONDS) ? StubServer.obj("successGenerateTokenByEmployee", 1, "token", server.data().issueToken(11)) : null);
        // The stored token before the call; a change to it later shows that the late token answer
        // was handled.
        String token = hub.getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "");
        row("3").findViewById(R.id.imageViewFinalizarTarefa).performClick();
        // Starts the close screen from the intent the hub sent; setup runs it through create,
        // start and resume.
        ActivityController<VirtualGymWebCloseTask> close = Robolectric.buildActivity(VirtualGymWebCloseTask.class, shadowOf(hub).getNextStartedActivity()).setup();
        close.get().onBackPressed();
        close.pause().stop().destroy();
        // Lets the token answer through only after the screen has been left and destroyed.
        left.countDown();
        frames(() -> !token.equals(hub.getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "")));
        // The late token must not lead to loading the form page into the destroyed screen's
        // WebView.
        assertEquals(null, shadowOf((WebView) close.get().findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void cancelThenReopenFromTheRow() {
        openTasks("ana");
        // Its row has more actions than fit: cancelling is in the row's other operations.
        row("3").findViewById(R.id.imageViewMultipleOptions).performClick();
        tap(hub.getString(R.string.tasks_adapter_5));
        confirm(DialogInterface.BUTTON_POSITIVE);
        // Cancelling sets status 4 on the stub; the row is rebuilt from the reloaded list, so its
        // label is read only after the reload.
        frames(() -> list.items != null && !list.isLoadingMoreItems && item("3").fk_idStatusGlobalTarefas == 4);
        assertEquals(4, Store.num(task(3), "fk_idStatusGlobalTarefas"));
        assertEquals("Cancelada", ((TextView) row("3").findViewById(R.id.textViewStatus)).getText().toString());

        row("3").findViewById(R.id.imageViewReabriTarefa).performClick();
        // press leaves the clock stopped, so the progress dialog that reopening shows is still up
        // when checked.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Reopening sets status 1, and the row offers closing again.
        frames(() -> list.items != null && !list.isLoadingMoreItems && item("3").fk_idStatusGlobalTarefas == 1);
        assertEquals(1, Store.num(task(3), "fk_idStatusGlobalTarefas"));
        assertEquals(View.VISIBLE, row("3").findViewById(R.id.imageViewFinalizarTarefa).getVisibility());
    }

    @Test
    public void archiveAndUnarchiveFromTheRow() {
        openTasks("ana");
        row("1").findViewById(R.id.imageViewArquiveTarefa).performClick();
        // The same icon toggles the archived flag: 1 after the first confirmation, 0 after the
        // second.
        confirm(DialogInterface.BUTTON_POSITIVE);
        frames(() -> Store.num(task(1), "archived") == 1);
        row("1").findViewById(R.id.imageViewArquiveTarefa).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        frames(() -> Store.num(task(1), "archived") == 0);
    }

    @Test
    public void notifyFromARowShowsTheClientsContacts() {
        openTasks("ana");
        row("1").findViewById(R.id.imageViewSendNotification).performClick();
        Dialog contacts = ShadowDialog.getLatestDialog();
        assertEquals("joao.silva@mail.example", ((TextView) contacts.findViewById(R.id.textViewEmail)).getText().toString());
        contacts.findViewById(R.id.buttonSendNotification).performClick();
        assertEquals(VirtualGymNotificationSendNew.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        // Sending stores the task's member number, as a JSON array, in the preferences the
        // notification screen reads.
        assertEquals("[101]", hub.getSharedPreferences("com.ovg_manager", 0).getString("arrayOfClientOrEmployee", ""));
    }

    /** The page that the GenericWebView the hub started loaded from the stub. */
    private String webPage() throws Exception {
        WebView web = (WebView) start(hub, GenericWebView.class).findViewById(R.id.webView);
        frames(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The page must come from the stub, so get fetches what the screen would show.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.baseUrl()));
        return get(shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void historyPageShowsTheTasksStatusChanges() throws Exception {
        openTasks("ana");
        row("8").findViewById(R.id.imageViewClientHistory).performClick();
        String page = webPage();
        // Besides the task's title, the page must list the answered status before the row where
        // the task was opened.
        assertTrue(page, page.contains("Marcação de avaliação - Tiago Ferreira") && page.indexOf("Respondida") < page.indexOf("Aberta</td><td>Ana"));
    }

    @Test
    public void answeredTaskShowsItsAnswers() throws Exception {
        openTasks("ana");
        View answers = row("8").findViewById(R.id.imageViewVerRespostas);
        // The answers icon shows only for a task that has answers, as task 8 does.
        assertEquals(View.VISIBLE, answers.getVisibility());
        answers.performClick();
        String page = webPage();
        assertTrue(page, page.contains("Como avalia o atendimento?</b><br>Bom") && page.contains("Mais horários ao fim do dia"));
    }

    // ---- the task editor ----

    @Test
    public void createATaskFromTheListMenu() {
        openTasks("ana");
        // Next Tuesday at 16:00 with a duration of 60 minutes must end at 17:00:00.
        LocalDate day = monday().plusDays(8);
        VirtualGymTaskEditorActivity editor = newTask("Marcação de avaliação", "Ginásio centro", day, 16, "60 minutos");
        editor.findViewById(R.id.buttonChooseResponsavel).performClick();
        pick("Bruno");
        editor.findViewById(R.id.buttonEditTextObs).performClick();
        Dialog notes = ShadowDialog.getLatestDialog();
        ((EditText) notes.findViewById(R.id.editTextObs)).setText("Trazer análises");
        notes.findViewById(R.id.textViewConfirm).performClick();

        int before = lastTaskId();
        editor.findViewById(R.id.linearLayoutSave).performClick();
        // A save closes the editor with result code 101 and adds exactly one task with the next
        // id.
        frames(editor::isFinishing);
        assertEquals(101, shadowOf(editor).getResultCode());
        JsonObject created = task(before + 1);
        assertEquals(1, Store.num(created, "fk_idTipoTarefa"));
        assertEquals(102, Store.num(created, "fk_numSocio"));
        // The responsible picked from the list is employee 12, replacing the default that the gym
        // set.
        assertEquals(12, Store.num(created, "numFuncionarioResponsavel"));
        assertEquals(1, Store.num(created, "fk_idGinasio"));
        assertEquals(day + " 17:00:00", str(created, "dataFimTarefa"));
        assertEquals("Trazer análises", str(server.data().where("taskObservations", "fk_idTarefas", before + 1).get(0), "observacoes"));

        back(hub, editor);
        loaded();
        assertTrue(ids().contains(String.valueOf(before + 1)));

        // A gym change reloads the list from its first page: at Ginásio Norte the tasks of the types that it
        // offers (not "Contacto telefónico"), and "+" offers that gym's types; back at Ginásio Centro all the
        // tasks again. carla is offered only the types of her gym that she may use.
        List<String> atCentro = ids(), atNorte = new ArrayList<>();
        // Tasks at that gym are those of every type but type 2, the phone-contact type.
        for (JsonObject t : server.data().rows("tasks")) if (Store.num(t, "fk_idTipoTarefa") != 2) atNorte.add(str(t, "idTarefas"));
        chooseGym(1, "Ginásio Norte");
        assertEquals(new HashSet<>(atNorte), new HashSet<>(ids()));
        // The size check catches duplicates that the set comparison would hide.
        assertEquals(atNorte.size(), ids().size());
        assertEquals(Arrays.asList("Marcação de avaliação", "Sessão de treino PT"), offeredTypes());
        chooseGym(0, "Ginásio Centro");
        // Coming back to the first gym gives the original list in the original order.
        assertEquals(atCentro, ids());
        // A second user, offered only the types of their own gym that they may use.
        openTasks("carla");
        assertEquals(Arrays.asList("Marcação de avaliação"), offeredTypes());
    }

    /** Picks the hub's gym and waits for the task list that follows it. */
    private void chooseGym(int position, String name) {
        ListView rows = hub.findViewById(R.id.listTasksListView);
        ((android.widget.Spinner) hub.findViewById(R.id.spinnerGyms)).setSelection(position);
        // Waits until the gym's name is stored in preferences and the new list has loaded, since
        // the change reloads from the first page.
        frames(() -> hub.getSharedPreferences("com.ovg_manager", 0).getString("ginasioActual", "").equals(name) && rows.getAdapter() != null && !list.isLoadingMoreItems);
    }

    /** The task types that a new task's editor, opened from the list's menu, offers. */
    private List<String> offeredTypes() {
        shadowOf(hub).clickMenuItem(R.id.add_task);
        // Leaves the editor open; the test that calls this opens a fresh section afterwards.
        start(hub, VirtualGymTaskEditorActivity.class).findViewById(R.id.buttonChooseTiposTarefas).performClick();
        List<String> types = new ArrayList<>();
        for (CharSequence type : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()) types.add(type.toString());
        return types;
    }

    @Test
    public void editATaskFromItsRow() {
        // Its type may no longer be created; the task still opens with it.
        server.data().find("taskTypes", "idTipoTarefa", 1).addProperty("podeCriar", 0);
        openTasks("ana");
        VirtualGymTaskEditorActivity editor = editTask("1");
        assertEquals("Marcação de avaliação", text(editor, R.id.buttonChooseTiposTarefas));
        assertEquals("Bruno", text(editor, R.id.buttonChooseResponsavel));
        assertEquals("10:00", text(editor, R.id.textViewHora));
        assertEquals("Gabinete 1", text(editor, R.id.textViewGabinetes));
        chooseHour(editor, 11, 30);
        editor.findViewById(R.id.linearLayoutSave).performClick();
        frames(editor::isFinishing);
        assertEquals("11:30:00", str(task(1), "hora_tarefa"));
        // Task 1 starts at 10:00 and ends an hour later; moving it to 11:30 keeps that hour, so it
        // ends at 12:30 on this week's Monday.
        assertEquals(monday() + " 12:30:00", str(task(1), "dataFimTarefa"));
        back(hub, editor);
        loaded();
        assertEquals("11:30", ((TextView) row("1").findViewById(R.id.textViewHora)).getText().toString());
    }

    @Test
    public void leavingTheEditorWithAndWithoutChanges() {
        openTasks("ana");
        VirtualGymTaskEditorActivity editor = editTask("1");
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        // With nothing changed, back closes the editor at once with result code 102.
        assertEquals(102, shadowOf(editor).getResultCode());

        editor = editTask("1");
        chooseHour(editor, 12, 0);
        editor.onBackPressed();
        // After a change, back asks first; the negative button discards it, returning
        // RESULT_CANCELED and leaving the stored hour at 10:00:00.
        assertFalse(editor.isFinishing());
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertEquals("10:00:00", str(task(1), "hora_tarefa"));
    }

    @Test
    public void saveWithoutADurationIsRefused() {
        openTasks("ana");
        int before = server.data().rows("tasks").size();
        VirtualGymTaskEditorActivity editor = newTask("Marcação de avaliação", "Ginásio centro", monday().plusDays(8), 16, null);
        editor.findViewById(R.id.linearLayoutSave).performClick();
        frames(() -> true);
        assertFalse(editor.isFinishing());
        // With no duration, saving shows the warning and sends nothing, so the task count is
        // unchanged.
        assertTrue(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), editor.getString(R.string.not_duration_warning)) != null);
        assertEquals(before, server.data().rows("tasks").size());
    }

    @Test
    public void aPhoneContactTaskIsSavedWithItsDuration() {
        openTasks("ana");
        LocalDate day = monday().plusDays(8);
        VirtualGymTaskEditorActivity editor = newTask("Marcação de avaliação", "Ginásio centro", day, 16, null);
        // The hour picker answers on the next frame, before the type is changed.
        frames(() -> true);
        editor.findViewById(R.id.buttonChooseTiposTarefas).performClick();
        pick("Contacto telefónico");
        editor.findViewById(R.id.linearLayoutSave).performClick();
        frames(editor::isFinishing);
        // Switching to the phone-contact type sets a duration of its own: 16:00 becomes an end at
        // 16:15:00.
        assertEquals(day + " 16:15:00", str(task(lastTaskId()), "dataFimTarefa"));
    }

    @Test
    public void anEditorStartedWithoutExtrasClosesOnceSaved() {
        openTasks("ana");
        // Built with no intent extras, the editor has no task or member, yet picking a type and
        // saving closes it with result code 101.
        VirtualGymTaskEditorActivity editor = Robolectric.buildActivity(VirtualGymTaskEditorActivity.class).setup().get();
        editor.findViewById(R.id.buttonChooseTiposTarefas).performClick();
        pick("Contacto telefónico");
        editor.findViewById(R.id.linearLayoutSave).performClick();
        frames(editor::isFinishing);
        assertEquals(101, shadowOf(editor).getResultCode());

        // A server that takes a task with no type: the editor closes as well.
        server.on("apiTasks.php", "tasksOperation", r -> StubServer.obj("successTasksOperation", "1"));
        VirtualGymTaskEditorActivity untyped = Robolectric.buildActivity(VirtualGymTaskEditorActivity.class).setup().get();
        untyped.findViewById(R.id.linearLayoutSave).performClick();
        frames(untyped::isFinishing);
    }

    // ---- the editor's sub-screens and tabs ----

    @Test
    public void aWeeklyTasksDayIsUnticked() {
        openTasks("ana");
        VirtualGymTaskEditorActivity editor = editTask("2");
        editor.findViewById(R.id.linearLayoutRepeatable).performClick();
        VirtualGymTaskEditorRepeatTaskActivity repeat = start(editor, VirtualGymTaskEditorRepeatTaskActivity.class);
        // Task 2 repeats weekly on Tuesday and Thursday; unticking Thursday leaves only Tuesday.
        assertEquals("Todas as semanas, à(s) Terça-feira, Quinta-feira", text(repeat, R.id.textViewResult));
        repeat.findViewById(R.id.thu).performClick();
        assertEquals("Todas as semanas, à(s) Terça-feira", text(repeat, R.id.textViewResult));
        repeat.findViewById(R.id.linearLayoutSave).performClick();
        back(editor, repeat);
        editor.findViewById(R.id.linearLayoutSave).performClick();
        // Saving a repeating task asks how far the change reaches; tapping that option applies it
        // to every event.
        tap(editor.getString(R.string.em_todos_os_eventos));
        frames(editor::isFinishing);
        // Days are stored from Monday as 0, so Tuesday is [1].
        assertEquals("[1]", task(2).getAsJsonObject("taskRepeatOptions").get("daysOfWeek").toString());
    }

    @Test
    public void repetitionRuleIsEditedOnItsScreen() {
        openTasks("ana");
        VirtualGymTaskEditorActivity editor = editTask("2");
        assertEquals("Todas as semanas, à(s) Terça-feira, Quinta-feira", text(editor, R.id.textViewRepeatableLabel));
        editor.findViewById(R.id.linearLayoutRepeatable).performClick();
        VirtualGymTaskEditorRepeatTaskActivity repeat = start(editor, VirtualGymTaskEditorRepeatTaskActivity.class);
        assertTrue(((CheckBox) repeat.findViewById(R.id.tue)).isChecked());

        // Choosing the type again starts its days afresh, on screen as in the rule.
        repeat.findViewById(R.id.buttonChooseRepetitionType).performClick();
        pick("Semanalmente");
        // Picking the weekly type again clears its days, so Monday and Wednesday give [0,2].
        assertFalse(((CheckBox) repeat.findViewById(R.id.tue)).isChecked());
        ((CheckBox) repeat.findViewById(R.id.mon)).setChecked(true);
        ((CheckBox) repeat.findViewById(R.id.wed)).setChecked(true);
        assertEquals("Todas as semanas, à(s) Segunda-feira, Quarta-feira", text(repeat, R.id.textViewResult));
        repeat.findViewById(R.id.linearLayoutSave).performClick();
        back(editor, repeat);
        assertEquals("Todas as semanas, à(s) Segunda-feira, Quarta-feira", text(editor, R.id.textViewRepeatableLabel));

        editor.findViewById(R.id.linearLayoutSave).performClick();
        tap(editor.getString(R.string.em_todos_os_eventos));
        frames(editor::isFinishing);
        JsonObject rule = task(2).getAsJsonObject("taskRepeatOptions");
        assertEquals("weekly", str(rule, "tag"));
        assertEquals("[0,2]", rule.get("daysOfWeek").toString());
        // The edited rule keeps its id, 1, so the existing rule is updated in place.
        assertEquals("1", str(rule, "idOpcoesTarefaRepetitiva"));
    }

    @Test
    public void secondaryMembersAreKeptAcrossReloadsAndAdded() {
        openTasks("ana");
        VirtualGymTaskEditorActivity editor = editTask("2");
        assertEquals("Maria Costa", text(editor, R.id.textViewMoreMembersLabel));
        tab(editor, "Observações");
        ((EditText) editor.findViewById(R.id.editTextAddObs)).setText("Pediu outro horário");
        editor.findViewById(R.id.imageViewAddOvs).performClick();
        // Adding a note reloads the task; the secondary member must survive that reload.
        reloaded(editor);
        assertEquals("Maria Costa", text(editor, R.id.textViewMoreMembersLabel));

        tab(editor, "Dados gerais");
        editor.findViewById(R.id.linearLayoutAddMembers).performClick();
        VirtualGymTaskEditorAddMoreMembersActivity members = start(editor, VirtualGymTaskEditorAddMoreMembersActivity.class);
        typeNumber((EditText) members.findViewById(R.id.editTextNumSocio3), "105");
        RecyclerView rows = (RecyclerView) members.findViewById(R.id.recyclerView);
        // The lookup result is awaited before saving, or the member would not be in the list.
        frames(() -> withText(rows, "Sócio n.º 105: Tiago Ferreira") != null);
        shadowOf(members).clickMenuItem(R.id.save);
        back(editor, members);
        assertEquals("Maria Costa, Tiago Ferreira", text(editor, R.id.textViewMoreMembersLabel));

        editor.findViewById(R.id.linearLayoutSave).performClick();
        tap(editor.getString(R.string.em_todos_os_eventos));
        frames(editor::isFinishing);
        // Saving stores the old and the new secondary member numbers in order.
        assertEquals("[102,105]", task(2).get("secondaryClients").toString());
    }

    @Test
    public void placementByAvailabilityPicksTheFreeEmployee() {
        openTasks("ana");
        LocalDate day = monday().plusDays(7);
        // Next Monday at 10:00 with a 45-minute session, so the calendar can offer that slot.
        VirtualGymTaskEditorActivity editor = newTask("Sessão de treino PT", "Ginásio centro", day, 10, "45 minutos");
        editor.findViewById(R.id.linearLayoutDisp).performClick();
        VirtualGymTaskEditorCalendarActivity calendar = start(editor, VirtualGymTaskEditorCalendarActivity.class);
        // The calendar is told the gym the editor picked, gym 1.
        assertEquals(1, calendar.getIntent().getIntExtra("fk_idGinasio", 0));
        // The week view must draw the responsible's free slot on that day before it can be saved.
        frames(() -> shows(calendar, "Bruno", day));
        saveSlot(calendar);
        back(editor, calendar);
        assertEquals("Bruno", text(editor, R.id.buttonChooseResponsavel));

        editor.findViewById(R.id.linearLayoutSave).performClick();
        frames(editor::isFinishing);
        JsonObject created = task(lastTaskId());
        // The placement sets employee 12 as responsible and keeps the chosen day and 10:00.
        assertEquals(12, Store.num(created, "numFuncionarioResponsavel"));
        assertEquals(day.toString(), str(created, "data_tarefa"));
        assertEquals("10:00:00", str(created, "hora_tarefa"));
    }

    @Test
    public void availabilityWithNoResponsibleChosenOpens() {
        openTasks("ana");
        // Ana is not on Ginásio Centro's staff, so she is not its tasks' responsible by default.
        server.data().find("employees", "numFuncionario", 11).getAsJsonArray("gyms").remove(0);
        shadowOf(hub).clickMenuItem(R.id.add_task);
        VirtualGymTaskEditorActivity editor = start(hub, VirtualGymTaskEditorActivity.class);
        editor.findViewById(R.id.buttonChooseTiposTarefas).performClick();
        pick("Sessão de treino PT");
        editor.findViewById(R.id.buttonChooseGinasio).performClick();
        pick("Ginásio centro");
        frames(() -> text(editor, R.id.buttonChooseResponsavel).equals(editor.getString(R.string.VirtualGymTaskEditorActivity_7)));
        editor.findViewById(R.id.buttonChooseDuration).performClick();
        pick("45 minutos");
        editor.findViewById(R.id.linearLayoutDisp).performClick();
        // next is enough here: only the intent is checked, and it must carry no responsible.
        assertFalse(next(editor, VirtualGymTaskEditorCalendarActivity.class).getIntent().hasExtra("numFuncionario"));
    }

    /** Save on the placement screen; where the slot was loaded more than once, the user picks it from the app's list. */
    private static void saveSlot(VirtualGymTaskEditorCalendarActivity calendar) {
        shadowOf(calendar).clickMenuItem(R.id.save);
        Dialog choice = ShadowDialog.getLatestDialog();
        // The support dialog only appears when the slot can be picked more than once; otherwise
        // the save has already gone through.
        if (choice instanceof android.support.v7.app.AlertDialog && choice.isShowing()) {
            ((android.widget.Spinner) choice.findViewById(R.id.spinner)).setSelection(1);
            // The spinner tells the screen its choice on its next layout pass.
            frames(() -> calendar.idGabinete != 0 || calendar.numFuncionario != 0);
            ((android.support.v7.app.AlertDialog) choice).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    @Test
    public void placementByRoomPicksTheGymsRoom() {
        openTasks("ana");
        LocalDate day = monday().plusDays(8);
        // Next Tuesday at 10:00 for 30 minutes, placed by room instead of by employee.
        VirtualGymTaskEditorActivity editor = newTask("Marcação de avaliação", "Ginásio centro", day, 10, "30 minutos");
        editor.findViewById(R.id.linearLayoutGabinetes).performClick();
        VirtualGymTaskEditorCalendarActivity calendar = start(editor, VirtualGymTaskEditorCalendarActivity.class);
        assertEquals(1, calendar.getIntent().getIntExtra("fk_idGinasio", 0));
        frames(() -> shows(calendar, "Gabinete 1", day));
        saveSlot(calendar);
        back(editor, calendar);
        assertEquals("Gabinete 1", text(editor, R.id.textViewGabinetes));

        editor.findViewById(R.id.linearLayoutSave).performClick();
        frames(editor::isFinishing);
        // The room drawn on the calendar is saved as the task's room, id 1.
        assertEquals(1, Store.num(task(lastTaskId()), "fk_idGabinetes"));
    }

    @Test
    public void reminderIsAddedAndRemoved() {
        openTasks("ana");
        VirtualGymTaskEditorActivity editor = editTask("3");
        editor.findViewById(R.id.linearLayoutLembrete).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        // Confirming creates one reminder on the stub; the editor must also hold its new id, which
        // the delete below needs.
        frames(() -> server.data().where("taskReminders", "fk_idTarefas", 3).size() == 1 && editor.idLembretesTarefas > 0);
        JsonObject reminder = server.data().find("taskReminders", "fk_idTarefas", 3);
        assertEquals(11, Store.num(reminder, "fk_numFuncionario"));
        // The reminder goes to the logged-in employee, 11, and is dated tomorrow.
        assertEquals(LocalDate.now().plusDays(1).toString(), str(reminder, "dataLembrete"));
        assertFalse(text(editor, R.id.textViewLembrete).equals(editor.getString(R.string.tasks_adapter_1)));

        editor.findViewById(R.id.imageViewApagarLembrete).performClick();
        frames(() -> server.data().where("taskReminders", "fk_idTarefas", 3).isEmpty());
        // Deleting removes the stub's row and puts the label back to that string resource.
        assertEquals(editor.getString(R.string.tasks_adapter_1), text(editor, R.id.textViewLembrete));
    }

    @Test
    public void observationLogAddAndDelete() {
        openTasks("ana");
        VirtualGymTaskEditorActivity editor = editTask("1");
        tab(editor, "Observações");
        // Task 1 starts with one note; adding one makes two once the reload has given it an id.
        assertEquals("1", text(editor, R.id.textViewObsTotal));
        ((EditText) editor.findViewById(R.id.editTextAddObs)).setText("Confirmar por telefone");
        editor.findViewById(R.id.imageViewAddOvs).performClick();
        reloaded(editor);
        RecyclerView log = (RecyclerView) editor.findViewById(R.id.recyclerViewObs);
        frames(() -> log.getChildCount() == 2);
        assertEquals("2", text(editor, R.id.textViewObsTotal));

        View seed = withText(log, "Trazer roupa de treino.");
        while (seed.getParent() != log) seed = (View) seed.getParent();
        seed.findViewById(R.id.imageViewDeleteObs).performClick();
        tap(editor.getString(R.string.yes));
        // Confirming deletes the seeded note, id 1, on the stub, and the count drops back to 1.
        frames(() -> server.data().find("taskObservations", "idLogTarefas", 1) == null);
        assertEquals("1", text(editor, R.id.textViewObsTotal));
    }

    @Test
    public void notificationsTabFollowsTheTaskAndSends() {
        openTasks("ana");
        // Task 1 loses its member before the editor opens, so the notifications input is hidden.
        task(1).addProperty("fk_numSocio", 0);
        VirtualGymTaskEditorActivity editor = editTask("1");
        tab(editor, "Notificações");
        assertEquals(View.GONE, editor.findViewById(R.id.relativeLayoutAddNot).getVisibility());

        // The member is attached meanwhile; the next reload (after a note) shows the list again.
        task(1).addProperty("fk_numSocio", 101);
        tab(editor, "Observações");
        ((EditText) editor.findViewById(R.id.editTextAddObs)).setText("Cliente associado");
        editor.findViewById(R.id.imageViewAddOvs).performClick();
        reloaded(editor);
        tab(editor, "Notificações");
        assertEquals(View.VISIBLE, editor.findViewById(R.id.relativeLayoutAddNot).getVisibility());

        ((EditText) editor.findViewById(R.id.editTextAddNot)).setText("Até amanhã");
        editor.findViewById(R.id.imageViewAddNot).performClick();
        // The message is sent for task 1 and stored on the stub with its text.
        frames(() -> server.data().where("notifications", "fk_idTarefas", 1).size() == 1);
        assertEquals("Até amanhã", str(server.data().find("notifications", "fk_idTarefas", 1), "mensagem"));
    }
}
