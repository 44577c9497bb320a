/*
 * Robolectric tests of Facebook sign-in through the SDK's LoginActivity against
 * FacebookGraphServer, and of the first-run intro chain. The chain runs Facebook, then Instagram,
 * then Today, with Weibo in Chinese. Other tests cover the Graph API mapping, login from a
 * notification, and what happens when a session closes or Graph requests fail. The login helper
 * builds the SDK screen from the host's started intent and waits for its dialog. It fetches the
 * authorize redirect from the server without following it, can revoke tokens first, and hands the
 * Location to the dialog's WebViewClient. Finally it returns the SDK's result to the host. Active
 * sessions are cleared before and after each test.
 */
package com.wellavio.today;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.wellavio.today.api.FacebookStatusApi;
import com.wellavio.today.dao.StatusDao;
import com.wellavio.today.logic.ConnectNotificationScheduler;
import com.wellavio.today.model.*;
import com.wellavio.today.ui.SlidingMenuItem;
import com.wellavio.today.ui.StatusesAdapter;
import com.wellavio.today.util.AccessTokenKeeper;
import com.wellavio.today.util.ConfigManager;
import com.wellavio.today.util.TimeUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.net.*;
import java.util.*;

import replacement.FacebookGraphServer;
import replacement.InstagramReplacement;
import replacement.WeiboReplacement;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private FacebookGraphServer graph;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // Clears any session from an earlier test, so every login starts unsigned.
        Session.setActiveSession(null);
        // The SDK's web login needs the permission a device grants at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        // Each test gets its own graph server, stopped in tearDown.
        graph = new FacebookGraphServer();
    }

    @After
    public void tearDown() {
        graph.stop();
        // The SDK caches the token in the first test's context, which later tests reuse.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
        }
        Session.setActiveSession(null);
    }

    /** Ten in the morning, local time, of the day that many years ago. */
    private static long yearsAgo(int years) {
        // Start of that day plus 36,000,000 ms, which is 10 hours, giving 10:00 local time.
        return TimeUtils.fbFormatDateToUnixTimeRangeInMillis(TimeUtils.getYearsAgoTodayInFbFormat(years))[0] + 36000000L;
    }

    /** The SDK's login screen, started by host, signs in at the replacement; host gets its result. */
    private void login(Activity host, boolean revoke) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, started.intent);
        // A directly built activity has no caller. These set the host as the caller, as
        // startActivityForResult would.
        shadowOf(controller.get()).setCallingPackage(host.getPackageName());
        shadowOf(controller.get()).setCallingActivity(host.getComponentName());
        controller.setup();
        TestSupport.waitFor("login dialog", () -> ShadowDialog.getLatestDialog() != null);
        WebView webView = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The dialog's path and query are replayed on the graph server. The server's redirect then
        // carries the token.
        Uri dialog = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        String location = authorize(dialog.getPath() + "?" + dialog.getEncodedQuery());
        // Revoking after the token is issued gives a login that succeeds while every later Graph
        // request is refused.
        if (revoke) {
            graph.revokeTokens();
        }
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
        TestSupport.waitFor("login screen to finish", () -> controller.get().isFinishing());
        // The SDK's result code and data go back to the host, which opens its session from them.
        shadowOf(host).receiveResult(started.intent, shadowOf(controller.get()).getResultCode(),
                shadowOf(controller.get()).getResultIntent());
    }

    /** The sign-in stand-in's redirect, not followed, as a WebView would be handed it. */
    private String authorize(String pathAndQuery) throws Exception {
        return location(graph.url() + pathAndQuery);
    }

    private static String location(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        return c.getHeaderField("Location");
    }

    private static WebView findWebView(View view) {
        // Depth-first search: children are searched before the view itself, and the first WebView
        // found is returned. The loop does not run for a view that is not a group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof WebView ? (WebView) view : null;
    }

    private static List<Status> rows(TodayActivity today) {
        StatusesAdapter adapter = (StatusesAdapter) ((StickyListHeadersListView) today.findViewById(R.id.list)).getAdapter();
        List<Status> rows = new ArrayList<>();
        // The adapter is null before the first load, which gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add((Status) adapter.getItem(i));
        }
        return rows;
    }

    private static long count(List<Status> rows, int source) {
        return rows.stream().filter(s -> s.getSource() == source).count();
    }

    private static boolean loaded(TodayActivity today) {
        return today.findViewById(R.id.list).getVisibility() == View.VISIBLE;
    }

    /** The Today screen after its first load, with Facebook connected from the drawer's first row. */
    private TodayActivity connectFromDrawer(boolean revoke) throws Exception {
        TodayActivity today = Robolectric.buildActivity(TodayActivity.class).setup().get();
        TestSupport.waitFor("first load", () -> loaded(today));
        ListView drawer = (ListView) today.findViewById(R.id.left_drawer);
        // Position 0 is the Facebook row; tapping it starts the SDK login for a result.
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
        login(today, revoke);
        return today;
    }

    private static String lastStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** The screen activity started last, built and shown; activity has finished. */
    private static <T extends Activity> T next(Activity activity, Class<T> type) {
        // Peeked before lastStarted consumes the same intent, so the screen can still be built
        // from it.
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        assertEquals(type.getName(), lastStarted(activity));
        assertTrue(activity.isFinishing());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void firstRunIntros() throws Exception {
        // Fresh singletons make this a first run, so Main goes to the Facebook intro and finishes.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FacebookIntroActivity facebookIntro = next(main, FacebookIntroActivity.class);
        facebookIntro.findViewById(R.id.intro_skip).performClick();
        InstagramIntroActivity instagramIntro = next(facebookIntro, InstagramIntroActivity.class);
        instagramIntro.findViewById(R.id.intro_skip).performClick();
        next(instagramIntro, TodayActivity.class);

        // Connect: the login screen opens the session, then the Instagram intro follows.
        facebookIntro = Robolectric.buildActivity(FacebookIntroActivity.class).setup().get();
        facebookIntro.findViewById(R.id.intro_connect).performClick();
        Intent started = shadowOf(facebookIntro).peekNextStartedActivityForResult().intent;
        FacebookLoginActivity fbLogin = Robolectric.buildActivity(FacebookLoginActivity.class, started).setup().get();
        login(fbLogin, false);
        TestSupport.waitFor("login done", fbLogin::isFinishing);
        // Not opened from the notification: the last screen started is still the SDK's login.
        assertEquals(LoginActivity.class.getName(), lastStarted(fbLogin));
        shadowOf(facebookIntro).receiveResult(started, shadowOf(fbLogin).getResultCode(), shadowOf(fbLogin).getResultIntent());
        next(facebookIntro, InstagramIntroActivity.class);
        assertTrue(ConfigManager.getInstance(app).isFacebookLogin());

        // Connect on the Instagram intro: its login screen signs in, then the Today screen follows.
        InstagramReplacement instagram = new InstagramReplacement("42", "ig-token");
        try {
            instagramIntro = Robolectric.buildActivity(InstagramIntroActivity.class).setup().get();
            instagramIntro.findViewById(R.id.intro_connect).performClick();
            started = shadowOf(instagramIntro).peekNextStartedActivityForResult().intent;
            InstagramLoginActivity igLogin = Robolectric.buildActivity(InstagramLoginActivity.class, started).setup().get();
            WebView webView = (WebView) igLogin.findViewById(R.id.webiew_instgram_login);
            // The Instagram sign-in page's redirect goes straight to the login screen's client.
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location(shadowOf(webView).getLastLoadedUrl()));
            TestSupport.waitFor("Instagram login", igLogin::isFinishing);
            // The Instagram intro needs only the result code, not data.
            shadowOf(instagramIntro).receiveResult(started, shadowOf(igLogin).getResultCode(), null);
            next(instagramIntro, TodayActivity.class);
            assertTrue(ConfigManager.getInstance(app).isInstagramLogin());
        } finally {
            instagram.stop();
        }

        // With Instagram already connected, the Facebook intro goes on to the Today screen.
        facebookIntro = Robolectric.buildActivity(FacebookIntroActivity.class).setup().get();
        facebookIntro.findViewById(R.id.intro_skip).performClick();
        assertEquals(TodayActivity.class.getName(), lastStarted(facebookIntro));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseFirstRunWeiboIntro() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WeiboIntroActivity weiboIntro = next(main, WeiboIntroActivity.class);
        weiboIntro.findViewById(R.id.intro_skip).performClick();
        next(weiboIntro, TodayActivity.class);

        // Connect: the Weibo button's sign-in keeps the token, then the Today screen follows.
        WeiboReplacement weibo = new WeiboReplacement("YOUR_WEIBO_APP_KEY", "1001", "weibo-token");
        try {
            weiboIntro = Robolectric.buildActivity(WeiboIntroActivity.class).setup().get();
            weiboIntro.findViewById(R.id.intro_connect).performClick();
            Intent signIn = shadowOf(weiboIntro).getNextStartedActivityForResult().intent;
            // The sign-in URL's redirect comes back as the result data, as a completed Weibo
            // sign-in would.
            shadowOf(weiboIntro).receiveResult(signIn, Activity.RESULT_OK,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(location(signIn.getDataString()))));
            next(weiboIntro, TodayActivity.class);
            assertTrue(ConfigManager.getInstance(app).isWeiboLogin());
            // The token is kept by AccessTokenKeeper as well as the login flag.
            assertEquals("weibo-token", AccessTokenKeeper.readAccessToken(app).getToken());
        } finally {
            weibo.stop();
        }
    }

    @Test
    public void drawerConnectListsFacebookAndGreets() throws Exception {
        String[] monthDay = TimeUtils.getTodayMonthDay();
        // A birthday on today's month and day makes the first header greet the user.
        graph.setUser("Ann Lee", monthDay[0] + "/" + monthDay[1] + "/1990");
        graph.addPost("New job", yearsAgo(1));
        graph.addPhoto("Beach", yearsAgo(2), "https://x.test/b.jpg", 800, 600);
        graph.addVideo("Surf", yearsAgo(3), "https://x.test/s.mp4", "https://x.test/s.jpg");
        TodayActivity today = connectFromDrawer(false);

        // The post, the photo and the video give three rows of source 0, which is Facebook.
        TestSupport.waitFor("Facebook rows", () -> count(rows(today), 0) == 3 && loaded(today));
        ListView drawer = (ListView) today.findViewById(R.id.left_drawer);
        assertEquals(R.string.connected, ((SlidingMenuItem) drawer.getAdapter().getItem(0)).subTitleResId);
        StickyListHeadersListView list = (StickyListHeadersListView) today.findViewById(R.id.list);
        // Position 0 of the wrapped list is the header view.
        TextView header = (TextView) list.getWrappedList().getAdapter().getView(0, null, list.getWrappedList());
        assertEquals("Ann Lee, happy birthday", header.getText().toString());
    }

    @Test
    public void apiMapsPostsPhotosVideosAndUser() throws Exception {
        graph.setUser("Bo", null);
        String day = TimeUtils.getYearsAgoTodayInFbFormat(1);
        long at = yearsAgo(1);
        graph.addPost("Text only", at);
        graph.addPhoto("Cake", at + 60000, "https://x.test/c.jpg", 640, 480);
        graph.addVideo("Party", at + 120000, "https://x.test/p.mp4", "https://x.test/p.jpg");
        // An empty post and a post on the next day, both to be left out.
        graph.addPost("", at + 180000);
        graph.addPost("The day after", at + 86400000L);
        // Thirty posts on the second date make the server page its answer.
        for (int i = 0; i < 30; i++) {
            graph.addPost("Paged " + i, yearsAgo(2) + i * 1000);
        }
        // The token comes in the redirect's fragment. Swapping '#' for '?' lets Uri read it as a
        // query parameter.
        String token = Uri.parse(authorize("/dialog/oauth?redirect_uri=fbconnect://success").replace('#', '?'))
                .getQueryParameter("access_token");
        Session session = new Session(app);
        session.open(com.facebook.AccessToken.createFromExistingAccessToken(token, null, null, null, null), null);
        List<List<Status>> result = new ArrayList<>();
        FacebookStatusApi.getStatusByDates(session, new String[]{day, TimeUtils.getYearsAgoTodayInFbFormat(2)}, result::add);
        TestSupport.waitFor("statuses", () -> !result.isEmpty());

        List<Status> statuses = result.get(0);
        Status user = statuses.get(0);
        // The first row is the user row: source 8, message "Bo", and an empty date because no
        // birthday is set.
        assertEquals(8 + "Bo", user.getSource() + user.getMessage() + user.getDate());
        // The empty post, the next day's post and the posts made by uploads are left out.
        assertEquals(34, statuses.size());
        assertEquals(30, statuses.stream().filter(s -> s.getMessage().startsWith("Paged")).count());
        // After the user row come the first date's rows in time order: text, photo, video.
        Status text = statuses.get(1);
        assertEquals("Text only " + day + " " + TimeUtils.unixTimeToFbFormatDateTime(at)[1],
                text.getMessage() + " " + text.getDate() + " " + text.getTime());
        assertFalse(text.isVideoValid() || text.getImageData() != null);
        Status photo = statuses.get(2);
        assertEquals("Cake https://x.test/c.jpg 640x480 false", photo.getMessage() + " " + photo.getImageData().getPath()
                + " " + photo.getImageData().getWidth() + "x" + photo.getImageData().getHeight() + " " + photo.isVideoValid());
        Status video = statuses.get(3);
        assertEquals("Party https://x.test/p.mp4 https://x.test/p.jpg",
                video.getMessage() + " " + video.getVideo() + " " + video.getImageData().getPath());
    }

    @Test
    public void notificationLoginOpensToday() throws Exception {
        graph.setUser("Cy", "01/02/1980");
        graph.addPost("Hello", yearsAgo(1));
        // The notification posted (id 4) opens the Facebook login screen.
        ConnectNotificationScheduler.getInstance(app).schedule();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent target = shadowOf(shadowOf(nm).getNotification(4).contentIntent).getSavedIntent();
        FacebookLoginActivity fbLogin = Robolectric.buildActivity(FacebookLoginActivity.class, target).setup().get();
        login(fbLogin, false);

        TestSupport.waitFor("login done", fbLogin::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(fbLogin).getResultCode());
        assertTrue(ConfigManager.getInstance(app).isFacebookLogin());
        // Logging in from the notification starts Today and finishes the login screen.
        TodayActivity today = next(fbLogin, TodayActivity.class);
        TestSupport.waitFor("Facebook row", () -> count(rows(today), 0) == 1 && loaded(today));
    }

    @Test
    public void closedSessionRemovesFacebook() throws Exception {
        // A user with nothing on these dates: the login's load ends with an empty answer.
        graph.setUser("Di", null);
        TodayActivity today = connectFromDrawer(false);
        TestSupport.waitFor("load with Facebook", () -> ConfigManager.getInstance(app).isFacebookLogin() && loaded(today));
        // The request count is recorded before the session closes, to show the reload makes no
        // Graph requests.
        int requests = graph.graphRequests();

        // Closing the session turns off the Facebook flag and reloads the list without it.
        Session.getActiveSession().closeAndClearTokenInformation();
        TestSupport.waitFor("reload", () -> !ConfigManager.getInstance(app).isFacebookLogin() && loaded(today));
        assertEquals(requests, graph.graphRequests());
        assertEquals(5, count(rows(today), -1));
    }

    @Test
    public void graphErrorEndsLoad() throws Exception {
        String day = TimeUtils.getYearsAgoTodayInFbFormat(1);
        // A local status of source 1 on the first date; it must still be listed when Graph fails.
        StatusDao.getInstance(app).insertStatus(new Status(day, "09:00", "", new ImageData("/sdcard/DCIM/a.jpg", 4, 3), 1));
        graph.setUser("Ed", null);
        graph.addPost("Unseen", yearsAgo(1));
        // Tokens are revoked right after sign-in, so every Graph request of the load is refused.
        TodayActivity today = connectFromDrawer(true);

        TestSupport.waitFor("load", () -> ConfigManager.getInstance(app).isFacebookLogin() && loaded(today)
                && graph.graphRequests() > 0);
        List<Status> rows = rows(today);
        assertEquals(1, count(rows, 1));
        assertEquals(0, count(rows, 0));
        // The load still ends: the local row shows and no Facebook rows are listed.
        assertEquals(4, count(rows, -1));
    }
}
