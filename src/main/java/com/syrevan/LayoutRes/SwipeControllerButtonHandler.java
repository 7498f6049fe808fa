/*
 * Describes one swipe button: a click action for an item position, its appearance and its kind
 * codes.
 */
package com.syrevan.LayoutRes;

import android.graphics.Bitmap;

public interface SwipeControllerButtonHandler {
    void onButtonClick(int position);

    Integer getColor();

    String getText();

    Integer getType();

    Bitmap getDrawable();

    Integer getButtonType();
}
