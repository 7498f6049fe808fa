/*
 * Exercises the clients section of the hub under Robolectric against the stub server: paging,
 * search by several fields, saved, pinned and dynamic filters, the client option menu, manager
 * changes and the contact dialog. openClients logs in, keeps the hub and its clients fragment in
 * fields and waits until the list has loaded; the other helpers read names from the fragment's
 * items, lay rows out on screen, and take dialogs and started intents from Robolectric's shared
 * records. A LinearLayout shadow shortens the visible window frame by a static keyboard height, so
 * the member search screens see a soft keyboard that is up. The @After method puts that height
 * back to zero after every test.
 */
package com.syrevan.Academia20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLinearLayout;

import java.util.ArrayList;
import java.util.List;

import stubserver.Store;
import stubserver.StubServer;

/** The clients section of the hub: list, filters, search, client menu, managers and contact. */
@Config(shadows = ClientsTest.ShadowKeyboardView.class)
public class ClientsTest extends AppTestBase {

    /** The soft keyboard, which the member search screens look for through their main layout:
     *  while it is up, the window's visible frame ends this many pixels above the screen's bottom. */
    @Implements(LinearLayout.class)
    public static class ShadowKeyboardView extends ShadowLinearLayout {
        /**
         * Pixels cut off the bottom of the visible frame, where 0 means no keyboard. The field is
         * static, so it applies to every shadowed layout until it is reset.
         */
        static int keyboard;

        @Override
        protected void getWindowVisibleDisplayFrame(Rect frame) {
            // Starts from Robolectric's own frame and moves its bottom up, so a value of 400 makes
            // the lowest 400 pixels look covered.
            super.getWindowVisibleDisplayFrame(frame);
            frame.bottom -= keyboard;
        }
    }

    @After
    public void closeKeyboard() {
        // Clears the keyboard height so a value set by one test does not carry into the next.
        ShadowKeyboardView.keyboard = 0;
    }

    /**
     * Both fields are set by openClients and read by the helpers below, so each test calls
     * openClients first.
     */
    private MainActivity hub;
    private VirtualGymListUsersActivity list;

    private void openClients(String user, String password) {
        hub = loginToHub(user, password);
        list = (VirtualGymListUsersActivity) hub.getCurrentFragment();
        waitLoaded();
    }

    private void waitLoaded() {
        waitFor(() -> list.adapter != null && !list.isLoadingMoreItems);
    }

    private ListView rows() {
        return (ListView) hub.findViewById(R.id.listUsersListView);
    }

