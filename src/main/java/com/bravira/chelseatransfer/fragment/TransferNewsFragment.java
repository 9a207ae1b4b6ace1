/*
 * Shows a list of transfer headlines scraped from the feed page. Each load fetches feedUrl with
 * AsyncHttpClient, parses it with Jsoup, and turns the newsfeed's time-slot headers and news links
 * into BreakingNew rows, in page order. initDataListView runs on first display and on a logo tap,
 * with a progress dialog. refreshListView runs on a swipe. Both replace the list, while
 * loadmoreListView appends the page named by the datatime cursor and reuses the adapter one of
 * them built. Tapping a row stores its link in datasend, then shows an interstitial or opens the
 * detail screen through MainActivity.
 */
package com.bravira.chelseatransfer.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravira.chelseatransfer.R;
import com.bravira.chelseatransfer.activity.AdmobManager;
import com.bravira.chelseatransfer.activity.MainActivity;
import com.bravira.chelseatransfer.adapter.TransferAdapter;
import com.bravira.chelseatransfer.dialog.CheckInternet;
import com.bravira.chelseatransfer.model.BreakingNew;
import com.bravira.chelseatransfer.utils.LoadMoreListView;
import com.bravira.chelseatransfer.utils.SmartNetworkUtility;
import com.bravira.chelseatransfer.utils.StringUtility;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Handles its own clicks through onClick, which reacts only to the logo image.
 */
public class TransferNewsFragment extends Fragment implements View.OnClickListener {

    private View parentView;

    /**
     * Host activity, set once in onCreateView. It supplies the progress dialog, the Toast context,
     * the CheckInternet dialog's context and the switch to the detail screen.
     */
    private MainActivity parentActivity;

    ImageView imgMainApp;

    TextView tvTitleBar;

    /**
     * Message view shown instead of the list when a load finds no feed or fails. Each branch that
     * shows one of the two views hides the other.
     */
    TextView tvdata;

    /**
     * Link of the last tapped row. Because it is static, it is one value shared by every instance
     * and it outlives this fragment's views.
     */
    public static String datasend = "";

    /** The feed page's address, shared by the full load, the refresh and load-more. */
    public static String feedUrl = "https://www.newsnow.co.uk/h/Sport/Football/Premier+League/Chelsea/Transfer+News?type=ln";

    /**
     * Texts of the time-slot headers seen so far. Replacing loads reset it, load-more appends to
     * it, and addToList compares against its last entry. Being static, it is shared by every
     * instance.
     */
    public static ArrayList<String> arrTime = new ArrayList<>();

    LoadMoreListView lvbreaking;

    /**
     * Rebuilt by each replacing load, while load-more only calls updateList on it. A full load or
     * refresh must therefore have created it before the first load-more.
     */
    TransferAdapter adap;

