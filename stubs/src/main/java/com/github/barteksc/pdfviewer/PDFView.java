/*
 * Stand-in for com.github.barteksc.pdfviewer.PDFView (the android-pdf-viewer library), a PDF
 * renderer that cannot be had here: it needs native pdfium. This view renders nothing; it is a
 * plain view with the fromFile(...).load() chain the media screen calls.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

public class PDFView extends View {

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator();
    }

    public class Configurator {

        private Configurator() {
        }

        public void load() {
        }
    }
}