    /** The names shown in the list, in order. */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Reads the fragment's item objects rather than views, so rows that are not laid out are
        // included.
        for (VirtualGymListUsersActivity.ListViewItem item : list.items) names.add(item.name);
        return names;
    }

    private String total() {
        // The total can exceed the loaded rows: for example, it shows 38 while 25 are loaded.
        return ((TextView) hub.findViewById(R.id.textViewTypeHistory2)).getText().toString();
    }

    /** The row of the list at this position, laid out on screen. */
    private View row(int position) {
        // Scrolls the position onto the screen and lets layout run. getChildAt sees only laid-out
        // children, so without the scroll a far row would come back null.
        rows().setSelection(position);
        idle();
        return rows().getChildAt(position - rows().getFirstVisiblePosition());
    }

    private void search(String text) {
        EditText input = (EditText) hub.findViewById(R.id.inputSearch);
        input.setText(text);
        // Search runs on the key-up of Enter, not while the text is typed.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitLoaded();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The child of a dialog's container whose text view (by id) shows the text. */
    private static View childWithText(ViewGroup parent, int textId, String text) {
        // Children without that text view are skipped and the first match wins. If nothing
        // matches, the test fails with an AssertionError naming the text.
        for (int i = 0; i < parent.getChildCount(); i++) {
            TextView t = (TextView) parent.getChildAt(i).findViewById(textId);
            if (t != null && text.equals(t.getText().toString())) return parent.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    private Intent started() {
        // Consumes one intent from the hub's queue of started activities.
        return shadowOf(hub).getNextStartedActivity();
    }

    @Test
    public void listPagesOnScroll() {
        JsonObject model = server.data().find("clients", "numSocio", 105);
        // Thirty copies of client 105, numbered 201 to 230, bring the total to 38, which is more
        // than one page.
        for (int n = 201; n <= 230; n++) {
            JsonObject c = model.deepCopy();
            c.addProperty("numSocio", n);
            c.addProperty("nome", "Sócio " + n);
            server.data().insert("clients", null, c);
        }
        openClients("ana", "ana123");
        // The first page holds 25 rows while the total already shows 38.
        assertEquals(25, rows().getAdapter().getCount());
        assertEquals("38", total());

        // Bringing the last loaded row onto the screen loads the next page.
        row(24);
        waitLoaded();
        // The second page adds the remaining 13 rows and ends with client 230.
        assertEquals(38, rows().getAdapter().getCount());
        assertEquals("Sócio 230", names().get(37));
    }

    @Test
    public void searchByNameNumberEmailAndPhone() {
        openClients("ana", "ana123");
        // The search menu item shows the search bar.
        shadowOf(hub).clickMenuItem(R.id.action_search);
        assertEquals(View.VISIBLE, hub.findViewById(R.id.relativeLayoutSearch).getVisibility());

        search("silva");
        assertEquals(List.of("João Silva"), names());
        // A numeric query is matched against member numbers.
        search("104");
        assertEquals(List.of("Sofia Martins"), names());

        // The search type dialog switches the field to e-mail, which the next search then uses.
        click(hub, R.id.imageViewChangeSearchType);
        dialog().findViewById(R.id.textViewEmail).performClick();
        search("maria.costa");
        assertEquals(List.of("Maria Costa"), names());

        click(hub, R.id.imageViewChangeSearchType);
        dialog().findViewById(R.id.textViewPhone).performClick();
        search("913000107");
        assertEquals(List.of("Rita Gonçalves"), names());
        // The total follows the search rather than the whole client count.
        assertEquals("1", total());
    }

    @Test
    public void savedPinnedAndPredefinedFilters() {
        openClients("ana", "ana123");
        ViewGroup pinned = (ViewGroup) hub.findViewById(R.id.linearLayoutPinned);
        // Two filters are pinned for this employee at the start.
        assertEquals(2, pinned.getChildCount());

        // Tapping a pinned filter's text applies it.
        childWithText(pinned, R.id.textViewSecondPinned, "Os meus clientes").findViewById(R.id.textViewSecondPinned).performClick();
        waitLoaded();
        assertEquals(List.of("João Silva", "Sofia Martins", "Rita Gonçalves"), names());

        click(hub, R.id.imageViewFilterList);
        ViewGroup others = (ViewGroup) dialog().findViewById(R.id.linearLayoutOtherFilters);
        View active = childWithText(others, R.id.textView, "Clientes ativos");
        // The pin icon adds the filter to the pinned row, taking it from 2 to 3.
        active.findViewById(R.id.imageView).performClick();
        assertEquals(3, pinned.getChildCount());
        // The predefined icon stores the filter as the employee's default on the server; the test
        // waits for that row.
        active.findViewById(R.id.imageViewPredefined).performClick();
        waitFor(() -> server.data().find("predefinedFilters", "fk_numFuncionario", 11) != null);
        // The stored default is filter 5, and it then takes the first pinned place.
        assertEquals(5, Store.num(server.data().find("predefinedFilters", "fk_numFuncionario", 11), "fk_idFiltros"));
        assertEquals("Clientes ativos", ((TextView) pinned.getChildAt(0).findViewById(R.id.textViewSecondPinned)).getText().toString());

        // Tapping the filter's name applies it.
        active.findViewById(R.id.textView).performClick();
        waitLoaded();
        assertEquals(List.of("João Silva", "Sofia Martins", "Rita Gonçalves", "Protegido"), names());
    }

    @Test
    public void dynamicFilterDialogIsApplied() {
        openClients("ana", "ana123");
        click(hub, R.id.imageViewFilterList);
        // The advanced search row opens the dynamic filter dialog, which dialog() then returns.
        dialog().findViewById(R.id.relativeLayoutAdvancedSearch).performClick();
        Dialog filters = dialog();
        idle();

        // Switching the criterion on shows its choices in listViewFilters; unchecking the second
        // one drops that gym's clients.
        filters.findViewById(R.id.relativeLayoutNFiltrado).performClick();
        ListView gyms = (ListView) filters.findViewById(R.id.listViewFilters);
        idle();
        ((CheckBox) gyms.getChildAt(1).findViewById(R.id.checkboxFilter)).setChecked(false);

        // The criterion tabs are a RecyclerView; the Sexo tab is clicked, switched on, and
        // checkBoxPositive is unchecked.
        RecyclerView tabs = (RecyclerView) filters.findViewById(R.id.listViewFilterTypes);
        for (int i = 0; i < tabs.getChildCount(); i++)
            if (((TextView) tabs.getChildAt(i).findViewById(R.id.textViewDesc)).getText().toString().equals("Sexo")) tabs.getChildAt(i).performClick();
        filters.findViewById(R.id.relativeLayoutNFiltrado).performClick();
        ((CheckBox) filters.findViewById(R.id.checkBoxPositive)).setChecked(false);
        filters.findViewById(R.id.textViewConfirm).performClick();
        waitLoaded();
        // Confirming applies every criterion set, leaving two clients.
        assertEquals(List.of("Maria Costa", "Rita Gonçalves"), names());
        assertEquals("2", total());
    }

    /** Applies the dynamic filter's age choice (0 equal to, 1 above, 2 below) with this age. The first
     *  (0) opens the dialog from the saved filters and switches the age on; once applied, the icon opens it. */
    private void ageFilter(int choice, int age) {
        click(hub, R.id.imageViewFilterList);
        if (choice == 0) dialog().findViewById(R.id.relativeLayoutAdvancedSearch).performClick();
        Dialog filters = dialog();
        idle();
        RecyclerView tabs = (RecyclerView) filters.findViewById(R.id.listViewFilterTypes);
        for (int i = 0; i < tabs.getChildCount(); i++)
            if (((TextView) tabs.getChildAt(i).findViewById(R.id.textViewDesc)).getText().toString().equals("Idade")) tabs.getChildAt(i).performClick();
        if (choice == 0) filters.findViewById(R.id.relativeLayoutNFiltrado).performClick();
        ((Spinner) filters.findViewById(R.id.spinnerAge)).setSelection(choice);
        // idle lets the spinner's selection take effect before the age is typed.
        idle();
        ((EditText) filters.findViewById(R.id.editTextAge)).setText(String.valueOf(age));
        filters.findViewById(R.id.textViewConfirm).performClick();
        waitLoaded();
    }

    @Test
    public void ageFilterIsEqualToAboveOrBelow() {
        String born = Store.str(server.data().find("clients", "numSocio", 105), "dataDeNascimento");
        // Client 105's age in whole years is computed at run time, so the expected lists hold
        // whatever day the test runs.
        int age = java.time.Period.between(java.time.LocalDate.parse(born), java.time.LocalDate.now()).getYears();
        openClients("ana", "ana123");
        ageFilter(0, age);
        // Equal gives one client, above three and below four, which splits the eight seeded
        // clients with no overlap.
        assertEquals(List.of("Tiago Ferreira"), names());
        ageFilter(1, age);
        assertEquals(List.of("Pedro Almeida", "Sofia Martins", "Protegido"), names());
        ageFilter(2, age);
        assertEquals(List.of("João Silva", "Maria Costa", "Inês Rodrigues", "Rita Gonçalves"), names());
    }

    /** Picks the entry in the employee picker that ManagerUtilities opens, then confirms. */
    private static void pickEmployee(String entry) {
        AlertDialog picker = (AlertDialog) dialog();
        Spinner spinner = (Spinner) picker.findViewById(R.id.spinner);
        // Every entry equal to the text is selected, so the last match wins; if none matches, the
        // spinner keeps its default.
        for (int i = 0; i < spinner.getCount(); i++) if (spinner.getItemAtPosition(i).equals(entry)) spinner.setSelection(i);
        idle();
        // The picker's OK opens a confirmation alert, and that alert's OK sends the change.
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static int manager(int numSocio, int area) {
        // Returns the employee number of the manager for this area id in the client's managers
        // array, or 0 when the area has none.
        for (JsonElement m : server.data().find("clients", "numSocio", numSocio).getAsJsonArray("managers"))
            if (Store.num(m.getAsJsonObject(), "fk_idAreaResponsavel") == area) return Store.num(m.getAsJsonObject(), "fk_numFuncionario");
        return 0;
    }

    /** Opens the manager dialog of the list row and the picker of one area. */
    private ViewGroup editManager(int position, String area) {
        row(position).findViewById(R.id.imageViewChangeManager).performClick();
        Dialog managers = dialog();
        ViewGroup areas = (ViewGroup) managers.findViewById(R.id.linearLayoutAllManagers);
        childWithText(areas, R.id.textViewType, area).findViewById(R.id.imageViewEdit).performClick();
        // A new latest dialog replacing the managers dialog is the area's employee picker.
        waitFor(() -> dialog() != managers);
        return areas;
    }

    @Test
    public void clientMenuOpensANewTaskForTheClient() {
        openClients("ana", "ana123");
        // Tapping the first row opens its option dialog.
        shadowOf(rows()).performItemClick(0);
        ViewGroup options = (ViewGroup) dialog().findViewById(R.id.linearLayoutOptions);

        childWithText(options, R.id.textView, hub.getString(R.string.ManagerUtilities_13)).performClick();
        // The test waits until an intent is queued before taking it.
        waitFor(() -> shadowOf(hub).peekNextStartedActivity() != null);
        Intent task = started();
        assertEquals(VirtualGymTaskEditorActivity.class.getName(), task.getComponent().getClassName());
        // The intent carries the client's number and name, and edit false marks a new task.
        assertEquals(101, task.getIntExtra("numSocio", 0));
        assertEquals("João Silva", task.getStringExtra("nome"));
        assertFalse(task.getBooleanExtra("edit", true));
    }

    @Test
    public void clientMenuOfATaskRow() {
        openClients("ana", "ana123");
        ((ListView) hub.findViewById(R.id.listViewSections)).performItemClick(null, 1, 1);
        idle();
        VirtualGymListTasksActivity tasks = (VirtualGymListTasksActivity) hub.getCurrentFragment();
        waitFor(() -> tasks.adapter != null && !tasks.isLoadingMoreItems);
        ListView taskRows = (ListView) hub.findViewById(R.id.listTasksListView);
        // The client is read from the first task item, so the checks follow whatever the data
        // holds.
        int numSocio = tasks.items.get(0).fk_numSocio;
        taskRows.getAdapter().getView(0, null, taskRows).findViewById(R.id.imageViewClientOptions).performClick();
        ViewGroup options = (ViewGroup) dialog().findViewById(R.id.linearLayoutOptions);

        childWithText(options, R.id.textView, hub.getString(R.string.ManagerUtilities_13)).performClick();
        Intent task = started();
        assertEquals(VirtualGymTaskEditorActivity.class.getName(), task.getComponent().getClassName());
        assertEquals(numSocio, task.getIntExtra("numSocio", 0));

        // The plan option asks for confirmation before it starts the exercises screen.
        childWithText(options, R.id.textView, hub.getString(R.string.ManagerUtilities_14)).performClick();
        waitFor(() -> dialog() instanceof AlertDialog);
        ((AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent plan = started();
        assertEquals(VirtualGymListExercisesActivity.class.getName(), plan.getComponent().getClassName());
        // The exercises screen gets the member number as a string, unlike the task editor, and
        // plan id 1.
        assertEquals(String.valueOf(numSocio), plan.getStringExtra("numSocio"));
        assertEquals("1", plan.getStringExtra("id_planoTreino"));

        // The anamnesis option opens the inquiry history for questionnaire type 1.
        childWithText(options, R.id.textView, "Anamnese").performClick();
        Intent inquiries = started();
        assertEquals(VirtualGymInquiryHistoryActivity.class.getName(), inquiries.getComponent().getClassName());
        assertEquals(1, inquiries.getIntExtra("idTipoQuestionario", 0));
        assertEquals(String.valueOf(numSocio), inquiries.getStringExtra("numSocio"));
    }

    @Test
    public void managerIsChangedAndHistoryOpens() throws Exception {
        openClients("ana", "ana123");
        ViewGroup areas = editManager(0, "Treino");
        // Changes the manager of the Treino area of the first client.
        pickEmployee("Eva - 15");
        // The dialog's rows are filled again when the app has the server's answer.
        waitFor(() -> ((TextView) childWithText(areas, R.id.textViewType, "Treino").findViewById(R.id.textView)).getText().toString().equals("Eva"));
        // Area 3 now has employee 15 and area 1 keeps 11, so only the chosen area changed.
        assertEquals(15, manager(101, 3));
        assertEquals(11, manager(101, 1));

        // The history button starts GenericWebView with the client's timeline address in
        // directUrl.
        row(0).findViewById(R.id.imageViewClientHistory).performClick();
        Intent page = started();
        assertTrue(page.getStringExtra("directUrl").contains("clientTimeline.php?fk_numSocio=101&"));
        // The started intent is built into an activity by hand so its WebView can be inspected.
        WebView web = (WebView) Robolectric.buildActivity(GenericWebView.class, page).setup().get().findViewById(R.id.webView);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals(page.getStringExtra("directUrl"), shadowOf(web).getLastLoadedUrl());
        // The \A delimiter makes next() return the whole page as one token.
        String timeline = new java.util.Scanner(new java.net.URL(shadowOf(web).getLastLoadedUrl()).openStream(), "UTF-8").useDelimiter("\\A").next();
        // The timeline names the client and lists the questionnaire before the evaluation.
        assertTrue(timeline, timeline.contains("<h3>João Silva</h3>") && timeline.indexOf("Satisfação") < timeline.indexOf("Composição corporal"));
    }

    @Test
    public void contactDialogCopiesCallsMailsAndNotifies() {
        openClients("ana", "ana123");
        // The call button follows the phone number: shown for a member with a phone and no app, hidden for one without.
        row(names().indexOf("Maria Costa")).findViewById(R.id.imageViewSendNotification).performClick();
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.buttonCall).getVisibility());
        row(names().indexOf("Pedro Almeida")).findViewById(R.id.imageViewSendNotification).performClick();
        assertEquals(View.GONE, dialog().findViewById(R.id.buttonCall).getVisibility());
        row(0).findViewById(R.id.imageViewSendNotification).performClick();
        Dialog contact = dialog();
        ClipboardManager clipboard = (ClipboardManager) hub.getSystemService(Context.CLIPBOARD_SERVICE);

        // The copy link opens a chooser dialog whose first button copies the e-mail address to the
        // clipboard.
        contact.findViewById(R.id.textViewCopyEmail).performClick();
        ((ViewGroup) dialog().findViewById(R.id.linearLayoutAllButtons)).getChildAt(0).findViewById(R.id.linearLayoutBackGround).performClick();
        assertEquals("joao.silva@mail.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        contact.findViewById(R.id.textViewCopyPhone).performClick();
        ((ViewGroup) dialog().findViewById(R.id.linearLayoutAllButtons)).getChildAt(0).findViewById(R.id.linearLayoutBackGround).performClick();
        assertEquals("913000101", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // CALL_PHONE is granted so that the call button starts ACTION_CALL without a permission
        // request.
        shadowOf(hub.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        contact.findViewById(R.id.buttonCall).performClick();
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:913000101", call.getDataString());
        contact.findViewById(R.id.buttonSendEmail).performClick();
        // The e-mail button starts a chooser; its EXTRA_INTENT holds the wrapped intent whose data
        // carries the address.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("joao.silva@mail.example", mail.getData().getSchemeSpecificPart());

        contact.findViewById(R.id.buttonSendNotification).performClick();
        // The notification button starts the send screen, taken as the hub's next activity.
        VirtualGymNotificationSendNew send = next(hub, VirtualGymNotificationSendNew.class);
        ((EditText) send.findViewById(R.id.editTextSubject)).setText("Plano");
        ((EditText) send.findViewById(R.id.editTextMessage)).setText("O plano novo está pronto.");
        click(send, R.id.buttonSend);
        waitFor(send::isFinishing);
        // The stored notification is addressed to a client, number 101.
        JsonObject sent = server.data().find("notifications", "mensagem", "O plano novo está pronto.");
        assertEquals("CLIENT", Store.str(sent, "destinatarioTipo"));
        assertEquals(101, Store.num(sent, "destinatarioId"));
    }

    @Test
    public void memberSearchOfAOneGymEmployee() {
        openClients("bruno", "bruno123");
        // This employee's first client opens evaluations through the ManagerUtilities_10 option.
        shadowOf(rows()).performItemClick(0);
        childWithText((ViewGroup) dialog().findViewById(R.id.linearLayoutOptions), R.id.textView, hub.getString(R.string.ManagerUtilities_10)).performClick();
        VirtualGymPhysicalEvaluationActivity evaluations = next(hub, VirtualGymPhysicalEvaluationActivity.class);
        waitFor(() -> ((ListView) evaluations.findViewById(R.id.listViewTrainPlan)).getAdapter() != null);
        EditText member = (EditText) evaluations.findViewById(R.id.editTextNumSocio);
        // A 400-pixel keyboard keeps the name search's hit list visible after layout, where the
        // ClientRecordsTest search sees it cleared.
        ShadowKeyboardView.keyboard = 400;
        member.setText("costa");
        member.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ListView found = (ListView) evaluations.findViewById(R.id.listViewAutoCorrect);
        // A name search fills listViewAutoCorrect, and clicking its only hit switches the screen
        // to that member.
        waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
        View first = found.getAdapter().getView(0, null, found);
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("Maria Costa", ((TextView) first.findViewById(R.id.textView)).getText().toString());
        first.performClick();
        waitFor(() -> ((TextView) evaluations.findViewById(R.id.textViewNomeUtilizador)).getText().toString().equals("Maria Costa"));
    }

    @Test
    public void emptySearchAndFiltersThatMatchNothing() {
        openClients("ana", "ana123");
        shadowOf(hub).clickMenuItem(R.id.action_search);
        // A query with no match leaves zero rows and a total of 0.
        search("zzz");
        assertEquals(0, names().size());
        assertEquals("0", total());
        // Cancelling the search brings back all eight clients.
        click(hub, R.id.imageViewCancelSearch);
        waitLoaded();
        assertEquals(8, names().size());

        click(hub, R.id.imageViewFilterList);
        Dialog filters = dialog();
        // Switching the criterion on and unchecking select-all leaves no choice ticked, which
        // matches no client.
        filters.findViewById(R.id.relativeLayoutNFiltrado).performClick();
        ((CheckBox) filters.findViewById(R.id.checkBoxSelectAll)).setChecked(false);
        filters.findViewById(R.id.textViewConfirm).performClick();
        waitLoaded();
        assertEquals(0, names().size());
        assertEquals("0", total());
    }

    @Test
    public void managerOfAnotherGymIsRefused() {
        openClients("ana", "ana123");
        // Picks, for the Comercial area of the third row, an employee who belongs to another gym.
        editManager(2, "Comercial");
        pickEmployee("Bruno - 12");
        // The server refuses the change; the wait needs the alert showing and its message
        // mentioning the gym.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("ginásio"));
        // Area 1 of client 103 keeps employee 13.
        assertEquals(13, manager(103, 1));
    }

    @Test
    public void mostUsedFiltersKeepTheSecondMostUsed() {
        // Adds a filter for suspended clients and keeps the id the store gave it.
        int suspended = Store.num(server.data().insert("filters", "idFiltros", StubServer.obj("fk_idAreas", 3, "numFuncionario", 0,
                "descricao", "Clientes suspensos", "tag", "", "criteria", StubServer.obj("relacaoFiltrosStatusClientes", 3))), "idFiltros");
        openClients("ana", "ana123");
        // Usage counts are kept per filter id under filterIdUsage_ keys; 10 for the new filter and
        // 8 for filter 5 put both in the most used section.
        hub.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).edit()
                .putInt("filterIdUsage_5", 8).putInt("filterIdUsage_" + suspended, 10).apply();
        click(hub, R.id.imageViewFilterList);
        ViewGroup mostUsed = (ViewGroup) dialog().findViewById(R.id.linearLayoutMostUsedFilters);
        // childWithText throws if either filter is missing, so these two calls are the assertions.
        childWithText(mostUsed, R.id.textView, "Clientes suspensos");
        childWithText(mostUsed, R.id.textView, "Clientes ativos");
    }
}
