package com.syrevan.Academia20.lazyImages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.syrevan.Academia20.library.SubPlanoTreino;

import java.util.HashSet;
import java.util.Set;

/**
 * Downloads the pictures of a plan's exercises into the exercises themselves; the picture of the
 * first exercise is also shown on the given button.
 */
public class ImageLoaderExeImages {

    private Picasso picasso;
    private SubPlanoTreino firstExercise;
    /**
     * Picasso holds targets weakly, so each one is kept here until its load ends.
     */
    private final Set<Target> pending = new HashSet<>();

    public ImageLoaderExeImages(Context context, SubPlanoTreino firstExercise) {
        picasso = ImageLoader.picasso(context);
        this.firstExercise = firstExercise;
    }

    public void DisplayImage(String url, final SubPlanoTreino exe, final ImageButton button) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                pending.remove(this);
                exe.setImageExercise(bitmap);
                if (exe == firstExercise && button != null) {
                    button.setImageBitmap(bitmap);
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
