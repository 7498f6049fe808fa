/*
 * Robolectric tests that drive the training-plan screens of the app and check both what the
 * screens show and what lands in the stub server's store. Each path starts at the hub: clientMenu
 * logs in, finds a member's row in the clients list, opens that member's options dialog and clicks
 * an entry. From there the `started` helper picks up whichever activity was launched next and
 * builds it, and `result` carries a finished screen's result back to the one that launched it.
 * clientMenu pauses the shared static Choreographer and the @After method unpauses it, so every
 * path that reaches a screen must go through clientMenu first. Row helpers inflate adapter views
 * by position, so they see every row, including ones not laid out on screen.
 */
package com.syrevan.Academia20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.Store;

/**
 * Training plans (area G): a member's plan history, the plan editor and its pickers, and the exercise list of a plan
 * with its training sessions, reached from the clients list of the hub.
 */
public class TrainingPlansTest extends AppTestBase {

    /**
     * Set by clientMenu on every path; later steps use it to reach the clients fragment, as the
     * activity that starts the exercise list, and for pause/resume of the hub.
     */
    private MainActivity hub;

    @After
    public void closeWindows() {
        // Windows still waiting for a frame are closed while their frame is pending, then frames run freely again.
        android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
        // The boolean argument asks for immediate removal, so each root view is detached now
        // rather than on a later frame, which a paused Choreographer would never deliver.
        for (String name : windows.getViewRootNames()) windows.removeView(windows.getRootView(name), true);
        // The pause flag is static, so leaving it set would carry paused frames into the next test
        // method, even one that never calls clientMenu.
        ShadowChoreographer.setPaused(false);
    }

    // ---- reaching the screens ----

    /** Hub, clients list, the member's menu, and the entry with the given label. */
    private void clientMenu(String numSocio, int option) {
        // Logs in again on each call, so any screen reached through clientMenu starts from a fresh
        // hub.
        hub = loginToHub();
        VirtualGymListUsersActivity clients = (VirtualGymListUsersActivity) hub.getCurrentFragment();
        // Waits until the fragment has an adapter and no page load is pending, so the scan below
        // sees the final set of rows.
        waitFor(() -> clients.adapter != null && !clients.isLoadingMoreItems);
        ListView rows = (ListView) hub.findViewById(R.id.listUsersListView);
        // The scan stops only on a match, so numSocio must be among the rows already loaded; each
        // row is inflated fresh with a null convertView, so its number text belongs to position i.
        int i = 0;
        View v;
        while (!((TextView) (v = rows.getAdapter().getView(i, null, rows)).findViewById(R.id.itemTextViewNum)).getText().toString().equals(numSocio)) i++;
        // The clicked position is also passed as the row id; this click opens the member's options
        // dialog, which the next lines read.
        rows.performItemClick(v, i, i);
        // The history screens relayout on every frame (LayoutUtilities' keyboard listener invalidates the menu), so from
        // here on frames run one at a time, as a device draws them, instead of all at once.
        ShadowChoreographer.setPaused(true);
        // The options dialog is expected to be the latest dialog; each child's label is compared
        // with the string resource passed as option.
        ViewGroup options = ShadowDialog.getLatestDialog().findViewById(R.id.linearLayoutOptions);
        // There is no break, so every entry whose label matches is clicked, not only the first.
        for (int k = 0; k < options.getChildCount(); k++)
            if (((TextView) options.getChildAt(k).findViewById(R.id.textView)).getText().toString().equals(hub.getString(option)))
                options.getChildAt(k).performClick();
    }

    private VirtualGymTrainingPlanHistoryActivity history(String numSocio) {
        // ManagerUtilities_9 is the label of the options entry that opens the plan history.
        clientMenu(numSocio, R.string.ManagerUtilities_9);
        VirtualGymTrainingPlanHistoryActivity h = started(hub, VirtualGymTrainingPlanHistoryActivity.class);
        // The history fills its list asynchronously; callers can rely on the adapter being set
        // once this returns.
        frames(() -> list(h, R.id.listViewTrainPlan).getAdapter() != null);
        return h;
    }

    /** The activity started next by the given one (or through the application context), built and shown. */
    private static <T extends Activity> T started(Activity from, Class<T> type) {
        // Waits until either the given activity or the application context has recorded a start;
        // peek does not consume the intent, so the checks below still find it.
        frames(() -> shadowOf(from).peekNextStartedActivity() != null || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The activity's own queue is checked first; only when it is empty is the intent taken,
        // and consumed, from the application's queue.
        if (shadowOf(from).peekNextStartedActivity() == null) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The launched component must be the expected class; a different activity fails here
            // rather than later with a ClassCastException.
            assertEquals(type.getName(), intent.getComponent().getClassName());
            // setup() drives the new activity through create, start, resume and visible, so its
            // views exist on return.
            return org.robolectric.Robolectric.buildActivity(type, intent).setup().get();
        }
        // The start was recorded by the given activity itself, so it is handed to next with the
        // same expected type.
        return next(from, type);
    }

    /** Hands the result of a finished screen to the one that started it, as a device does (the extras copied). */
    private static void result(Activity child, Activity parent) {
        // The child must already be finishing, which means its save button or back handling has
        // set the result before this is called.
        assertTrue(child.isFinishing());
        Intent data = shadowOf(child).getResultIntent();
        Parcel p = Parcel.obtain();
        // Writing to a Parcel and reading back builds a new Intent with new extras objects, so
        // later changes on either side do not leak across; the child must have set a result
        // Intent, as this dereferences it.
        data.writeToParcel(p, 0);
        // Rewinds to the start of the parcel, since writing leaves the position at the end and
        // reading from there would yield nothing.
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        // The child's own intent stands for the request; the result code and the copied data reach
        // the parent's result handling.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), copy);
        // Lets whatever the parent queued in response run before the caller continues.
        idle();
    }

