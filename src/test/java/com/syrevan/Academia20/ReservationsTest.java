package com.syrevan.Academia20;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;

public class ReservationsTest extends AppTestBase {

    static void pause(long ms) { long t = System.currentTimeMillis() + ms; waitFor(() -> System.currentTimeMillis() > t); }

    @Test
    public void exploreClass() {
        MainActivity hub = loginToHub();
        ((ListView) hub.findViewById(R.id.listViewSections)).performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        VirtualGymOnlineReservActivity res = (VirtualGymOnlineReservActivity) hub.getCurrentFragment();
        waitFor(() -> res.adapter != null);
        VirtualGymListClassesActivity lc = (VirtualGymListClassesActivity) res.getChildFragmentManager().findFragmentById(R.id.content);
        waitFor(() -> lc.adapter != null);
        ListView list = hub.findViewById(R.id.listHistory);
        View row = list.getAdapter().getView(1, null, list);
        System.out.println("ROW " + ((TextView) row.findViewById(R.id.itemTextViewTitle)).getText() + " " + ((TextView) row.findViewById(R.id.itemTextViewSequence)).getText() + " edit " + row.findViewById(R.id.imageViewEditClass).getVisibility());
        row.performClick();
        VirtualGymDetailsGroupClasses_ClassesSector dg = next(hub, VirtualGymDetailsGroupClasses_ClassesSector.class);
        waitFor(() -> dg.adapter != null);
        RecyclerView tabs = dg.findViewById(R.id.listViewFilterCategories);
        for (int i = 0; i < dg.adapterTabs.getItemCount(); i++) System.out.println("TAB " + dg.adapterTabs.tabs.get(i).desc + " " + dg.tabsTags.get(i));
        System.out.println("DG " + dg.adapter.getCount() + " " + ((TextView) dg.findViewById(R.id.textViewTypeHistory)).getText() + ((TextView) dg.findViewById(R.id.textViewTypeHistory2)).getText());
        tabs.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView lr = dg.findViewById(R.id.listReserves);
        System.out.println("DG2 " + lr.getAdapter().getCount() + " " + ((TextView) dg.findViewById(R.id.textViewTypeHistory)).getText() + ((TextView) dg.findViewById(R.id.textViewTypeHistory2)).getText());
        View r0 = lr.getAdapter().getView(0, null, lr);
        r0.findViewById(R.id.checkBoxGroupClasses).performClick();
        pause(500);
        System.out.println("SERVER " + server.data().rows("groupClassReservations"));
        // add reservation via menu
        shadowOf(dg).clickMenuItem(R.id.itemAdd);
        AddReservationActivity ar = Robolectric.buildActivity(AddReservationActivity.class, shadowOf(dg).getNextStartedActivity()).create().start().resume().get();
        EditText num = ar.findViewById(R.id.editTextNumSocio);
        num.setText("105");
        num.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        pause(1500);
        System.out.println("NUM2 " + ((TextView) ar.findViewById(R.id.editTextNumSocio2)).getText());
        click(ar, R.id.buttonAddReservation);
        waitFor(() -> ar.isFinishing() || ShadowDialog.getLatestDialog() != null);
        System.out.println("AR fin " + ar.isFinishing() + " " + shadowOf(ar).getResultCode());
        System.out.println("SERVER " + server.data().rows("groupClassReservations"));
    }
}
