package com.syrevan.Academia20;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ClientRecordsTest extends AppTestBase {

    private MainActivity hub;

    private void clientMenu(String numSocio, int option) {
        hub = loginToHub();
        VirtualGymListUsersActivity clients = (VirtualGymListUsersActivity) hub.getCurrentFragment();
        waitFor(() -> clients.adapter != null && !clients.isLoadingMoreItems);
        ListView rows = (ListView) hub.findViewById(R.id.listUsersListView);
        int i = 0;
        View v;
        while (!((TextView) (v = rows.getAdapter().getView(i, null, rows)).findViewById(R.id.itemTextViewNum)).getText().toString().equals(numSocio)) i++;
        rows.performItemClick(v, i, i);
        Dialog menu = ShadowDialog.getLatestDialog();
        ViewGroup options = menu.findViewById(R.id.linearLayoutOptions);
        for (int k = 0; k < options.getChildCount(); k++) {
            View row = options.getChildAt(k);
            System.out.println("OPTION " + ((TextView) row.findViewById(R.id.textView)).getText());
            if (((TextView) row.findViewById(R.id.textView)).getText().toString().equals(hub.getString(option))) row.performClick();
        }
    }

    @Test
    public void explore() {
        clientMenu("101", R.string.ManagerUtilities_10);
        System.out.println("NEXT " + shadowOf(hub).peekNextStartedActivity());
        VirtualGymPhysicalEvaluationActivity pe = next(hub, VirtualGymPhysicalEvaluationActivity.class);
        System.out.println("BUILT");
        ListView l = pe.findViewById(R.id.listViewTrainPlan);
        waitFor(() -> l.getAdapter() != null);
        System.out.println("ROWS " + l.getAdapter().getCount());
    }
}
