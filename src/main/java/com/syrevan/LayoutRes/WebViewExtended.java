/*
 * WebView that forwards each standard constructor to the platform and returns its own keyboard
 * input connection instead of the default one. Whatever the page contains, the keyboard then talks
 * to a basic connection on this view.
 */
package com.syrevan.LayoutRes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

public class WebViewExtended extends WebView
{
    public WebViewExtended(Context context) {
        super(context);
    }

    public WebViewExtended(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebViewExtended(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument WebView constructor exists only from API level 21, so the lint check for
     * newer APIs is suppressed here.
     */
    @SuppressLint("NewApi")
    public WebViewExtended(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public WebViewExtended(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        // With fullEditor false the connection keeps no editable text of its own and sends
        // committed text to this view as key events. outAttrs is returned unchanged.
        return new BaseInputConnection(this, false);
    }
}
