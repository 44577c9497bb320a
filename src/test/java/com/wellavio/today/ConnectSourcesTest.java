package com.wellavio.today;

import static com.wellavio.today.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.view.View;
import android.widget.TextView;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.auth.Permission;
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
    private final List<ReplacementServer> mServers = new ArrayList<>();
    private ConfigManager mConfig;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        mConfig = ConfigManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mServers.forEach(ReplacementServer::stop);
    }

    private <T extends ReplacementServer> T serve(T server) {
        mServers.add(server);
        return server;
    }

    /** Local noon (plus minutes) of today's month/day, yearsAgo years back. */
    private static long noon(int yearsAgo, int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -yearsAgo);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis();
    }

    /** Where a service's sign-in page sends the browser, as a WebView would be told. */
    private static String location(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    /** Hands the login screen's WebView the address a real page would have sent it to. */
    private static void redirect(Activity login, int webViewId, String url) {
        WebView webView = login.findViewById(webViewId);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
    }

    /** flickrj names api.flickr.com for the sign-in page; the replacement stands in for that host. */
    private static String flickrPage(FlickrReplacement flickr, String url) throws Exception {
        return flickr.url() + new URL(url).getFile();
    }

    private static String loaded(Activity login, int webViewId) {
        return shadowOf((WebView) login.findViewById(webViewId)).getLastLoadedUrl();
    }

    private static TodayActivity startToday() {
        TodayActivity today = Robolectric.buildActivity(TodayActivity.class).setup().get();
        waitFor("the list", () -> today.findViewById(R.id.list).getVisibility() == android.view.View.VISIBLE);
        return today;
    }

    private static View drawerRow(TodayActivity today, int index) {
        ListView drawer = (ListView) today.findViewById(R.id.left_drawer);
        ListAdapter adapter = drawer.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof SlidingMenuItem && ((SlidingMenuItem) item).index == index) {
                return adapter.getView(i, null, drawer);
            }
        }
        throw new AssertionError("no drawer item " + index);
    }

    /** Taps the drawer item and builds the login screen it starts for a result. */
    private static <T extends Activity> T openLogin(TodayActivity today, int index, Class<T> cls) {
        ListView drawer = (ListView) today.findViewById(R.id.left_drawer);
        View row = drawerRow(today, index);
        drawer.performItemClick(row, 0, 0);
        android.content.Intent started = shadowOf(today).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(cls, started).setup().get();
    }

    private static List<Status> listed(TodayActivity today, int source) {
        StickyListHeadersListView list = (StickyListHeadersListView) today.findViewById(R.id.list);
        List<Status> statuses = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Status s = (Status) list.getAdapter().getItem(i);
            if (s.getSource() == source) {
                statuses.add(s);
            }
        }
        return statuses;
    }

    /** date time message image(wxh) video, the fields the list shows */
    private static String row(Status s) {
        return s.getDate() + " " + s.getTime() + " " + s.getMessage() + " " + s.getImageData().getPath() + "("
                + s.getImageData().getWidth() + "x" + s.getImageData().getHeight() + ") " + s.getVideo();
    }

    private static List<String> rows(List<Status> statuses) {
        List<String> rows = new ArrayList<>();
        statuses.forEach(s -> rows.add(row(s)));
        rows.sort(null);
        return rows;
    }

    private static String day(int yearsAgo) {
        return TimeUtils.getYearsAgoTodayInFbFormat(yearsAgo);
    }

    private static String menuText(TodayActivity today, int index) {
        return ((TextView) drawerRow(today, index).findViewById(R.id.sub_menu_title)).getText().toString();
    }

    @Test
    public void connectInstagramFromTheDrawer() throws Exception {
        InstagramReplacement instagram = serve(new InstagramReplacement("42", "ig-token"));
        instagram.addMedia(noon(1, 5), "Beach", "http://img.example/1.jpg", 640, 480, null);
        instagram.addMedia(noon(3, 30), null, "http://img.example/2.jpg", 480, 640, "http://img.example/2.mp4");
        instagram.addMedia(noon(2, 0) - 86400000L, "the day before", "http://img.example/3.jpg", 1, 1, null);
        TodayActivity today = startToday();
        InstagramLoginActivity login = openLogin(today, 1, InstagramLoginActivity.class);
        redirect(login, R.id.webiew_instgram_login, location(loaded(login, R.id.webiew_instgram_login)));
        // The login screen finishes from its own background thread.
        waitFor("the login", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("ig-token", mConfig.getInstagramUser().accessToken);
        assertEquals("42", mConfig.getInstagramUser().userId);
        shadowOf(today).receiveResult(shadowOf(today).getNextStartedActivity(), Activity.RESULT_OK, null);
        waitFor("the photos", () -> listed(today, 5).size() == 2);
        assertEquals(List.of(day(3) + " 12:30  http://img.example/2.jpg(480x640) http://img.example/2.mp4",
                day(1) + " 12:05 Beach http://img.example/1.jpg(640x480) "), rows(listed(today, 5)));
        assertEquals(today.getString(R.string.connected), menuText(today, 1));
    }

    @Test
    public void connectFlickrThroughTheWebViewAndTheCallbackIntent() throws Exception {
        FlickrReplacement flickr = serve(new FlickrReplacement("7@N01", "fl-token", "fl-secret"));
        flickr.addPhoto("Snow", day(2) + " 08:15:00", "https://img.example/f1.jpg", 1024, 683);
        flickr.addPhoto("Late", day(4) + " 23:59:59", "https://img.example/f2.jpg", 768, 1024);
        flickr.addPhoto("Day before", TimeUtils.unixTimeToFbFormatDateTime(noon(4, 0) - 86400000L)[0] + " 23:59:59",
                "https://img.example/f3.jpg", 1, 1);
        TodayActivity today = startToday();
        FlickrLoginActivity login = openLogin(today, 2, FlickrLoginActivity.class);
        waitFor("the sign-in page", () -> loaded(login, R.id.webview_flickr_login) != null);
        redirect(login, R.id.webview_flickr_login, location(flickrPage(flickr, loaded(login, R.id.webview_flickr_login))));
        waitFor("the login", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(today).receiveResult(shadowOf(today).getNextStartedActivity(), Activity.RESULT_OK, null);
        waitFor("the photos", () -> listed(today, 6).size() == 2);
        assertEquals(List.of(day(4) + " 23:59 Late https://img.example/f2.jpg(768x1024) ",
                day(2) + " 08:15 Snow https://img.example/f1.jpg(1024x683) "), rows(listed(today, 6)));
        assertEquals(today.getString(R.string.connected), menuText(today, 2));

        // A browser outside the app hands the callback to the login screen as its intent.
        mConfig.setFlickrUser(new FlickrUser());
        Flickr client = FlickrHelper.getInstance().getFlickr();
        OAuthToken requestToken = client.getOAuthInterface().getRequestToken("flickrj-android-today-oauth://oauth");
        String callback = location(flickrPage(flickr,
                client.getOAuthInterface().buildAuthenticationUrl(Permission.READ, requestToken).toString()));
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
        dropbox.addFile("a.jpg", noon(2, 10), 4032, 3024);
        dropbox.addFile("notes.txt", null, 0, 0);
        dropbox.addFile("b.jpg", noon(4, 0), 3024, 4032);
        dropbox.addFile("c.jpg", noon(1, 0) + 40 * 86400000L, 10, 10);
        TodayActivity today = startToday();
        DropboxLoginActivity login = openLogin(today, 3, DropboxLoginActivity.class);
        redirect(login, R.id.webview_dropbox_login, location(loaded(login, R.id.webview_dropbox_login)));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("db-token", mConfig.getDropboxToken());
        shadowOf(today).receiveResult(shadowOf(today).getNextStartedActivity(), Activity.RESULT_OK, null);
        waitFor("the photos", () -> listed(today, 7).size() == 2);
        List<String> shown = rows(listed(today, 7));
        assertTrue(shown.get(0), shown.get(0).startsWith(day(4) + " 12:00  " + dropbox.url() + "/2/files/get_thumbnail?"));
        assertTrue(shown.get(0), shown.get(0).endsWith("(3024x4032) "));
        assertTrue(shown.get(1), shown.get(1).startsWith(day(2) + " 12:10 "));
        assertEquals(today.getString(R.string.connected), menuText(today, 3));

        // Another day with no Dropbox photo yet asks again, for what was added since.
        dropbox.addFile("d.jpg", noon(3, 0), 10, 10);
        String[] later = {TimeUtils.unixTimeToFbFormatDateTime(noon(0, 0) + 10 * 86400000L)[0]};
        boolean[] done = {false};
        DropboxStatusLogic.getInstance(today).requestStatuses(later, source -> done[0] = true);
        waitFor("the second load", () -> done[0]);
        List<String> stored = new ArrayList<>();
        StatusDao.getInstance(today).getStatusBySource(7).forEach(s -> stored.add(s.getDate()));
        assertEquals(List.of(day(4), day(3), day(2), TimeUtils.unixTimeToFbFormatDateTime(noon(1, 0) + 40 * 86400000L)[0]),
                stored);
    }

    @Test
    public void upCancelsAndARefusedLoginLeavesTheSourceUnconnected() throws Exception {
        serve(new InstagramReplacement("42", "ig-token"));
        serve(new FlickrReplacement("7@N01", "fl-token", "fl-secret"));
        for (Class<? extends Activity> cls : List.of(InstagramLoginActivity.class, FlickrLoginActivity.class,
                DropboxLoginActivity.class)) {
            Activity login = Robolectric.buildActivity(cls).setup().get();
            shadowOf(login).clickMenuItem(android.R.id.home);
            assertTrue(login.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        }

        InstagramLoginActivity instagram = Robolectric.buildActivity(InstagramLoginActivity.class).setup().get();
        redirect(instagram, R.id.webiew_instgram_login, "http://today.example?code=forged");
        FlickrLoginActivity flickr = Robolectric.buildActivity(FlickrLoginActivity.class).setup().get();
        waitFor("the sign-in page", () -> loaded(flickr, R.id.webview_flickr_login) != null);
        redirect(flickr, R.id.webview_flickr_login, "flickrj-android-today-oauth://oauth?oauth_token=rt1&oauth_verifier=forged");
        DropboxLoginActivity dropbox = Robolectric.buildActivity(DropboxLoginActivity.class).setup().get();
        redirect(dropbox, R.id.webview_dropbox_login, "https://today.example/#error=access_denied&error_description=refused");
        for (Activity login : List.of(instagram, flickr, dropbox)) {
            waitFor("the refusal", login::isFinishing);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        }
        assertFalse(mConfig.isInstagramLogin() || mConfig.isFlickrLogin() || mConfig.isDropboxLogin());
        assertEquals("", mConfig.getInstagramUser().accessToken + mConfig.getFlickrUser().token + mConfig.getDropboxToken());
    }

    @Test
    public void connectNotificationsOpenTheLoginAndThenTheTodayScreen() throws Exception {
        InstagramReplacement instagram = serve(new InstagramReplacement("42", "ig-token"));
        instagram.addMedia(noon(1, 0), "Hello", "http://img.example/1.jpg", 10, 10, null);
        FlickrReplacement flickr = serve(new FlickrReplacement("7@N01", "fl-token", "fl-secret"));
        mConfig.setIsShowConnectFacebookNotification(true);

        InstagramLoginActivity instagramLogin = Robolectric.buildActivity(InstagramLoginActivity.class,
                notifiedIntent(InstagramLoginActivity.class)).setup().get();
        redirect(instagramLogin, R.id.webiew_instgram_login, location(loaded(instagramLogin, R.id.webiew_instgram_login)));
        waitFor("the login", instagramLogin::isFinishing);
        TodayActivity today = Robolectric.buildActivity(TodayActivity.class,
                shadowOf(instagramLogin).getNextStartedActivity()).setup().get();
        waitFor("the photo", () -> listed(today, 5).size() == 1);

        mConfig.setIsShowConnectGoogleNotification(true);
        mConfig.setIsShowConnectTwitterNotification(true);
        FlickrLoginActivity flickrLogin = Robolectric.buildActivity(FlickrLoginActivity.class,
                notifiedIntent(FlickrLoginActivity.class)).setup().get();
        waitFor("the sign-in page", () -> loaded(flickrLogin, R.id.webview_flickr_login) != null);
        redirect(flickrLogin, R.id.webview_flickr_login, location(flickrPage(flickr, loaded(flickrLogin, R.id.webview_flickr_login))));
        waitFor("the login", flickrLogin::isFinishing);
        assertEquals(TodayActivity.class.getName(),
                shadowOf(flickrLogin).getNextStartedActivity().getComponent().getClassName());
        assertTrue(mConfig.isFlickrLogin());
    }

    /** The intent of the connect notification that ConnectNotificationScheduler posts next. */
    private static Intent notifiedIntent(Class<?> expected) {
        ConnectNotificationScheduler.getInstance(RuntimeEnvironment.getApplication()).schedule();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = shadowOf(shadowOf(manager).getNotification(4).contentIntent).getSavedIntent();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
