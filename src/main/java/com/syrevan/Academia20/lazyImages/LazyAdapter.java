/*
 * Holds an activity and the layout inflater taken from its system services, and optionally builds
 * an ImageLoader from the application context. It has no methods besides its two constructors.
 */
package com.syrevan.Academia20.lazyImages;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;

import java.util.List;

public class LazyAdapter  {

    private Activity activity; 
    /**
     * Per instance, so each adapter keeps the inflater of the activity that built it.
     */
    private LayoutInflater inflater = null;

    /**
     * Public and assigned only by the three-argument constructor. After the one-argument
     * constructor it stays null.
     */
    public ImageLoader imageLoader;

    public LazyAdapter(Activity a) {
        activity = a;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public LazyAdapter(Activity a, List<String> d, ImageView imagem1) {
        activity = a;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The loader receives the application context, not the activity passed in.
        imageLoader = new ImageLoader(activity.getApplicationContext());
    }

}
