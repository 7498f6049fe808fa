/*
 * Stand-in for the week-view library com.alamkanak.weekview (android-week-view), in the modified
 * form this project uses: the published 1.2.6 lacks the members the code calls, so the package is
 * the project's own small week view.
 */
package com.alamkanak.weekview;

import java.util.Calendar;
import java.util.List;

/**
 * Supplies the events of the week view period by period. The view asks for the period of its first
 * visible day with load = true and for the periods before and after it with load = false.
 */
public interface WeekViewLoader {

    double toWeekViewPeriodIndex(Calendar instance);

    List<? extends WeekViewEvent> onLoad(int periodIndex, Boolean load);
}
