package com.library.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.quadevia.tabridge.start.TaHost;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** What the PDF tests make and look at: PDFs and images with red squares, snaps of views. */
public class Inputs {

    /** A one-page PDF of w x h points with a line of text, and red squares of side s at (x, y) from the top-left: x, y, s, ... */
    public static File pdf(File file, float w, float h, float... squares) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(w, h));
            doc.addPage(page);
            try (PDPageContentStream s = new PDPageContentStream(doc, page)) {
                s.beginText();
                s.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 10);
                s.newLineAtOffset(5, 5);
                s.showText("Page one");
                s.endText();
                s.setNonStrokingColor(1f, 0f, 0f);
                // Squares come in triples (x, y, s). A length that isn't a multiple of 3 throws
                // ArrayIndexOutOfBoundsException.
                for (int i = 0; i < squares.length; i += 3) {
                    // PDF y grows upward from the bottom, so the rectangle's bottom edge is h - y
                    // - s. For example, h 400, y 50, s 50 gives 300.
                    s.addRect(squares[i], h - squares[i + 1] - squares[i + 2], squares[i + 2], squares[i + 2]);
                }
                s.fill();
            }
            // The file needs a parent directory; it is created if missing.
            file.getParentFile().mkdirs();
            doc.save(file);
        }
        return file;
    }

    /** A white w x h image with a red square of side s at (x, y). */
    public static File image(File file, Bitmap.CompressFormat format, int w, int h, int x, int y, int s) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        canvas.drawRect(x, y, x + s, y + s, red);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 applies to JPEG; PNG ignores it.
            bitmap.compress(format, 100, out);
        }
        return file;
    }

    /**
     * Loose thresholds let JPEG artefacts and scaled edges still count.
     */
    public static boolean red(int pixel) {
        return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
    }

    public static boolean white(int pixel) {
        return Color.red(pixel) > 230 && Color.green(pixel) > 230 && Color.blue(pixel) > 230;
    }

    /** What view tag shows now, through the start's snap. */
    public static Bitmap snap(TaHost host, int tag) throws Exception {
        File file = new File(host.activity().getCacheDir(), "snap.png");
        host.exec("snap " + tag + " " + file);
        // Returns null when the snap wrote no decodable file.
        return BitmapFactory.decodeFile(file.getPath());
    }

    /** Whether this process still holds the file open write-only, as a FileOutputStream does (Linux: /proc/self/fd and fdinfo). */
    public static boolean writing(File file) throws IOException {
        Path path = file.getCanonicalFile().toPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    String flags = Files.readAllLines(Paths.get("/proc/self/fdinfo", fd.getFileName().toString())).get(1); // flags: octal
                    return Files.readSymbolicLink(fd).equals(path) && (Integer.parseInt(flags.substring(6).trim(), 8) & 3) == 1;
                } catch (IOException e) {
                    // An fd closed between listing and reading, such as the listing's own, counts
                    // as not writing.
                    return false;
                }
            });
        }
    }

    /** Lets the app run until done holds, up to 5 s. */
    public static boolean until(TaHost host, BooleanSupplier done) throws Exception {
        // 100 waits of 50 ms make 5 s. done is checked once more after the last wait.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            host.exec("wait 50");
        }
        return done.getAsBoolean();
    }
}
