package com.quadevia.tabridge.start;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The app's start: TaApplication and TaActivity under Robolectric (the Android host), then one command a line
 * from standard input (see README). Launch extras come from -Dextras='{json}'.
 */
public class TaStart {
    public static void main(String[] args) {
        runUnderRobolectric(Run.class);
    }

    /** Robolectric runs only inside a JUnit runner: runs that @RunWith(RobolectricTestRunner.class) class and exits with its result. */
    public static void runUnderRobolectric(Class<?> run) {
        // Robolectric sets up its Android environment only for a class run through a JUnit runner,
        // so the command loop is started as a test.
        Result result = JUnitCore.runClasses(run);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // The exit code is 0 only when every test passed. System.exit also ends any threads the
        // app left running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            // With no -Dextras the app starts with empty extras, "{}".
            TaHost host = TaHost.start(System.getProperty("extras", "{}"));
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            // Reads until end of input.
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) continue;
                try {
                    host.exec(line);
                } catch (Exception e) {
                    // A failing command prints one error line and the loop goes on, so one bad
                    // line never ends the run.
                    System.out.println("error " + e);
                }
            }
        }
    }
}
