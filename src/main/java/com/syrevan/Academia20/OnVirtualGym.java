/*
 * Keeps a static handle to the running application instance and installs a custom handler for
 * uncaught exceptions at startup.
 */
package com.syrevan.Academia20;

import android.app.Application;

import com.syrevan.Academia20.ExceptionHandler.CustomExceptionHandler;

public class OnVirtualGym extends Application {

    public static OnVirtualGym onVirtualGym;

    public void onCreate() {
        super.onCreate();

        onVirtualGym = this;

        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
    }
}
