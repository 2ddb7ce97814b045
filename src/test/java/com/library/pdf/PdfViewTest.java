/*
 * Checks RCTPdf through TaHost. It loads a two-square PDF and draws the region set by offset,
 * visible size and scale. The test expects a visible-size change inside the drawn region to keep
 * that drawing, and a scale change or an offset that moves out of it to redraw. A missing or a
 * broken file must give onPdfError. shows samples the middle of each square in a snap of view 6.
 */
package com.library.pdf;

import static com.library.pdf.Inputs.red;
import static com.library.pdf.Inputs.white;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.quadevia.tabridge.start.TaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** RCTPdf on a 200 x 400 pt page in a 200 x 400 view (1 px a point at scale 1), red squares A at (60, 60) and B at (130, 20). */
@RunWith(RobolectricTestRunner.class)
public class PdfViewTest {

    @Test
    public void loadsDrawsAndRedrawsTheVisibleRegion() throws Exception {
        TaHost host = TaHost.start("{}");
        File dir = host.activity().getCacheDir();
        // Square A spans 60 to 90 pt on both axes; B spans 130 to 160 across and 20 to 50 down.
        // (75, 75) and (145, 35) are their middles.
        File pdf = Inputs.pdf(new File(dir, "v.pdf"), 200, 400, 60, 60, 30, 130, 20, 30);
        assertTrue(host.exec("view 6 RCTPdf {\"path\":\"file://" + pdf + "\",\"offsetX\":0,\"offsetY\":0,\"visibleWidth\":100,"
                + "\"visibleHeight\":100,\"scale\":1,\"isDoubleTruck\":false}").contains("event 6 onPdfLoaded null"));
        assertTrue(host.exec("layout 6 root 0 0 200 400").contains("event 6 onPdfDrawn null"));
        // With offset 0 and a 100 x 100 visible region, A is drawn and B, starting at x 130, is
        // not.
        shows(host, true, false);
        assertTrue(white(Inputs.snap(host, 6).getPixel(95, 95)));

        host.exec("view 6 RCTPdf {\"visibleWidth\":50,\"visibleHeight\":50}"); // inside the loaded rect: kept as it is
        shows(host, true, false);
        host.exec("view 6 RCTPdf {\"scale\":2}"); // same rect of the page, new scale: drawn again, only the visible 50 x 50
        // At scale 2 the visible 50 x 50 px covers only page points 0 to 25, so neither square
        // shows.
        shows(host, false, false);
        assertTrue(white(Inputs.snap(host, 6).getPixel(30, 30)));
        // Offset 100 with a 100 px window covers page x 100 to 200, which takes in B and leaves
        // out A.
        host.exec("view 6 RCTPdf {\"scale\":1,\"offsetX\":100,\"visibleWidth\":100,\"visibleHeight\":100}");
        shows(host, false, true);
        host.exec("view 6 RCTPdf {\"offsetX\":0}"); // leaves the loaded rect
        shows(host, true, false);
    }

    private static void shows(TaHost host, boolean a, boolean b) throws Exception {
        Bitmap snap = Inputs.snap(host, 6);
        assertEquals(a, red(snap.getPixel(75, 75)));
        assertEquals(b, red(snap.getPixel(145, 35)));
    }

    @Test
    public void missingOrBrokenFileGivesError() throws Exception {
        TaHost host = TaHost.start("{}");
        File broken = new File(host.activity().getCacheDir(), "broken.pdf");
        Files.write(broken.toPath(), "not a pdf".getBytes());
        // props begins by closing the path's quote, so each path below is written without one.
        String props = "\",\"visibleWidth\":100,\"visibleHeight\":100,\"scale\":1}";
        assertTrue(host.exec("view 7 RCTPdf {\"path\":\"/none/x.pdf" + props).get(0)
                .matches("event 7 onPdfError \\{\"message\":\".*/none/x.pdf.*\"}"));
        assertTrue(host.exec("view 8 RCTPdf {\"path\":\"" + broken + props).get(0).startsWith("event 8 onPdfError {\"message\":\""));
        // A snap of the broken view must not bring onPdfDrawn.
        assertFalse(host.exec("snap 8 " + broken + ".png").contains("event 8 onPdfDrawn null"));
    }
}
