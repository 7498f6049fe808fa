package com.syrevan.Academia20.lazyImages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.syrevan.Academia20.VirtualGymListClassesActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Downloads a group-class picture once and gives it to every class of the week that uses it.
 */
public class ImageLoaderImageGroupClass {

    private Picasso picasso;
    /**
     * Picasso holds targets weakly, so each one is kept here until its load ends.
     */
    private final Set<Target> pending = new HashSet<>();

    public ImageLoaderImageGroupClass(Context context) {
        picasso = ImageLoader.picasso(context);
    }

    /**
     * Sets the picture on every item whose nome_imagem is imageName; ClassesItem.setImagem refreshes
     * the list. On failure the items keep no picture.
     */
    public void DisplayImage(String url, final LinkedHashMap<String, ArrayList<VirtualGymListClassesActivity.ClassesItem>> aulasDaSemana, final String imageName) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                pending.remove(this);
                for (ArrayList<VirtualGymListClassesActivity.ClassesItem> day : aulasDaSemana.values()) {
                    for (VirtualGymListClassesActivity.ClassesItem item : day) {
                        if (imageName.equals(item.nome_imagem)) {
                            item.setImagem(bitmap);
                        }
                    }
                }
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                pending.remove(this);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        pending.add(target);
        picasso.load(url).into(target);
    }
}
