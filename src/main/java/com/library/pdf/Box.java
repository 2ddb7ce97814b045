/*
 * Base image view for page boxes. Both getBitmap overloads return null here, and subclasses
 * override them to supply content.
 */
package com.library.pdf;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.appcompat.widget.AppCompatImageView;

public class Box extends AppCompatImageView {

    public Box(Context context) {
        super(context);
    }

    public Bitmap getBitmap() { return null;};
    public Bitmap getBitmap(int pdfQuality) { return null;};
}
