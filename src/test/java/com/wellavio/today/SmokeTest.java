package com.wellavio.today;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;

import com.wellavio.today.util.ConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import replacement.MediaStoreProvider;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void starts() throws Exception {
        MediaStoreProvider.install();
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM");
        dir.mkdirs();
        File a = new File(dir, "a.jpg"); a.createNewFile();
        File v = new File(dir, "v.mp4"); v.createNewFile();
        long yearAgo = System.currentTimeMillis() - 365L * 24 * 3600 * 1000;
        MediaStoreProvider.add(RuntimeEnvironment.getApplication().getContentResolver(), a, System.currentTimeMillis());
        MediaStoreProvider.add(RuntimeEnvironment.getApplication().getContentResolver(), v, yearAgo);
        ConfigManager.getInstance(RuntimeEnvironment.getApplication()).setIsThisVersionFirstRun(false);
        TodayActivity today = Robolectric.buildActivity(TodayActivity.class).setup().get();
        StickyListHeadersListView list = (StickyListHeadersListView) today.findViewById(R.id.list);
        TestSupport.waitFor("list", () -> list.getVisibility() == View.VISIBLE);
        ListAdapter ad = list.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            com.wellavio.today.model.Status s = (com.wellavio.today.model.Status) ad.getItem(i);
            System.out.println("ROW " + s.getDate() + " " + s.getTime() + " " + s.getSource() + " " + s.getImageData().getPath() + " " + s.getVideo());
        }
    }
}
