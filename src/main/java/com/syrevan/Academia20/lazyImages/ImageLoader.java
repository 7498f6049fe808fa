package com.syrevan.Academia20.lazyImages;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

/**
 * Loads pictures from URLs into image views in the background. The pictures are kept in one memory
 * cache shared by every loader of this package until clearCache is called.
 */
public class ImageLoader {

    private static Picasso picasso;
    private static LruCache memoryCache;

    public ImageLoader(Context context) {
        picasso(context);
    }

    static synchronized Picasso picasso(Context context) {
        if (picasso == null) {
            memoryCache = new LruCache(context.getApplicationContext());
            picasso = new Picasso.Builder(context.getApplicationContext()).memoryCache(memoryCache).build();
        }
        return picasso;
    }

    /**
     * Whatever the view shows stays until the picture arrives, and stays on failure. An empty or
     * null url only cancels a load still pending for a recycled view.
     */
    public void DisplayImage(String url, ImageView imageView) {
        if (url == null || url.isEmpty()) {
            picasso.cancelRequest(imageView);
            return;
        }
        picasso.load(url).noPlaceholder().into(imageView);
    }

    public void clearCache() {
        memoryCache.clear();
    }
}
