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

public class TrainingPlansTest extends AppTestBase {

    private VirtualGymTrainingPlanHistoryActivity openHistory(String numSocio) {
        MainActivity hub = loginToHub();
        VirtualGymListUsersActivity clients = (VirtualGymListUsersActivity) hub.getCurrentFragment();
        waitFor(() -> clients.adapter != null && !clients.isLoadingMoreItems);
        ListView rows = (ListView) hub.findViewById(R.id.listUsersListView);
        int i = 0;
        View v;
        while (!((TextView) (v = rows.getAdapter().getView(i, null, rows)).findViewById(R.id.itemTextViewNum)).getText().toString().equals(numSocio)) i++;
        rows.performItemClick(v, i, i);
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        Dialog menu = ShadowDialog.getLatestDialog();
        ViewGroup options = menu.findViewById(R.id.linearLayoutOptions);
        for (int k = 0; k < options.getChildCount(); k++) {
            View row = options.getChildAt(k);
            if (((TextView) row.findViewById(R.id.textView)).getText().toString().equals(hub.getString(R.string.ManagerUtilities_9))) row.performClick();
        }
        VirtualGymTrainingPlanHistoryActivity h = next(hub, VirtualGymTrainingPlanHistoryActivity.class);
        waitFor(() -> h.findViewById(R.id.listViewTrainPlan) != null && ((ListView) h.findViewById(R.id.listViewTrainPlan)).getAdapter() != null);
        return h;
    }

    @Test
    public void explore() {
        VirtualGymTrainingPlanHistoryActivity h = openHistory("101");
        ListView l = (ListView) h.findViewById(R.id.listViewTrainPlan);
        System.out.println("PLANS " + l.getAdapter().getCount());
        for (int i = 0; i < l.getAdapter().getCount(); i++) { View r = l.getAdapter().getView(i, null, l);
          System.out.println("ROW " + ((TextView) r.findViewById(R.id.textViewNomeAvaliacao)).getText() + " | " + ((TextView) r.findViewById(R.id.textViewState)).getText() + " | " + ((TextView) r.findViewById(R.id.textViewObj)).getText()); }
        System.out.println("USER " + ((TextView) h.findViewById(R.id.textViewNomeUtilizador)).getText() + " count " + ((TextView) h.findViewById(R.id.textViewTypeHistory2)).getText());
    }
}
