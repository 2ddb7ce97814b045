// Replacement of the maker's PDF viewer (com.library.viewer.PDFView, not served here), with only what
// com.library.pdf.pdf.PdfView uses. It shows page 0 fitted to the view (FitPolicy) and renders, through the
// PDFium replacement, the region the PagesLoader holds at the view's scale; the region is drawn at its place
// in the view, so a higher scale gives a sharper page. Loading and rendering run on the calling (UI) thread.
package com.library.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.library.pdfium.PdfDocument;
import com.library.pdfium.PdfiumCore;
import com.library.viewer.listener.OnDrawListener;
import com.library.viewer.listener.OnErrorListener;
import com.library.viewer.listener.OnLoadCompleteListener;
import com.library.viewer.util.FitPolicy;

public class PDFView extends RelativeLayout {

    protected enum State { DEFAULT, LOADED, SHOWN, ERROR }

    protected State state = State.DEFAULT;
    private final PdfiumCore core;
    private final PagesLoader pagesLoader = new PagesLoader();
    private Configurator config;
    private PdfDocument document;
    private float scale = 1;
    private boolean bestQuality;
    private Bitmap region;
    private Rect regionRect;
    private float pageWidth, pageHeight;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        setWillNotDraw(false);
        core = new PdfiumCore(context);
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public PagesLoader getPagesLoader() {
        return pagesLoader;
    }

    /** ARGB_8888 pixels when true, RGB_565 otherwise. */
    public void useBestQuality(boolean bestQuality) {
        this.bestQuality = bestQuality;
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri);
    }

    // The page is rendered at once at full quality: no thumbnail is shown first, so these change nothing.
    public void setThumbnailRatio(float thumbnailRatio) {
    }

    public void setThumbnailMaxWidth(int thumbnailMaxWidth) {
    }

    public void setThumbnailClear(boolean thumbnailClear) {
    }

    public void setDoubleTruck(boolean doubleTruck) {
    }

    private void load(Configurator config) {
        if (document != null) {
            core.closeDocument(document);
        }
        this.config = config;
        document = null;
        region = null;
        state = State.DEFAULT;
        try {
            document = core.newDocument(getContext().getContentResolver().openFileDescriptor(config.uri, "r"));
            core.openPage(document, 0);
        } catch (Exception e) {
            document = null;
            state = State.ERROR;
            if (config.onError != null) {
                config.onError.onError(e);
            }
            return;
        }
        state = State.LOADED;
        if (config.onLoad != null) {
            config.onLoad.loadComplete(core.getPageCount(document));
        }
        loadPages();
    }

    /** Renders the loaded region of the page at the current scale, once the view has a size. */
    public void loadPages() {
        Rect loaded = pagesLoader.getLoaded();
        if (document == null || loaded == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float w = core.getPageWidthPoint(document, 0), h = core.getPageHeightPoint(document, 0);
        float fit = config.fitPolicy == FitPolicy.WIDTH ? getWidth() / w
                : config.fitPolicy == FitPolicy.HEIGHT ? getHeight() / h : Math.min(getWidth() / w, getHeight() / h);
        pageWidth = w * fit * scale;
        pageHeight = h * fit * scale;
        Rect rect = new Rect(loaded);
        if (!rect.intersect(0, 0, (int) pageWidth, (int) pageHeight)) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), bestQuality ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        core.renderPageBitmap(document, bitmap, 0, -rect.left, -rect.top, (int) pageWidth, (int) pageHeight);
        region = bitmap;
        regionRect = rect;
        pagesLoader.loadedScale = scale;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        loadPages();
    }

    /** As the maker's viewer: a view taken off the screen lets its document go, and loads it again when asked. */
    @Override
    protected void onDetachedFromWindow() {
        if (document != null) {
            core.closeDocument(document);
        }
        document = null;
        region = null;
        state = State.DEFAULT;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (region == null) {
            return;
        }
        float s = pagesLoader.loadedScale;
        canvas.save();
        canvas.scale(1 / s, 1 / s);
        canvas.drawBitmap(region, regionRect.left, regionRect.top, new Paint(config.antialiasing ? Paint.FILTER_BITMAP_FLAG : 0));
        canvas.restore();
        state = State.SHOWN;
        if (config.onDraw != null) {
            config.onDraw.onLayerDrawn(canvas, pageWidth, pageHeight, 0);
        }
    }

    public class Configurator {
        private final Uri uri;
        private OnLoadCompleteListener onLoad;
        private OnErrorListener onError;
        private OnDrawListener onDraw;
        private FitPolicy fitPolicy = FitPolicy.WIDTH;
        private boolean antialiasing = true;

        Configurator(Uri uri) {
            this.uri = uri;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoad = listener;
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            onError = listener;
            return this;
        }

        public Configurator onDraw(OnDrawListener listener) {
            onDraw = listener;
            return this;
        }

        public Configurator pageFitPolicy(FitPolicy policy) {
            fitPolicy = policy;
            return this;
        }

        public Configurator enableAntialiasing(boolean antialiasing) {
            this.antialiasing = antialiasing;
            return this;
        }

        // One page is shown and PDFBox always draws annotations: these change nothing here.
        public Configurator spacing(int spacing) {
            return this;
        }

        public Configurator autoSpacing(boolean autoSpacing) {
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
