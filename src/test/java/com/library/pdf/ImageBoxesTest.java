/*
 * Drives the image views through TaHost's text commands and checks the events they send and the
 * pixels they draw. Each test starts its own host. The hr helper mounts an RCTHrBox with a file
 * path, a zip path and an optional URL, and returns the box's first onHr event through run, which
 * waits up to a second. The first test covers loading from a file, showing a zip entry when the
 * file won't decode, downloading, three kinds of error, and a retry. The second covers the
 * HrModule queue and pool size. The third covers RCTGraphBox cropping and RCTPngView drawing
 * through a parent.
 */
package com.library.pdf;

import static com.library.pdf.Inputs.red;
import static com.library.pdf.Inputs.white;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.facebook.react.bridge.CatalystInstance;
import com.library.pdf.hr.HrManager;
import com.quadevia.tabridge.start.TaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** RCTHrBox, HrModule, RCTGraphBox and RCTPngView on red-and-white images. */
@RunWith(RobolectricTestRunner.class)
public class ImageBoxesTest {
    /**
     * Each test sets these before calling hr or run. dir must end with a slash, because paths are
     * joined to it by plain concatenation.
     */
    private TaHost host;
    private String dir;

    /**
     * Paths are relative to dir. A null url is written as JSON null and any other url as a quoted
     * string. The result is null when no onHr event comes within the second.
     */
    private String hr(int tag, String path, String zip, String url) throws Exception {
        return run("view " + tag + " RCTHrBox {\"name\":\"b\",\"index\":1,\"path\":\"" + dir + path + "\",\"zipPath\":\"" + dir + zip
                + "\",\"url\":" + (url == null ? null : "\"" + url + "\"") + ",\"visible\":true,\"graph\":false}", "event " + tag + " onHr");
    }

    /** The first line starting with prefix that the command brings, within a second. */
    private String run(String command, String prefix) throws Exception {
        // Lines that exec returns at once are checked first. Only when none of them matches does
        // the helper wait on the host for later output.
        for (String line : host.exec(command)) {
            if (line.startsWith(prefix)) return line;
        }
        return host.await(prefix, 1000);
    }

