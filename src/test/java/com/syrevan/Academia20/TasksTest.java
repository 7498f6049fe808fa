package com.syrevan.Academia20;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class TasksTest extends AppTestBase {

    private MainActivity hub;


    /** Lets the clock run a little (frames, posted runnables) until the condition holds. */
    static void settle(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        } while (!condition.getAsBoolean());
    }
    private VirtualGymListTasksActivity list;

    private void openTasks(String user, String password) {
        hub = loginToHub(user, password);
        ListView sections = (ListView) hub.findViewById(R.id.listViewSections);
        sections.performItemClick(sections.getAdapter().getView(1, null, sections), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        list = (VirtualGymListTasksActivity) hub.getCurrentFragment();
        waitFor(() -> list.adapter != null && !list.isLoadingMoreItems);
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
    }

    private View row(String idTarefa) {
        ListView lv = (ListView) hub.findViewById(R.id.listTasksListView);
        for (int i = 0; i < list.items.size(); i++)
            if (list.items.get(i).idTarefas.equals(idTarefa)) return lv.getAdapter().getView(i, null, lv);
        throw new AssertionError("no row " + idTarefa);
    }

    static String dump(View v) {
        StringBuilder sb = new StringBuilder();
        dump(v, sb, "");
        return sb.toString();
    }
    static void dump(View v, StringBuilder sb, String ind) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        sb.append(ind).append(v.getClass().getSimpleName()).append(" ").append(id);
        if (v instanceof TextView) sb.append(" '").append(((TextView) v).getText()).append("'");
        sb.append("\n");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), sb, ind + " ");
    }

    @Test
    public void explore() {
        openTasks("ana", "ana123");
        for (VirtualGymListTasksActivity.ListViewItem it : list.items) System.out.println("ROW " + it.idTarefas + " " + it.fk_idStatusGlobalTarefas);
        System.out.println(dump(row("3")));
        row("3").findViewById(R.id.imageViewEditarTarefa).performClick();
        VirtualGymTaskEditorActivity ed = next(hub, VirtualGymTaskEditorActivity.class);
        long t = System.currentTimeMillis() + 1000;
        settle(() -> System.currentTimeMillis() > t);
        System.out.println("EDITOR\n" + dump(ed.getWindow().getDecorView()));
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d + " " + (d == null ? "" : d.isShowing() + dump(d.getWindow().getDecorView())));
    }
}
