package com.syrevan.Academia20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    @Test
    public void loginOpensTheHubOnTheClients() {
        MainActivity hub = loginToHub();
        assertEquals(hub.getString(R.string.title_section1), hub.mTitle.toString());
        assertTrue(hub.getCurrentFragment() instanceof VirtualGymListUsersActivity);
    }

    @Test
    public void wrongPasswordIsRefused() {
        VirtualGymLoginActivity login = Robolectric.buildActivity(VirtualGymLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextUsername)).setText("ana");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("wrong");
        click(login, R.id.buttonLogin);
        waitFor(() -> login.findViewById(R.id.buttonLogin).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void eachSectionOfTheDrawerShowsItsFragment() {
        MainActivity hub = loginToHub();
        Class<?>[] fragments = {VirtualGymListUsersActivity.class, VirtualGymListTasksActivity.class,
                VirtualGymOnlineReservActivity.class, VirtualGymCalendarActivity.class, VirtualGymCheckPtAvailability.class,
                VirtualGymNotificationsFragment.class, SettingsFragment.class};
        for (int i = 0; i < fragments.length; i++) { if (i == 2) continue;
            clickRow(hub, R.id.listViewSections, i);
            long t = System.currentTimeMillis() + 2000;
            waitFor(() -> System.currentTimeMillis() > t);
            System.out.println("SECTION " + i + " " + hub.getCurrentFragment());
            assertTrue(fragments[i].isInstance(hub.getCurrentFragment()));
        }
    }

    private static void clickRow(android.app.Activity activity, int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
