/*
 * Gives the Robolectric tests one way to drive the paused main looper, to run a StubServer on a
 * free port with HandpaintUtils.serverUrl aimed at it, and to read and answer MaterialDialog
 * instances. The waiting helpers poll the main looper because replies arrive on OkHttp threads and
 * reach the app through the main thread. stop drains those threads before shutting the server
 * down, and dataWith builds a changed data folder for startServer(File).
 */
package com.garnofen.handpaint;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garnofen.handpaint.stubserver.StubServer;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers shared by the tests: the main looper, the stand-in server and the dialogs. */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * Runs only messages already due on the main looper; it does not wait for ones other threads
     * post later, which is what waitUntil is for.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for answers that come from OkHttp's thread. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The cast only succeeds in paused looper mode, because poll belongs to
        // ShadowPausedLooper.
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any looper work, so one that already holds returns at
        // once. Otherwise each round waits up to 50 ms for a new message and then runs everything
        // due, and after 10 s the assertion fails with "timed out".
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            looper.poll(50);
            looper.idle();
        }
    }

    /** Starts the stand-in server on a free port with its data and points the app at it. */
    static StubServer startServer() throws Exception {
        return startServer(new File("stubs/server/data"));
    }

    static StubServer startServer(File dataDir) throws Exception {
        StubServer server = StubServer.start(0, dataDir);
        // Setting serverUrl here, before any screen is built, is what sends the app's requests to
        // this server.
        HandpaintUtils.serverUrl = server.url();
        return server;
    }

    /** Runs the stand-in server, with its own data, around each test. */
    static class ServerRule extends ExternalResource {
        /**
         * Kept from before() so that after() stops the same instance.
         */
        private StubServer server;

        @Override
        protected void before() throws Throwable {
            server = startServer();
        }

        @Override
        protected void after() {
            stop(server);
        }
    }

    /**
     * Stops the stand-in once the app's requests still under way (OkHttp names its thread after
     * the URL while it runs one) have landed in this test rather than in the next one.
     */
    static void stop(StubServer server) {
        // Each round rescans all live threads and runs the main looper so finished answers get
        // handled. The loop ends when no thread name starts with "OkHttp http" or after 10 s, and
        // the server is stopped either way.
        long end = System.currentTimeMillis() + 10000;
        boolean underWay = true;
        while (underWay && System.currentTimeMillis() < end) {
            underWay = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                underWay |= thread.getName().startsWith("OkHttp http");
            }
            idle();
        }
        server.stop();
    }

    /** A copy of the stand-in's data folder with one file replaced. */
    static File dataWith(String name, String content) throws Exception {
        File dir = Files.createTempDirectory("stub-data").toFile();
        // Only the top level and one level of subfolders are copied file by file; listFiles
        // returns null if the source folder is missing, which ends in a NullPointerException.
        for (File file : new File("stubs/server/data").listFiles()) {
            Path target = new File(dir, file.getName()).toPath();
            if (file.isDirectory()) {
                Files.createDirectory(target);
                for (File part : file.listFiles()) {
                    Files.copy(part.toPath(), target.resolve(part.getName()));
                }
            } else {
                Files.copy(file.toPath(), target);
            }
        }
        // Written after the copy, so a copied file of the same name is overwritten; a name that
        // includes a subfolder needs that folder to exist already.
        Files.write(new File(dir, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /** A GET to the stand-in server, answered as text. */
    static String get(String path) throws Exception {
        try (Scanner in = new Scanner(new URL(HandpaintUtils.serverUrl + path).openStream(), "UTF-8")) {
            // The \A delimiter makes the whole body a single token; an empty body makes next()
            // throw NoSuchElementException.
            return in.useDelimiter("\\A").next();
        }
    }

    static MaterialDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when the latest dialog is of another type or already dismissed, so callers can poll
        // until a MaterialDialog is showing.
        return dialog instanceof MaterialDialog && dialog.isShowing() ? (MaterialDialog) dialog : null;
    }

    static String content(MaterialDialog dialog) {
        return dialog.getContentView().getText().toString();
    }

    /** Waits for a shown dialog with this content text. */
    static MaterialDialog waitForDialog(final String content) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Matches on the exact text, so a dialog still showing other content keeps the
                // wait going.
                return latestDialog() != null && content.equals(content(latestDialog()));
            }
        });
        return latestDialog();
    }

    static void click(MaterialDialog dialog, DialogAction action) {
        // Idling afterwards means the work the click posts to the main looper has run before the
        // caller asserts.
        dialog.getActionButton(action).performClick();
        idle();
    }

    static String text(View root, int id) {
        // The view found by the id must be a TextView, or the cast fails.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
