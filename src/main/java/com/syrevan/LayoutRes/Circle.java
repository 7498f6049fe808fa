/*
 * Custom view that paints one anti-aliased filled disc, with its colour changeable at run time.
 */
package com.syrevan.LayoutRes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle, as large as the view allows and centred in it. Grey until setFillColor is
 * called.
 */
public class Circle extends View {

    private Paint paint;

    public Circle(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
    }

    public void setFillColor(int color) {
        paint.setColor(color);
        // invalidate makes the view draw again, so the new colour shows without other changes.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Padding shrinks the box: width 100, height 60 and padding 10 on every side give w 80, h
        // 40, radius 20 and centre (50, 30).
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(w, h) / 2f;
        canvas.drawCircle(getPaddingLeft() + w / 2f, getPaddingTop() + h / 2f, radius, paint);
    }
}
