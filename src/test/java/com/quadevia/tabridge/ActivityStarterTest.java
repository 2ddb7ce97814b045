/*
 * Checks ActivityStarter methods by sending "ActivityStarter.method [args]" commands through
 * TaHost, comparing the promise lines printed and then inspecting the views, files or settings
 * involved. Tests that address a tag first create the view with a "view" command, and place it
 * with a "layout" command where touch coordinates matter, so that findViewById returns a real
 * View.
 */
package com.quadevia.tabridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quadevia.tabridge.start.TaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityStarterTest {

    @Test
    public void removedNewsMemoryAndKindle() throws Exception {
        TaHost host = TaHost.start("{}");
        // The removed methods reject with a fixed message whatever arguments they get.
        assertEquals(List.of("reject EUNSPECIFIED NewsMemory was removed"), host.exec("ActivityStarter.startNewsmemory [{}]"));
        assertEquals(List.of("reject EUNSPECIFIED NewsMemory was removed"), host.exec("ActivityStarter.closeNativeNewsMemory []"));
        assertEquals(List.of("reject ActivityStarter Is not kindle"), host.exec("ActivityStarter.isKindle []"));
        // isKindle depends only on the reported manufacturer, so changing it switches the answer.
        ShadowBuild.setManufacturer("Amazon");
        assertEquals(List.of("resolve \"Is kindle\""), host.exec("ActivityStarter.isKindle []"));
    }

    @Test
    public void base64FromResIsThePng() throws Exception {
        TaHost host = TaHost.start("{}");
        String line = host.exec("ActivityStarter.getBase64FromRes [\"icon_push\"]").get(0);
        // Strips the leading `resolve "` and the trailing quote, leaving the Base64 text.
        byte[] png = Base64.decode(line.substring("resolve \"".length(), line.length() - 1), Base64.DEFAULT);
        // The decoded bytes must form a bitmap 48 pixels wide.
        assertEquals(48, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
    }

    @Test
    public void assetsCopyCopiesOnceAndLeavesNothingOnError() throws Exception {
        TaHost host = TaHost.start("{}");
        File dest = RuntimeEnvironment.getApplication().getFilesDir();
        // Copies the asset folder www into the app's files directory.
        assertEquals(List.of("resolve \"done\""), host.exec("ActivityStarter.assetsCopy [\"www\", \"" + dest + "\"]"));
        assertEquals("body{}\n", new String(Files.readAllBytes(new File(dest, "www/site.css").toPath())));
        File index = new File(dest, "www/index.html");
        Files.write(index.toPath(), "mine".getBytes());
        // A second copy leaves the edited index.html as it is.
        host.exec("ActivityStarter.assetsCopy [\"www\", \"" + dest + "\"]");
        assertEquals("mine", new String(Files.readAllBytes(index.toPath())));

        // A missing asset rejects and leaves no partial file at the destination.
        assertTrue(host.exec("ActivityStarter.assetsCopy [\"nothing.txt\", \"" + dest + "\"]").get(0).startsWith("reject "));
        assertFalse(new File(dest, "nothing.txt").exists());
    }

    @Test
    public void orientationLock() throws Exception {
        TaHost host = TaHost.start("{}");
        // With the defaults, orientation is reported as locked in portrait.
        assertEquals(List.of("resolve {\"locked\":true,\"orientation\":\"PORTRAIT\"}"), host.exec("ActivityStarter.isOrientationLocked []"));
        // Turning on accelerometer rotation and switching to landscape unlocks it and reports
        // LANDSCAPE.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(List.of("resolve {\"locked\":false,\"orientation\":\"LANDSCAPE\"}"), host.exec("ActivityStarter.isOrientationLocked []"));
    }

    @Test
    public void dispatchTapReachesTheView() throws Exception {
        TaHost host = TaHost.start("{}");
        host.exec("view 5 RCTView {}");
        // The layout gives the view 100 by 100 bounds, so the tap at 10,20 lands inside it.
        host.exec("layout 5 root 0 0 100 100");
        List<Integer> actions = new ArrayList<>();
        host.activity().findViewById(5).setOnTouchListener((v, e) -> actions.add(e.getAction()));
        assertEquals(List.of("resolve \"dispatched\""), host.exec("ActivityStarter.dispatchTap [5, 10, 20]"));
        // A tap is a down event followed by an up event, in that order.
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), actions);
    }

    @Test
    public void customNativePropsOnViewGroupsOnly() throws Exception {
        TaHost host = TaHost.start("{}");
        host.exec("view 5 RCTView {}");
        host.exec("view 6 RCTHrBox {}");
        // The string value is mapped to the ViewGroup focusability constant.
        assertEquals(List.of("resolve {}"), host.exec("ActivityStarter.setCustomNativeProps [{\"tag\":5,\"descendantFocusability\":\"blockDescendants\"}]"));
        assertEquals(ViewGroup.FOCUS_BLOCK_DESCENDANTS, ((ViewGroup) host.activity().findViewById(5)).getDescendantFocusability());
        // Rejections cover, in turn, a missing tag, a non-integer tag, an unknown tag and a view
        // that is not a ViewGroup.
        assertEquals(List.of("reject EUNSPECIFIED missing tag id"), host.exec("ActivityStarter.setCustomNativeProps [{}]"));
        assertEquals(List.of("reject EUNSPECIFIED tag id must be integer"), host.exec("ActivityStarter.setCustomNativeProps [{\"tag\":\"5\"}]"));
        assertEquals(List.of("reject EUNSPECIFIED view not found"), host.exec("ActivityStarter.setCustomNativeProps [{\"tag\":99}]"));
        assertEquals(List.of("reject EUNSPECIFIED view is not a view group"), host.exec("ActivityStarter.setCustomNativeProps [{\"tag\":6}]"));
    }

    @Test
    public void customOnTouchNeedsMinPointers() throws Exception {
        TaHost host = TaHost.start("{}");
        host.exec("view 5 RCTView {}");
        assertEquals(List.of("resolve {}"), host.exec("ActivityStarter.setCustomOnTouch [{\"tag\":5,\"minPointers\":2}]"));
        View view = host.activity().findViewById(5);
        view.setClickable(true);
        View.OnTouchListener listener = shadowOf(view).getOnTouchListener();
        // Although the view is clickable, a one-pointer touch is below minPointers 2 and does not
        // press it.
        view.dispatchTouchEvent(touch(1));
        assertFalse(view.isPressed());
        // With two pointers, the installed listener consumes the touch.
        assertTrue(listener.onTouch(view, touch(2)));
    }

    /**
     * Builds an ACTION_DOWN at the origin with the given number of pointers, ids 0 to n-1. Meta
     * and button state, device, edge flags, source and flags are 0, and the x and y precisions are
     * 1.
     */
    private static MotionEvent touch(int pointers) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
