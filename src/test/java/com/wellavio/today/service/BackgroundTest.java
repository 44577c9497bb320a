/*
 * Tests TodayService's alarm-driven tasks and the push registration they lead to. Creating the
 * service registers five named tasks with BackgroundTaskManager as alarms, each found by the task
 * name in its intent's data URI. fire() runs one alarm and drains the main looper, so the run and
 * its rescheduling are done by the time it returns. Registration requests run on AsyncTask's
 * thread pool against a replacement TodayServer, so the tests count pool tasks to know when a
 * request has gone out and finished.
 */
package com.wellavio.today.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;

import com.umeng.message.PushAgent;
import com.wellavio.today.*;
import com.wellavio.today.api.TodayApi;
import com.wellavio.today.dao.DatabaseHelper;
import com.wellavio.today.logic.PushLogic;
import com.wellavio.today.model.InstagramUser;
import com.wellavio.today.util.ConfigManager;
import com.wellavio.today.util.TimeUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ThreadPoolExecutor;

import replacement.MediaStoreProvider;
import replacement.TodayServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * One hour and one day in milliseconds.
     */
    private static final long HOUR = 3600000, DAY = 24 * HOUR;
    private final Application app = RuntimeEnvironment.getApplication();
    private ConfigManager cm;
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private TodayServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        cm = ConfigManager.getInstance(app);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * Matches the scheme-specific part of the saved intent's data URI, the text after the scheme,
     * against the task name. It throws AssertionError if no alarm carries it.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(String task) {
        return alarms.getScheduledAlarms().stream()
                .filter(a -> task.equals(shadowOf(a.operation).getSavedIntent().getData().getSchemeSpecificPart()))
                .findFirst().orElseThrow(() -> new AssertionError("no alarm for " + task));
    }

    private long fire(String task) {
        ShadowAlarmManager.ScheduledAlarm a = alarm(task);
        alarms.fireAlarm(a);
        // Idling the main looper lets the task run and register its next alarm before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the time the alarm was due, so callers can check the next one against due plus
        // the period.
        return a.triggerAtTime;
    }

    private static ThreadPoolExecutor pool() {
        // Gives access to task counts: getTaskCount rises on submission and getCompletedTaskCount
        // on completion.
        return (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
    }

    private static void awaitTasks(long before, int n) {
        // Waits for all tasks known before the step, plus n new ones, to complete, then idles the
        // looper so their onPostExecute has run.
        TestSupport.waitFor("registrations", () -> pool().getCompletedTaskCount() >= before + n);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification posted(int id) {
        return shadowOf(nm).getNotification(id);
    }

    private String target(int id) {
        return shadowOf(posted(id).contentIntent).getSavedIntent().getComponent().getClassName();
    }

    private static long nextAt(int hour) {
        long t = TimeUtils.getTodayTime(hour, 0);
        // The next hour:00, today or tomorrow. For example, at 21:00 nextAt(20) is tomorrow at
        // 20:00, and at 07:00 nextAt(8) is today at 08:00.
        return t > System.currentTimeMillis() ? t : t + DAY;
    }

    @Test
    public void serviceRegistersFiveTasksAndAFiredOneIsDueAGapLater() {
        long now = System.currentTimeMillis();
        Robolectric.buildService(TodayService.class).create();
        assertEquals(5, alarms.getScheduledAlarms().size());
        assertEquals(nextAt(20), alarm("SCHEDULE_PHOTOS_NOTIFICATION_TASK").triggerAtTime);
        assertEquals(nextAt(8), alarm("SCHEDULE_BIRTHDAY_NOTIFICATION_TASK").triggerAtTime);
        assertEquals(nextAt(8), alarm("SCHEDULE_FESTIVAL_NOTIFICATION_TASK").triggerAtTime);
        long submit = alarm("SUBMIT_USER_TASK").triggerAtTime - now;
        // Submission is due about a minute after creation, with a window of up to 70 s to allow
        // for slow test setup.
        assertTrue(submit >= 60000 && submit < 70000);

        long due = fire("SHOW_CONNECT_TIPS");
        assertNotNull(posted(4));
        // After running, a task is due one period later. For the connect tips this is a day.
        assertEquals(due + DAY, alarm("SHOW_CONNECT_TIPS").triggerAtTime);
    }

    @Test
    public void pastStartSkipsMissedRunsAndSameNameReplaces() {
        // Starts five hours ago with a two-hour period, so the points at start, +2 h and +4 h have
        // passed.
        long start = System.currentTimeMillis() - 5 * HOUR;
        int[] runs = new int[2];
        BackgroundTaskManager manager = BackgroundTaskManager.getInstance(app);
        manager.registerTask(new BgTaskFactory.BackgroundTask(start, 2 * HOUR, "T") {
            // Overrides the package-private run, which is visible because this test is in the same
            // package.
            void run() { runs[0]++; }
        });
        // Missed runs are skipped, not replayed: the next point is start + 6 h, an hour from now.
        assertEquals(start + 6 * HOUR, alarm("T").triggerAtTime);
        fire("T");
        assertEquals(1, runs[0]);
        assertEquals(start + 8 * HOUR, alarm("T").triggerAtTime);

        // Registering under the same name "T" replaces the earlier task, so only one alarm
        // remains.
        manager.registerTask(new BgTaskFactory.BackgroundTask(start + 6 * HOUR, HOUR, "T") {
            void run() { runs[1]++; }
        });
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(start + 6 * HOUR, alarm("T").triggerAtTime);
        fire("T");
        // The replaced task does not run again; only the new one counts the firing.
        assertArrayEquals(new int[]{1, 1}, runs);
    }

    private void addPhoto(int yearsAgo, int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -yearsAgo);
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        // The file name joins the two numbers, for example 2 and 1 give "21.jpg". The file is only
        // registered, never created.
        MediaStoreProvider.add(app.getContentResolver(), new java.io.File("/sdcard/DCIM/Camera/" + yearsAgo + daysAgo + ".jpg"),
                c.getTimeInMillis());
    }

    @Test
    public void photosNotificationOnlyWithThisDaysPhotosOfFourEarlierYears() {
        MediaStoreProvider.install();
        addPhoto(0, 0);
        // Two years and one day back does not match today's date.
        addPhoto(2, 1);
        // Five years back lies beyond the four earlier years that count.
        addPhoto(5, 0);
        Robolectric.buildService(TodayService.class).create();
        fire("SCHEDULE_PHOTOS_NOTIFICATION_TASK");
        // Only today's photo matches today, which is not enough to post notification 1.
        assertNull(posted(1));

        addPhoto(3, 0);
        fire("SCHEDULE_PHOTOS_NOTIFICATION_TASK");
        // A photo from exactly three years ago makes the task post, and tapping the notification
        // opens MainActivity.
        assertEquals(MainActivity.class.getName(), target(1));
    }

    private void addFestival(String locale, String name) {
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        // The festival is stored with today's date, so only the locale decides whether it applies.
        db.execSQL("insert into festivals (country, date, name) values (?, ?, ?)",
                new Object[]{locale, TimeUtils.getTodayInFbFormat(), name});
        db.close();
    }

    @Test
    public void birthdayAndFestivalNotificationsOnlyOnTheirDays() {
        // The 1990 digits are not pattern letters, so they are written literally, giving
        // MM/dd/1990.
        SimpleDateFormat birthday = new SimpleDateFormat("MM/dd/1990");
        cm.setUserName("Ann");
        cm.setUserBirthday(birthday.format(new Date(System.currentTimeMillis() - DAY)));
        addFestival("en_GB", "Not here");
        Robolectric.buildService(TodayService.class).create();
        fire("SCHEDULE_BIRTHDAY_NOTIFICATION_TASK");
        fire("SCHEDULE_FESTIVAL_NOTIFICATION_TASK");
        // A birthday of yesterday and a festival for another locale post nothing.
        assertEquals(0, shadowOf(nm).size());

        cm.setUserBirthday(birthday.format(new Date()));
        addFestival("en_US", "Test Day");
        fire("SCHEDULE_BIRTHDAY_NOTIFICATION_TASK");
        fire("SCHEDULE_FESTIVAL_NOTIFICATION_TASK");
        assertEquals("Ann", posted(3).extras.getString(Notification.EXTRA_TITLE));
        // On the right day the birthday notification (id 3) is titled with the user name, and the
        // festival notification (id 2) with its name.
        assertEquals("Test Day", posted(2).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void connectNotificationForFirstUnconnectedUnpromptedSourceOnly() {
        cm.setFacebookLogin(true);
        cm.setGooglePlusLogin(true);
        Robolectric.buildService(TodayService.class).create();
        fire("SHOW_CONNECT_TIPS");
        // Each firing replaces notification 4 with the next unconnected source that has not been
        // offered yet.
        assertEquals(InstagramLoginActivity.class.getName(), target(4));
        fire("SHOW_CONNECT_TIPS");
        assertEquals(TwitterLoginActivity.class.getName(), target(4));
        fire("SHOW_CONNECT_TIPS");
        assertEquals(FlickrLoginActivity.class.getName(), target(4));
        // Cancelling first ensures the count below sees only what the fourth firing posts.
        nm.cancelAll();
        fire("SHOW_CONNECT_TIPS");
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void submitTaskRegistersConnectedAccountsOnceWhenPushIsRegistered() {
        server = new TodayServer();
        InstagramUser user = new InstagramUser();
        user.accessToken = "ig-token";
        user.userId = "42";
        cm.setInstagramUser(user);
        cm.setDropboxToken("db-token");
        cm.setTwitterToken("tw-token");
        cm.setTwitterTokenSecret("tw-secret");
        Robolectric.buildService(TodayService.class).create();
        long before = pool().getTaskCount();
        fire("SUBMIT_USER_TASK");
        // The task count is unchanged because nothing is submitted before push is enabled.
        assertEquals(before, pool().getTaskCount());

        PushAgent agent = PushAgent.getInstance(app);
        agent.enable();
        long due = fire("SUBMIT_USER_TASK");
        // Submission repeats every four hours from the time it was due.
        assertEquals(due + 4 * HOUR, alarm("SUBMIT_USER_TASK").triggerAtTime);
        awaitTasks(before, 3);
        Map<Integer, TodayServer.Registration> got = new HashMap<>();
        server.registrations().forEach(r -> got.put(r.source, r));
        assertEquals(3, server.registrations().size());
        assertEquals("42", got.get(5).userId);
        // The registrations are keyed by source: 5 for Instagram, 7 for Dropbox and 10 for
        // Twitter.
        assertEquals("db-token", got.get(7).token);
        assertEquals("tw-secret", got.get(10).secret);
        // The Twitter registration carries the push agent's registration id.
        assertEquals(agent.getRegistrationId(), got.get(10).pushId);

        cm.setDropboxToken("db-token-2");
        before = pool().getTaskCount();
        fire("SUBMIT_USER_TASK");
        awaitTasks(before, 1);
        // Only the changed Dropbox token is sent again, as the fourth registration; unchanged
        // accounts are not resent.
        assertEquals(before + 1, pool().getTaskCount());
        assertEquals("db-token-2", server.registrations().get(3).token);
    }

    @Test
    public void failedRegistrationIsSentAgainAndATakenOneIsNot() {
        server = new TodayServer();
        String down = server.url();
        // The server is stopped after its URL is taken, so the property below points the app at an
        // address that refuses requests.
        server.stop();
        System.setProperty("today.today.url", down);
        PushLogic push = PushLogic.getInstance(app);
        long before = pool().getTaskCount();
        push.registerDropboxUser("push-1", "db-token");
        awaitTasks(before, 1);
        // A failed registration leaves the saved token empty, so the next call sends it again.
        assertEquals("", cm.getRegisterDropboxAccessToken());

        server = new TodayServer();
        push.registerDropboxUser("push-1", "db-token");
        awaitTasks(before, 2);
        assertEquals("db-token", cm.getRegisterDropboxAccessToken());
        push.registerDropboxUser("push-1", "db-token");
        // The same token, once registered, submits no further task.
        assertEquals(before + 2, pool().getTaskCount());
        assertEquals(1, server.registrations().size());
        // A direct call with these empty fields returns false.
        assertFalse(TodayApi.registerUser(7, "", "db-token", "", ""));
    }

    @Test
    public void tagServiceTagsUnconnectedSourcesOnly() throws Exception {
        cm.setFacebookLogin(true);
        cm.setTwitterLogin(true);
        // The tag added beforehand for Facebook, which is connected, must be removed.
        PushAgent.getInstance(app).getTagManager().add("facebook_no_login");
        Robolectric.buildService(TagService.class, new Intent(app, TagService.class)).create().startCommand(0, 1);
        Set<String> expected = new HashSet<>(Arrays.asList("instagram_no_login", "google_no_login", "flickr_no_login"));
        // The service must end with exactly the tags of the three unconnected sources in the
        // umeng_push preferences.
        TestSupport.waitFor("tags", () -> expected.equals(
                app.getSharedPreferences("umeng_push", 0).getStringSet("tags", new HashSet<>())));
    }

    @Test
    public void pushOpenedStartIsCounted() {
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("from", "push")).setup();
        // Only the start with from=push logs event 053, so it appears once.
        assertEquals(1, ShadowLog.getLogsForTag("MobclickAgent").stream().filter(l -> "event 053".equals(l.msg)).count());
    }
}
