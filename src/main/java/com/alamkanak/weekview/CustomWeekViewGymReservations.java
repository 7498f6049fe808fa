package com.alamkanak.weekview;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Week view of the room reservations: each block shows its time and, in grey below it, its
 * occupancy from the event's Reservation, as "reserved/capacity" or, when percentagem is 1, as a
 * percentage of the capacity. When esconderLotacaoCinza is 1 the grey occupancy line is left out.
 * Both flags come from the reservation type's configuration.
 */
public class CustomWeekViewGymReservations extends CustomWeekView {

    public int percentagem = 0;
    public int esconderLotacaoCinza = 0;

    public CustomWeekViewGymReservations(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Hour at the top of the grid, e.g. 8.5 when 08:30 is the first visible time.
     */
    public double getFirstVisibleHour() {
        return mFirstVisibleHour;
    }

    @Override
    protected CharSequence getEventText(WeekViewEvent event) {
        SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        SpannableStringBuilder text = new SpannableStringBuilder();
        if (event.getName() != null && !event.getName().isEmpty())
            text.append(event.getName()).append("\n");
        text.append(hourFormat.format(event.getStartTime().getTime())).append(" - ").append(hourFormat.format(event.getEndTime().getTime()));

        Reservation reservation = event.getReservation();
        if (reservation != null && esconderLotacaoCinza != 1) {
            String lotacao;
            if (percentagem == 1)
                lotacao = (reservation.maxReservations > 0 ? Math.round(100f * reservation.nReservations / reservation.maxReservations) : 100) + "%";
            else
                lotacao = reservation.nReservations + "/" + reservation.maxReservations;
            int start = text.length() + 1;
            text.append("\n").append(lotacao);
            text.setSpan(new ForegroundColorSpan(Color.DKGRAY), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
