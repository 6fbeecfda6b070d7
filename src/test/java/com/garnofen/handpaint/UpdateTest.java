/*
 * Drives the version-update screen from end to end. Each test opens ActHelp, presses one of its
 * update buttons, and starts ActVerUpdate with the intent that click produced. It then answers the
 * screen's dialogs while a StubServer serves versions.json and the files that versions.json names.
 * The server, the screen under test and the FileProvider cache are per-test state, reset by the
 * @Before and @After methods. Assertions read what the app leaves behind: the install intent and
 * downloaded APK, DictionaryInfo version rows, ShapeInfo rows, and font files in external storage.
 */
package com.garnofen.handpaint;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garnofen.handpaint.db.DictionaryInfo;
import com.garnofen.handpaint.db.ShapeInfo;
import com.garnofen.handpaint.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ActVerUpdate, started as ActHelp starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Template for a replacement versions.json. The %d is the app's VCode, the %b is its
     * MustUpdate flag, and the two %s are the File paths of the shape and font packages. For
     * example, format(VERSIONS, 1, false, "shapes", "fonts") gives an app VCode of 1, which the
     * no-update case expects not to be offered.
     */
    private static final String VERSIONS = "{\"App\":{\"VCode\":%d,\"VName\":\"1.1\",\"Description\":\"New.\",\"MustUpdate\":%b,"
            + "\"File\":\"app/handpaint-2.apk\"},\"ShapeTemplate\":{\"VCode\":1,\"VName\":\"1\",\"Description\":\"Shapes.\","
            + "\"MustUpdate\":false,\"File\":\"%s\"},\"Font\":{\"VCode\":1,\"VName\":\"1\",\"Description\":\"Fonts.\","
            + "\"MustUpdate\":false,\"File\":\"%s\"}}";

    /**
     * Set by each test that needs a server and set to null when a test stops the server itself, so
     * stopServer never stops it twice.
     */
    private StubServer server;
    /**
     * The ActVerUpdate built by the latest start call; the helpers that read dialogs and started
     * activities go through it.
     */
    private ActVerUpdate update;

    /**
     * Runs before every test, so the cache is rebuilt from this test's storage folder. The field
     * is looked up by name, so if FileProvider renames it, getDeclaredField throws
     * NoSuchFieldException.
     */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // FileProvider keeps its roots in a static cache, and each test has its own storage folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopServer() {
        if (server != null) {
            TestSupport.stop(server);
        }
    }

    /**
     * Reaches ActVerUpdate the way a user does. The ActHelp button's click records a started
     * intent, getNextStartedActivity takes it off the queue, and the new activity receives
     * whatever extras ActHelp put in, so the button alone decides which package is checked.
     */
    private void start(int helpButton) {
        ActHelp help = Robolectric.buildActivity(ActHelp.class).setup().get();
        help.findViewById(helpButton).performClick();
        Intent intent = shadowOf(help).getNextStartedActivity();
        update = Robolectric.buildActivity(ActVerUpdate.class, intent).setup().get();
    }

    private MaterialDialog dialog(int content) throws Exception {
        return TestSupport.waitForDialog(update.getString(content));
    }

    /** Waits for the offer of a newer version, the dialog with Yes and No. */
    private MaterialDialog waitForOffer() throws Exception {
        // The offer is recognised by its visible negative button rather than by its text, because
        // its content comes from the server's Description.
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestSupport.latestDialog() != null
                        && TestSupport.latestDialog().getActionButton(DialogAction.NEGATIVE).getVisibility() == View.VISIBLE;
            }
        });
        return TestSupport.latestDialog();
    }

    private static String version(String key) {
        // Takes the first DictionaryInfo row whose Key matches; get(0) throws if there is no such
        // row.
        return DictionaryInfo.find(DictionaryInfo.class, "Key=?", key).get(0).getValue();
    }

    private Intent waitForInstall() throws Exception {
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent queued so the next line can take it with
                // getNextStartedActivity.
                return shadowOf(update).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(update).getNextStartedActivity();
    }

    private void assertInstalls(Intent install) throws Exception {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.garnofen.handpaint.fileprovider", install.getData().getAuthority());
        // The download lands in handpaint/update.apk under external storage and must match the
        // server's APK byte for byte.
        File downloaded = new File(Environment.getExternalStorageDirectory(), "handpaint/update.apk");
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/app/handpaint-2.apk").toPath()),
                Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void newerAppIsOfferedDownloadedWithProgressAndInstalled() throws Exception {
        server = TestSupport.startServer();
        start(R.id.help_btn_update_app);
        MaterialDialog offer = waitForOffer();
        // The title joins the string resource and the VName 1.1 with a hyphen; the content puts
        // the served Description before the update prompt, separated by CRLF.
        assertEquals(update.getString(R.string.dialog_title_new_version) + "-1.1", offer.getTitleView().getText().toString());
        assertEquals("Faster drawing and new templates.\r\n" + update.getString(R.string.dialog_content_update_now), TestSupport.content(offer));
        TestSupport.click(offer, DialogAction.POSITIVE);
        assertInstalls(waitForInstall());
        // A finished download leaves the progress bar at 100.
        assertEquals(100, ((ProgressBar) update.findViewById(R.id.ver_udt_progress)).getProgress());
    }

    @Test
    public void declinedNoNewerAndFailedChecksCloseTheScreen() throws Exception {
        server = TestSupport.startServer();
        start(R.id.help_btn_update_app);
        // First case: declining the offer finishes the screen.
        TestSupport.click(waitForOffer(), DialogAction.NEGATIVE);
        assertTrue(update.isFinishing());
        // Stopped directly, so the next case can start a server with other data.
        server.stop();

        // Second case: an app VCode of 1 in the served versions.json makes the check end on the
        // no-update dialog.
        server = TestSupport.startServer(TestSupport.dataWith("versions.json", String.format(VERSIONS, 1, false, "shapes", "fonts")));
        start(R.id.help_btn_update_app);
        TestSupport.click(dialog(R.string.dialog_content_no_update), DialogAction.POSITIVE);
        assertTrue(update.isFinishing());
        server.stop();
        // Setting the field to null keeps stopServer from stopping this server again.
        server = null;

        // Third case: no server is running, yet serverUrl still names the stopped one, so the
        // request fails and the check-failed dialog shows.
        start(R.id.help_btn_update_app);
        TestSupport.click(dialog(R.string.dialog_content_check_fail), DialogAction.POSITIVE);
        assertTrue(update.isFinishing());
    }

    @Test
    public void mustUpdateDownloadsAtOnceAndBackWhileDownloadingOnlyWarns() throws Exception {
        // VCode 2 with MustUpdate true: the test expects the download to start without an offer
        // dialog.
        server = TestSupport.startServer(TestSupport.dataWith("versions.json", String.format(VERSIONS, 2, true, "shapes", "fonts")));
        // The stand-in answers one request at a time. The test holds it while the screen starts
        // and while the main thread handles the check's answer, so the download that answer
        // starts waits until it lets go.
        synchronized (server) {
            start(R.id.help_btn_update_app);
        }
        boolean warned = false;
        // Runs up to 500 rounds of about 10 ms each. Every round holds the server lock, so the
        // download cannot finish while the round runs the looper. Once no dialog is showing, the
        // round presses back, which must keep the screen open and show the downloading warning.
        for (int i = 0; i < 500 && !warned; i++) {
            synchronized (server) {
                TestSupport.idle();
                if (TestSupport.latestDialog() == null) {
                    update.onBackPressed();
                    assertFalse(update.isFinishing());
                    assertEquals(update.getString(R.string.dialog_content_file_downloading), TestSupport.content(TestSupport.latestDialog()));
                    warned = true;
                }
            }
            // Sleeping outside the lock gives the server thread a chance to serve the waiting
            // request between rounds.
            Thread.sleep(10);
        }
        assertTrue(warned);
        // Once the warning has been seen, the download is left to finish and must still end in the
        // install intent.
        assertInstalls(waitForInstall());
    }

    @Test
    public void shapeTemplatesAreImportedAndListedForTheDrawingScreen() throws Exception {
        server = TestSupport.startServer();
        start(R.id.help_btn_update_shape);
        TestSupport.click(waitForOffer(), DialogAction.POSITIVE);
        TestSupport.click(dialog(R.string.dialog_content_update_success), DialogAction.POSITIVE);
        assertTrue(update.isFinishing());
        // The shape package in the data folder yields three templates and a shape version of 1.
        assertEquals("1", version("shapeVersion"));
        assertEquals(3, ShapeInfo.count(ShapeInfo.class));

        Intent choose = new Intent(RuntimeEnvironment.getApplication(), ActChooseShape.class).putExtra("chooseTemplate", true);
        ActChooseShape chooser = Robolectric.buildActivity(ActChooseShape.class, choose).setup().get();
        RecyclerView list = chooser.findViewById(R.id.shape_recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());
        // Child 0 is the first bound row, whose title is Arrow.
        assertEquals("Arrow", TestSupport.text(list.getChildAt(0), R.id.shape_item_title));
        list.getChildAt(0).performClick();
        // Clicking a row sets the chooser's result, whose DataKeyTemplateData holds the template
        // as CRLF-separated lines, two of them for Arrow.
        String template = shadowOf(chooser).getResultIntent().getStringExtra("DataKeyTemplateData");
        assertEquals(2, template.split("\r\n").length);
    }

    @Test
    public void aShapePackageWithABadEntryKeepsTheStoredTemplates() throws Exception {
        // A template saved beforehand must survive both failed imports.
        ShapeInfo stored = new ShapeInfo();
        stored.setSid("kept");
        stored.setTitle("Kept");
        ShapeInfo.save(stored);
        String good = "<shape id=\"1\" title=\"Star\" pic=\"\" dat=\"M0 0 L1 1 Z\" />";
        // There are two bad entries: XML cut off in the middle of a tag, and a shape element with
        // no pic or dat attributes.
        for (String bad : new String[]{"<shape id=\"2\"", "<shape id=\"2\" title=\"No picture\" />"}) {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            // The good entry comes first. A false result with only the Kept row left therefore
            // shows that nothing from the package is stored, not just the entries after the bad
            // one.
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry("good.xml"));
                out.write(good.getBytes());
                out.putNextEntry(new ZipEntry("bad.xml"));
                out.write(bad.getBytes());
            }
            // importShapes reads the zip from a stream and reports failure by returning false
            // rather than by throwing.
            assertFalse(HandpaintUtils.importShapes(new ByteArrayInputStream(zip.toByteArray())));
            assertEquals("Kept", ShapeInfo.first(ShapeInfo.class).getTitle());
            assertEquals(1, ShapeInfo.count(ShapeInfo.class));
        }
    }

    @Test
    public void fontsAreStoredAndTheirVersionKept() throws Exception {
        server = TestSupport.startServer();
        start(R.id.help_btn_update_font);
        TestSupport.click(waitForOffer(), DialogAction.POSITIVE);
        TestSupport.click(dialog(R.string.dialog_content_update_success), DialogAction.POSITIVE);
        // The font update sets fontVersion to 1 and leaves shapeVersion at its starting value of
        // 0.
        assertEquals("1", version("fontVersion"));
        assertEquals("0", version("shapeVersion"));
        String font = "DejaVuSansMono-Oblique.ttf";
        // Each font from the package lands under handpaint/fonts in external storage with its own
        // name and bytes.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/fonts", font).toPath()),
                Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "handpaint/fonts/" + font).toPath()));
    }

    @Test
    public void badShapeAndFontPackagesAreNotApplied() throws Exception {
        // The shape package holds a font file instead of template XML; the font package is no zip.
        server = TestSupport.startServer(TestSupport.dataWith("versions.json",
                String.format(VERSIONS, 2, false, "fonts", "app/handpaint-2.apk")));
        // The same server serves both packages, and each button must end on the update-failed
        // dialog.
        for (int button : new int[]{R.id.help_btn_update_shape, R.id.help_btn_update_font}) {
            start(button);
            TestSupport.click(waitForOffer(), DialogAction.POSITIVE);
            TestSupport.click(dialog(R.string.dialog_content_update_fail), DialogAction.POSITIVE);
        }
        // Neither version row moves from 0, so a failed package is not recorded as installed.
        assertEquals("0", version("shapeVersion"));
        assertEquals("0", version("fontVersion"));
    }
}
