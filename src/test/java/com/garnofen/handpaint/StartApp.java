/*
 * Runs the app once under Robolectric's native graphics and saves a picture of its first screen.
 * It starts a StubServer on a free port and sets HandpaintUtils.serverUrl before any activity is
 * built. It then finds the launcher class through the package manager instead of naming it, draws
 * the decor view into a bitmap, and stops the server only after the PNG is written.
 */
package com.garnofen.handpaint;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.garnofen.handpaint.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the stand-in server, points the app at it, launches the
 * launcher activity of the manifest as Android would, and writes a PNG of what it shows to
 * target/screen.png. Its name does not end in Test, so the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0, new File("stubs/server/data"));
        HandpaintUtils.serverUrl = server.url();
        // Asks the package manager for the manifest's launcher intent, so the screen started
        // follows the manifest; a null result here would fail on the next line.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.garnofen.handpaint");
        String launcher = launch.getComponent().getClassName();
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // is attached and laid out before its size is read below.
        View decor = Robolectric.buildActivity(Class.forName(launcher).asSubclass(android.app.Activity.class),
                launch).setup().get().getWindow().getDecorView();
        // Runs the messages already queued on the main looper, so work posted during startup is
        // drawn too; answers still on other threads are not waited for.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop();
        System.out.println("Started " + launcher + "; screen written to target/screen.png");
    }
}
