// Replacement of the maker's PDF viewer (com.library.viewer, not served here): told each time the page is drawn.
package com.library.viewer.listener;

import android.graphics.Canvas;

public interface OnDrawListener {
    void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage);
}
