/*
 * Robolectric tests that drive MainActivity's transfer feed against a local HTTP server that
 * FeedServer builds from a temporary tab-separated file of stories. Each test writes stories into
 * that file, or swaps the server's handler for fixed pages, then launches the activity and pumps
 * the main looper until a condition on the list holds. Rows are read through the list's adapter
 * with footer views left out. Touch, pull-to-refresh and dialog checks go through small helpers
 * built on Robolectric shadows.
 */
package com.bravira.chelseatransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravira.chelseatransfer.activity.MainActivity;
import com.bravira.chelseatransfer.dialog.CheckInternet;
import com.bravira.chelseatransfer.fragment.TransferNewsFragment;
import com.bravira.chelseatransfer.model.BreakingNew;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import newsfeed.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The feed's jobs, run from MainActivity against the stand-in feed server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Pages given to serve() start with this div so that the app finds a feed in them.
     */
    private static final String FEED = "<div class=\"newsfeed\">";

    /**
     * A time-slot header; its text shows as its own row, "11:00".
     */
    private static final String SLOT = "<div class=\"rs-time-slot js-time-slot--server\">11:00</div>";

    /** Minutes after 09:00 of two pages of stories: 10:00 and 8 of that hour, then 10:00, one, 09:00, one. */
    private static final int[] TWO_PAGES = {50, 65, 70, 75, 80, 85, 90, 95, 100, 105};

    /**
     * Read by FeedServer on each request; addStories appends to it.
     */
    private Path stories;

    /**
     * serve() replaces this server's handler at "/".
     */
    private HttpServer feed;

    /**
     * Replaced by each launch(), together with list.
     */
    private MainActivity activity;

    private ListView list;

    /**
     * Runs before every test: it creates an empty story file and starts the server on it. It then
     * points the static feedUrl at the server's port, which must happen before launch() so that
     * the fragment requests from this server.
     */
    @Before
    public void startFeed() throws Exception {
        stories = Files.createTempFile("stories", ".tsv");
        feed = FeedServer.start(stories);
        TransferNewsFragment.feedUrl = "http://127.0.0.1:" + feed.getAddress().getPort() + "/Transfer+News?type=ln";
    }

    /**
     * Uses deleteIfExists because one test has already deleted the file.
     */
    @After
    public void stopFeed() throws Exception {
        feed.stop(0);
        Files.deleteIfExists(stories);
    }

    @Test
    public void openingTheAppListsTheFeedOrItsEmptyState() throws Exception {
        launch();
        // The file is still empty, so only the empty-state view shows.
        waitUntil(() -> activity.findViewById(R.id.tvdata).isShown());
        assertFalse(list.isShown());
        assertLoadingDialogShownAndHidden();

        // Stories 65, 80 and 90 fall in the 10:00 hour and 50 in the 09:00 hour, so rows come
        // newest first under each hour's header.
        addStories(50, 65, 80, 90);
        launch();
        waitUntil(() -> list.getAdapter() != null);
        assertEquals("TRANSFER NEWS", activity.<TextView>findViewById(R.id.tvTitleBar).getText());
        assertEquals(Arrays.asList("10:00", "Story 90", "Story 80", "Story 65", "09:00", "Story 50"), rows());
        assertTrue(list.isShown());
        assertLoadingDialogShownAndHidden();

        // an unreadable file makes the stand-in answer 500
        Files.delete(stories);
        // After the error response the adapter is still set, but with no rows, and the empty state
        // shows.
        launch();
        waitUntil(() -> list.getAdapter() != null);
        assertTrue(activity.findViewById(R.id.tvdata).isShown());
        assertEquals(0, rows().size());
        assertLoadingDialogShownAndHidden();

        // a feed without times still lists its rows
        serve(FEED + SLOT + "<a class=\"hll\" href=\"/a\">Story A</a></div>", "");
        launch();
        waitUntil(() -> list.getAdapter() != null);
        // The slot's text and the story's headline are listed as they are.
        assertEquals(Arrays.asList("11:00", "Story A"), rows());
    }

    @Test
    public void pullToRefreshAndTheIconReloadTheFeed() throws Exception {
        addStories(5);
        launch();
        waitUntil(() -> list.getAdapter() != null);
        addStories(10);
        // Clearing the recorded dialogs lets the assertNull below prove that the pull showed no
        // loading dialog.
        ShadowDialog.reset();
        SwipeRefreshLayout swipe = pull();
        assertTrue(swipe.isRefreshing());
        waitUntil(() -> !swipe.isRefreshing());
        // Stories 10 and 5 both fall in the 09:00 hour, so they share one header.
        assertEquals(Arrays.asList("09:00", "Story 10", "Story 5"), rows());
        assertNull(ShadowDialog.getLatestDialog());

        addStories(15);
        activity.findViewById(R.id.imgMainApp).performClick();
        // Four rows: the 09:00 header and stories 15, 10 and 5.
        waitUntil(() -> rows().size() == 4);
        assertLoadingDialogShownAndHidden();
    }

    @Test
    public void scrollingToTheEndAppendsThePagesUntilTheFeedEnds() throws Exception {
        addStories(TWO_PAGES);
        launch();
        // The first page holds nine rows: the 10:00 header and eight stories, 105 down to 70.
        waitUntil(() -> rows().size() == 9);
        scrollToEnd();
        // the second page's first slot repeats the last one shown and is skipped
        waitUntil(() -> rows().size() == 12);
        assertEquals(Arrays.asList("Story 70", "Story 65", "09:00", "Story 50"), rows().subList(8, 12));

        scrollToEnd();
        // The loading footer stays while the request for the next page is out.
        assertEquals(1, list.getFooterViewsCount());
        waitUntil(() -> list.getFooterViewsCount() == 0);
        // past the end no request follows by itself, only after the user scrolls again
        addStories(20);
        // A relayout and a wait alone must not start a request.
        list.requestLayout();
        idle(500);
        assertEquals(12, rows().size());
        scrollToEnd();
        // Story 20 falls in the 09:00 hour already shown last, so only its row is added.
        waitUntil(() -> rows().size() == 13);
        assertEquals("Story 20", rows().get(12));

        // a page without the feed ends the loading and keeps the rows
        Files.writeString(stories, "");
        scrollToEnd();
        waitUntil(() -> list.getFooterViewsCount() == 0);
        // The list stays visible with its rows.
        assertTrue(list.isShown());

        // a feed without time slots, then a page without times, which is the last
        serve(FEED + "<a class=\"hll\" href=\"/b\">Story B</a><span class=\"time\" data-time=\"9\"></span></div>",
                FEED + SLOT + "<a class=\"hll\" href=\"/c\">Story C</a></div>");
        launch();
        // The first page has one story and no header.
        waitUntil(() -> rows().size() == 1);
        // the rows don't fill the list, so the drag starts on the first
        drag(list, 40, 0);
        // The next page adds the 11:00 header and Story C.
        waitUntil(() -> rows().size() == 3);
        drag(list, 40, 0);
        // Once the last page has loaded, a further drag shows a toast and requests nothing.
        assertEquals("All information downloaded.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingAStoryOpensItsPageAndBackReturnsToTheList() throws Exception {
        addStories(5);
        launch();
        waitUntil(() -> list.getAdapter() != null);
        // Row 0 is the 09:00 header, which has no link, so tapping it pushes no fragment.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle(0);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        list.performItemClick(list.getChildAt(1), 1, 1);
        idle(0);
        WebView page = (WebView) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        // Row 1 is Story 5, which opens its link in the WebView fragment.
        assertEquals("https://news.example/5", shadowOf(page).getLastLoadedUrl());

        activity.onBackPressed();
        idle(0);
        assertTrue(activity.findViewById(R.id.lvbreaking).isShown());
    }

    @Test
    public void withoutAConnectionEachLoadShowsCheckInternetAndSendsNothing() throws Exception {
        addStories(TWO_PAGES);
        // The active network is saved so that it can be restored, then cleared so that the
        // connection check fails.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        launch();
        assertCheckInternetShown();
        assertFalse(pull().isRefreshing());
        assertCheckInternetShown();
        idle(300);
        // No adapter was ever set, so no load completed during either attempt.
        assertNull(list.getAdapter());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.findViewById(R.id.imgMainApp).performClick();
        waitUntil(() -> rows().size() == 9);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        scrollToEnd();
        assertCheckInternetShown();
        // No footer was added, so no page request started.
        assertEquals(0, list.getFooterViewsCount());
        idle(300);
        assertEquals(9, rows().size());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        scrollToEnd();
        waitUntil(() -> rows().size() == 12);
    }

    private void launch() {
        // setupActivity runs the activity through create, start and resume, which starts the first
        // load.
        activity = Robolectric.setupActivity(MainActivity.class);
        list = activity.findViewById(R.id.lvbreaking);
    }

    /** One story a line, the given minutes after 09:00 UTC, with those minutes in link and headline. */
    private void addStories(int... minutes) throws Exception {
        StringBuilder lines = new StringBuilder();
        for (int minute : minutes) {
            lines.append(1765962000 + minute * 60).append("\thttps://news.example/").append(minute)
                    .append("\tStory ").append(minute).append('\n');
        }
        // Appending lets a test add stories between loads.
        Files.writeString(stories, lines, StandardOpenOption.APPEND);
    }

    /** Answers the feed's own page, then with d= the next one. */
    private void serve(String first, String next) {
        // The server's own "/" context has to be removed first, because HttpServer rejects a
        // second context on the same path.
        feed.removeContext("/");
        feed.createContext("/", exchange -> {
            byte[] page = (exchange.getRequestURI().getQuery().contains("d=") ? next : first).getBytes();
            // A fixed length is sent because the whole body is known in advance.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // The count leaves out footer views, such as the loading footer. It gives an empty list
        // while no adapter is set.
        for (int i = 0; list.getAdapter() != null && i < list.getCount() - list.getFooterViewsCount(); i++) {
            rows.add(((BreakingNew) list.getItemAtPosition(i)).getContent());
        }
        return rows;
    }

    /**
     * A ProgressDialog that was recorded but is no longer showing means a loading dialog was shown
     * and then dismissed.
     */
    private static void assertLoadingDialogShownAndHidden() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        assertFalse(dialog.isShowing());
    }

    private static void assertCheckInternetShown() throws InterruptedException {
        // Runs pending main-loop tasks so that the dialog has been shown.
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CheckInternet);
        assertTrue(dialog.isShowing());
        // Dismissing it means the next check passes only if the dialog is shown again.
        dialog.dismiss();
    }

    /**
     * Pulls the list down. Robolectric runs the spinner's animation but, unlike a drawn frame on a
     * device, doesn't tell the spinner view that it ended, so this does.
     */
    private SwipeRefreshLayout pull() throws Exception {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.activity_main_swipe_refresh_layout);
        // A downward drag from 20 to 400 pulls the spinner out.
        drag(swipe, 20, 400);
        // Gives the spinner's animation time to run.
        idle(1000);
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        // the pull brought the spinner view to the front, last of the children
        animationEnd.invoke(swipe.getChildAt(swipe.getChildCount() - 1));
        return swipe;
    }

    private void scrollToEnd() {
        // Drags up by nearly the list's height, 10 px from each edge, scrolling toward its end.
        drag(list, list.getHeight() - 10, 10);
    }

    /** A finger's drag, held still before it lifts so that nothing flings. */
    private static void drag(View view, int fromY, int toY) {
        // Down at time 0 and x 50. Each move comes 10 ms after the last, an even tenth of the way.
        // Drag(swipe, 20, 400) reaches 20 + 380 * 5 / 10 = 210 at step 5.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, step * 10, MotionEvent.ACTION_MOVE, 50, fromY + (toY - fromY) * step / 10, 0));
        }
        // The last move reaches toY at 100 ms, and lift comes at 1000 ms, so the speed at lift is
        // near zero.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 50, toY, 0));
    }

    private static void idle(long millis) throws InterruptedException {
        // The real sleep gives the network threads time. The main looper, which advances only when
        // told, is then moved on by the same span so that posted and delayed tasks run.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 seconds, before the final assert fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
