/*
 * Checks, through TaHost commands, PDF page export to PNG, the RCTPdfBox view, and printing a view
 * tree to a JPEG. Both tests build a 200 x 400 pt PDF with Inputs.pdf. pdfToPng checks output
 * sizes against the shorter screen side, how an existing output is handled, the reject cases, and
 * what they leave on disk. pdfBoxAndPrint resets the PDFiumManager singleton and lays out a PDF
 * box, an image box and a graph box under one parent. It then prints that parent and checks each
 * region's pixels on the page.
 */
package com.library.pdf;

import static com.library.pdf.Inputs.red;
import static com.library.pdf.Inputs.white;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.library.pdf.pdfbox.PDFiumManager;
import com.quadevia.tabridge.start.TaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/** PdfUtility.pdfToPng, RCTPdfBox and PdfUtility.print, on a 200 x 400 pt page with a red square at (50, 50), 50 pt wide. */
@RunWith(RobolectricTestRunner.class)
public class PdfRenderingTest {

    @Test
    public void pdfToPng() throws Exception {
        TaHost host = TaHost.start("{}");
        String dir = host.activity().getCacheDir().getPath();
        String pdf = Inputs.pdf(new File(dir, "p.pdf"), 200, 400, 50, 50, 50).getPath();
        // When the limit isn't reached, the page's 200 pt width maps to side pixels, so a point is
        // side / 200 px in the output.
        int side = Math.min(host.activity().getResources().getDisplayMetrics().widthPixels,
                host.activity().getResources().getDisplayMetrics().heightPixels);

        assertEquals("resolve \"" + dir + "/a/page.png\"", toPng(host, pdf, dir + "/a/page.png", false, 1000));
        Bitmap png = BitmapFactory.decodeFile(dir + "/a/page.png");
        assertEquals(side, png.getWidth());
        assertEquals(2 * side, png.getHeight());
        // The square spans 50 to 100 pt on each axis, so 75 pt is its middle. (75, 125) lies below
        // it and (25, 75) lies to its left.
        assertTrue(red(png.getPixel(75 * side / 200, 75 * side / 200)));
        assertTrue(white(png.getPixel(75 * side / 200, 125 * side / 200)));
        assertTrue(white(png.getPixel(25 * side / 200, 75 * side / 200)));
        // Even with a limit of 10, the existing file keeps width side.
        assertEquals("resolve \"" + dir + "/a/page.png\"", toPng(host, pdf, dir + "/a/page.png", false, 10)); // there: as it is
        assertEquals(side, BitmapFactory.decodeFile(dir + "/a/page.png").getWidth());

        // double truck: side and limit doubled; the limit narrows the page, which keeps its proportions
        toPng(host, pdf, dir + "/b/page.png", true, side / 4);
        // The doubled limit, side / 2, sets the width, and the height keeps the page's 1 : 2
        // ratio. A point is then side / 400 px, so the square's middle sits at 75 * side / 400.
        png = BitmapFactory.decodeFile(dir + "/b/page.png");
        assertEquals(side / 2, png.getWidth());
        assertEquals(side, png.getHeight());
        assertTrue(red(png.getPixel(75 * side / 400, 75 * side / 400)));

        // With c/text.png already in the destination folder, the call resolves with that path
        // instead of the requested c/page.png.
        new File(dir, "c").mkdirs();
        Files.write(new File(dir, "c/text.png").toPath(), new byte[] {1});
        assertEquals("resolve \"" + dir + "/c/text.png\"", toPng(host, pdf, dir + "/c/page.png", false, 1000));
        // An other.png.proc beside the destination, with no text.png left, makes the export
        // reject.
        new File(dir, "c/other.png.proc").createNewFile();
        new File(dir, "c/text.png").delete();
        assertTrue(toPng(host, pdf, dir + "/c/other.png", false, 1000).startsWith("reject"));
        // A missing source is rejected, and so is a file that starts like a PDF but isn't one. The
        // check below expects neither to leave anything in d.
        assertTrue(toPng(host, dir + "/none.pdf", dir + "/d/page.png", false, 1000).startsWith("reject"));
        Files.write(new File(dir, "broken.pdf").toPath(), "%PDF-1.4 broken".getBytes());
        assertTrue(toPng(host, dir + "/broken.pdf", dir + "/d/page.png", false, 1000).startsWith("reject"));
        assertTrue(new File(dir, "d").list() == null || new File(dir, "d").list().length == 0);
        new File(dir, "e").mkdirs(); // a page that can't be saved isn't marked for good
        // e/page.png is a symlink into a folder that doesn't exist, so writing the PNG fails.
        Files.createSymbolicLink(new File(dir, "e/page.png").toPath(), new File(dir, "nowhere/page.png").toPath());
        assertTrue(toPng(host, pdf, dir + "/e/page.png", false, 1000).startsWith("reject"));
        assertFalse(new File(dir, "e/page.png.proc").exists());
    }

    /**
     * Returns the last line exec gives, which the assertions read as the promise's resolve or
     * reject.
     */
    private static String toPng(TaHost host, String source, String destination, boolean doubleTruck, int limit) throws Exception {
        List<String> out = host.exec("PdfUtility.pdfToPng [{\"source\":\"" + source + "\",\"destination\":\"" + destination
                + "\",\"isDoubleTruck\":" + doubleTruck + ",\"pngWidthLimit\":" + limit + "}]");
        return out.get(out.size() - 1);
    }

