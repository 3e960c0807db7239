/*
 * Replays a file of script calls through the in-app purchase module under Robolectric and prints
 * every reply, event and error to standard output. Output lines follow the order in which the
 * callbacks fire. A line that fails prints an error, and the loop goes on to the next line.
 */
package com.zallelix.xcahost.example;

import android.app.Activity;

import com.zallelix.xcahost.module.ModuleCallback;
import com.zallelix.xcahost.module.inapppurchase.XCInAppPurchaseHandler;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the host app's part for one run: hands the module a callback that prints every reply and
 * event, binds it to an Activity, sends each line of a calls file ("funcName json") through
 * callHostFunc, then unbinds. Not part of the test suite: the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample implements ModuleCallback {

    @Override
    public void callJsFunc(int callbackId, String json) {
        System.out.println("reply " + callbackId + ": " + json);
    }

    @Override
    public void callJs(String module, String name, String json) {
        System.out.println("event " + module + " " + name + ": " + json);
    }

    @Test
    public void run() throws Exception {
        // this test instance is the callback, and lives for the whole run
        XCInAppPurchaseHandler handler = XCInAppPurchaseHandler.init(this);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        handler.bind(activity);

        int callbackId = 0;
        // The system property calls overrides this path, and the default path is relative to the
        // working directory.
        for (String line : Files.readAllLines(Paths.get(
                System.getProperty("calls", "src/test/java/com/zallelix/xcahost/example/calls.txt")))) {
            // Splits at the first space only, so the JSON may contain spaces. A line with no
            // space, an empty line included, has no call[1], and the resulting
            // ArrayIndexOutOfBoundsException is thrown inside the try and printed as an error.
            String[] call = line.split(" ", 2);
            // The id is counted before the call, so ids start at 1 and a failing line still uses
            // one up.
            callbackId++;
            try {
                handler.callHostFunc(activity, call[0], call[1], callbackId);
            } catch (Exception e) {
                // Unwraps InvocationTargetException so the printed type and message are those of
                // the wrapped cause.
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                System.out.println("error " + callbackId + ": " + cause.getClass().getName() + ": " + cause.getMessage());
            }
        }
        handler.unbind();
    }
}