    @Test
    public void hrBoxFromFileZipOrUrl() throws Exception {
        host = TaHost.start("{}");
        dir = host.activity().getCacheDir() + "/";
        // The image is 20 x 20 and all red, since the square covers it from (0, 0) with side 20.
        // Its bytes are reused for the zip entry and for the mock server's body.
        byte[] jpeg = Files.readAllBytes(Inputs.image(new File(dir, "r.jpg"), Bitmap.CompressFormat.JPEG, 20, 20, 0, 0, 20).toPath());
        assertEquals("event 10 onHrLoaded {}", hr(10, "r.jpg", "none.zip", null));
        host.exec("layout 10 root 0 0 40 40");
        // The centre of the 40 x 40 box checks that the image was drawn into the laid-out box.
        assertTrue(red(Inputs.snap(host, 10).getPixel(20, 20)));

        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dir + "z.zip"))) {
            zip.putNextEntry(new ZipEntry("bad.jpg"));
            zip.write(jpeg);
        }
        // hr/bad.jpg holds one byte that isn't an image, so decoding it fails. The assertion below
        // then expects the file to be deleted and the load to still report success from z.zip.
        new File(dir, "hr").mkdirs();
        Files.write(new File(dir, "hr/bad.jpg").toPath(), "x".getBytes());
        assertEquals("event 11 onHrLoaded {}", hr(11, "hr/bad.jpg", "z.zip", null));
        assertFalse(new File(dir, "hr/bad.jpg").exists()); // didn't decode: deleted, the zip's entry shown

        // MockWebServer answers requests in order, whatever their path: first the d.jpg download
        // with the JPEG bytes, then the e.jpg request with a 404. Port 0 takes any free port,
        // which getPort reads back.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(jpeg)));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // onHrDownloaded comes first. onHrLoaded follows later, so until polls the bridge's
        // received events for it.
        assertEquals("event 12 onHrDownloaded {}", hr(12, "hr/d.jpg", "none.zip", "http://127.0.0.1:" + server.getPort() + "/d.jpg"));
        assertTrue(Inputs.until(host, () -> CatalystInstance.received().contains("event 12 onHrLoaded {}")));
        // The saved file must hold the full body and no longer be open for writing, which shows
        // the download stream was closed.
        assertTrue(new File(dir, "hr/d.jpg").length() == jpeg.length);
        assertFalse(Inputs.writing(new File(dir, "hr/d.jpg")));
        assertTrue(hr(13, "hr/e.jpg", "none.zip", "http://127.0.0.1:" + server.getPort() + "/e.jpg").startsWith("event 13 onHrError {\"message\":\""));
        // A URL without a scheme fails before any request reaches the server.
        assertEquals("event 14 onHrError {\"message\":\"no protocol: nope\"}", hr(14, "hr/f.jpg", "none.zip", "nope"));
        Files.write(new File(dir, "broken.zip").toPath(), "no zip".getBytes());
        // A zip path that exists but isn't a zip, with no file and no URL, gives onHrError rather
        // than no event at all.
        assertTrue(hr(15, "hr/g.jpg", "broken.zip", null).startsWith("event 15 onHrError {\"message\":\""));
        server.shutdown();

        // With no file, zip or URL, no event comes within the second. command 16 0 then retries
        // the same box once the file exists.
        assertNull(hr(16, "late.jpg", "none.zip", null)); // nowhere yet
        Files.write(new File(dir, "late.jpg").toPath(), jpeg);
        assertEquals("event 16 onHrLoaded {}", run("command 16 0", "event 16 onHr"));

        // Hiding box 10 must both set GONE and clear its drawable.
        host.exec("view 10 RCTHrBox {\"visible\":false}");
        ImageView hidden = host.activity().findViewById(10);
        assertEquals(View.GONE, hidden.getVisibility());
        assertNull(hidden.getDrawable());
    }

    @Test
    public void hrQueue() throws Exception {
        host = TaHost.start("{}");
        dir = host.activity().getCacheDir() + "/";
        Inputs.image(new File(dir, "q.png"), Bitmap.CompressFormat.PNG, 10, 10, 0, 0, 10);
        // While the queue is paused the request for 20 is held, so its event only arrives after
        // resumeQueue.
        host.exec("HrModule.pauseQueue []");
        assertNull(hr(20, "q.png", "none.zip", null));
        assertEquals("event 20 onHrLoaded {}", run("HrModule.resumeQueue []", "event 20 onHr"));

        host.exec("HrModule.pauseQueue []");
        assertNull(hr(21, "q.png", "none.zip", null));
        // Clearing while paused drops 21 for good. 22, sent after the resume, loads, and 21 brings
        // no event within half a second.
        host.exec("HrModule.clearQueue []"); // 21 dropped; a fresh queue runs
        host.exec("HrModule.resumeQueue []");
        assertEquals("event 22 onHrLoaded {}", hr(22, "q.png", "none.zip", null));
        assertNull(host.await("event 21 onHr", 500));

        // The sizes are read from the pool inside the HrManager singleton. A request of 1 gives
        // core and maximum 1. A request of 9 is not taken as it is and gives core 2, maximum 4.
        host.exec("HrModule.setPoolSize [1]");
        assertEquals("1 1", poolSize());
        host.exec("HrModule.setPoolSize [9]");
        assertEquals("2 4", poolSize());
    }

    /**
     * Reads HrManager's private scheduler field, then that object's executor field, by reflection,
     * so renaming either field breaks this helper. It returns the core and maximum pool sizes
     * joined by a space.
     */
    private static String poolSize() throws Exception {
        Field scheduler = HrManager.class.getDeclaredField("scheduler");
        scheduler.setAccessible(true);
        Object s = scheduler.get(HrManager.getInstance());
        Field executor = s.getClass().getDeclaredField("executor");
        executor.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor.get(s);
        return pool.getCorePoolSize() + " " + pool.getMaximumPoolSize();
    }

    @Test
    public void graphBoxAndPngView() throws Exception {
        host = TaHost.start("{}");
        // A 100 x 100 PNG with a 30 x 30 red square at (60, 20). The box's coordinates name
        // exactly that square, so the crop is all red.
        File graph = Inputs.image(new File(host.activity().getCacheDir(), "g.png"), Bitmap.CompressFormat.PNG, 100, 100, 60, 20, 30);
        host.exec("view 30 RCTGraphBox {\"path\":\"" + graph + "\",\"coordinates\":{\"origin\":{\"x\":60,\"y\":20},\"size\":"
                + "{\"width\":30,\"height\":30}},\"pageSize\":{\"width\":100,\"height\":100},\"index\":0,\"visible\":true}");
        host.exec("layout 30 root 0 0 60 60");
        ImageView box = host.activity().findViewById(30);
        assertTrue(Inputs.until(host, () -> box.getDrawable() != null));
        Bitmap shown = Inputs.snap(host, 30);
        // Red at corners (2, 2) and (57, 57) of the 60 x 60 box shows the 30 x 30 crop was scaled
        // to fill it.
        assertTrue(red(shown.getPixel(2, 2)) && red(shown.getPixel(57, 57)));
        host.exec("view 30 RCTGraphBox {\"visible\":false}");
        assertEquals(View.GONE, box.getVisibility());

        host.exec("view 40 RCTView {}"); // drawn through its parent, as the screen draws it
        host.exec("layout 40 root 0 0 80 40");
        // A 40 x 20 image whose left 20 x 20 is red, drawn into an 80 x 40 view. Scaled twice
        // over, red covers x below 40 and white the rest.
        host.exec("view 41 RCTPngView {\"path\":\"" + Inputs.image(new File(graph.getParent(), "h.png"),
                Bitmap.CompressFormat.PNG, 40, 20, 0, 0, 20) + "\"}");
        host.exec("layout 41 40 0 0 80 40");
        Inputs.snap(host, 40); // the first draw reads the file
        shown = Inputs.snap(host, 40);
        assertTrue(red(shown.getPixel(5, 5)) && red(shown.getPixel(35, 35)) && white(shown.getPixel(45, 5)) && white(shown.getPixel(75, 35)));
        host.exec("view 41 RCTPngView {\"path\":\"" + graph + "\"}"); // a new path: its image is drawn
        // As after the first path, the first snap triggers the read and the second shows the new
        // image. g.png is white at the top-left, so (5, 5) turns white.
        Inputs.snap(host, 40);
        assertTrue(white(Inputs.snap(host, 40).getPixel(5, 5)));
        // A missing file gives onImageError as the first line exec returns.
        assertEquals("event 42 onImageError {}", host.exec("view 42 RCTPngView {\"path\":\"/none.png\"}").get(0));
        assertNotNull(box);
    }
}
