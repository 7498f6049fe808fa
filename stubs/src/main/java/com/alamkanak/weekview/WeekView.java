/*
 * Stand-in for the week-view library com.alamkanak.weekview (android-week-view), in the modified
 * form this project uses: the published 1.2.6 lacks the members the code calls, so the package is
 * the project's own small week view.
 */
package com.alamkanak.weekview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A day/week calendar: a header row with one title per visible day, an hour column, and the events
 * of the visible days drawn as coloured blocks with their names. Events come from a WeekViewLoader,
 * asked again whenever the first visible day moves to another period or notifyDatasetChanged is
 * called. A vertical drag scrolls the hours, a horizontal fling moves by the number of visible
 * days. Taps and long presses are reported for the event under the finger, or for the empty slot
 * with its time.
 */
public class WeekView extends View {

    public interface EventClickListener {
        void onEventClick(WeekViewEvent event, RectF eventRect);
    }

    public interface EventLongPressListener {
        void onEventLongPress(WeekViewEvent event, RectF eventRect);
    }

    public interface EmptyViewClickListener {
        void onEmptyViewClicked(Calendar time);
    }

    public interface EmptyViewLongPressListener {
        void onEmptyViewLongPress(Calendar time);
    }

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private EventClickListener mEventClickListener;
    private EventLongPressListener mEventLongPressListener;
    private EmptyViewClickListener mEmptyViewClickListener;
    private EmptyViewLongPressListener mEmptyViewLongPressListener;
    private WeekViewLoader mWeekViewLoader;
    private DateTimeInterpreter mDateTimeInterpreter;

    /**
     * Midnight of the first visible day; today until goToDate moves it.
     */
    private Calendar mFirstVisibleDay;
    private int mNumberOfVisibleDays = 3;
    /**
     * Hour shown at the top of the grid, e.g. 8.5 is 08:30.
     */
    protected double mFirstVisibleHour = 0;

    private int mColumnGap;
    private int mHourHeight;
    private int mPadding;

    private List<WeekViewEvent> mEvents = new ArrayList<>();
    private int mFetchedPeriod = Integer.MIN_VALUE;
    private boolean mRefreshEvents = true;
    private boolean mLoadPosted = false;

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mEventTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint();
    private final Paint mHeaderPaint = new Paint();
    private final Paint mEventPaint = new Paint();
    private final GestureDetector mGestureDetector;

    private final Runnable mLoadRunnable = new Runnable() {
        @Override
        public void run() {
            mLoadPosted = false;
            // A view taken off the screen before this runs loads nothing, as a view that is not drawn.
            if (!isAttachedToWindow())
                return;
            loadEvents();
            invalidate();
        }
    };

