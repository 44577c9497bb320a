/*
 * Runs the Today screen end to end against OneDriveReplacement and WeiboReplacement servers. A
 * test fills the server, opens TodayActivity, signs in through a drawer row or the Weibo button,
 * then waits until the list shows, or the DAO holds, the expected statuses. Sign-in sends a real
 * HTTP request to the authorize address and hands its redirect back to the app, as the WebView or
 * browser would. Each test starts from reset singletons and stops whichever server it created, so
 * no ConfigManager, DAO or logic state passes between tests. The Weibo paging test drives
 * WeiboStatusLogic directly and sets the saved request count, time, page and last id in
 * ConfigManager to reach each branch.
 */
package com.wellavio.today;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.wellavio.today.api.OneDriveStatusApi;
import com.wellavio.today.dao.StatusDao;
import com.wellavio.today.logic.OneDriveStatusLogic;
import com.wellavio.today.logic.WeiboStatusLogic;
import com.wellavio.today.model.Status;
import com.wellavio.today.util.AccessTokenKeeper;
import com.wellavio.today.util.ConfigManager;
import com.wellavio.today.util.TimeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import replacement.OneDriveReplacement;
import replacement.WeiboReplacement;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class OneDriveAndWeiboTest {
    /**
     * One hour in milliseconds, used to place posts at given hours of a day.
     */
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);
    /**
     * Each server is created only by the tests that need it and stays null otherwise, so tearDown
     * skips it.
     */
    private OneDriveReplacement drive;
    private WeiboReplacement weibo;

    @Before
    public void setUp() throws Exception {
        // The app's logic, DAO and config objects are singletons, so state from an earlier test is
        // cleared first.
        TestSupport.resetSingletons();
    }

    @After
    public void tearDown() {
        // Only the servers a test actually created are stopped.
        if (drive != null) drive.stop();
        if (weibo != null) weibo.stop();
    }

    private static long noonYearsAgo(int years) {
        // Takes the first millisecond of that day's range and adds twelve hours, giving noon of
        // today's month and day the given number of years back, which the app lists at 12:00.
        return TimeUtils.fbFormatDateToUnixTimeRangeInMillis(TimeUtils.getYearsAgoTodayInFbFormat(years))[0] + 12 * HOUR;
    }

    private static TodayActivity openToday() {
        TodayActivity today = Robolectric.buildActivity(TodayActivity.class).setup().get();
        // The list only turns visible after the first load ends, so later checks see a finished
        // screen.
        TestSupport.waitFor("first load", () -> today.findViewById(R.id.list).getVisibility() == View.VISIBLE);
        return today;
    }

    private static Intent clickDrawerRow(TodayActivity today, int position) {
        ListView drawer = (ListView) today.findViewById(R.id.left_drawer);
        // Clicks the row with a view built by the drawer's own adapter, then takes the intent the
        // click started for result; Robolectric removes it from its queue, so each call sees the
        // next one.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        return shadowOf(today).getNextStartedActivityForResult().intent;
    }

    /** Where the sign-in page sends the WebView or browser. */
    private static String signIn(String authorizeUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(authorizeUrl).openConnection();
        // Redirects are not followed, so the Location header carrying the sign-in result is read
        // instead of fetching the target page.
        connection.setInstanceFollowRedirects(false);
        return connection.getHeaderField("Location");
    }

    private static OneDriveLoginActivity loginOneDrive(TodayActivity today, String redirect) throws Exception {
        OneDriveLoginActivity login = Robolectric.buildActivity(OneDriveLoginActivity.class, clickDrawerRow(today, 6)).setup().get();
        WebView webView = login.findViewById(R.id.webview_one_drive_login);
        // With no redirect given, the real sign-in page at the address the WebView last loaded
        // supplies it; a given redirect lets a test hand the client any result it chooses.
        String url = redirect != null ? redirect : signIn(shadowOf(webView).getLastLoadedUrl());
        // Hands the address to the WebView's client as a navigation would; the login activity is
        // expected to finish once it has handled it.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        TestSupport.waitFor("login", login::isFinishing);
        return login;
    }

    private static List<Status> shown(TodayActivity today, int source) {
        var adapter = ((StickyListHeadersListView) today.findViewById(R.id.list)).getAdapter();
        // No adapter yet counts as zero rows; the rows are read as Status and kept only for the
        // given source number.
        return IntStream.range(0, adapter == null ? 0 : adapter.getCount()).mapToObj(i -> (Status) adapter.getItem(i))
                .filter(s -> s.getSource() == source).collect(Collectors.toList());
    }

    private static int stored(int source) {
        return StatusDao.getInstance(RuntimeEnvironment.getApplication()).getStatusBySource(source).size();
    }

    private static Intent weiboRedirect(String authorizeUrl) throws Exception {
        // Wraps the sign-in redirect in the VIEW intent the browser would return to the app.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(signIn(authorizeUrl)));
    }

    @Test
    public void connectOneDriveFetchesAllPhotosAndListsThoseOfTheFiveDates() throws Exception {
        drive = new OneDriveReplacement();
        // Two entries a page, so the four entries below span two pages and the load must page to
        // reach them all.
        drive.pageSize = 2;
        byte[] photo = TestSupport.photo(240);
        drive.addPhoto("a.jpg", Instant.ofEpochMilli(noonYearsAgo(2)).toString(), 800, 600, photo);
        // A file that is not a photo; three of the four entries are expected to be stored.
        drive.addFile("notes.txt");
        drive.addPhoto("b.jpg", Instant.ofEpochMilli(noonYearsAgo(3)).toString(), 640, 480, null);
        // Forty days before b, so it is stored but falls on none of the listed dates; only a and b
        // are shown.
        drive.addPhoto("c.jpg", Instant.ofEpochMilli(noonYearsAgo(3) - TimeUnit.DAYS.toMillis(40)).toString(), 640, 480, null);
        TodayActivity today = openToday();

        OneDriveLoginActivity login = loginOneDrive(today, null);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        ConfigManager config = ConfigManager.getInstance(today);
        assertTrue(config.isOneDriveLogin());
        assertTrue(config.getOneDriveUser().refreshToken.startsWith("refresh"));

        // Returns the login result to TodayActivity, which then starts the OneDrive load.
        shadowOf(today).receiveResult(login.getIntent(), Activity.RESULT_OK, null);
        TestSupport.waitFor("photos listed", () -> shown(today, 9).size() == 2);
        assertEquals(3, stored(9));
        Status a = shown(today, 9).stream().filter(s -> s.getImageData().getPath().endsWith("/a.jpg")).findFirst().get();
        assertEquals(TimeUtils.getYearsAgoTodayInFbFormat(2), a.getDate());
        assertEquals("12:00", a.getTime());
        // Comparing the product accepts width and height in either order: 800 by 600 gives 480000.
        assertEquals(800 * 600, a.getImageData().getWidth() * a.getImageData().getHeight());
        // Checks that the row actually draws the bytes the server served.
        TestSupport.assertPhotoShown(today, a.getImageData().getPath(), photo);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void connectWeiboPagesThroughTheTimelineAndListsThePostsOfTheFiveDates() throws Exception {
        weibo = new WeiboReplacement("YOUR_WEIBO_APP_KEY", "1001", "weibo-token");
        // Post 1 falls on today's date four years back and post 26 one year back; posts 2 to 25
        // lie a hundred days past the date two years back, an hour apart, so only posts 1 and 26
        // are shown while all 26 are stored.
        weibo.addStatus(1, noonYearsAgo(4), "post 1", "https://pic.example/1.jpg");
        for (int id = 2; id <= 25; id++) {
            weibo.addStatus(id, noonYearsAgo(2) + TimeUnit.DAYS.toMillis(100) + id * HOUR, "post " + id, null);
        }
        weibo.addStatus(26, noonYearsAgo(1), "post 26", null);
        TodayActivity today = openToday();

        // Row 0 starts the Weibo sign-in; the intent's data string is the authorize address.
        Intent signInIntent = clickDrawerRow(today, 0);
        // Answers the sign-in as the browser would, with the server's redirect.
        shadowOf(today).receiveResult(signInIntent, Activity.RESULT_OK, weiboRedirect(signInIntent.getDataString()));
        assertEquals("weibo-token", AccessTokenKeeper.readAccessToken(today).getToken());
        assertTrue(ConfigManager.getInstance(today).isWeiboLogin());

        TestSupport.waitFor("posts listed", () -> shown(today, 4).size() == 2);
        // All 26 posts are fetched, so the full load is marked done.
        assertTrue(ConfigManager.getInstance(today).isAllWeiboStatusLoaded());
        assertEquals(26, stored(4));
        Status first = shown(today, 4).stream().filter(s -> s.getMessage().equals("post 1")).findFirst().get();
        assertEquals(TimeUtils.getYearsAgoTodayInFbFormat(4), first.getDate());
        assertEquals("12:00", first.getTime());
        // The post's picture address is kept as the image path.
        assertEquals("https://pic.example/1.jpg", first.getImageData().getPath());
    }

    @Test
    public void weiboPagingKeepsTheHourlyLimitAndEndsAtAnEmptyPageOrARepeatedIdThenAsksForNewerPosts() throws Exception {
        weibo = new WeiboReplacement("YOUR_WEIBO_APP_KEY", "1001", "weibo-token");
        for (int id = 1; id <= 45; id++) {
            weibo.addStatus(id, noonYearsAgo(2) + id * HOUR, "post " + id, null);
        }
        Context context = RuntimeEnvironment.getApplication();
        // Writes the token directly, so the logic can load without going through sign-in.
        AccessTokenKeeper.writeAccessToken(context, new Oauth2AccessToken("weibo-token", Long.MAX_VALUE));
        ConfigManager config = ConfigManager.getInstance(context);
        // 139 requests already made this hour, the last one just now, so the next request is the
        // 140th.
        config.setCurrentRequestWeiboStatusCount(139);
        config.setLastRequestWeiboStatusTime(System.currentTimeMillis());
        WeiboStatusLogic logic = WeiboStatusLogic.getInstance(context);
        // Copy-on-write because callbacks can arrive from background threads while waitFor reads
        // the list.
        List<Integer> done = new CopyOnWriteArrayList<>();
        String[] dates = {TimeUtils.getTodayInFbFormat()};

        // Page 1 is the 140th request of the hour, so the load stops before page 2.
        logic.requestStatuses(dates, done::add);
        // Two callbacks end the run stopped by the limit, after one page of 20 posts was stored.
        TestSupport.waitFor("limit", () -> done.size() == 2);
        assertEquals(20, stored(4));
        assertFalse(config.isAllWeiboStatusLoaded());
        // Asked again within the hour, it asks for nothing and is free to run later.
        logic.requestStatuses(dates, done::add);
        // Waits until the private mIsRequesting flag is cleared before the clock is moved on.
        TestSupport.waitFor("the stopped run", () -> !(Boolean) ReflectionHelpers.getField(logic, "mIsRequesting"));

        // An hour on, it goes on after the saved page and ends at the first empty page.
        config.setLastRequestWeiboStatusTime(System.currentTimeMillis() - 2 * HOUR);
        logic.requestStatuses(dates, done::add);
        TestSupport.waitFor("all loaded", () -> done.size() == 5);
        // 45 posts at 20 a page: page 1 came earlier, pages 2 and 3 give 20 and 5, and the empty
        // page 4 ends the load.
        assertEquals(List.of("1", "2", "3", "4"),
                weibo.timelineRequests.stream().map(p -> p.get("page")).collect(Collectors.toList()));
        assertEquals(45, stored(4));
        assertTrue(config.isAllWeiboStatusLoaded());

        // Then it asks only for what is newer than the saved max id.
        weibo.addStatus(46, noonYearsAgo(1), "post 46", null);
        logic.requestStatuses(dates, done::add);
        TestSupport.waitFor("new post", () -> stored(4) == 46);
        // The fifth timeline request carries the highest stored id, 45, as since_id and asks for
        // no page.
        assertEquals("45", weibo.timelineRequests.get(4).get("since_id"));
        assertNull(weibo.timelineRequests.get(4).get("page"));

        // A repeated last id ends a full load: a run stopped after page 1 saw id 7 last; 20 posts
        // came since, so page 2 now ends with it and is not stored again.
        config.setAllWeiboStatusLoaded(false);
        // Resumes after page 1 with 7 as the last id seen; with 46 posts at 20 a page, page 2
        // holds ids 26 down to 7.
        config.setWeiboStatusLoadedPage(1);
        config.setWeiboLastSinceId(7);
        logic.requestStatuses(dates, done::add);
        TestSupport.waitFor("repeated id", config::isAllWeiboStatusLoaded);
        // The sixth request is page 2, and no post is stored twice, so the count stays at 46.
        assertEquals("2", weibo.timelineRequests.get(5).get("page"));
        assertEquals(46, stored(4));
    }

    @Test
    public void refusedOrCancelledLoginsLeaveSourcesUnconnectedAndServiceErrorsEndTheLoad() throws Exception {
        drive = new OneDriveReplacement();
        // Unlike the other tests, this server is given ANOTHER_APP_KEY, and the Weibo sign-in
        // below is expected to fail with invalid_client.
        weibo = new WeiboReplacement("ANOTHER_APP_KEY", "1001", "weibo-token");
        TodayActivity today = openToday();
        ConfigManager config = ConfigManager.getInstance(today);

        OneDriveLoginActivity login = Robolectric.buildActivity(OneDriveLoginActivity.class, clickDrawerRow(today, 6)).setup().get();
        // Pressing Up cancels the login.
        shadowOf(login).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        // A code the server never issued must also end in a cancelled login.
        login = loginOneDrive(today, OneDriveStatusApi.REDIRECT_URL + "?code=never-issued");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertFalse(config.isOneDriveLogin());

        View weiboButton = today.findViewById(R.id.weibo_login_button);
        weiboButton.performClick();
        // The first Weibo sign-in is cancelled in the browser.
        shadowOf(today).receiveResult(shadowOf(today).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        weiboButton.performClick();
        Intent signInIntent = shadowOf(today).getNextStartedActivityForResult().intent;
        // The second returns the server's redirect, and the app is expected to show the server's
        // invalid_client error and stay signed out.
        shadowOf(today).receiveResult(signInIntent, Activity.RESULT_OK, weiboRedirect(signInIntent.getDataString()));
        assertEquals("invalid_client", ShadowToast.getTextOfLatestToast());
        assertFalse(config.isWeiboLogin());

        // Withdrawn OneDrive access and a wrong Weibo token: each load reports and stores nothing.
        config.setOneDriveUser(OneDriveStatusApi.getUser(Uri.parse(signIn(OneDriveStatusApi.buildAuthUrl())).getQueryParameter("code")));
        drive.revokeTokens();
        // A token the Weibo server did not issue.
        AccessTokenKeeper.writeAccessToken(today, new Oauth2AccessToken("stale-token", Long.MAX_VALUE));
        List<Integer> done = new CopyOnWriteArrayList<>();
        String[] dates = {TimeUtils.getTodayInFbFormat()};
        OneDriveStatusLogic.getInstance(today).requestStatuses(dates, done::add);
        WeiboStatusLogic.getInstance(today).requestStatuses(dates, done::add);
        // Three callbacks in all end the two loads, with nothing stored from either source and the
        // Weibo load not marked complete.
        TestSupport.waitFor("loads ended", () -> done.size() == 3);
        assertEquals(0, stored(9) + stored(4));
        assertFalse(config.isAllWeiboStatusLoaded());
    }
}
