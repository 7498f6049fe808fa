/*
 * Stand-in for the week-view library com.alamkanak.weekview (android-week-view), in the modified
 * form this project uses: the published 1.2.6 lacks the members the code calls, so the package is
 * the project's own small week view.
 */
package com.alamkanak.weekview;

import java.util.Calendar;

/**
 * Texts of the day headers and of the hour labels.
 */
public interface DateTimeInterpreter {

    String interpretDate(Calendar date);

    String interpretTime(int hour);
}
