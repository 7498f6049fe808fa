package com.syrevan.Academia20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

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
}
