/*
 * Checks rules of the app's own code without any server: TimeUtils date parsing and day ranges,
 * StatusDao matching by month and day across years, StatusLogic waiting for every registered
 * source, and StatusesAdapter ordering and sections. Each test starts from reset singletons, so
 * StatusLogic has no sources left from an earlier test.
 */
package com.wellavio.today;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.wellavio.today.dao.StatusDao;
import com.wellavio.today.logic.IStatusesLogic;
import com.wellavio.today.logic.StatusLogic;
import com.wellavio.today.model.ImageData;
import com.wellavio.today.model.Status;
import com.wellavio.today.ui.StatusesAdapter;
import com.wellavio.today.util.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void timeUtilsDateFormsAndRanges() {
        assertArrayEquals(new String[]{"2016", "02", "29"}, TimeUtils.getYMD("2016-02-29"));
        // A date that does not exist and a date in another format both give null.
        assertNull(TimeUtils.getYMD("2015-02-29"));
        assertNull(TimeUtils.getYMD("12/15/2015"));
        assertNull(TimeUtils.fbFormatDateToUnixTimeRangeInMillis("nope"));

        // The range holds the first and last millisecond of the local day, checked by stepping one
        // millisecond past each end.
        long[] range = TimeUtils.fbFormatDateToUnixTimeRangeInMillis("2020-03-07");
        assertEquals("2020-03-06", TimeUtils.unixTimeToFbFormatDateTime(range[0] - 1)[0]);
        assertArrayEquals(new String[]{"2020-03-07", "00:00"}, TimeUtils.unixTimeToFbFormatDateTime(range[0]));
        assertArrayEquals(new String[]{"2020-03-07", "23:59"}, TimeUtils.unixTimeToFbFormatDateTime(range[1]));
        assertEquals("2020-03-08", TimeUtils.unixTimeToFbFormatDateTime(range[1] + 1)[0]);

        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Months are zero-based, as the DatePicker gives them; a missing February 29 becomes the 28th.
        assertEquals(year + "-01-05", TimeUtils.getTodayInFbFormat(0, 5));
        // Years back to the nearest earlier leap year under the divide-by-four rule: a remainder
        // of 3 gives 3, and a year divisible by four goes back 4 to the previous one.
        int leapBack = year % 4 == 0 ? 4 : year % 4;
        assertEquals((year - leapBack) + "-02-29", TimeUtils.getYearsAgoTodayInFbFormat(leapBack, 1, 29));
        // One year further back has no February 29, so the 28th is expected.
        assertEquals((year - leapBack - 1) + "-02-28", TimeUtils.getYearsAgoTodayInFbFormat(leapBack + 1, 1, 29));

        String today = TimeUtils.getTodayInFbFormat();
        // substring(4) drops the four-digit year, leaving -MM-dd.
        assertEquals((year - 3) + today.substring(4), TimeUtils.getYearsAgoTodayInFbFormat(3));
        assertArrayEquals(Arrays.copyOfRange(TimeUtils.getYMD(today), 1, 3), TimeUtils.getTodayMonthDay());
        assertTrue(TimeUtils.isSameDay(range[0], range[1]));
        assertFalse(TimeUtils.isSameDay(range[1], range[1] + 1));
    }

    private static Status photo(String date, String name, String path, int source) {
        return new Status(date, "10:00", name, new ImageData(path, 4, 3), source);
    }

    @Test
    public void statusDaoUpdatesAStoredStatusOfThatDayAndMatchesMonthAndDayInAnyYear() {
        StatusDao dao = StatusDao.getInstance(context);
        Status text = new Status("2020-03-07", "09:00", "hi", new ImageData(""), 0);
        // e.jpg on 2003-07-01 holds the text 03-07 across its year and month and must not match
        // March 7; d.jpg is on March 8.
        dao.insertStatusesIfNotExist(Arrays.asList(photo("2020-03-07", "a.jpg", "/a1", 11),
                photo("2020-03-07", "b.jpg", "/b", 11), photo("2019-03-07", "c.jpg", "/c", 12),
                photo("2019-03-08", "d.jpg", "/d", 1), photo("2018-03-07", "a.jpg", "/a0", 11),
                photo("2003-07-01", "e.jpg", "/e", 1), text));
        // Same date, name and source as the 2020 a.jpg but a new path, so the stored row takes
        // /a2; the identical text status is not added again.
        dao.insertStatusesIfNotExist(Arrays.asList(photo("2020-03-07", "a.jpg", "/a2", 11), text));
        List<String> paths = new ArrayList<>();
        for (Status s : dao.getStatusByDate("03", "07")) {
            paths.add(s.getImageData().getPath());
        }
        // The updated row is expected to keep its place, first, ahead of the other March 7
        // statuses.
        assertEquals(Arrays.asList("/a2", "/b", "/c", "/a0", ""), paths);

        assertTrue(dao.existStatus(12, 3, 7));
        assertFalse(dao.existStatus(12, 3, 8));
        // Though the source 0 text is on March 7, the string form with unpadded "3" and "7" is
        // expected to find nothing.
        assertFalse(dao.existStatus(0, "3", "7"));
        // Only d.jpg, of source 1, is on March 8.
        assertTrue(dao.existGalleryStatus("03", "08"));
        assertFalse(dao.existGalleryStatus("03", "09"));
    }

    /**
     * Keeps the callback it is given, so the test can report completion by hand and in any order.
     */
    private static class Source implements IStatusesLogic {
        private final int mSource;
        private RequestStatusesCallback mCallback;

        Source(int source) {
            mSource = source;
        }

        @Override
        public void requestStatuses(String[] dates, RequestStatusesCallback callback) {
            mCallback = callback;
        }

        @Override
        public int getStatusSource() {
            return mSource;
        }
    }

    @Test
    public void statusLogicCompletesOnceEveryRegisteredSourceReported() {
        StatusLogic logic = StatusLogic.getInstance(context);
        Source gallery = new Source(1);
        Source flickr = new Source(6);
        logic.registerStatusLogic(gallery);
        logic.registerStatusLogic(flickr);
        List<Integer> done = new ArrayList<>();
        logic.loadStatusByDate(new String[]{"2020-03-07"}, done::add);
        gallery.mCallback.onCompleted(1);
        assertTrue(done.isEmpty());
        Source dropbox = new Source(7);
        logic.registerStatusLogic(dropbox);
        // Source 7 was registered after the load began and is expected to be waited for too.
        flickr.mCallback.onCompleted(6);
        assertTrue(done.isEmpty());
        // Reported through the callback handed to source 6, so completion is matched by the source
        // number passed, not by the caller.
        flickr.mCallback.onCompleted(7);
        assertEquals(Arrays.asList(2), done);

        StatusDao.getInstance(context).insertStatus(photo("2019-03-07", "c.jpg", "/c.jpg", 1));
        StatusDao.getInstance(context).insertStatus(new Status("2018-03-07", "", "event", new ImageData(""), 3));
        List<Status> day = logic.getStatusByDate(new String[]{"2018-03-07", "2019-03-07", "2020-03-07"});
        // Expected four: the two stored statuses, then a source -1 entry for 2018-03-07, whose
        // only status is of source 3, and one for 2020-03-07, which has none.
        assertEquals(4, day.size());
        assertEquals(-1, day.get(2).getSource());
        assertEquals("2018-03-07", day.get(2).getDate());
        assertEquals("2020-03-07", day.get(3).getDate());
    }

    @Test
    public void adapterSortsByDateAndTimeWithHistoryEventsLastInOneSection() {
        List<Status> statuses = new ArrayList<>(Arrays.asList(
                new Status("2015-03-07", "", "old event", new ImageData(""), 3),
                new Status("2019-03-07", "18:00", "evening", new ImageData(""), 0),
                new Status("2014-03-07", "", "older event", new ImageData(""), 3),
                new Status("2019-03-07", "08:00", "morning", new ImageData(""), 0),
                Status.createIdle("2018-03-07")));
        // The idle status for 2018 carries an empty message, which is how it shows in the order
        // below.
        StatusesAdapter adapter = new StatusesAdapter(context, statuses);
        List<String> order = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            order.add(((Status) adapter.getItem(i)).getMessage());
        }
        // Timed statuses come sorted by date then time, and source 3 events come last, oldest
        // first.
        assertEquals(Arrays.asList("", "morning", "evening", "older event", "old event"), order);
        // Three sections: the two dated days, then one for all source 3 events, headed by the
        // oldest of their dates.
        assertArrayEquals(new Object[]{"2018-03-07", "2019-03-07", "2014-03-07"}, adapter.getSections());
        assertEquals(2, adapter.getHeaderId(4));
        assertEquals(1, adapter.getSectionForPosition(2));
        // A section past the end gives 3, the first row of the last section, and a negative one
        // gives row 0.
        assertEquals(3, adapter.getPositionForSection(7));
        assertEquals(0, adapter.getPositionForSection(-1));
    }
}
