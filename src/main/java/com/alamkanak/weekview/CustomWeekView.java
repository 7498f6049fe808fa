package com.alamkanak.weekview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Week view of the PT availability screen, which lays its own date bar over the header row.
 */
public class CustomWeekView extends WeekView {

    public CustomWeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Height in pixels of the header row with the day titles.
     */
    public int getHeaderTextHeight() {
        return getHeaderHeight();
    }
}
