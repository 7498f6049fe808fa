/*
 * Holds how a swipe-revealed button looks: a color, a type value, and either a text label or a
 * bitmap icon. The constructor used sets buttonType to 1 for text or 2 for an icon, and the other
 * content field stays null. The getters return the stored values unchanged, and onButtonClick does
 * nothing unless a subclass overrides it.
 */
package com.syrevan.LayoutRes;

import android.graphics.Bitmap;

public abstract class HiddenMenuButton implements SwipeControllerButtonHandler {

    Integer color;
    String text;
    Bitmap drawable;
    /**
     * type is stored as passed and only returned by getType. buttonType is fixed by the
     * constructor that was chosen.
     */
    Integer type, buttonType;

    public HiddenMenuButton(Integer color, String text, Integer type) {
        this.color = color;
        this.text = text;
        this.type = type;
        // text button
        this.buttonType = 1;
    }

    public HiddenMenuButton(Integer color, Bitmap drawable, Integer type) {
        this.color = color;
        this.drawable = drawable;
        this.type = type;
        // icon button
        this.buttonType = 2;
    }

    @Override
    public Integer getButtonType() {
        return buttonType;
    }

    @Override
    public void onButtonClick(int position) {

    }

    @Override
    public Integer getColor() {
        return color;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public Integer getType() {
        return type;
    }

    @Override
    public Bitmap getDrawable() {
        return drawable;
    }
}
