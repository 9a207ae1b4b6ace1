/*
 * Runs the app once against FeedServer reading a sample file, waits until the list has an adapter,
 * then prints the title bar and every list item, bracketing header rows.
 */
package com.bravira.chelseatransfer;

import android.widget.ListView;
import android.widget.TextView;

import com.bravira.chelseatransfer.activity.MainActivity;
import com.bravira.chelseatransfer.fragment.TransferNewsFragment;
import com.bravira.chelseatransfer.model.BreakingNew;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;

import newsfeed.FeedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app against the stand-in feed server on the sample file, and prints the title bar and
 * each row of the list: `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The path is resolved against the working directory the test runs in.
        HttpServer feed = FeedServer.start(Paths.get("stubs/server/newsfeed/sample-feed.tsv"));
        // Set before the activity exists so that its first load goes to this server.
        TransferNewsFragment.feedUrl = "http://127.0.0.1:" + feed.getAddress().getPort() + "/Transfer+News?type=ln";
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = activity.findViewById(R.id.lvbreaking);
        MainActivityTest.waitUntil(() -> list.getAdapter() != null);
        System.out.println("== " + activity.<TextView>findViewById(R.id.tvTitleBar).getText() + " ==");
        for (int i = 0; i < list.getCount(); i++) {
            BreakingNew row = (BreakingNew) list.getItemAtPosition(i);
            // An empty link marks a time-slot header.
            System.out.println(row.getLink().isEmpty() ? "[" + row.getContent() + "]" : "  " + row.getContent());
        }
        // Stops the server without waiting for open exchanges.
        feed.stop(0);
    }
}
