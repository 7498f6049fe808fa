package com.syrevan.Academia20;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class ClientsTest extends AppTestBase {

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

    private String total() {
        return ((TextView) hub.findViewById(R.id.textViewTypeHistory2)).getText().toString();
    }

    @Test
    public void explore() {
        openClients("ana", "ana123");
        System.out.println("COUNT " + rows().getAdapter().getCount() + " total " + total() + " children " + rows().getChildCount());
    }
}
