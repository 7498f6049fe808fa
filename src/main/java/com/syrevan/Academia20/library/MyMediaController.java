package com.syrevan.Academia20.library;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.MediaController;

/**
 * Video controls of the full-screen media screen. While the bar is showing, MediaController takes
 * the back key for itself and only hides the bar; here back goes to the activity instead, so it
 * closes the screen (and reports the position) at the first press.
 */
public class MyMediaController extends MediaController {

    private Context context;

    public MyMediaController(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && context instanceof Activity) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                ((Activity) context).onBackPressed();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
