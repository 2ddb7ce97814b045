// Replacement of the maker's PDF viewer (com.library.viewer, not served here): the region of the page (in pixels of the page
// fitted to the view, times the scale) that is rendered, and the scale it was rendered at.
package com.library.viewer;

import android.graphics.Rect;

public class PagesLoader {
    private Rect loaded;
    float loadedScale;

    public Rect getLoaded() {
        return loaded;
    }

    public void setLoaded(Rect loaded) {
        this.loaded = loaded;
    }

    public float getLoadedScale() {
        return loadedScale;
    }
}
