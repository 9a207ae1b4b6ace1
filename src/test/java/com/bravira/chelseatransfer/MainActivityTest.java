package com.bravira.chelseatransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.bravira.chelseatransfer.activity.MainActivity;
import com.bravira.chelseatransfer.fragment.TransferNewsFragment;
import com.bravira.chelseatransfer.model.BreakingNew;
import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.shadows.ShadowDialog;

/** The feed's jobs, run from MainActivity against the stand-in feed server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Path stories;

    private HttpServer feed;

    private MainActivity activity;

    private ListView list;

    @Before
    public void startFeed() throws Exception {
        stories = Files.createTempFile("stories", ".tsv");
        feed = FeedServer.start(stories);
        TransferNewsFragment.feedUrl = "http://127.0.0.1:" + feed.getAddress().getPort() + "/Transfer+News?type=ln";
    }

    @After
    public void stopFeed() throws Exception {
        feed.stop(0);
        Files.deleteIfExists(stories);
    }

    @Test
    public void openingTheAppListsTheFeedOrItsEmptyState() throws Exception {
        launch();
        waitUntil(() -> activity.findViewById(R.id.tvdata).isShown());
        assertFalse(list.isShown());
        assertLoadingDialogShownAndHidden();

        addStories(50, 65, 80, 90);
        launch();
        waitUntil(() -> list.getAdapter() != null);
        assertEquals("TRANSFER NEWS", activity.<TextView>findViewById(R.id.tvTitleBar).getText());
        assertEquals(Arrays.asList("10:00", "Story 90", "Story 80", "Story 65", "09:00", "Story 50"), rows());
        assertTrue(list.isShown());
        assertLoadingDialogShownAndHidden();

        // an unreadable file makes the stand-in answer 500
        Files.delete(stories);
        launch();
        waitUntil(() -> list.getAdapter() != null);
        assertTrue(activity.findViewById(R.id.tvdata).isShown());
        assertEquals(0, rows().size());
        assertLoadingDialogShownAndHidden();
    }

    private void launch() {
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
        Files.writeString(stories, lines, StandardOpenOption.APPEND);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getCount() - list.getFooterViewsCount(); i++) {
            rows.add(((BreakingNew) list.getItemAtPosition(i)).getContent());
        }
        return rows;
    }

    private static void assertLoadingDialogShownAndHidden() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        assertFalse(dialog.isShowing());
    }

    private static void idle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
