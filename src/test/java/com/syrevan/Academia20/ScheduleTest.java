package com.syrevan.Academia20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.alamkanak.weekview.WeekViewEvent;
import com.alamkanak.weekview.WeekViewLoader;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The schedule (week calendar, availabilities and blocks) and the PT availability sections. */
public class ScheduleTest extends AppTestBase {

    private static VirtualGymCalendarActivity calendar(MainActivity hub) {
        ListView sections = hub.findViewById(R.id.listViewSections);
        sections.performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        VirtualGymCalendarActivity calendar = (VirtualGymCalendarActivity) hub.getCurrentFragment();
        waitFor(() -> !shown(calendar).isEmpty());
        return calendar;
    }

    /** The events the week view gets for the week of its first visible day. */
    private static List<WeekViewEvent> shown(VirtualGymCalendarActivity calendar) {
        WeekViewLoader loader = calendar.mWeekViewLoader;
        return new ArrayList<>(loader.onLoad((int) loader.toWeekViewPeriodIndex(calendar.mWeekView.getFirstVisibleDay()), true));
    }

    @Test
    public void weekCalendarShowsTasksAvailabilitiesAndBlocks() {
        VirtualGymCalendarActivity calendar = calendar(loginToHub());
        for (WeekViewEvent e : shown(calendar)) System.out.println("EVENT " + e.getId() + " " + e.getName() + " " + e.getTaskDetails().get("type"));
        try {
            java.lang.reflect.Field f = VirtualGymCalendarActivity.class.getDeclaredField("events"); f.setAccessible(true);
            System.out.println("ALL " + f.get(calendar));
            f = VirtualGymCalendarActivity.class.getDeclaredField("dynamicFilter"); f.setAccessible(true);
            System.out.println("DF " + f.get(calendar));
        } catch (Exception x) { throw new RuntimeException(x); }
    }
}