    public WeekView(Context context, AttributeSet attrs) {
        // Only passes attrs on to View and reads no XML attributes, so a layout cannot set values
        // such as the number of visible days or the hour height here, unlike the library's
        // WeekView, which reads its own XML attributes.
        super(context, attrs);
        mFirstVisibleDay = startOfDay(Calendar.getInstance());
        mHourHeight = dp(50);
        mPadding = dp(4);
        mColumnGap = dp(8);

        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextSize(sp(12));
        mEventTextPaint.setTextSize(sp(12));
        mLinePaint.setColor(Color.LTGRAY);
        mHeaderPaint.setColor(Color.rgb(0xF2, 0xF2, 0xF2));
        mEventPaint.setStyle(Paint.Style.FILL);

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // A horizontal drag does nothing in this stub; days change only by a fling, one
                // whole page of mNumberOfVisibleDays at a time. The library's WeekView instead
                // scrolls the days sideways as the finger drags.
                if (Math.abs(distanceY) > Math.abs(distanceX)) {
                    mFirstVisibleHour = clampHour(mFirstVisibleHour + distanceY / mHourHeight);
                    invalidate();
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    Calendar day = (Calendar) mFirstVisibleDay.clone();
                    day.add(Calendar.DATE, velocityX < 0 ? mNumberOfVisibleDays : -mNumberOfVisibleDays);
                    goToDate(day);
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                EventRect hit = eventAt(e.getX(), e.getY());
                if (hit != null) {
                    if (mEventClickListener != null)
                        mEventClickListener.onEventClick(hit.event, hit.rect);
                } else if (mEmptyViewClickListener != null) {
                    Calendar time = timeAt(e.getX(), e.getY());
                    if (time != null)
                        mEmptyViewClickListener.onEmptyViewClicked(time);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                EventRect hit = eventAt(e.getX(), e.getY());
                if (hit != null) {
                    if (mEventLongPressListener != null)
                        mEventLongPressListener.onEventLongPress(hit.event, hit.rect);
                } else if (mEmptyViewLongPressListener != null) {
                    Calendar time = timeAt(e.getX(), e.getY());
                    if (time != null)
                        mEmptyViewLongPressListener.onEmptyViewLongPress(time);
                }
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Setters and navigation

    public void setOnEventClickListener(EventClickListener listener) {
        mEventClickListener = listener;
    }

    public void setEventLongPressListener(EventLongPressListener listener) {
        mEventLongPressListener = listener;
    }

    public void setEmptyViewClickListener(EmptyViewClickListener listener) {
        mEmptyViewClickListener = listener;
    }

    public void setEmptyViewLongPressListener(EmptyViewLongPressListener listener) {
        mEmptyViewLongPressListener = listener;
    }

    public void setWeekViewLoader(WeekViewLoader loader) {
        mWeekViewLoader = loader;
        notifyDatasetChanged();
    }

    public void setDateTimeInterpreter(DateTimeInterpreter interpreter) {
        mDateTimeInterpreter = interpreter;
        invalidate();
    }

    public void setNumberOfVisibleDays(int numberOfVisibleDays) {
        mNumberOfVisibleDays = numberOfVisibleDays;
        invalidate();
    }

    public void setColumnGap(int columnGap) {
        mColumnGap = columnGap;
        invalidate();
    }

    public void setTextSize(int textSize) {
        mTextPaint.setTextSize(textSize);
        invalidate();
    }

    public void setEventTextSize(int eventTextSize) {
        mEventTextPaint.setTextSize(eventTextSize);
        invalidate();
    }

    /**
     * Never null: before the first draw it is today, or the day last given to goToDate.
     */
    public Calendar getFirstVisibleDay() {
        // Gives a copy, so changing it does not move the view. The library's WeekView gives null
        // until the view has been drawn once.
        return (Calendar) mFirstVisibleDay.clone();
    }

    /**
     * Shows the given day first; the argument is not changed.
     */
    public void goToDate(Calendar date) {
        mFirstVisibleDay = startOfDay(date);
        scheduleLoad();
        invalidate();
    }

    public void goToToday() {
        goToDate(Calendar.getInstance());
    }

    /**
     * Scrolls so the given hour is at the top of the grid, as far as the grid allows.
     */
    public void goToHour(double hour) {
        mFirstVisibleHour = clampHour(hour);
        invalidate();
    }

    /**
     * Asks the loader for the events again, after the current message is handled.
     */
    public void notifyDatasetChanged() {
        mRefreshEvents = true;
        scheduleLoad();
        invalidate();
    }

    // ---------------------------------------------------------------------------------------------
    // Loading

    private void scheduleLoad() {
        if (!mLoadPosted) {
            mLoadPosted = true;
            post(mLoadRunnable);
        }
    }

    /**
     * Asks the loader for the period of the first visible day (load = true) and its neighbours
     * (load = false), unless that period is already loaded and no refresh was asked for.
     */
    private void loadEvents() {
        if (mWeekViewLoader == null)
            return;
        int period = (int) mWeekViewLoader.toWeekViewPeriodIndex((Calendar) mFirstVisibleDay.clone());
        if (!mRefreshEvents && period == mFetchedPeriod)
            return;
        mRefreshEvents = false;
        mFetchedPeriod = period;

        List<WeekViewEvent> events = new ArrayList<>();
        addAll(events, mWeekViewLoader.onLoad(period, true));
        addAll(events, mWeekViewLoader.onLoad(period - 1, false));
        addAll(events, mWeekViewLoader.onLoad(period + 1, false));
        mEvents = events;
    }

    private static void addAll(List<WeekViewEvent> target, List<? extends WeekViewEvent> events) {
        if (events != null)
            target.addAll(events);
    }

    // ---------------------------------------------------------------------------------------------
    // Geometry

    protected int getHeaderHeight() {
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        return (int) Math.ceil(fm.descent - fm.ascent) + 2 * mPadding;
    }

    private float getTimeColumnWidth() {
        float width = 0;
        for (int h = 0; h < 24; h++)
            width = Math.max(width, mTextPaint.measureText(interpretTime(h)));
        return width + 2 * mPadding;
    }

    private float getDayWidth() {
        return (getWidth() - getTimeColumnWidth()) / mNumberOfVisibleDays;
    }

    /**
     * Keeps the hour inside the day: the grid never scrolls above 00:00 or below 24:00.
     */
    private double clampHour(double hour) {
        double visibleHours = getHeight() > 0 ? (getHeight() - getHeaderHeight()) / (double) mHourHeight : 0;
        return Math.max(0, Math.min(hour, Math.max(0, 24 - visibleHours)));
    }

    private float hourToY(double hour) {
        return (float) (getHeaderHeight() + (hour - mFirstVisibleHour) * mHourHeight);
    }

    private static class EventRect {
        final WeekViewEvent event;
        final RectF rect;

        EventRect(WeekViewEvent event, RectF rect) {
            this.event = event;
            this.rect = rect;
        }
    }

    /**
     * Places the events of each visible day: overlapping events share the day column side by side,
     * events marked overap span the column and come last, so they are drawn on top.
     */
    private List<EventRect> computeEventRects() {
        List<EventRect> rects = new ArrayList<>();
        List<EventRect> onTop = new ArrayList<>();
        float timeColumnWidth = getTimeColumnWidth();
        float dayWidth = getDayWidth();

        for (int i = 0; i < mNumberOfVisibleDays; i++) {
            Calendar day = (Calendar) mFirstVisibleDay.clone();
            day.add(Calendar.DATE, i);
            long dayStart = day.getTimeInMillis();
            float left = timeColumnWidth + i * dayWidth + mColumnGap / 2f;
            float width = dayWidth - mColumnGap;

            List<WeekViewEvent> dayEvents = new ArrayList<>();
            for (WeekViewEvent event : mEvents) {
                if (event.getStartTime().getTimeInMillis() < dayStart + DAY_MILLIS && event.getEndTime().getTimeInMillis() > dayStart) {
                    if (event.overap)
                        onTop.add(new EventRect(event, blockRect(event, dayStart, left, width)));
                    else
                        dayEvents.add(event);
                }
            }
            Collections.sort(dayEvents, new Comparator<WeekViewEvent>() {
                @Override
                public int compare(WeekViewEvent a, WeekViewEvent b) {
                    return Long.compare(a.getStartTime().getTimeInMillis(), b.getStartTime().getTimeInMillis());
                }
            });

            // Groups of events that overlap each other; each event takes the first column free at
            // its start.
            int start = 0;
            while (start < dayEvents.size()) {
                long groupEnd = dayEvents.get(start).getEndTime().getTimeInMillis();
                int end = start + 1;
                while (end < dayEvents.size() && dayEvents.get(end).getStartTime().getTimeInMillis() < groupEnd) {
                    groupEnd = Math.max(groupEnd, dayEvents.get(end).getEndTime().getTimeInMillis());
                    end++;
                }
                List<Long> columnEnds = new ArrayList<>();
                int[] columns = new int[end - start];
                for (int k = start; k < end; k++) {
                    WeekViewEvent event = dayEvents.get(k);
                    int column = 0;
                    while (column < columnEnds.size() && columnEnds.get(column) > event.getStartTime().getTimeInMillis())
                        column++;
                    if (column == columnEnds.size())
                        columnEnds.add(event.getEndTime().getTimeInMillis());
                    else
                        columnEnds.set(column, event.getEndTime().getTimeInMillis());
                    columns[k - start] = column;
                }
                float columnWidth = width / columnEnds.size();
                for (int k = start; k < end; k++)
                    rects.add(new EventRect(dayEvents.get(k), blockRect(dayEvents.get(k), dayStart, left + columns[k - start] * columnWidth, columnWidth)));
                start = end;
            }
        }
        rects.addAll(onTop);
        return rects;
    }

    private RectF blockRect(WeekViewEvent event, long dayStart, float left, float width) {
        long from = Math.max(event.getStartTime().getTimeInMillis(), dayStart);
        long to = Math.min(event.getEndTime().getTimeInMillis(), dayStart + DAY_MILLIS);
        float top = hourToY((from - dayStart) / 3600000.0);
        float bottom = hourToY((to - dayStart) / 3600000.0);
        return new RectF(left, top, left + width - 1, bottom - 1);
    }

    private EventRect eventAt(float x, float y) {
        if (y < getHeaderHeight())
            return null;
        List<EventRect> rects = computeEventRects();
        for (int i = rects.size() - 1; i >= 0; i--)
            if (rects.get(i).rect.contains(x, y))
                return rects.get(i);
        return null;
    }

    /**
     * The time under a point of the grid, or null outside it.
     */
    private Calendar timeAt(float x, float y) {
        float timeColumnWidth = getTimeColumnWidth();
        if (x < timeColumnWidth || y < getHeaderHeight())
            return null;
        int dayIndex = (int) ((x - timeColumnWidth) / getDayWidth());
        if (dayIndex >= mNumberOfVisibleDays)
            return null;
        double hour = mFirstVisibleHour + (y - getHeaderHeight()) / mHourHeight;
        Calendar time = (Calendar) mFirstVisibleDay.clone();
        time.add(Calendar.DATE, dayIndex);
        time.set(Calendar.HOUR_OF_DAY, (int) hour);
        time.set(Calendar.MINUTE, (int) ((hour - (int) hour) * 60));
        return time;
    }

    // ---------------------------------------------------------------------------------------------
    // Drawing

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mFirstVisibleHour = clampHour(mFirstVisibleHour);
        int headerHeight = getHeaderHeight();
        float timeColumnWidth = getTimeColumnWidth();
        float dayWidth = getDayWidth();
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();

        // Hours and grid.
        canvas.save();
        canvas.clipRect(0, headerHeight, getWidth(), getHeight());
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        for (int h = 0; h <= 24; h++) {
            float y = hourToY(h);
            canvas.drawLine(timeColumnWidth, y, getWidth(), y, mLinePaint);
            if (h < 24)
                canvas.drawText(interpretTime(h), timeColumnWidth - mPadding, y - fm.ascent, mTextPaint);
        }
        for (int i = 0; i <= mNumberOfVisibleDays; i++) {
            float x = timeColumnWidth + i * dayWidth;
            canvas.drawLine(x, headerHeight, x, getHeight(), mLinePaint);
        }

        // Events.
        for (EventRect er : computeEventRects()) {
            int color = er.event.getColor() != 0 ? er.event.getColor() : Color.rgb(0x59, 0xDB, 0xE0);
            mEventPaint.setColor(color);
            canvas.drawRect(er.rect, mEventPaint);
            int textWidth = (int) (er.rect.width() - 2 * mPadding);
            CharSequence text = getEventText(er.event);
            if (textWidth > 0 && text != null && text.length() > 0) {
                boolean light = Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 160000;
                mEventTextPaint.setColor(light ? Color.BLACK : Color.WHITE);
                StaticLayout layout = new StaticLayout(text, mEventTextPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
                canvas.save();
                canvas.clipRect(er.rect);
                canvas.translate(er.rect.left + mPadding, er.rect.top + mPadding);
                layout.draw(canvas);
                canvas.restore();
            }
        }
        canvas.restore();

        // Header with the day titles; today in bold.
        canvas.drawRect(0, 0, getWidth(), headerHeight, mHeaderPaint);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        Calendar today = startOfDay(Calendar.getInstance());
        for (int i = 0; i < mNumberOfVisibleDays; i++) {
            Calendar day = (Calendar) mFirstVisibleDay.clone();
            day.add(Calendar.DATE, i);
            mTextPaint.setFakeBoldText(day.getTimeInMillis() == today.getTimeInMillis());
            canvas.drawText(interpretDate(day), timeColumnWidth + (i + 0.5f) * dayWidth, mPadding - fm.ascent, mTextPaint);
        }
        mTextPaint.setFakeBoldText(false);
    }

    /**
     * Text written in an event's block: its name.
     */
    protected CharSequence getEventText(WeekViewEvent event) {
        return event.getName();
    }

    private String interpretDate(Calendar date) {
        if (mDateTimeInterpreter != null)
            return mDateTimeInterpreter.interpretDate(date);
        return new SimpleDateFormat("EEE d/M", Locale.getDefault()).format(date.getTime());
    }

    private String interpretTime(int hour) {
        if (mDateTimeInterpreter != null)
            return mDateTimeInterpreter.interpretTime(hour);
        return String.format(Locale.getDefault(), "%02d:00", hour);
    }

    private static Calendar startOfDay(Calendar date) {
        Calendar day = (Calendar) date.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }
}
