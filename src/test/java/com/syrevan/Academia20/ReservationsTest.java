package com.syrevan.Academia20;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import org.junit.Test;

public class ReservationsTest extends AppTestBase {

    @Test
    public void explore() {
        MainActivity hub = loginToHub();
        ListView sections = (ListView) hub.findViewById(R.id.listViewSections);
        sections.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        VirtualGymOnlineReservActivity res = (VirtualGymOnlineReservActivity) hub.getCurrentFragment();
        waitFor(() -> res.adapter != null);
        VirtualGymListClassesActivity lc = (VirtualGymListClassesActivity) res.getChildFragmentManager().findFragmentById(R.id.content);
        waitFor(() -> lc.adapter != null);
        ListView list = hub.findViewById(R.id.listHistory);
        System.out.println("ROWS " + list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        System.out.println("ROW " + ((TextView) row.findViewById(R.id.itemTextViewTitle)).getText() + " " + ((TextView) row.findViewById(R.id.itemTextViewSequence)).getText());
        row.performClick();
        VirtualGymDetailsGroupClasses_ClassesSector dg = next(hub, VirtualGymDetailsGroupClasses_ClassesSector.class);
        waitFor(() -> dg.adapter != null);
        System.out.println("DG " + dg.adapter.getCount());
    }
}
