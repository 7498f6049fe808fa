package com.syrevan.Academia20;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;

public class TasksTest extends AppTestBase {

    @Test
    public void explore() {
        MainActivity hub = loginToHub();
        ListView sections = (ListView) hub.findViewById(R.id.listViewSections);
        sections.performItemClick(sections.getAdapter().getView(1, null, sections), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        VirtualGymListTasksActivity list = (VirtualGymListTasksActivity) hub.getCurrentFragment();
        waitFor(() -> ((ListView) hub.findViewById(R.id.listTasksListView)).getAdapter() != null);
        ListView lv = (ListView) hub.findViewById(R.id.listTasksListView);
        System.out.println("COUNT " + lv.getAdapter().getCount());
    }
}
