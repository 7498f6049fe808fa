package com.syrevan.Academia20;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import com.alamkanak.weekview.CustomWeekViewGymReservations;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import java.time.Duration;

public class ReservationsTest extends AppTestBase {

    @Test
    public void explore() {
        MainActivity hub = loginToHub();
        ListView sections = (ListView) hub.findViewById(R.id.listViewSections);
        sections.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        VirtualGymOnlineReservActivity res = (VirtualGymOnlineReservActivity) hub.getCurrentFragment();
        waitFor(() -> res.adapter != null);
        RecyclerView tabs = hub.findViewById(R.id.listViewFilterCategories);
        System.out.println("TABCHILD " + tabs.getChildCount());
        tabs.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        VirtualGymGymReservationsFragment grf = (VirtualGymGymReservationsFragment) res.getChildFragmentManager().findFragmentById(R.id.content);
        CustomWeekViewGymReservations wv = hub.findViewById(R.id.weekView);
        waitFor(() -> grf.configsDone);
        long t = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > t);
        System.out.println("LIVE " + ((TextView) hub.findViewById(R.id.textViewLotation)).getText() + " / " + ((TextView) hub.findViewById(R.id.textViewMaxLotation)).getText()+ " day " + ((TextView) hub.findViewById(R.id.textViewData)).getText());
        System.out.println("WV " + wv.getWidth() + "x" + wv.getHeight() + " first " + wv.getFirstVisibleHour() + " header " + wv.getHeaderTextHeight());
        wv.goToHour(9);
        shadowOf(Looper.getMainLooper()).idle();
        long now = SystemClock.uptimeMillis();
        float x = wv.getWidth() - 20, y = wv.getHeaderTextHeight() + 20;
        wv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        wv.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        VirtualGymGymReservationsBlockDetails bd = next(hub, VirtualGymGymReservationsBlockDetails.class);
        t2(bd);
    }

    void t2(VirtualGymGymReservationsBlockDetails bd) {
        long t = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > t);
        ListView lv = bd.findViewById(R.id.listReserves);
        System.out.println("BD " + lv.getAdapter() + " " + (lv.getAdapter() == null ? -1 : lv.getAdapter().getCount()) + " " + ((TextView) bd.findViewById(R.id.textViewTypeHistory)).getText()+ ((TextView) bd.findViewById(R.id.textViewTypeHistory2)).getText());
    }
}