    /** RCTPdfBox shows the region (40, 40) 80 x 80 pt of the page at 150 dpi; PdfUtility.print lays the boxes on a JPEG page. */
    @Test
    public void pdfBoxAndPrint() throws Exception {
        // Clearing the static instance makes PDFiumManager start fresh for this test's host
        // instead of keeping the one from an earlier test's app.
        Field instance = PDFiumManager.class.getDeclaredField("instance"); // a process singleton: each test has its own app
        instance.setAccessible(true);
        instance.set(null, null);
        TaHost host = TaHost.start("{}");
        File dir = host.activity().getCacheDir();
        String pdf = Inputs.pdf(new File(dir, "p.pdf"), 200, 400, 50, 50, 50).getPath();
        // hr/img.png is 40 x 40 and all red. graph.jpg is 100 x 100 white with a red 30 x 30
        // square at (60, 20).
        String img = Inputs.image(new File(dir, "hr/img.png"), Bitmap.CompressFormat.PNG, 40, 40, 0, 0, 40).getPath();
        String graph = Inputs.image(new File(dir, "graph.jpg"), Bitmap.CompressFormat.JPEG, 100, 100, 60, 20, 30).getPath();
        host.exec("view 2 RCTView {}");
        host.exec("layout 2 root 0 0 200 300");
        // The box shows the page region from 40 to 120 pt, so the red square, 50 to 100 pt, sits
        // 10 to 60 pt into it.
        host.exec("view 3 RCTPdfBox {\"path\":\"" + pdf + "\",\"pageSize\":{\"width\":200,\"height\":400},\"coordinates\":"
                + "{\"origin\":{\"x\":40,\"y\":40},\"size\":{\"width\":80,\"height\":80}},\"scale\":1,\"pageId\":1,\"artId\":2,\"visible\":true}");
        host.exec("layout 3 2 0 0 100 100");
        ImageView box = host.activity().findViewById(3);
        assertTrue(Inputs.until(host, () -> box.getDrawable() != null));
        // At 150 dpi, 80 pt gives 12000 / 72 = 166 px of bitmap width, since integer division
        // drops the fraction.
        assertEquals(80 * 150 / 72, box.getDrawable().getIntrinsicWidth());
        Bitmap shown = Inputs.snap(host, 3); // 80 pt in 100 px: red from 12.5 to 75 px
        assertTrue(red(shown.getPixel(15, 15)) && red(shown.getPixel(72, 72)));
        // (9, 9) is above and left of the red, (78, 78) past it, and (15, 95) below it within its
        // x span.
        assertTrue(white(shown.getPixel(9, 9)) && white(shown.getPixel(78, 78)) && white(shown.getPixel(15, 95)));

        host.exec("view 4 RCTHrBox {\"path\":\"" + img + "\",\"zipPath\":\"" + dir + "/none.zip\",\"visible\":true}");
        host.exec("layout 4 2 100 0 100 100");
        // The crop (50, 10) 50 x 50 of graph.jpg holds the red square at 10 to 40 in the crop's
        // own units, from 60 - 50 to 90 - 50 and 20 - 10 to 50 - 10.
        host.exec("view 5 RCTGraphBox {\"path\":\"" + graph + "\",\"coordinates\":{\"origin\":{\"x\":50,\"y\":10},\"size\":"
                + "{\"width\":50,\"height\":50}},\"pageSize\":{\"width\":100,\"height\":100},\"visible\":true}");
        host.exec("layout 5 2 0 200 100 100");
        // Prints view 2, laid out 200 x 300, onto a 100 x 200 page. The reply is the first line
        // exec returns.
        String done = host.exec("PdfUtility.print [{\"target\":2,\"scale\":1,\"size\":{\"width\":100,\"height\":200},\"pdfQuality\":1}]").get(0);
        assertEquals("resolve \"file://" + dir + "/PrintArticleGraph.jpeg\"", done);
        assertFalse(Inputs.writing(new File(dir, "PrintArticleGraph.jpeg")));
        Bitmap page = BitmapFactory.decodeFile(dir + "/PrintArticleGraph.jpeg");
        assertEquals(100, page.getWidth());
        assertEquals(200, page.getHeight()); // the 200 x 300 target halved, centred: top at 25
        // At half scale with a 25 px top margin, the PDF box spans 0 to 50 across and 25 to 75
        // down. Its red, 12.5 to 75 px in the box, lands at about 6 to 37 across and 31 to 62
        // down.
        assertTrue(red(page.getPixel(12, 37)) && red(page.getPixel(32, 57)) && white(page.getPixel(3, 28)) && white(page.getPixel(42, 68)));
        // The image box, laid out at x 100, becomes 50 to 100 across and 25 to 75 down. (75, 110)
        // falls in the empty gap between the boxes.
        assertTrue(red(page.getPixel(75, 50)) && white(page.getPixel(75, 110)));
        // The graph box at y 200 becomes 125 to 175 down. Its red spans 10 to 40 of 50 units in a
        // 100 px box, which is 20 to 80 px; halved, that is 10 to 40 across and 135 to 165 down.
        assertTrue(red(page.getPixel(20, 145)) && red(page.getPixel(35, 160)) && white(page.getPixel(5, 140)));
        // An unknown target tag rejects with E_UNABLE_TO_SNAPSHOT.
        assertTrue(host.exec("PdfUtility.print [{\"target\":99,\"scale\":1,\"size\":{\"width\":100,\"height\":200},\"pdfQuality\":1}]")
                .get(0).startsWith("reject E_UNABLE_TO_SNAPSHOT"));

        // Hiding the PDF box sets GONE and drops its bitmap.
        host.exec("view 3 RCTPdfBox {\"visible\":false}");
        assertEquals(View.GONE, box.getVisibility());
        assertNull(box.getDrawable());
    }
}
