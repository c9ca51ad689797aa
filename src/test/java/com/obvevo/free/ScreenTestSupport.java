/*
 * Base for the screen tests. Each test gets its own server and a helper that waits, since replies
 * are handled only when the main looper runs.
 */
package com.obvevo.free;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.obvevo.free.Util.ApiConfig;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import server.ApiServer;

// Starts the backend stand-in on a free loopback port and points the app at it
public abstract class ScreenTestSupport {

    protected ApiServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; the actual port is read back next.
        server = new ApiServer(0);
        // SERVER_URL is static and stays set after the test; each test's setup repoints it.
        ApiConfig.SERVER_URL = "http://localhost:" + server.getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // Runs the main looper until the reply has been handled
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about ten seconds, before the final assert fails the test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    protected static boolean messageShown() {
        // A plain Dialog, or no dialog at all, counts as not shown.
        return ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog;
    }

    protected static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
