package com.syrevan.Academia20.lazyImages;

import android.content.Context;

/**
 * Loader for the employees' photos; same behaviour and cache as ImageLoader.
 */
public class ImageLoaderImageProf extends ImageLoader {

    public ImageLoaderImageProf(Context context) {
        super(context);
    }
}