    private static ListView list(Activity a, int id) {
        return (ListView) a.findViewById(id);
    }

    /**
     * Builds a detached view for every adapter position rather than reading the ListView's
     * children, so rows that would be off screen are included; a null adapter gives an empty list.
     */
    private static List<View> rows(ListView l) {
        List<View> out = new ArrayList<>();
        ListAdapter a = l.getAdapter();
        // A null convertView forces a new view for each position, so listeners set in getView are
        // attached to the returned rows and clicks on them reach the screen's code.
        for (int i = 0; a != null && i < a.getCount(); i++) out.add(a.getView(i, null, l));
        return out;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> texts(ListView l, int id) {
        List<String> out = new ArrayList<>();
        for (View r : rows(l)) out.add(text(r, id));
        return out;
    }

    /**
     * Returns the first row whose text under the given id equals the value; an AssertionError
     * names the value when nothing matches.
     */
    private static View row(ListView l, int id, String value) {
        for (View r : rows(l)) if (text(r, id).equals(value)) return r;
        throw new AssertionError("no row " + value);
    }

    /** Presses a button of the dialog on top. */
    private static void button(int which) {
        // The top dialog may be a support or a framework AlertDialog; any other dialog type is
        // outside what this handles.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof android.support.v7.app.AlertDialog) ((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
        else ((android.app.AlertDialog) d).getButton(which).performClick();
        // Runs the work queued by the click, such as a server request or a new dialog, before
        // returning.
        idle();
    }

    /** Picks an entry of the list dialog on top. */
    private static void choose(String label) {
        // Both dialog kinds expose their list through getListView; entries are matched by the
        // item's toString, so the label must equal the adapter item's text exactly.
        Dialog d = ShadowDialog.getLatestDialog();
        ListView l = d instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) d).getListView() : ((android.app.AlertDialog) d).getListView();
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (l.getAdapter().getItem(i).toString().equals(label)) {
                // Only the first matching entry is clicked; the method then returns so the
                // missing-entry error is not reached.
                l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
                idle();
                return;
            }
        throw new AssertionError("no entry " + label);
    }

    private static String message() {
        // Returns null when the latest dialog has no message view, so frames conditions can test
        // for a message before an alert with text is shown.
        TextView m = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }

    private JsonObject plan(int id) {
        // Plan ids are stored as strings; a null result means the plan is no longer in the store,
        // which deletion checks rely on.
        return server.data().find("trainingPlans", "id_planoTreino", String.valueOf(id));
    }

    // ---- the plan history ----

    @Test
    public void historyListsTheMembersPlansAndFiltersTheArchived() {
        // Member 101 has two plans in the store: plan 1 named "Plano de força" and plan 2 named
        // "Plano de hipertrofia".
        VirtualGymTrainingPlanHistoryActivity h = history("101");
        assertEquals("João Silva", ((TextView) h.findViewById(R.id.textViewNomeUtilizador)).getText().toString());
        ListView l = list(h, R.id.listViewTrainPlan);
        assertEquals(List.of("Plano de hipertrofia", "Plano de força"), texts(l, R.id.textViewNomeAvaliacao));
        // The first row, the hypertrophy plan, carries the "atual" state label.
        assertEquals(h.getString(R.string.atual), text(rows(l).get(0), R.id.textViewState));

        row(l, R.id.textViewNomeAvaliacao, "Plano de força").findViewById(R.id.buttonArchive).performClick();
        // Waits for the store to flip plan 1's archived flag to 1 before checking the list, which
        // reflects the server's answer.
        frames(() -> server.data().find("trainingPlans", "id_planoTreino", "1").get("archived").getAsInt() == 1);
        // With the default filter, the archived plan drops out of the list.
        assertEquals(List.of("Plano de hipertrofia"), texts(list(h, R.id.listViewTrainPlan), R.id.textViewNomeAvaliacao));

        // The filter: archived only.
        h.findViewById(R.id.imageViewFilterList).performClick();
        frames(() -> ShadowDialog.getLatestDialog().findViewById(R.id.listViewFilters) != null);
        Dialog filter = ShadowDialog.getLatestDialog();
        ListView options = filter.findViewById(R.id.listViewFilters);
        // The first two filter checkboxes are toggled; the expectation below is that only archived
        // plans remain listed.
        rows(options).get(0).findViewById(R.id.checkboxFilter).performClick();
        rows(options).get(1).findViewById(R.id.checkboxFilter).performClick();
        // Confirming applies the filter to the list the history already holds.
        filter.findViewById(R.id.textViewConfirm).performClick();
        assertEquals(List.of("Plano de força"), texts(list(h, R.id.listViewTrainPlan), R.id.textViewNomeAvaliacao));
    }

    @Test
    public void aRefusedArchiveLeavesTheRowOnce() {
        VirtualGymTrainingPlanHistoryActivity h = history("101");
        // Plan 1 is removed from the store behind the screen's back, so the archive request is
        // refused by the server.
        server.data().delete("trainingPlans", "id_planoTreino", "1");
        row(list(h, R.id.listViewTrainPlan), R.id.textViewNomeAvaliacao, "Plano de força").findViewById(R.id.buttonArchive).performClick();
        // Waits for the server's refusal text to appear in a dialog.
        frames(() -> message() != null && message().equals("O plano de treino já não existe."));
        // The exact two-element list proves the refused row is neither dropped nor shown twice.
        assertEquals(List.of("Plano de hipertrofia", "Plano de força"), texts(list(h, R.id.listViewTrainPlan), R.id.textViewNomeAvaliacao));
    }

    @Test
    public void deletingAPlanAsksAndTheServerKeepsPlansInUse() {
        VirtualGymTrainingPlanHistoryActivity h = history("101");
        row(list(h, R.id.listViewTrainPlan), R.id.textViewNomeAvaliacao, "Plano de hipertrofia").findViewById(R.id.buttonDelete).performClick();
        // Confirms the deletion in the dialog the delete button opens.
        button(DialogInterface.BUTTON_POSITIVE);
        // Plan 2 is refused with message CustomListViewTrainingPlanAdapter_7 and stays in the
        // store.
        frames(() -> h.getString(R.string.CustomListViewTrainingPlanAdapter_7).equals(message()));
        assertNotNull(plan(2));

        row(list(h, R.id.listViewTrainPlan), R.id.textViewNomeAvaliacao, "Plano de força").findViewById(R.id.buttonDelete).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        // Plan 1 is accepted with message CustomListViewTrainingPlanAdapter_6, leaves the store,
        // and its row is removed.
        frames(() -> h.getString(R.string.CustomListViewTrainingPlanAdapter_6).equals(message()));
        assertNull(plan(1));
        assertEquals(List.of("Plano de hipertrofia"), texts(list(h, R.id.listViewTrainPlan), R.id.textViewNomeAvaliacao));
    }

    @Test
    public void openingAPlanAsksFirstThenStartsItAndShowsItsExercises() {
        VirtualGymTrainingPlanHistoryActivity h = history("104");
        // The first click only asks: nothing is started yet, and the dialog carries message
        // CustomListViewTrainingPlanAdapter_4.
        rows(list(h, R.id.listViewTrainPlan)).get(0).performClick();
        idle();
        assertNull(shadowOf(h).peekNextStartedActivity());
        assertEquals(h.getString(R.string.CustomListViewTrainingPlanAdapter_4), message());

        button(DialogInterface.BUTTON_POSITIVE);
        // Confirming starts the plan and opens its exercise list.
        VirtualGymListExercisesActivity le = started(h, VirtualGymListExercisesActivity.class);
        // Exactly one training session now exists for plan 3, which is member 104's plan.
        assertEquals(1, server.data().where("trainingSessions", "id_planoTreino", "3").size());
        frames(() -> list(le, R.id.listExercisesListView).getAdapter() != null);
        // Plan 3's list shows three rows once its adapter is set.
        assertEquals(3, list(le, R.id.listExercisesListView).getAdapter().getCount());
    }

    @Test
    public void theClientsListIsReloadedOnReturnFromStartingAPlan() {
        VirtualGymTrainingPlanHistoryActivity h = history("101");
        // Clicking plan 1's row and confirming starts that plan.
        row(list(h, R.id.listViewTrainPlan), R.id.textViewNomeAvaliacao, "Plano de força").performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        // Waits only until the next screen has been launched; the hub is then cycled.
        frames(() -> shadowOf(h).peekNextStartedActivity() != null);
        // Back in the hub: its list names the plan just started as the member's plan.
        new android.app.Instrumentation().callActivityOnPause(hub);
        new android.app.Instrumentation().callActivityOnResume(hub);
        VirtualGymListUsersActivity clients = (VirtualGymListUsersActivity) hub.getCurrentFragment();
        // The first client's plan id becomes "1", the plan just started.
        frames(() -> !clients.items.isEmpty() && clients.items.get(0).id_planoTreino.equals("1"));
    }

    // ---- the plan editor ----

    /** Adds one exercise of a main category through the picker and the values screen. */
    private void addExercise(VirtualGymManageTrainPlanAtivity editor, String category, String exercise, String series) {
        // The editor launches the picker, so the picker's result must later be delivered to this
        // editor.
        VirtualGymManageTrainPlanAddExerciseAtivity picker = started(editor, VirtualGymManageTrainPlanAddExerciseAtivity.class);
        click(picker, R.id.buttonSelectType);
        // The category is picked from the type dialog that buttonSelectType opens.
        choose(category);
        check(picker, exercise);
        // A null series skips the values screen, so the exercise is added without prescribed
        // values.
        if (series != null) {
            click(picker, R.id.buttonEditar);
            VirtualGymManageExercisesValuesActivity values = started(picker, VirtualGymManageExercisesValuesActivity.class);
            ViewGroup all = values.findViewById(R.id.linearLayoutAllParameters);
            View first = all.getChildAt(0);
            // A click toggles the checkbox, so it is clicked only when unchecked; the first
            // parameter must end up ticked for its value to be kept.
            if (!((android.widget.CheckBox) first.findViewById(R.id.checkBox)).isChecked()) first.findViewById(R.id.checkBox).performClick();
            ((EditText) first.findViewById(R.id.editText)).setText(series);
            click(values, R.id.buttonGuardar);
            // The values result must reach the picker before the picker saves, or the picker's
            // result would not carry the series.
            result(values, picker);
        }
        click(picker, R.id.buttonGuardar);
        result(picker, editor);
    }

    /** Ticks an exercise (or set) of the picker's list once the list shows it. */
    private static void check(VirtualGymManageTrainPlanAddExerciseAtivity picker, String exercise) {
        RecyclerView rv = picker.findViewById(R.id.listViewContent);
        View[] found = new View[1];
        // Each pass binds a new holder for every position instead of reading laid-out children,
        // since the RecyclerView may not have laid out all rows; the array lets the lambda keep
        // its find.
        frames(() -> {
            RecyclerView.Adapter a = rv.getAdapter();
            for (int i = 0; a != null && i < a.getItemCount(); i++) {
                RecyclerView.ViewHolder vh = a.createViewHolder(rv, a.getItemViewType(i));
                a.bindViewHolder(vh, i);
                // Any matching position overwrites the find, so with duplicate names the last one
                // is used.
                if (text(vh.itemView, R.id.textViewNome).equals(exercise)) found[0] = vh.itemView;
            }
            return found[0] != null;
        });
        // The holder is detached, but the click still reaches the listener set while binding.
        found[0].findViewById(R.id.checkboxAdd).performClick();
    }

    /** The editor's rows (the list it shows, ghost rows included). */
    private static ListView editorRows(VirtualGymManageTrainPlanAtivity editor) {
        return list(editor, R.id.listExercisesListView);
    }

    /** The stored plan's elements as "tag:name" (alternatives as "name<parent", sets with their exercises). */
    private static List<String> outline(JsonObject plan) {
        // Each element becomes "letter:tag:name"; for example an A set named Core básico holding
        // Prancha gives "A:set:Core básico[Prancha]".
        List<String> out = new ArrayList<>();
        for (JsonElement x : plan.getAsJsonArray("elements")) {
            JsonObject e = x.getAsJsonObject();
            String s = e.get("descricaoAlternativa").getAsString() + ":" + e.get("elementTag").getAsString() + ":" + e.get("descricaoElemento").getAsString();
            // Only the first id in "pais" is used; it is resolved to a name by scanning all
            // elements for a matching elementId, and nothing is appended if none matches.
            if (e.has("pais")) {
                String parent = e.getAsJsonArray("pais").get(0).getAsString();
                for (JsonElement y : plan.getAsJsonArray("elements"))
                    if (y.getAsJsonObject().get("elementId").getAsString().equals(parent)) s += "<" + y.getAsJsonObject().get("descricaoElemento").getAsString();
            }
            // A set's children are appended in stored order, so the outline also captures
            // reordering inside a set.
            if (e.has("setElementsList")) for (JsonElement c : e.getAsJsonArray("setElementsList")) s += "[" + c.getAsJsonObject().get("descricaoElemento").getAsString() + "]";
            out.add(s);
        }
        return out;
    }

    private VirtualGymManageTrainPlanAtivity newPlan(VirtualGymTrainingPlanHistoryActivity h, String name) {
        // The history's add item opens an empty editor.
        shadowOf(h).clickMenuItem(R.id.itemAddTrainPlan);
        VirtualGymManageTrainPlanAtivity editor = started(h, VirtualGymManageTrainPlanAtivity.class);
        // The general info screen sets the plan's name; its result is delivered back before the
        // editor is returned.
        click(editor, R.id.imageButtonEditGeneralInfo);
        VirtualGymManageTrainPlanGeneralInfoAtivity info = started(editor, VirtualGymManageTrainPlanGeneralInfoAtivity.class);
        ((EditText) info.findViewById(R.id.editTextName)).setText(name);
        click(info, R.id.buttonGuardar);
        result(info, editor);
        return editor;
    }

    @Test
    public void aNewPlanWithAnExerciseAndItsAlternativeIsStoredAndListed() {
        VirtualGymTrainingPlanHistoryActivity h = history("102");
        // Member 102 starts with no plans, so the plan stored later is the only one where() can
        // find for them.
        VirtualGymManageTrainPlanAtivity editor = newPlan(h, "Força inicial");

        // The last row is the ghost "add element" row at top level.
        rows(editorRows(editor)).get(editorRows(editor).getAdapter().getCount() - 1).performClick();
        // The ghost row opens a list dialog; add_exercise leads to the exercise picker.
        choose(editor.getString(R.string.add_exercise));
        addExercise(editor, "Musculação", "Supino plano", "4");
        rows(editorRows(editor)).get(editorRows(editor).getAdapter().getCount() - 1).performClick();
        // add_set opens the same picker class, which lists sets instead of exercises.
        choose(editor.getString(R.string.add_set));
        VirtualGymManageTrainPlanAddExerciseAtivity sets = started(editor, VirtualGymManageTrainPlanAddExerciseAtivity.class);
        check(sets, "Core básico");
        click(sets, R.id.buttonGuardar);
        result(sets, editor);

        View supino = row(editorRows(editor), R.id.textViewNome, "Supino plano");
        // The row's options icon opens a popup; its itemAddEq entry adds an alternative to this
        // exercise.
        supino.findViewById(R.id.imageViewOptions).performClick();
        android.widget.PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the menu item, as a tap on it would do.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.itemAddEq));
        VirtualGymManageTrainPlanAddExerciseAtivity picker = started(editor, VirtualGymManageTrainPlanAddExerciseAtivity.class);
        check(picker, "Peck deck");
        click(picker, R.id.buttonGuardar);
        result(picker, editor);

        click(editor, R.id.buttonGuardar);
        // The editor finishes only after the server has accepted the plan.
        frames(editor::isFinishing);
        JsonObject stored = server.data().where("trainingPlans", "fk_numSocio", "102").get(0);
        assertEquals("Força inicial", stored.get("descricao").getAsString());
        // Order matters: the exercise, its alternative pointing at it, then the set with its one
        // exercise.
        assertEquals(List.of("A:exercise:Supino plano", "A:exercise:Peck deck<Supino plano", "A:set:Core básico[Prancha]"), outline(stored));
        // The set, the third element, is stored with an observacoes field.
        assertTrue(stored.getAsJsonArray("elements").get(2).getAsJsonObject().has("observacoes"));
        JsonObject value = stored.getAsJsonArray("elements").get(0).getAsJsonObject().getAsJsonArray("prescriptionValues").get(0).getAsJsonObject();
        // The series typed on the values screen is stored as the first prescription value of the
        // first element.
        assertEquals("4", value.get("valorPrescrito").getAsString());

        // Back in the history, which reloads on resume.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(h);
        frames(() -> texts(list(h, R.id.listViewTrainPlan), R.id.textViewNomeAvaliacao).contains("Força inicial"));
    }

    @Test
    public void aPlanNamedLikeAnotherOfTheMemberIsRefused() {
        VirtualGymTrainingPlanHistoryActivity h = history("101");
        // The name differs from the stored one only in letter case, so the name check expected
        // here ignores case.
        VirtualGymManageTrainPlanAtivity editor = newPlan(h, "plano de força");
        click(editor, R.id.buttonGuardar);
        frames(() -> "Já existe um plano com o nome \"plano de força\".".equals(message()));
        // The refused editor stays open, and the member still has exactly two stored plans.
        assertFalse(editor.isFinishing());
        assertEquals(2, server.data().where("trainingPlans", "fk_numSocio", "101").size());
    }

    @Test
    public void aTypeAddedFromTheDefaultsIsStoredUnderItsOwnName() {
        VirtualGymManageTrainPlanAtivity editor = newPlan(history("102"), "Força inicial");
        click(editor, R.id.imageViewAddType);
        // VirtualGymMainActivity_1 formats a type label from a letter; B is added from the offered
        // defaults.
        choose(String.format(editor.getString(R.string.VirtualGymMainActivity_1), "B"));
        click(editor, R.id.imageViewAddType);
        ListAdapter offered = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        // After B is added, the dialog offers two entries, with C first, so B is no longer
        // offered.
        assertEquals(2, offered.getCount());
        assertEquals(String.format(editor.getString(R.string.VirtualGymMainActivity_1), "C"), offered.getItem(0).toString());
        // The offer is dismissed without a choice, so only B is added.
        ShadowDialog.getLatestDialog().dismiss();
        click(editor, R.id.buttonGuardar);
        frames(editor::isFinishing);
        JsonElement types = server.data().where("trainingPlans", "fk_numSocio", "102").get(0).get("alternatives");
        // The second stored alternative is named B.
        assertEquals("B", types.getAsJsonArray().get(1).getAsJsonObject().get("descricaoAlternativa").getAsString());
    }

    private VirtualGymManageTrainPlanAtivity editPlan(VirtualGymTrainingPlanHistoryActivity h, String name) {
        row(list(h, R.id.listViewTrainPlan), R.id.textViewNomeAvaliacao, name).findViewById(R.id.buttonEdit).performClick();
        // The plan ended more than a month ago: the screen asks whether to edit it or start a new one from it.
        button(DialogInterface.BUTTON_NEGATIVE);
        // The edit path opens the same editor class with the plan loaded.
        VirtualGymManageTrainPlanAtivity editor = started(h, VirtualGymManageTrainPlanAtivity.class);
        // Callers get the editor once its rows are loaded.
        frames(() -> editorRows(editor).getAdapter() != null);
        return editor;
    }

    @Test
    public void anEditedPlanIsSavedBackWhole() {
        // The outline is taken before editing, so saving without changes must store the same
        // elements in the same order.
        List<String> before = outline(plan(2));
        VirtualGymTrainingPlanHistoryActivity h = history("101");
        VirtualGymManageTrainPlanAtivity editor = editPlan(h, "Plano de hipertrofia");
        click(editor, R.id.buttonGuardar);
        frames(editor::isFinishing);
        JsonObject stored = plan(2);
        assertEquals(before, outline(stored));
        for (JsonElement e : stored.getAsJsonArray("elements"))
            assertTrue(e.getAsJsonObject().has("observacoes"));
        JsonObject set = stored.getAsJsonArray("elements").get(4).getAsJsonObject();
        // The fifth element, a set, keeps its round count of 3.
        assertEquals(3, set.get("numRondas").getAsInt());
    }

    /** A drag event of the given action (the framework makes them; its factory is hidden). */
    private static DragEvent dragEvent(int action) throws Exception {
        // DragEvent has no public way to build one, so the declared obtain overload with the most
        // parameters is chosen by reflection.
        Method obtain = null;
        for (Method m : DragEvent.class.getDeclaredMethods())
            if (m.getName().equals("obtain") && (obtain == null || m.getParameterCount() > obtain.getParameterCount())) obtain = m;
        Object[] args = new Object[obtain.getParameterCount()];
        Class<?>[] types = obtain.getParameterTypes();
        for (int i = 0; i < args.length; i++)
            args[i] = types[i] == int.class ? (Object) 0 : types[i] == float.class ? (Object) 0f : types[i] == boolean.class ? (Object) false : null;
        // The action is expected to be the first parameter of the chosen overload.
        args[0] = action;
        // The hidden factory is opened before the static call.
        obtain.setAccessible(true);
        return (DragEvent) obtain.invoke(null, args);
    }

    /** Drops the row at index from onto the row at index to, as a long press and a drag do. */
    private static void drag(ListView l, int from, int to) throws Exception {
        // getChildCount counts only laid-out children, so this waits until both indices exist as
        // children; they match adapter positions only while the list is scrolled to the top.
        frames(() -> l.getChildCount() > Math.max(from, to));
        // A long press starts the drag from the source row, giving the app its drag state.
        l.getChildAt(from).performLongClick();
        l.getChildAt(to).dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_STARTED));
        // The target row receives the start of the drag and then the drop, which the app treats as
        // a move onto that row.
        l.getChildAt(to).dispatchDragEvent(dragEvent(DragEvent.ACTION_DROP));
        idle();
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h1600dp")
    public void reorderingInThePlanAndInASetIsSaved() throws Exception {
        VirtualGymTrainingPlanHistoryActivity h = history("101");
        VirtualGymManageTrainPlanAtivity editor = editPlan(h, "Plano de hipertrofia");
        ListView l = editorRows(editor);
        // Names are read from freshly inflated rows, so the indices used below are adapter
        // positions.
        List<String> names = texts(l, R.id.textViewNome);
        // Drag "Puxada à frente" up onto "Supino plano".
        drag(l, names.indexOf("Puxada à frente"), names.indexOf("Supino plano"));

        // The set's own editor: drag its first exercise down onto its last one.
        row(l, R.id.textViewNome, "Circuito funcional").findViewById(R.id.imageViewOptions).performClick();
        // edit_set_label opens the set's own editor for the chosen set.
        choose(editor.getString(R.string.edit_set_label));
        VirtualGymManageTrainPlanGeneralInfoAtivity setEditor = started(editor, VirtualGymManageTrainPlanGeneralInfoAtivity.class);
        click(setEditor, R.id.imageButtonExercises);
        ListView setRows = list(setEditor, R.id.listExercisesListView);
        // The set's list ends with the ghost "add element" row, after the set's three exercises.
        assertEquals(List.of("Agachamento", "Burpee", "Prancha", editor.getString(R.string.add_element_label)), texts(setRows, R.id.textViewNome));
        // Drag "Agachamento" down onto "Prancha": it takes the place before it.
        drag(setRows, 0, 2);
        click(setEditor, R.id.buttonGuardar);
        // The set editor's result must reach the plan editor before the plan is saved, or the new
        // set order is lost.
        result(setEditor, editor);

        click(editor, R.id.buttonGuardar);
        frames(editor::isFinishing);
        List<String> stored = outline(plan(2));
        // The dragged exercise is stored ahead of the one it was dropped on.
        assertTrue(stored.indexOf("A:exercise:Puxada à frente") < stored.indexOf("A:exercise:Supino plano"));
        assertTrue(stored.contains("A:set:Circuito funcional[Burpee][Agachamento][Prancha]"));
    }

    @Test
    public void deletingAnExerciseOfASetAsksBeforeLeaving() {
        VirtualGymManageTrainPlanAtivity editor = editPlan(history("101"), "Plano de hipertrofia");
        row(editorRows(editor), R.id.textViewNome, "Circuito funcional").findViewById(R.id.imageViewOptions).performClick();
        choose(editor.getString(R.string.edit_set_label));
        VirtualGymManageTrainPlanGeneralInfoAtivity setEditor = started(editor, VirtualGymManageTrainPlanGeneralInfoAtivity.class);
        click(setEditor, R.id.imageButtonExercises);
        // Deletes the first exercise of the set, leaving the set editor with an unsaved change.
        rows(list(setEditor, R.id.listExercisesListView)).get(0).findViewById(R.id.imageViewDeleteExercise).performClick();
        setEditor.onBackPressed();
        // Back does not leave; it shows the leave_message_label confirmation.
        assertEquals(setEditor.getString(R.string.leave_message_label), message());
    }

    /** The item of the editor's options menu reached through the given titles. */
    private static android.view.MenuItem menuItem(android.view.Menu menu, String... path) {
        android.view.MenuItem found = null;
        // Walks one title per level, descending into a submenu after each match; within a level
        // the last item with the title wins.
        for (String title : path) {
            found = null;
            for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getTitle().toString().equals(title)) found = menu.getItem(i);
            if (found == null) throw new AssertionError("no menu item " + title);
            // A match without a submenu leaves the current menu unchanged, so any further titles
            // are searched at the same level.
            if (found.hasSubMenu()) menu = found.getSubMenu();
        }
        return found;
    }

    @Test
    public void aPredefinedPlanIsLoadedAndTheResultSavedAsPredefined() {
        VirtualGymTrainingPlanHistoryActivity h = history("102");
        shadowOf(h).clickMenuItem(R.id.itemAddTrainPlan);
        VirtualGymManageTrainPlanAtivity editor = started(h, VirtualGymManageTrainPlanAtivity.class);
        // RoboMenu stands in for the menu the framework would inflate, so the editor's own
        // onCreateOptionsMenu fills it.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(editor);
        editor.onCreateOptionsMenu(menu);
        String club = editor.getString(R.string.predef_planclub);
        // The club submenu is filled after a server answer, so the walk waits until it has items.
        frames(() -> menuItem(menu, club).getSubMenu().size() > 0);
        editor.onOptionsItemSelected(menuItem(menu, club, "Ginásio Centro", "Perda de peso", "Circuito do clube"));
        // Loading the chosen predefined plan puts its set into the editor's rows.
        frames(() -> texts(editorRows(editor), R.id.textViewNome).contains("Circuito funcional"));

        editor.onOptionsItemSelected(menu.findItem(R.id.itemSaveAsPreDefined));
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.editTextName)).setText("Circuito adaptado");
        // The personal option stores the copy under the logged-in staff member.
        save.findViewById(R.id.radioButtonPersonal).performClick();
        save.findViewById(R.id.buttonSave).performClick();
        frames(() -> server.data().find("standardTrainingPlans", "descricao", "Circuito adaptado") != null);
        JsonObject stored = server.data().find("standardTrainingPlans", "descricao", "Circuito adaptado");
        // The store records staff number 11 as its owner.
        assertEquals(11, stored.get("fk_numFuncionario").getAsInt());
        // The copy holds the loaded set with its two exercises.
        assertEquals(List.of("A:set:Circuito funcional[Agachamento][Burpee]"), outline(stored));
    }

    // ---- the exercise list of a plan ----

    /** The open session of member 101's plan 2 on this letter, or null. */
    private static JsonObject openSession(String letter) {
        // letter.equals copes with a session without a "plano" value; only a session whose "fim"
        // reads as null counts as open.
        for (JsonObject s : server.data().where("trainingSessions", "id_planoTreino", "2"))
            if (letter.equals(Store.str(s, "plano")) && Store.str(s, "fim") == null) return s;
        return null;
    }

    /**
     * Every training record of plan 2 for the given letter, in store order.
     */
    private static List<JsonObject> records(String letter) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : server.data().where("trainingRecords", "id_planoTreino", "2")) if (letter.equals(Store.str(r, "plano"))) list.add(r);
        return list;
    }

    private VirtualGymListExercisesActivity exerciseList(String numSocio) {
        clientMenu(numSocio, R.string.ManagerUtilities_14);
        if (numSocio.equals("101")) {
            // Two plans: the menu asks which one; the second is the one with the types A and B.
            frames(() -> ShadowDialog.getLatestDialog().findViewById(R.id.spinner) != null);
            android.widget.Spinner plans = ShadowDialog.getLatestDialog().findViewById(R.id.spinner);
            // Position 1 of the spinner is the second plan, plan 2.
            plans.setSelection(1);
            // Advances the main looper's clock by 100 ms, so tasks the selection posted with a
            // delay run before the dialog is confirmed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            button(DialogInterface.BUTTON_POSITIVE);
        }
        VirtualGymListExercisesActivity le = started(hub, VirtualGymListExercisesActivity.class);
        frames(() -> list(le, R.id.listExercisesListView).getAdapter() != null);
        return le;
    }

    /** Robolectric's TabHost looks for its tabs in the activity; a TabHost in a dialog finds them in itself, as on a device. */
    @org.robolectric.annotation.Implements(android.widget.TabHost.class)
    public static class TabHostInDialog extends org.robolectric.shadows.ShadowTabHost {
        /**
         * Robolectric injects the TabHost being shadowed here; the override below looks for tabs
         * in that host's own view tree.
         */
        @org.robolectric.annotation.RealObject android.widget.TabHost real;

        @Override
        @org.robolectric.annotation.Implementation
        protected android.widget.TabWidget getTabWidget() {
            // Replaces the shadow's lookup, which searches the activity and so misses tabs inside
            // a dialog.
            return real.findViewById(android.R.id.tabs);
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = TabHostInDialog.class)
    public void theMenusPlanEntryShowsThePlansExercisesByLetter() {
        // Exercise 105 is given a muscle up front; the info dialog below is expected to show the
        // matching body image.
        server.data().find("exercises", "idExercicios", "105").addProperty("musculoAgonista", "Abdutores");
        VirtualGymListExercisesActivity le = exerciseList("101");
        // Plan A of plan 2 lists its exercises and the set's exercises in plan order.
        assertEquals(List.of("Bicicleta", "Supino plano", "Puxada à frente", "Agachamento", "Burpee", "Prancha", "Alongamento de isquiotibiais"),
                texts(list(le, R.id.listExercisesListView), R.id.itemTextViewTitle));
        click(le, R.id.spinnerPlanoTreino);
        choose("PLANO B");
        assertEquals(List.of("Leg press", "Extensão de pernas"), texts(list(le, R.id.listExercisesListView), R.id.itemTextViewTitle));

        click(le, R.id.imageButtonShowColorCode);
        VirtualGymPlanosListViewActivity legend = started(le, VirtualGymPlanosListViewActivity.class);
        // The color legend screen lists four entries.
        assertEquals(4, list(legend, R.id.listExercisesListView).getAdapter().getCount());

        click(le, R.id.imageButtonGoToData);
        VirtualGymTrainingDataActivity data = started(le, VirtualGymTrainingDataActivity.class);
        // The data screen's header starts with the plan's scheme number, 2.
        assertTrue(((TextView) data.findViewById(R.id.textViewPlanData)).getText().toString().startsWith(String.format(le.getString(R.string.format_n_esquema), "2")));
        ListView records = list(data, R.id.listViewLastRecords);
        boolean supino = false;
        // At least one of the last records must name Supino plano with its 55 kg load on the
        // following line.
        for (int i = 0; i < records.getAdapter().getCount(); i++) supino |= records.getAdapter().getItem(i).toString().contains("Supino plano\nCarga: 55 kg");
        assertTrue(supino);

        ListView l = list(le, R.id.listExercisesListView);
        View first = rows(l).get(0);
        // Expanding the header first, then clicking the item, opens the exercise screen for the
        // first exercise of plan B.
        first.findViewById(R.id.itemLinearLayoutHeader).performClick();
        l.performItemClick(rows(l).get(0), 0, 0);
        VirtualGymMainActivity one = started(le, VirtualGymMainActivity.class);
        assertEquals("1. Leg press", ((TextView) one.findViewById(R.id.textViewExerciseName)).getText().toString());
        // The rest countdown's notification is on a channel that shows.
        click(one, R.id.buttonTimer);
        // The started service intent is replayed into a service built by Robolectric; startCommand
        // uses flags 0 and start id 1, which creates the notification channel.
        Robolectric.buildService(com.syrevan.Academia20.library.CountdownTimerService.class, shadowOf(one).getNextStartedService()).create().startCommand(0, 1);
        // A channel with importance above none can show notifications.
        assertTrue(((NotificationManager) one.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("Timer").getImportance() > NotificationManager.IMPORTANCE_NONE);
        click(one, R.id.imageButtonInfo);
        android.widget.ImageView body = ShadowDialog.getLatestDialog().findViewById(R.id.imageViewMusc);
        // A missing drawable yields 0, so the equality fails with a value rather than a null
        // dereference.
        assertEquals(R.drawable.corpo_humano_abdutores, body.getDrawable() == null ? 0 : shadowOf(body.getDrawable()).getCreatedFromResId());
        ShadowDialog.getLatestDialog().findViewById(R.id.imageViewThumb).performClick();
        MediaFullScreen media = started(one, MediaFullScreen.class);
        android.webkit.WebView web = media.findViewById(R.id.webView);
        // The WebView loads its URL on a later frame, so this waits until one has been loaded.
        frames(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals("https://cdn.fitnessapp.example/videos/leg-press.mp4", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aSessionIsStartedRecordedAndFinished() {
        VirtualGymListExercisesActivity le = exerciseList("101");
        assertEquals(String.format(le.getString(R.string.format_n_esquema), "2"), ((TextView) le.findViewById(R.id.numEsquemaTextView)).getText().toString());
        ListView l = list(le, R.id.listExercisesListView);
        // A is started, then B: the list stays on B, although A is open too.
        for (String letter : new String[]{"A", "B"}) {
            if (letter.equals("B")) {
                click(le, R.id.spinnerPlanoTreino);
                choose("PLANO B");
            }
            ListAdapter before = l.getAdapter();
            click(le, R.id.textviewNovoTreino);
            frames(() -> openSession(letter) != null && l.getAdapter() != before);
        }
        // After both sessions are started, the list shows plan B, even though A's session is still
        // open.
        assertEquals(List.of("Leg press", "Extensão de pernas"), texts(l, R.id.itemTextViewTitle));
        rows(l).get(0).findViewById(R.id.itemLinearLayoutHeader).performClick();
        rows(l).get(0).findViewById(R.id.itemButtonRegist).performClick();
        VirtualGymInsertDataActivity insert = started(le, VirtualGymInsertDataActivity.class);
        // Waits until the parameter spinner has settled on its first entry before a value is
        // typed.
        frames(() -> ((android.widget.Spinner) insert.findViewById(R.id.spinnerParameter)).getSelectedItemPosition() == 0);
        ((EditText) insert.findViewById(R.id.editTextValue)).setText("12");
        click(insert, R.id.buttonSaveValue);
        // Saving writes exactly one record under letter B.
        frames(() -> records("B").size() == 1);
        assertEquals("12", records("B").get(0).get("registo").getAsString());
        // Back in the list, which loads the plan again: it stays on B, with the exercise done.
        ListAdapter before = l.getAdapter();
        shadowOf(insert).clickMenuItem(android.R.id.home);
        // Home only finishes the screen, so the canceled result without data is delivered to the
        // list by hand, as a device would after that finish.
        shadowOf(le).receiveResult(insert.getIntent(), Activity.RESULT_CANCELED, null);
        // A new adapter shows that the list loaded the plan again.
        frames(() -> l.getAdapter() != before);
        assertEquals(List.of("Leg press", "Extensão de pernas"), texts(l, R.id.itemTextViewTitle));
        // The finished counter now starts with one done, "1/" out of the plan's total.
        assertTrue(((TextView) le.findViewById(R.id.textviewFinalizados)).getText().toString().startsWith(le.getString(R.string.exercises_finalized_text_view_label) + "1/"));

        click(le, R.id.textviewFinalizarTreino);
        // The finish confirmation starts with the configured text and lists the exercises done.
        frames(() -> message() != null && message().startsWith(le.getString(R.string.finalize_train_confirm_dialog_message)));
        assertTrue(message().contains("Leg press"));
        button(DialogInterface.BUTTON_POSITIVE);
        String finished = le.getString(R.string.finalize_train_success_toast_message1) + "B" + le.getString(R.string.finalize_train_success_toast_message2);
        // The success toast names letter B between its two message parts.
        frames(() -> finished.equals(ShadowToast.getTextOfLatestToast()));
        // Finishing B closes its session; the A session is not checked here.
        assertNull(openSession("B"));
    }
}
