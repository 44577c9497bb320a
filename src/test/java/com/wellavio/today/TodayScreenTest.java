/*
 * Robolectric tests that drive the Today screen from the outside. They seed a replacement media
 * store with files dated a number of years back, open TodayActivity past its first run, and then
 * read back the adapter's Status rows, the list header, the date dialog, the share and play
 * intents and the side drawer. setUp resets the singletons and reinstalls MediaStoreProvider
 * before every test, so media and config from one test never reach the next. Media must be added
 * before openToday, because openToday returns only once the list has finished loading and become
 * visible.
 */
package com.wellavio.today;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wellavio.today.dao.DatabaseHelper;
import com.wellavio.today.dao.StatusDao;
import com.wellavio.today.logic.FestivalLogic;
import com.wellavio.today.model.ImageData;
import com.wellavio.today.model.Status;
import com.wellavio.today.ui.DatePickerDialogNoYear;
import com.wellavio.today.util.ConfigManager;
import com.wellavio.today.util.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import replacement.MediaStoreProvider;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class TodayScreenTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Reset first, so that values an earlier test wrote through ConfigManager, such as the
        // first-run flag or a birthday, are not seen here.
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // The provider has to be installed before any test calls addMedia or
        // MediaStoreProvider.add.
        MediaStoreProvider.install();
    }

    /**
     * Creates an empty file at filesDir/folder/name and registers it with a timestamp of today's
     * month and day, yearsAgo years back, at the given hour. For example, (2, 10) gives today's
     * date two years ago at 10:xx. Only the path and the time matter to the provider; the file
     * stays zero bytes.
     */
    private void addMedia(String folder, String name, int yearsAgo, int hour) throws Exception {
        File dir = new File(app.getFilesDir(), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        file.createNewFile();
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, -yearsAgo);
        // Only the hour is forced. Minutes and seconds keep the current clock's values, so entries
        // added with the same hour differ only by name.
        cal.set(Calendar.HOUR_OF_DAY, hour);
        MediaStoreProvider.add(app.getContentResolver(), file, cal.getTimeInMillis());
    }

    /**
     * Clears the first-run flag, builds TodayActivity through its whole lifecycle, and blocks
     * until loading ends.
     */
    private TodayActivity openToday() {
        ConfigManager.getInstance(app).setIsThisVersionFirstRun(false);
        TodayActivity today = Robolectric.buildActivity(TodayActivity.class).setup().get();
        StickyListHeadersListView list = (StickyListHeadersListView) today.findViewById(R.id.list);
        // The list stays hidden while loading runs, so visibility is the signal that the adapter
        // holds its final rows.
        TestSupport.waitFor("the list", () -> list.getVisibility() == View.VISIBLE);
        return today;
    }

    /**
     * Casts every adapter item to Status in display order. Idle dates appear here as rows with
     * source -1, so the size is the number of dates, not the number of media items.
     */
    private static List<Status> rows(TodayActivity today) {
        ListAdapter adapter = ((StickyListHeadersListView) today.findViewById(R.id.list)).getAdapter();
        List<Status> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add((Status) adapter.getItem(i));
        }
        return rows;
    }

    /**
     * A fresh config sends MainActivity to FacebookIntroActivity. Once the flag is false it goes
     * to TodayActivity, and MainActivity finishes itself in both cases.
     */
    @Test
    public void startSendsAFirstRunToTheFacebookIntroAndALaterRunToToday() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(FacebookIntroActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        // The flag is cleared here by hand, so the second launch tests only the routing.
        ConfigManager.getInstance(app).setIsThisVersionFirstRun(false);
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(TodayActivity.class.getName(),
                shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertTrue(later.isFinishing());
    }

    @Test
    public void todayListsTheGalleryOfTheFiveDatesOldestFirstWithIdleDates() throws Exception {
        addMedia("DCIM", "today.jpg", 0, 9);
        addMedia("Camera", "two.jpg", 2, 10);
        addMedia("DCIM", "two-more.jpg", 2, 15);
        addMedia("DCIM", "one.mp4", 1, 11);
        addMedia("WeiXin", "three.jpg", 3, 12);
        // Excluded because of its folder, although its date matches.
        addMedia("Screenshots", "other-folder.jpg", 2, 13);
        // Excluded because it is not a jpeg, although it sits in DCIM on a matching date.
        addMedia("DCIM", "not-jpeg.png", 2, 14);
        File dir = new File(app.getFilesDir(), "DCIM");
        // Registered without creating the file, and dated two days back. That is outside all five
        // dates, so it must not appear.
        MediaStoreProvider.add(app.getContentResolver(), new File(dir, "other-day.jpg"),
                System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);

        // The same assertions run on a second open of the screen against the same store.
        for (int open = 0; open < 2; open++) {
            TodayActivity today = openToday();
            // The spinner must be gone once the list is shown.
            assertEquals(View.GONE, today.findViewById(R.id.progressBar).getVisibility());
            StringBuilder seen = new StringBuilder();
            for (Status s : rows(today)) {
                seen.append(s.getSource()).append(s.isVideoValid() ? "v " : " ");
            }
            // 4 years back: nothing; 3: WeChat photo; 2: two photos; 1: video; today: photo; no more when reopened.
            assertEquals("-1 12 1 1 1v 1 ", seen.toString());
            // Row 4 is today's date, the newest of the five; its photo must carry valid image
            // data.
            assertTrue(rows(today).get(4).getImageData().isValid());
            // The first row is the idle placeholder, yet it still carries the date four years
            // back, so headers can show it.
            assertEquals(TimeUtils.getYearsAgoTodayInFbFormat(4), rows(today).get(0).getDate());
        }
    }

    @Test
    public void headerGreetsOnTheBirthdayElseShowsTodaysFestival() throws Exception {
        String[] monthDay = TimeUtils.getTodayMonthDay();
        ConfigManager.getInstance(app).setUserName("Ann");
        ConfigManager.getInstance(app).setUserBirthday(monthDay[0] + "/" + monthDay[1] + "/1990");
        TodayActivity today = openToday();
        // The greeting or festival header is the first child of the wrapped list.
        TextView header = (TextView) ((StickyListHeadersListView) today.findViewById(R.id.list))
                .getWrappedList().getChildAt(0);
        assertEquals("Ann, happy birthday", header.getText().toString());

        TestSupport.resetSingletons();
        // Picks a 1990 birthday that cannot fall on today: 01/01, or 02/02 when today is the first
        // of January.
        ConfigManager.getInstance(app).setUserBirthday("01/01/1990".equals(monthDay[0] + "/" + monthDay[1] + "/1990")
                ? "02/02/1990" : "01/01/1990");
        FestivalLogic.getInstance(app).getTodayFestival();
        // The row uses country en_US, matching Robolectric's default locale, and today's date in
        // the app's Fb date format.
        ContentValues festival = new ContentValues();
        festival.put("country", "en_US");
        festival.put("date", TimeUtils.getTodayInFbFormat());
        festival.put("name", "Founders' Day");
        new DatabaseHelper(app).getWritableDatabase().insert("festivals", null, festival);
        // The header switches to the festival name once the birthday no longer matches.
        today = openToday();
        header = (TextView) ((StickyListHeadersListView) today.findViewById(R.id.list)).getWrappedList().getChildAt(0);
        assertEquals("Founders' Day", header.getText().toString());
    }

    @Test
    public void datePickerWithoutYearReloadsThatDayInTheFiveYears() throws Exception {
        Calendar march = Calendar.getInstance();
        // March 3 at 10:00, two years back; the seconds and milliseconds stay from the current
        // clock.
        march.set(march.get(Calendar.YEAR) - 2, Calendar.MARCH, 3, 10, 0);
        File dir = new File(app.getFilesDir(), "DCIM");
        dir.mkdirs();
        MediaStoreProvider.add(app.getContentResolver(), new File(dir, "march.jpg"), march.getTimeInMillis());
        TodayActivity today = openToday();

        // Opening the date menu item must show a DatePickerDialog whose year spinner is hidden.
        shadowOf(today).clickMenuItem(R.id.action_select_date);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Looks up the framework's own "year" view id by name, because it is not a public
        // constant.
        View year = dialog.getDatePicker().findViewById(Resources.getSystem().getIdentifier("year", "id", "android"));
        assertEquals(View.GONE, year.getVisibility());
        // A calendar-mode theme has no year view to hide; the dialog is still made.
        assertNotNull(new DatePickerDialogNoYear(today, android.R.style.Theme_Material_Light_Dialog, null, 2020, 2, 3));
        // The year passed in here does not matter to the check below, which looks only at month,
        // day and row count.
        dialog.getDatePicker().updateDate(march.get(Calendar.YEAR), Calendar.MARCH, 3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Reloading after the positive button runs asynchronously, so the test polls until five
        // rows exist and the oldest is dated March 3.
        TestSupport.waitFor("the March list", () -> rows(today).size() == 5 && rows(today).get(0).getDate().endsWith("-03-03"));
        // Exactly one row comes from the phone (source 1): the March photo.
        assertEquals(1, rows(today).stream().filter(s -> s.getSource() == 1).count());
    }

    @Test
    public void rowsShareTheirTextPhotoAndVideoOpenLinksAndPlayVideos() throws Exception {
        addMedia("DCIM", "clip.mp4", 1, 11);
        addMedia("DCIM", "photo.jpg", 2, 11);
        // A text-only status from three years ago, with source 0 and an empty image path, stored
        // straight through StatusDao.
        StatusDao.getInstance(app).insertStatus(new Status(TimeUtils.getYearsAgoTodayInFbFormat(3), "08:00",
                "Look at http://pics.example/1", new ImageData(""), 0));
        TodayActivity today = openToday();
        StickyListHeadersListView list = (StickyListHeadersListView) today.findViewById(R.id.list);
        List<Status> rows = rows(today);

        // Positions follow the five dates, oldest first: 0 is the idle date four years ago, 1 the
        // text, 2 the photo, 3 the video and 4 today.
        View text = list.getAdapter().getView(1, null, list.getWrappedList());
        text.findViewById(R.id.share).performClick();
        // Share starts a chooser; the intent actually shared is wrapped in its EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Look at http://pics.example/1", shared.getStringExtra(Intent.EXTRA_TEXT));
        Spanned message = (Spanned) ((TextView) text.findViewById(R.id.message)).getText();
        // Clicking the first clickable span, the link made from the URL in the text, must start an
        // activity with that URL as data.
        message.getSpans(0, message.length(), ClickableSpan.class)[0].onClick(text);
        assertEquals("http://pics.example/1", shadowOf(app).getNextStartedActivity().getDataString());

        View photo = list.getAdapter().getView(2, null, list.getWrappedList());
        photo.findViewById(R.id.share).performClick();
        shared = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // A photo is shared as a stream whose URI ends with the file name.
        assertTrue(shared.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("photo.jpg"));

        View video = list.getAdapter().getView(3, null, list.getWrappedList());
        video.findViewById(R.id.share).performClick();
        shared = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("file://" + rows.get(3).getVideo(), shared.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        video.findViewById(R.id.play).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        // Play opens VideoActivity, passing the row's image path in the "image" extra. The next
        // line checks that the activity starts from that intent.
        assertEquals(rows.get(3).getImageData().getPath(), play.getStringExtra("image"));
        assertNotNull(Robolectric.buildActivity(VideoActivity.class, play).setup().get());
    }

    /**
     * Reads title:subtitle from each drawer row, joined by spaces. The result is compared as one
     * string.
     */
    private static String drawer(TodayActivity today) {
        ListView drawer = (ListView) today.findViewById(R.id.left_drawer);
        StringBuilder items = new StringBuilder();
        // Footer views are counted by the adapter, so they are subtracted to keep the contact and
        // rate buttons out of the text.
        for (int i = 0; i < drawer.getAdapter().getCount() - drawer.getFooterViewsCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            items.append(((TextView) row.findViewById(R.id.menu_title)).getText()).append(':')
                    .append(((TextView) row.findViewById(R.id.sub_menu_title)).getText()).append(' ');
        }
        return items.toString().trim();
    }

    @Test
    public void drawerListsTheSourcesAndItsFooterMailsAndRates() {
        ConfigManager.getInstance(app).setInstagramLogin(true);
        TodayActivity today = openToday();
        // Only Instagram was flagged as logged in, so it alone reads Connected.
        assertEquals("Facebook:Connect Instagram:Connected Twitter:Connect Google+:Connect Flickr:Connect "
                + "Dropbox:Connect OneDrive:Connect", drawer(today));
        today.findViewById(R.id.contact_us).performClick();
        assertEquals("mailto:feedback@today.example", shadowOf(app).getNextStartedActivity().getDataString());
        today.findViewById(R.id.rate_us).performClick();
        assertEquals("market://details?id=com.wellavio.today", shadowOf(app).getNextStartedActivity().getDataString());
        // Without an app store to take it, the tap is let go.
        shadowOf(app).checkActivities(true);
        // No assertion follows. The test passes only if this click does not throw once
        // unresolvable intents raise errors.
        today.findViewById(R.id.rate_us).performClick();
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void drawerInSimplifiedChineseOffersWeiboAndThePhoneAlone() {
        TodayActivity today = openToday();
        assertEquals("Weibo:Connect Phone gallery:Connected WeChat photos:Connected", drawer(today));
    }
}
