/*
 * Tests connecting Twitter and Google+ photos against local replacement servers (TwitterServer,
 * GoogleServer), from the drawer click through the login WebView to tokens in ConfigManager,
 * statuses in StatusDao and rows on the Today screen. clickDrawer starts a login activity for a
 * result. signIn stands in for the browser by fetching the sign-in URL and passing its redirect to
 * the activity's WebViewClient, and receiveResult then hands the outcome back to TodayActivity.
 * Expected and actual rows are both flattened by the two row methods into "source date time
 * message path WxH" strings and compared sorted. Servers started by a test are stopped in
 * tearDown.
 */
package com.wellavio.today;

import static com.wellavio.today.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.wellavio.today.api.GooglePlusStatusApi;
import com.wellavio.today.api.TwitterStatusApi;
import com.wellavio.today.dao.StatusDao;
import com.wellavio.today.logic.ConnectNotificationScheduler;
import com.wellavio.today.model.ImageData;
import com.wellavio.today.model.Status;
import com.wellavio.today.ui.SlidingMenuItem;
import com.wellavio.today.util.ConfigManager;
import com.wellavio.today.util.TimeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import replacement.GoogleServer;
import replacement.TwitterServer;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class TwitterGooglePlusTest {
    /**
     * The consumer key every TwitterServer in this class is built with.
     */
    private static final String KEY = "YOUR_TWITTER_CONSUMER_KEY";
    private final Context app = RuntimeEnvironment.getApplication();
    private TwitterServer twitter;
    private GoogleServer google;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @After
    public void tearDown() {
        // JUnit makes a new instance per test, so a field is null when the test never started that
        // server.
        if (twitter != null) twitter.stop();
        if (google != null) google.stop();
    }

    /** 12:30:00 local time, the given years and days before today. */
    private static long ago(int years, int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -years);
        c.add(Calendar.DAY_OF_MONTH, -days);
        // This set forces 12:30:00 but leaves the milliseconds from the current clock.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 12, 30, 0);
        // Drops the leftover milliseconds, for example ...4567 to ...4000, so values match times
        // carried in whole seconds.
        return c.getTimeInMillis() / 1000 * 1000;
    }

    private static String row(Status s) {
        // A status without an image formats as an empty path and 0x0, the same as the expected
        // rows for text tweets.
        ImageData image = s.getImageData() == null ? new ImageData("", 0, 0) : s.getImageData();
        return String.join(" ", "" + s.getSource(), s.getDate(), s.getTime(), s.getMessage(), image.getPath(),
                image.getWidth() + "x" + image.getHeight());
    }

    /**
     * Builds the expected string through the app's own TimeUtils conversion, so the test follows
     * whatever date and time format the app stores.
     */
    private static String row(int source, long when, String message, String path, int width, int height) {
        String[] dateTime = TimeUtils.unixTimeToFbFormatDateTime(when);
        return String.join(" ", "" + source, dateTime[0], dateTime[1], message, path, width + "x" + height);
    }

    private static void waitForList(TodayActivity today) {
        waitFor("the list", () -> today.findViewById(R.id.list).getVisibility() == View.VISIBLE);
    }

    /** The rows of this source that the Today screen lists, sorted. */
    private static List<String> listed(TodayActivity today, int source) {
        StickyListHeadersListView list = (StickyListHeadersListView) today.findViewById(R.id.list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Status s = (Status) list.getAdapter().getItem(i);
            if (s.getSource() == source) out.add(row(s));
        }
        // Natural string order. With one source this orders by the date text, so the older year
        // comes first, as in the expected lists.
        out.sort(null);
        return out;
    }

    /** Clicks the drawer entry with this index; the login screen it starts for the request code. */
    private static Intent clickDrawer(TodayActivity today, int index) {
        ListView drawer = (ListView) today.findViewById(R.id.left_drawer);
        for (int p = 0; p < drawer.getAdapter().getCount(); p++) {
            Object item = drawer.getAdapter().getItem(p);
            // Matches the item's index field rather than its position, since positions shift with
            // the source set. The tests use 5 for Twitter and 6 for Google+.
            if (item instanceof SlidingMenuItem && ((SlidingMenuItem) item).index == index) {
                drawer.performItemClick(drawer.getAdapter().getView(p, null, drawer), p, p);
            }
        }
        ShadowActivity.IntentForResult started = shadowOf(today).getNextStartedActivityForResult();
        // The drawer index doubles as the request code, which is why receiveResult later passes
        // the same intent back.
        assertEquals(index, started.requestCode);
        return started.intent;
    }

    /** Opens the login screen; its sign-in page's redirect goes to its WebViewClient, as a WebView does. */
    private static Activity signIn(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity login = Robolectric.buildActivity(cls, intent).setup().get();
        // Each login activity has its own WebView id, chosen here by class.
        WebView web = (WebView) login.findViewById(cls == TwitterLoginActivity.class ? R.id.webview_twitter_login : R.id.webview_google_plus_login);
        waitFor("sign-in page", () -> shadowOf(web).getLastLoadedUrl() != null);
        // Robolectric's WebView loads nothing, so the sign-in URL is fetched directly. Redirects
        // are not followed, so the Location header can be read.
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        c.setInstanceFollowRedirects(false);
        // Handing the redirect target to the client is what completes the login, exchanging codes
        // for tokens.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
        // Login runs in the background; the activity finishes only after it has set its result.
        waitFor("login end", login::isFinishing);
        return login;
    }

    @Test
    public void connectTwitterListsTweetsAndNextLoadAsksOnlyNewer() throws Exception {
        // The tokens given here are the ones the server issues at sign-in, which are checked
        // against ConfigManager below.
        twitter = new TwitterServer(KEY, 7, "user-token", "user-secret");
        String photo = twitter.url() + "/media/1.jpg";
        twitter.addTweet(101, ago(1, 0), "a year ago", photo, 800, 600);
        twitter.addTweet(102, ago(3, 0), "three years ago", null, 0, 0);
        // Tweet 103 falls on another day, so it is stored but never listed.
        twitter.addTweet(103, ago(1, 10), "another day", null, 0, 0);
        TodayActivity today = Robolectric.buildActivity(TodayActivity.class).setup().get();
        waitForList(today);
        Intent intent = clickDrawer(today, 5);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn(intent)).getResultCode());
        assertEquals("user-token user-secret", ConfigManager.getInstance(app).getTwitterToken() + " "
                + ConfigManager.getInstance(app).getTwitterTokenSecret());
        shadowOf(today).receiveResult(intent, Activity.RESULT_OK, null);
        // Three statuses are stored under source 10, including 103, although only two match
        // today's date.
        waitFor("tweets stored", () -> StatusDao.getInstance(app).getStatusBySource(10).size() == 3);

        // The next start lists them, and asks only for newer ones.
        TestSupport.resetSingletons();
        today = Robolectric.buildActivity(TodayActivity.class).setup().get();
        waitForList(today);
        assertEquals(Arrays.asList(row(10, ago(3, 0), "three years ago", "", 0, 0),
                row(10, ago(1, 0), "a year ago", photo, 800, 600)), listed(today, 10));
        waitFor("second call", () -> twitter.sinceIds.size() == 2);
        // The first request carries no since id. The next one passes 103, the largest tweet id
        // stored, so that only newer tweets are fetched.
        assertEquals(Arrays.asList("null", "103"), twitter.sinceIds);
    }

    @Test
    public void connectGooglePlusFetchesPhotosOnceAnHour() throws Exception {
        google = new GoogleServer("4/code", "refresh-1");
        byte[] photo = TestSupport.photo(240);
        google.addItem("p1", ago(1, 0), "image/jpeg", 1024, 768, photo);
        google.addItem("p2", ago(4, 0), "image/png", 300, 200, null);
        // Two years and twenty days back is not today's date, so p3 is stored but not listed.
        google.addItem("p3", ago(2, 20), "image/jpeg", 10, 10, null);
        // An hour before p1, so p4 sorts between p2 and p1 below.
        google.addItem("p4", ago(1, 0) - 3600000, "image/jpeg", 20, 10, null);
        ActivityController<TodayActivity> controller = Robolectric.buildActivity(TodayActivity.class).setup();
        TodayActivity today = controller.get();
        waitForList(today);
        Intent intent = clickDrawer(today, 6);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn(intent)).getResultCode());
        ConfigManager cm = ConfigManager.getInstance(app);
        assertEquals("refresh-1", cm.getGooglePlusRefreshToken());
        assertTrue(cm.getGooglePlusToken().startsWith("ya29."));
        shadowOf(today).receiveResult(intent, Activity.RESULT_OK, null);
        waitForList(today);
        // The message is the item id plus the mime subtype, and the path is the server's /lr/ URL
        // for that item.
        assertEquals(Arrays.asList(row(11, ago(4, 0), "p2.png", google.url() + "/lr/p2", 300, 200),
                row(11, ago(1, 0) - 3600000, "p4.jpeg", google.url() + "/lr/p4", 20, 10),
                row(11, ago(1, 0), "p1.jpeg", google.url() + "/lr/p1", 1024, 768)), listed(today, 11));
        // The whole first load costs one listing request.
        assertEquals(1, google.listings);
        TestSupport.assertPhotoShown(today, google.url() + "/lr/p1", photo);

        // Backdating the last request by two hours makes the next resume due for the hourly fetch.
        cm.setLastGooglePhotosRequestTime(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2));
        controller.pause().resume();
        waitFor("the hourly fetch", () -> google.listings == 2);
        // A second resume and a direct getPhotos call within the hour must not list again.
        controller.pause().resume();
        GooglePlusStatusApi.getPhotos(app);
        assertEquals(2, google.listings);
        // Four are stored, counting p3, which is off today's date.
        assertEquals(4, StatusDao.getInstance(app).getStatusBySource(11).size());
    }

    @Test
    public void googlePhotosMapToStatusesPageByPageWithoutVideos() throws Exception {
        google = new GoogleServer("c", "r");
        long when = ago(3, 0);
        google.addItem("v", when, "video/mp4", 1920, 1080, null);
        for (int i = 0; i < 101; i++) google.addItem("p" + i, when + i * 60000L, "image/jpeg", 100 + i, 50, null);
        ConfigManager cm = ConfigManager.getInstance(app);
        // Setting the login flag and refresh token directly skips the sign-in screens.
        cm.setGooglePlusLogin(true);
        cm.setGooglePlusRefreshToken("r");
        GooglePlusStatusApi.getPhotos(app);
        // The 101 photos take two listing requests.
        assertEquals(2, google.listings);
        List<Status> stored = StatusDao.getInstance(app).getStatusBySource(11);
        // The video item is dropped; only the 101 photos become statuses.
        assertEquals(101, stored.size());
        // The last photo, p100, is 100 minutes after the first (6,000,000 ms) and 100 + 100 = 200
        // wide.
        assertTrue(stored.stream().anyMatch(s -> row(s).equals(row(11, when + 6000000, "p100.jpeg", google.url() + "/lr/p100", 200, 50))));
    }

    @Test
    public void refusedOrCancelledLoginLeavesUnconnectedAndServiceErrorsEndTheLoad() throws Exception {
        twitter = new TwitterServer(KEY, 7, "t", "s");
        google = new GoogleServer("code", "r");
        twitter.refuseSignIn();
        google.refuseSignIn();
        for (Class<?> cls : new Class<?>[]{TwitterLoginActivity.class, GooglePlusLoginActivity.class}) {
            assertEquals(Activity.RESULT_CANCELED, shadowOf(signIn(new Intent(app, cls))).getResultCode());
        }
        // Leaving through the Up button also ends the login as cancelled.
        TwitterLoginActivity up = Robolectric.buildActivity(TwitterLoginActivity.class).setup().get();
        up.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(up.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(up).getResultCode());
        ConfigManager cm = ConfigManager.getInstance(app);
        assertFalse(cm.isTwitterLogin());
        assertFalse(cm.isGooglePlusLogin());

        // Connected, but the services refuse the saved tokens: the load ends with nothing from them.
        cm.setTwitterLogin(true);
        cm.setTwitterToken("expired");
        cm.setTwitterTokenSecret("x");
        cm.setGooglePlusLogin(true);
        cm.setGooglePlusRefreshToken("revoked");
        TodayActivity today = Robolectric.buildActivity(TodayActivity.class).setup().get();
        waitForList(today);
        // Loading with a token the server refuses yields an empty list.
        assertTrue(TwitterStatusApi.getStatusByDates(app).isEmpty());
        GooglePlusStatusApi.getPhotos(app);
        assertTrue(listed(today, 10).isEmpty());
        assertTrue(listed(today, 11).isEmpty());
        // The since id stays at -1 and the request time at 0, so a failed load records no
        // progress.
        assertEquals(-1, cm.getTwitterLastSinceId());
        assertEquals(0, cm.getLastGooglePhotosRequestTime());
    }

    @Test
    public void connectNotificationsOpenLoginScreensThatOpenToday() throws Exception {
        twitter = new TwitterServer(KEY, 7, "t", "s");
        google = new GoogleServer("code", "r");
        ConfigManager cm = ConfigManager.getInstance(app);
        // Facebook and Instagram are marked as already prompted, so the notifications go to the
        // remaining sources.
        cm.setIsShowConnectFacebookNotification(true);
        cm.setIsShowConnectInstagramNotification(true);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Class<?> cls : new Class<?>[]{GooglePlusLoginActivity.class, TwitterLoginActivity.class}) {
            // Each pass reposts notification 4. Google+ is offered first, and Twitter once Google+
            // has been connected.
            ConnectNotificationScheduler.getInstance(app).schedule();
            Intent intent = shadowOf(shadowOf(nm).getNotification(4).contentIntent).getSavedIntent();
            assertEquals(cls.getName(), intent.getComponent().getClassName());
            Activity login = signIn(intent);
            // A login started from a notification ends by opening TodayActivity, because no Today
            // screen waits for its result.
            assertEquals(TodayActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        }
        assertTrue(cm.isGooglePlusLogin());
        assertTrue(cm.isTwitterLogin());
    }
}
