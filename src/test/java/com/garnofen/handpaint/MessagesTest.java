/*
 * Tests the message list on the home screen's third page against a local StubServer started per
 * test: paging, refresh, empty and error states, reading, deleting and the swipe menu.
 * openMessages starts ActHome and turns to page 2; list, page, item and content find the message
 * views through it, and waitForCount waits for the adapter to hold a given number of rows because
 * loading runs off the main thread. serverMessage reads the server's own list to check what an
 * action changed there, and stopServer stops whatever server a test left running.
 */
package com.garnofen.handpaint;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garnofen.handpaint.stubserver.StubServer;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The messages on ActHome's page 2, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Set to null by tests that stop the server themselves, so stopServer does not stop it a
     * second time.
     */
    private StubServer server;
    private ActHome home;

    @After
    public void stopServer() {
        if (server != null) {
            TestSupport.stop(server);
        }
    }

    private RecyclerView list() {
        return home.findViewById(R.id.msg_recycler_view);
    }

    /** The message page's own views, apart from the works page's views of the same ids. */
    private View page() {
        // Two getParent calls climb from the list to the page's root, which depends on how the
        // message layout nests the list.
        return (View) list().getParent().getParent();
    }

    private int count() {
        return list().getAdapter().getItemCount();
    }

    /**
     * The controller is returned so a test can later take the activity through pause, stop and
     * destroy.
     */
    private ActivityController<ActHome> openMessages() {
        ActivityController<ActHome> controller = Robolectric.buildActivity(ActHome.class).setup();
        home = controller.get();
        home.getPager().setCurrentItem(2);
        TestSupport.idle();
        return controller;
    }

    /**
     * The check is handed to TestSupport.waitUntil so the adapter's count can be read again while
     * the load finishes in the background.
     */
    private void waitForCount(final int expected) throws Exception {
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count() == expected;
            }
        });
    }

    private View item(int position) {
        // Scrolling first makes the list bind and lay out the row, since
        // findViewHolderForAdapterPosition gives null for a row with no holder; scrolling to the
        // last row also starts loading the next page.
        list().scrollToPosition(position);
        TestSupport.idle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /** The message's own view inside the swipe menu layout that wraps it. */
    private View content(int position) {
        // The swipe layout wraps each row, so the message's own view is the first child of the
        // library's swipe_content container.
        return ((ViewGroup) item(position).findViewById(com.yanzhenjie.recyclerview.swipe.R.id.swipe_content)).getChildAt(0);
    }

    private JSONObject serverMessage(String id) throws Exception {
        // Asks for up to 100 rows of page 1 and scans them by "Id"; null means the server no
        // longer holds that message.
        JSONArray rows = new JSONObject(TestSupport.get("/api/msg/list/YOUR_APP_ID?page=1&pageSize=100")).getJSONArray("Rows");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("Id").equals(id)) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void firstPageThenMorePagesAtTheEndThenRefreshFromPageOne() throws Exception {
        server = TestSupport.startServer();
        openMessages();
        // The first page holds 20 messages; showing row 19, the last, loads the second page, which
        // brings the total to 25.
        waitForCount(20);
        assertEquals("Welcome to Hand Paint (1)", TestSupport.text(item(0), R.id.msg_item_title));
        assertEquals(View.GONE, page().findViewById(R.id.tip_no_list_result).getVisibility());
        item(19);
        waitForCount(25);
        assertEquals("2026-11-25", TestSupport.text(item(24), R.id.msg_item_date));
        page().findViewById(R.id.toolbar_refresh).performClick();
        // Refresh empties the list at once, before page 1 is fetched again.
        assertEquals(0, count());
        waitForCount(20);
        assertEquals("Welcome to Hand Paint (1)", TestSupport.text(item(0), R.id.msg_item_title));
    }

    @Test
    public void theListEndShowingAgainWhileAPageLoadsAsksForItOnce() throws Exception {
        server = TestSupport.startServer();
        openMessages();
        waitForCount(20);
        // The stand-in answers one request at a time, so holding it keeps page 2 under way.
        synchronized (server) {
            // Showing the last row starts the page 2 request; scrolling away and back shows the
            // list end again while that request waits, which must not start a second one.
            item(19);
            list().scrollBy(0, -5);
            list().scrollBy(0, 5);
        }
        // Leaving the synchronized block let the server answer; a count of exactly 25 shows page 2
        // was added only once, as a repeated page would push it higher.
        TestSupport.stop(server);
        server = null;
        assertEquals(25, count());
    }

    @Test
    public void aFailureArrivingAfterTheUserLeftShowsNothing() throws Exception {
        server = TestSupport.startServer();
        ActivityController<ActHome> controller = openMessages();
        waitForCount(20);
        TestSupport.stop(server);
        server = null;
        // A socket with a backlog of 1 that accepts the connection but never answers, so the
        // refresh request hangs until the test closes it.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            HandpaintUtils.serverUrl = "http://127.0.0.1:" + silent.getLocalPort();
            page().findViewById(R.id.toolbar_refresh).performClick();
            Socket request = silent.accept();
            // The activity is destroyed while the request is still open; closing the socket
            // afterwards makes the request fail only once the screen is gone.
            controller.pause().stop().destroy();
            request.close();
        }
        // Waits until no OkHttp connection thread is left, so the failed call has been delivered
        // before the main looper runs.
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread.getName().startsWith("OkHttp http")) {
                        return false;
                    }
                }
                return true;
            }
        });
        TestSupport.idle();
        // A failure arriving for a destroyed screen must not open a dialog.
        assertNull(TestSupport.latestDialog());
    }

    @Test
    public void emptyTipWithoutMessagesAndErrorDialogWithoutServer() throws Exception {
        // The server is given an empty message array, so the first load returns no rows and the
        // empty tip appears.
        server = TestSupport.startServer(TestSupport.dataWith("messages.json", "[]"));
        openMessages();
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page().findViewById(R.id.tip_no_list_result).getVisibility() == View.VISIBLE;
            }
        });
        // With the server stopped the refresh cannot connect, which must end in the load-error
        // dialog.
        server.stop();
        server = null;
        page().findViewById(R.id.toolbar_refresh).performClick();
        TestSupport.waitForDialog(home.getString(R.string.dialog_content_get_msg_error));
    }

    @Test
    public void openingAnUnreadMessageShowsItAndMarksItReadOnOk() throws Exception {
        server = TestSupport.startServer();
        openMessages();
        waitForCount(20);
        content(0).performClick();
        MaterialDialog dialog = TestSupport.latestDialog();
        assertEquals("Welcome to Hand Paint (1)", dialog.getTitleView().getText().toString());
        assertEquals("Message 1: welcome to hand paint. Open Hand Paint to try it.", TestSupport.content(dialog));
        // Message 1001 is still unread on the server before OK, so the wait below proves the OK
        // button is what marks it.
        assertFalse(serverMessage("1001").getBoolean("Read"));
        TestSupport.click(dialog, DialogAction.POSITIVE);
        // Marking read is sent in the background, so the server is polled until it reports the
        // change.
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return serverMessage("1001").getBoolean("Read");
            }
        });
    }

    @Test
    public void deletingAsksDeletesOnTheServerAndReloadsOrSaysItFailed() throws Exception {
        server = TestSupport.startServer();
        openMessages();
        waitForCount(20);
        // The delete button of the second row, message 1002, as 1001 is the first.
        item(1).findViewById(R.id.msg_item_btn_del).performClick();
        MaterialDialog confirm = TestSupport.latestDialog();
        assertEquals(home.getString(R.string.dialog_content_del_msg_confirm), TestSupport.content(confirm));
        TestSupport.click(confirm, DialogAction.POSITIVE);
        TestSupport.waitForDialog(home.getString(R.string.dialog_content_del_msg_ok));
        // The success dialog follows the server's delete; the list then reloads page 1, so message
        // 3 moves up to row 1.
        assertEquals(null, serverMessage("1002"));
        waitForCount(20);
        assertEquals("Tip: select and drag (3)", TestSupport.text(item(1), R.id.msg_item_title));

        // An id the server no longer knows.
        TestSupport.get("/api/msg/del/1003/PLATFORM_KEY_PLACEHOLDER");
        // Row 1 still shows message 1003, which the server has already deleted, so deleting it now
        // fails and the failure dialog follows.
        item(1).findViewById(R.id.msg_item_btn_del).performClick();
        TestSupport.click(TestSupport.latestDialog(), DialogAction.POSITIVE);
        TestSupport.waitForDialog(home.getString(R.string.dialog_content_del_msg_fail));
    }

    @Test
    public void swipeMenuItemClosesTheMenu() throws Exception {
        server = TestSupport.startServer();
        openMessages();
        waitForCount(20);
        SwipeMenuLayout layout = (SwipeMenuLayout) item(0);
        // smoothOpenRightMenu with a duration of 0 starts the scroll, and computeScroll applies it
        // at once, so the menu counts as open without drawing frames.
        layout.smoothOpenRightMenu(0);
        layout.computeScroll();
        assertTrue(layout.isRightMenuOpen());
        ViewGroup menu = layout.findViewById(com.yanzhenjie.recyclerview.swipe.R.id.swipe_right);
        menu.getChildAt(0).performClick();
        // Running the main looper for a second lets the closing scroll finish; computeScroll then
        // settles the layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        layout.computeScroll();
        assertFalse(layout.isMenuOpen());
    }
}