    /**
     * Rows backing the adapter, headers and links mixed in page order. The ListView position in
     * the click handler indexes straight into it.
     */
    ArrayList<BreakingNew> arrBreaking = new ArrayList<>();

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Paging cursor: the data-time of the last span.time on the latest parsed page, or empty when
     * there was none.
     */
    private String datatime = "";


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_breakingnews, container, false);
        // The cast requires the fragment to be hosted by MainActivity, whose methods every handler
        // below calls.
        parentActivity = (MainActivity) getActivity();
        initUI(parentView);
        // Starts the first full load as soon as the views are wired, so the list fills without
        // user action.
        initData();
        return parentView;
    }

    private void initUI(View parentView) {
        imgMainApp = parentView.findViewById(R.id.imgMainApp);
        tvTitleBar = parentView.findViewById(R.id.tvTitleBar);
        tvdata = parentView.findViewById(R.id.tvdata);

        tvTitleBar.setText("TRANSFER NEWS");

        lvbreaking = parentView.findViewById(R.id.lvbreaking);

        lvbreaking.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // datasend receives the row's link, not its headline.
                datasend = arrBreaking.get(position).getLink();

                // Header rows come from divs with no href, so Jsoup gives them an empty link, and
                // this check makes tapping a header do nothing.
                if (!StringUtility.isEmptyString(datasend)) {
                    // When ads are allowed and an interstitial is loaded, the ad is shown and the
                    // handler returns, so the detail screen is not opened from here. datasend is
                    // already set by then.
                    if (AdmobManager.getInstance().allowShowQCFull && AdmobManager.getInstance().mInterstitialAd != null) {
                        AdmobManager.getInstance().showQuangCaoFull(1);
                        return;
                    }
                    parentActivity.changeDetailTransferNews();
                }
            }
        });
        imgMainApp.setOnClickListener(this);

        mSwipeRefreshLayout = parentView.findViewById(R.id.activity_main_swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.bg_blue);

        // A swipe reloads the list without the progress dialog. refreshListView stops the
        // indicator in each of its outcomes, including the offline one.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshListView();
                    }
                }
        );

        // Fires when the list is scrolled to its end. The paths below call onLoadMoreComplete to
        // end the pending load so the list can ask again.
        lvbreaking.setOnLoadMoreListener(
                new LoadMoreListView.OnLoadMoreListener() {
                    @Override
                    public void onLoadMore() {
                        // datatime comes from the last "data-time" on the most recent page and is
                        // the cursor for the next one. It is empty until a full load has parsed
                        // one, or when the latest page had none, so load-more then only reports
                        // that everything is downloaded.
                        if (StringUtility.isEmptyString(datatime)) {
                            lvbreaking.onLoadMoreComplete();
                            Toast.makeText(parentActivity, "All information downloaded.", Toast.LENGTH_SHORT).show();

                        } else {
                            loadmoreListView(datatime);
                        }
                    }
                }
        );
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A tap on the logo reruns the full load, progress dialog included.
            case R.id.imgMainApp:
                initData();
                break;
            default:
                break;
        }
    }

    /**
     * Entry point for a full load, called from onCreateView and the logo tap.
     */
    public void initData() {
        initDataListView();
    }

    public void initDataListView() {
        if (SmartNetworkUtility.isConnected(parentActivity)) {
            AsyncHttpClient client = new AsyncHttpClient();
            client.get(feedUrl, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // Each success and failure path below hides this dialog again.
                    parentActivity.showProgressDialog();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // A full load replaces rather than appends, so both lists are cleared before
                    // the new page is read.
                    arrBreaking.clear();
                    arrTime.clear();

                    // Decodes with the platform default charset, which is UTF-8 on Android.
                    String content = new String(responseBody);

                    Document document = Jsoup.parse(content);

                    // Only the first div.newsfeed is used. Without one, the page counts as empty
                    // and the message view is shown.
                    Element elementtransfer = document.select("div.newsfeed").first();

                    if (elementtransfer == null) {
                        parentActivity.hideProgressDialog();
                        lvbreaking.setVisibility(View.GONE);
                        tvdata.setVisibility(View.VISIBLE);
                    } else {
                        Elements elementtime = elementtransfer.select("div.rs-time-slot.js-time-slot--server");
                        Element time = elementtransfer.select("span.time").last();
                        // Jsoup returns an empty string when data-time is missing, which makes
                        // load-more report that everything is downloaded.
                        datatime = time == null ? "" : time.attr("data-time");
                        // time slot headers and news links, in page order
                        Elements elements = elementtransfer.select("div.rs-time-slot.js-time-slot--server,a.hll");

                        // Jsoup joins comma-separated selectors into one result in document order.
                        // For example, header, link, link, header, link yields five rows, each
                        // header right above its links.
                        if (elements == null) {
                            parentActivity.hideProgressDialog();
                            lvbreaking.setVisibility(View.GONE);
                            tvdata.setVisibility(View.VISIBLE);
                        } else {
                            // A header yields its label with an empty link. A news link yields its
                            // headline and href.
                            for (Element e : elements) {
                                String title = e.text();
                                String link = e.attr("href");
                                BreakingNew breakingNew = new BreakingNew();
                                breakingNew.setContent(title);
                                breakingNew.setLink(link);
                                arrBreaking.add(breakingNew);
                            }
                            // arrTime receives only the header labels. A later load-more uses the
                            // last one to drop a repeated header.
                            for (Element t : elementtime) {
                                arrTime.add(t.text());
                            }
                            lvbreaking.setVisibility(View.VISIBLE);
                            tvdata.setVisibility(View.GONE);
                            // A new adapter is set on every full load instead of updating the old
                            // one.
                            adap = new TransferAdapter(getActivity(), R.layout.item_breaking, arrBreaking);
                            lvbreaking.setAdapter(adap);
                            parentActivity.hideProgressDialog();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // On failure the list is emptied and an empty adapter is set, so rows from an
                    // earlier load do not stay on screen. datatime keeps its old value.
                    arrBreaking.clear();
                    arrTime.clear();
                    lvbreaking.setVisibility(View.GONE);
                    tvdata.setVisibility(View.VISIBLE);
                    adap = new TransferAdapter(getActivity(), R.layout.item_breaking, arrBreaking);
                    lvbreaking.setAdapter(adap);
                    parentActivity.hideProgressDialog();
                }

                @Override
                public void onRetry(int retryNo) {

                }
            });
        } else {
            // Offline, no request is made. This centred dialog is shown instead and the current
            // rows stay as they were.
            CheckInternet checkInternet = new CheckInternet(parentActivity);
            // It must be requested before show(), or the dialog throws.
            checkInternet.requestWindowFeature(Window.FEATURE_NO_TITLE);
            checkInternet.setCanceledOnTouchOutside(true);
            WindowManager.LayoutParams layoutParams = checkInternet.getWindow().getAttributes();
            layoutParams.gravity = Gravity.CENTER;
            checkInternet.show();
        }
    }

    /**
     * Parses exactly like initDataListView but is driven by the swipe gesture. It stops the swipe
     * indicator instead of hiding the progress dialog.
     */
    public void refreshListView() {
        if (SmartNetworkUtility.isConnected(parentActivity)) {
            AsyncHttpClient client = new AsyncHttpClient();
            client.get(feedUrl, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    arrBreaking.clear();
                    arrTime.clear();

                    String content = new String(responseBody);

                    Document document = Jsoup.parse(content);

                    Element elementtransfer = document.select("div.newsfeed").first();

                    if (elementtransfer == null) {
                        // Every exit from this handler has to clear the refreshing state, or the
                        // swipe spinner would keep turning.
                        mSwipeRefreshLayout.setRefreshing(false);
                        lvbreaking.setVisibility(View.GONE);
                        tvdata.setVisibility(View.VISIBLE);
                    } else {
                        Elements elementtime = elementtransfer.select("div.rs-time-slot.js-time-slot--server");
                        Element time = elementtransfer.select("span.time").last();
                        datatime = time == null ? "" : time.attr("data-time");
                        Elements elements = elementtransfer.select("div.rs-time-slot.js-time-slot--server,a.hll");

                        if (elements == null) {
                            mSwipeRefreshLayout.setRefreshing(false);
                            lvbreaking.setVisibility(View.GONE);
                            tvdata.setVisibility(View.VISIBLE);
                        } else {
                            for (Element e : elements) {
                                String title = e.text();
                                String link = e.attr("href");
                                BreakingNew breakingNew = new BreakingNew();
                                breakingNew.setContent(title);
                                breakingNew.setLink(link);
                                arrBreaking.add(breakingNew);
                            }
                            for (Element t : elementtime) {
                                arrTime.add(t.text());
                            }
                            lvbreaking.setVisibility(View.VISIBLE);
                            tvdata.setVisibility(View.GONE);
                            adap = new TransferAdapter(getActivity(), R.layout.item_breaking, arrBreaking);
                            lvbreaking.setAdapter(adap);
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    arrBreaking.clear();
                    arrTime.clear();
                    lvbreaking.setVisibility(View.GONE);
                    tvdata.setVisibility(View.VISIBLE);
                    adap = new TransferAdapter(getActivity(), R.layout.item_breaking, arrBreaking);
                    lvbreaking.setAdapter(adap);
                    mSwipeRefreshLayout.setRefreshing(false);
                }

                @Override
                public void onRetry(int retryNo) {

                }
            });
        } else {
            CheckInternet checkInternet = new CheckInternet(parentActivity);
            checkInternet.requestWindowFeature(Window.FEATURE_NO_TITLE);
            checkInternet.setCanceledOnTouchOutside(true);
            WindowManager.LayoutParams layoutParams = checkInternet.getWindow().getAttributes();
            layoutParams.gravity = Gravity.CENTER;
            checkInternet.show();
            // No request will end the swipe here, so the indicator is stopped directly after
            // showing the dialog.
            mSwipeRefreshLayout.setRefreshing(false);
        }

    }

    /**
     * Appends the page after the cursor to the current rows. feedUrl already carries a query
     * string, so the cursor goes in with & rather than ?; for a cursor X the request ends in
     * ?type=ln&d=X.
     */
    public void loadmoreListView(String datetime) {
        if (SmartNetworkUtility.isConnected(parentActivity)) {
            AsyncHttpClient client = new AsyncHttpClient();
            client.get(feedUrl + "&d=" + datetime, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    String content = new String(responseBody);

                    Document document = Jsoup.parse(content);

                    Element elementtransfer = document.select("div.newsfeed").first();

                    // With no feed on the page the load just ends. datatime is untouched, so the
                    // next load-more asks for the same page again.
                    if (elementtransfer == null) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        lvbreaking.onLoadMoreComplete();
                    } else {
                        Elements elementtime = elementtransfer.select("div.rs-time-slot.js-time-slot--server");
                        Element time = elementtransfer.select("span.time").last();
                        // Moves the cursor forward so the next load-more asks for the page after
                        // this one, or clears it on a page without times.
                        datatime = time == null ? "" : time.attr("data-time");
                        Elements elements = elementtransfer.select("div.rs-time-slot.js-time-slot--server,a.hll");

                        if (elements == null) {
                            mSwipeRefreshLayout.setRefreshing(false);
                            lvbreaking.setVisibility(View.GONE);
                            tvdata.setVisibility(View.VISIBLE);
                        } else {
                            // Rows go through addToList, which runs before this page's headers
                            // join arrTime, so it compares against the previous page's last
                            // header.
                            for (Element e : elements) {
                                String title = e.text();
                                String link = e.attr("href");
                                addToList(link, title);
                            }
                            // This page's headers are appended only after the loop, so the next
                            // load-more compares against this page's last header.
                            for (Element t : elementtime) {
                                arrTime.add(t.text());
                            }
                            lvbreaking.setVisibility(View.VISIBLE);
                            tvdata.setVisibility(View.GONE);
                            // arrBreaking already holds the old rows followed by the new ones. The
                            // existing adapter is handed that list instead of being replaced,
                            // which keeps the scroll position in the same ListView.
                            adap.updateList(arrBreaking);
                            lvbreaking.onLoadMoreComplete();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // A failed page keeps the rows shown and the cursor unchanged, so scrolling to
                    // the end again retries the same page.
                    lvbreaking.onLoadMoreComplete();
                }

                @Override
                public void onRetry(int retryNo) {

                }
            });
        } else {
            CheckInternet checkInternet = new CheckInternet(parentActivity);
            checkInternet.requestWindowFeature(Window.FEATURE_NO_TITLE);
            checkInternet.setCanceledOnTouchOutside(true);
            WindowManager.LayoutParams layoutParams = checkInternet.getWindow().getAttributes();
            layoutParams.gravity = Gravity.CENTER;
            checkInternet.show();
            // No request was sent, so the pending load-more is released here.
            lvbreaking.onLoadMoreComplete();
        }

    }

    // skips the entry that repeats the last time slot already in the list
    private void addToList(String link, String title) {
        // With no time slot in arrTime yet, there is nothing to repeat.
        if (arrTime.isEmpty() || !title.equals(arrTime.get(arrTime.size() - 1))) {
            // Reached for every title except one equal to the last known header. Example: the
            // previous page ended under a header "Earlier" and this page opens with "Earlier"
            // again, so that copy is skipped; a following header "Today" is added. A link whose
            // headline matched that label would be skipped too.
            BreakingNew breakingNew = new BreakingNew();
            breakingNew.setLink(link);
            breakingNew.setContent(title);
            arrBreaking.add(breakingNew);
        }
    }
}
