/*
 * Robolectric tests that connect Instagram, Flickr and Dropbox to the Today screen through the
 * replacement servers, then check the statuses listed for each source. The login path goes like
 * this: openLogin taps the drawer row and builds the login screen from the started intent. signIn
 * waits for the sign-in page, fetches its 302 without following it, and hands the Location to the
 * screen's WebViewClient. connected then waits for the login to finish and feeds RESULT_OK back to
 * the Today screen. Every server goes through serve so tearDown stops it. Photo times come from
 * noon, so the expected rows use the same date formatting as the app.
 */
package com.wellavio.today;

import static com.wellavio.today.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.googlecode.flickrjandroid.auth.Permission;
import com.googlecode.flickrjandroid.oauth.OAuthInterface;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.wellavio.today.dao.StatusDao;
import com.wellavio.today.logic.ConnectNotificationScheduler;
import com.wellavio.today.logic.DropboxStatusLogic;
import com.wellavio.today.model.FlickrUser;
import com.wellavio.today.model.Status;
import com.wellavio.today.ui.SlidingMenuItem;
import com.wellavio.today.util.ConfigManager;
import com.wellavio.today.util.FlickrHelper;
import com.wellavio.today.util.TimeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import replacement.DropboxReplacement;
import replacement.FlickrReplacement;
import replacement.InstagramReplacement;
import replacement.ReplacementServer;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class ConnectSourcesTest {
    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;
    private final List<ReplacementServer> mServers = new ArrayList<>();
    private ConfigManager mConfig;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        mConfig = ConfigManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Stops every server a test registered, even when the test failed.
        mServers.forEach(ReplacementServer::stop);
    }

    private <T extends ReplacementServer> T serve(T server) {
        mServers.add(server);
        // Returns the server so a test can register and configure it in one expression.
        return server;
    }

    /** Local noon plus minutes of today's month and day, yearsAgo years back. */
    private static long noon(int yearsAgo, int minutes) {
        // The year is moved back first and the clock fields set after. noon(1, 5) is 12:05:00 on
        // today's month and day last year. Milliseconds keep the current clock's value; the
        // expectations only read minutes.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -yearsAgo);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis();
    }

    private static String ago(int years) {
        return day(noon(years, 0));
    }

    private static String day(long millis) {
        // Element 0 of the pair is the date string. The time, at element 1, is built separately by
        // the listing.
        return TimeUtils.unixTimeToFbFormatDateTime(millis)[0];
    }

    /** Where a sign-in page sends the browser at once. */
    private static String location(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 itself can be read. Any other answer fails the
        // assert.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    private static String loaded(Activity login, int webViewId) {
        // Null until the login screen has loaded its sign-in page.
        return shadowOf((WebView) login.findViewById(webViewId)).getLastLoadedUrl();
    }

    /** Hands the login screen's WebViewClient an address, as a WebView would. */
    private static void redirect(Activity login, int webViewId, String url) {
        WebView webView = login.findViewById(webViewId);
        // The client must claim the URL by returning true. This shows the login screen handles the
        // redirect itself rather than letting the WebView load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
    }

    /** Follows the screen's sign-in page to its redirect (flickrj's page names api.flickr.com). */
    private static void signIn(Activity login, int webViewId, FlickrReplacement flickr) throws Exception {
        // The page is loaded after a background step, so it is polled for.
        waitFor("the sign-in page", () -> loaded(login, webViewId) != null);
        String page = loaded(login, webViewId);
        // For Flickr, the page's path and query are replayed on the Flickr replacement. Other
        // sources' pages are fetched as loaded.
        redirect(login, webViewId, location(flickr == null ? page : flickr.url() + new URL(page).getFile()));
    }

    private static TodayActivity startToday(Intent intent) {
        TodayActivity today = Robolectric.buildActivity(TodayActivity.class, intent).setup().get();
        // A visible list means the first load has finished.
        waitFor("the list", () -> today.findViewById(R.id.list).getVisibility() == View.VISIBLE);
        return today;
    }

    private static View drawerRow(TodayActivity today, int index) {
        ListView drawer = (ListView) today.findViewById(R.id.left_drawer);
        // Positions and menu indexes differ because the adapter also holds items that are not
        // SlidingMenuItem, so this scans until an item carries the wanted index.
        for (int i = 0; ; i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item instanceof SlidingMenuItem && ((SlidingMenuItem) item).index == index) {
                return drawer.getAdapter().getView(i, null, drawer);
            }
        }
    }

    /** Taps the drawer item and builds the login screen it starts for a result. */
    private static <T extends Activity> T openLogin(TodayActivity today, int index, Class<T> cls) {
        ((ListView) today.findViewById(R.id.left_drawer)).performItemClick(drawerRow(today, index), 0, 0);
        // The intent is consumed here, so each call sees the next screen started.
        Intent started = shadowOf(today).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), started.getComponent().getClassName());
        // Building from the started intent keeps its extras, as the real launch would.
        return Robolectric.buildActivity(cls, started).setup().get();
    }

    /** Hands the login's result to the Today screen, whose drawer then says Connected. */
    private static void connected(TodayActivity today, Activity login, int index) {
        waitFor("the login", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The result goes to the Today screen as if the login screen had returned it. A fresh
        // drawer row then shows the updated state.
        shadowOf(today).receiveResult(shadowOf(today).getNextStartedActivity(), Activity.RESULT_OK, null);
        TextView state = drawerRow(today, index).findViewById(R.id.sub_menu_title);
        assertEquals(today.getString(R.string.connected), state.getText().toString());
    }

    /** A source's listed statuses, sorted, as "date time message image(wxh) video". */
    private static List<String> listed(TodayActivity today, int source) {
        StickyListHeadersListView list = (StickyListHeadersListView) today.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Status s = (Status) list.getAdapter().getItem(i);
            if (s.getSource() == source) {
                rows.add(s.getDate() + " " + s.getTime() + " " + s.getMessage() + " " + s.getImageData().getPath()
                        + "(" + s.getImageData().getWidth() + "x" + s.getImageData().getHeight() + ") " + s.getVideo());
            }
        }
        // Natural order. The expected lists show earlier years sorting first.
        rows.sort(null);
        return rows;
    }

    @Test
    public void connectInstagram() throws Exception {
        InstagramReplacement instagram = serve(new InstagramReplacement("42", "ig-token"));
        instagram.addMedia(noon(1, 5), "Beach", "http://img/1.jpg", 640, 480, null);
        instagram.addMedia(noon(3, 30), null, "http://img/2.jpg", 480, 640, "http://img/2.mp4");
        // This photo falls on the day before today's date, so it is not listed; only two rows are
        // expected.
        instagram.addMedia(noon(2, 0) - DAY, "x", "http://img/3.jpg", 1, 1, null);
        TodayActivity today = startToday(null);
        InstagramLoginActivity login = openLogin(today, 1, InstagramLoginActivity.class);
        // Instagram's sign-in page is fetched as loaded, so no server is passed.
        signIn(login, R.id.webiew_instgram_login, null);
        // The login screen finishes from its own background thread.
        connected(today, login, 1);
        // The stored user carries the token and user id that the replacement issued.
        assertEquals("ig-token 42", mConfig.getInstagramUser().accessToken + " " + mConfig.getInstagramUser().userId);
        waitFor("the photos", () -> listed(today, 5).size() == 2);
        assertEquals(List.of(ago(3) + " 12:30  http://img/2.jpg(480x640) http://img/2.mp4",
                ago(1) + " 12:05 Beach http://img/1.jpg(640x480) "), listed(today, 5));
    }

    @Test
    public void connectFlickrThroughTheWebViewAndTheCallbackIntent() throws Exception {
        FlickrReplacement flickr = serve(new FlickrReplacement("7@N01", "fl-token", "fl-secret"));
        flickr.addPhoto("Snow", ago(2) + " 08:15:00", "https://img/f1.jpg", 1024, 683);
        flickr.addPhoto("Late", ago(4) + " 23:59:59", "https://img/f2.jpg", 768, 1024);
        // The day before is left out, while 23:59:59 on the day itself is kept, and its time is
        // shown as 23:59.
        flickr.addPhoto("Day before", day(noon(4, 0) - DAY) + " 23:59:59", "https://img/f3.jpg", 1, 1);
        TodayActivity today = startToday(null);
        FlickrLoginActivity login = openLogin(today, 2, FlickrLoginActivity.class);
        signIn(login, R.id.webview_flickr_login, flickr);
        connected(today, login, 2);
        waitFor("the photos", () -> listed(today, 6).size() == 2);
        assertEquals(List.of(ago(4) + " 23:59 Late https://img/f2.jpg(768x1024) ",
                ago(2) + " 08:15 Snow https://img/f1.jpg(1024x683) "), listed(today, 6));

        // A browser outside the app hands the callback over as the login screen's intent.
        mConfig.setFlickrUser(new FlickrUser());
        OAuthInterface oauth = FlickrHelper.getInstance().getFlickr().getOAuthInterface();
        // The request token names the app's callback scheme, so the replayed authentication page
        // redirects to that callback. The callback is then delivered as ACTION_VIEW data.
        OAuthToken requestToken = oauth.getRequestToken("flickrj-android-today-oauth://oauth");
        String callback = location(flickr.url() + oauth.buildAuthenticationUrl(Permission.READ, requestToken).getFile());
        Activity fromBrowser = Robolectric.buildActivity(FlickrLoginActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(callback))).setup().get();
        waitFor("the callback", fromBrowser::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(fromBrowser).getResultCode());
        FlickrUser user = mConfig.getFlickrUser();
        assertEquals("7@N01 fl-token fl-secret", user.id + " " + user.token + " " + user.tokenSecret);
    }

    @Test
    public void connectDropboxAndLoadOnlyWhatChanged() throws Exception {
        DropboxReplacement dropbox = serve(new DropboxReplacement("db-token"));
        byte[] photo = TestSupport.photo(240);
        dropbox.addFile("a.jpg", noon(2, 10), 4032, 3024, null);
        // A file without a time is never listed.
        dropbox.addFile("notes.txt", null, 0, 0, null);
        // Only b.jpg carries image bytes; they are served for its thumbnail.
        dropbox.addFile("b.jpg", noon(4, 0), 3024, 4032, photo);
        // c.jpg is 40 days away from today's date a year back, so the first load leaves it out.
        dropbox.addFile("c.jpg", noon(1, 0) + 40 * DAY, 10, 10, null);
        TodayActivity today = startToday(null);
        DropboxLoginActivity login = openLogin(today, 3, DropboxLoginActivity.class);
        signIn(login, R.id.webview_dropbox_login, null);
        connected(today, login, 3);
        waitFor("the photos", () -> listed(today, 7).size() == 2);
        // The thumbnail address the app builds: the token goes in the query as a Bearer
        // authorization, and the request is a URL-encoded JSON argument.
        String thumbnail = dropbox.url() + "/2/files/get_thumbnail?authorization=Bearer%20db-token&arg="
                + Uri.encode("{\"path\":\"id:2\",\"size\":\"w1024h768\"}");
        assertEquals(ago(4) + " 12:00  " + thumbnail + "(3024x4032) ", listed(today, 7).get(0));
        assertTrue(listed(today, 7).get(1).startsWith(ago(2) + " 12:10  "));
        // Checks that the bytes served at that address reach the screen.
        TestSupport.assertPhotoShown(today, thumbnail, photo);

        // A day with no Dropbox photo yet asks again, for only what was added since.
        dropbox.addFile("d.jpg", noon(3, 0), 10, 10, null);
        boolean[] done = {false};
        // The requested day is ten days from now and has no Dropbox photo, which triggers the
        // further request.
        DropboxStatusLogic.getInstance(today).requestStatuses(new String[]{day(noon(0, 0) + 10 * DAY)}, s -> done[0] = true);
        waitFor("the second load", () -> done[0]);
        List<String> stored = new ArrayList<>();
        StatusDao.getInstance(today).getStatusBySource(7).forEach(s -> stored.add(s.getDate()));
        // The stored rows come oldest first. They now include d.jpg, added after the first load,
        // and c.jpg. notes.txt never appears.
        assertEquals(List.of(ago(4), ago(3), ago(2), day(noon(1, 0) + 40 * DAY)), stored);
    }

    @Test
    public void upCancelsAndARefusedLoginLeavesTheSourceUnconnected() throws Exception {
        // These servers answer the code exchanges that a refused login may make. Dropbox's refusal
        // comes in the redirect's fragment.
        serve(new InstagramReplacement("42", "ig-token"));
        serve(new FlickrReplacement("7@N01", "fl-token", "fl-secret"));
        for (Class<? extends Activity> cls : List.of(InstagramLoginActivity.class, FlickrLoginActivity.class,
                DropboxLoginActivity.class)) {
            Activity login = Robolectric.buildActivity(cls).setup().get();
            // Up on each login screen finishes it with RESULT_CANCELED.
            shadowOf(login).clickMenuItem(android.R.id.home);
            assertTrue(login.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        }

        Activity instagram = Robolectric.buildActivity(InstagramLoginActivity.class).setup().get();
        // A forged code, a forged verifier and an error fragment each end their login as canceled.
        // Nothing is stored, so all three flags stay off and the tokens stay empty.
        redirect(instagram, R.id.webiew_instgram_login, "http://today.example?code=forged");
        Activity flickr = Robolectric.buildActivity(FlickrLoginActivity.class).setup().get();
        waitFor("the sign-in page", () -> loaded(flickr, R.id.webview_flickr_login) != null);
        redirect(flickr, R.id.webview_flickr_login, "flickrj-android-today-oauth://oauth?oauth_token=rt1&oauth_verifier=forged");
        Activity dropbox = Robolectric.buildActivity(DropboxLoginActivity.class).setup().get();
        redirect(dropbox, R.id.webview_dropbox_login, "https://today.example/#error=access_denied&error_description=No");
        for (Activity login : List.of(instagram, flickr, dropbox)) {
            waitFor("the refusal", login::isFinishing);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        }
        assertFalse(mConfig.isInstagramLogin() || mConfig.isFlickrLogin() || mConfig.isDropboxLogin());
        assertEquals("", mConfig.getInstagramUser().accessToken + mConfig.getFlickrUser().token);
    }

    /** The intent of the connect notification posted now. */
    private static Intent notified(Class<?> expected) {
        Context app = RuntimeEnvironment.getApplication();
        // Scheduling posts the connect notification, id 4, at once. The PendingIntent's saved
        // intent tells which login screen it opens.
        ConnectNotificationScheduler.getInstance(app).schedule();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = shadowOf(shadowOf(manager).getNotification(4).contentIntent).getSavedIntent();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void connectNotificationsOpenTheLoginAndThenTheTodayScreen() throws Exception {
        serve(new InstagramReplacement("42", "ig-token")).addMedia(noon(1, 0), "Hi", "http://img/1.jpg", 10, 10, null);
        FlickrReplacement flickr = serve(new FlickrReplacement("7@N01", "fl-token", "fl-secret"));
        // With this flag already set, the next notification targets the Instagram login.
        mConfig.setIsShowConnectFacebookNotification(true);
        Activity instagram = Robolectric.buildActivity(InstagramLoginActivity.class,
                notified(InstagramLoginActivity.class)).setup().get();
        signIn(instagram, R.id.webiew_instgram_login, null);
        waitFor("the login", instagram::isFinishing);
        // A login opened from a notification starts the Today screen itself. That intent builds
        // the screen here.
        TodayActivity today = startToday(shadowOf(instagram).getNextStartedActivity());
        waitFor("the photo", () -> listed(today, 5).size() == 1);

        // With these two flags also set, the notification targets the Flickr login.
        mConfig.setIsShowConnectGoogleNotification(true);
        mConfig.setIsShowConnectTwitterNotification(true);
        Activity login = Robolectric.buildActivity(FlickrLoginActivity.class, notified(FlickrLoginActivity.class)).setup().get();
        signIn(login, R.id.webview_flickr_login, flickr);
        waitFor("the login", login::isFinishing);
        assertTrue(mConfig.isFlickrLogin());
        assertEquals(TodayActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
