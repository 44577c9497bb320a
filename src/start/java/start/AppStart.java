/*
 * Runs the app headless in Robolectric and reports what each screen shows. start grants
 * permissions, installs MediaStoreProvider and fills it with the media files under -Dmedia, then
 * launches MainActivity through a launcher intent. mStack mirrors the activity back stack: settle
 * runs the main looper, pushes every in-app activity the app starts and pops those that finish, so
 * front is always the top activity. After launch, and after each tap named in -Dclicks, show
 * prints the front screen's visible text and saves a numbered PNG.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;

import com.wellavio.today.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import replacement.MediaStoreProvider;

/**
 * The start: runs the app in Robolectric as Android's launcher would. It fills the media store
 * stand-in from the photo and video files under the folder -Dmedia names (the phone's storage: each
 * file's folder is its album, its modification time its date taken), launches MainActivity, follows
 * each activity it starts to the one in front, and prints that screen's visible text and writes a
 * PNG of it. -Dclicks=Skip,Skip taps the views with those texts in turn, one screen after another.
 *
 * mvn -q test -Dtest=AppStart -Dmedia=/path/to/phone [-Dclicks=Skip,Skip] [-Dpng=target/start]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
    /**
     * The top of the stack is the front activity. The bottom one is never popped, so front always
     * has an activity to return.
     */
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before launch, so the app's permission checks pass from its
        // first screen onward.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Installed before fill adds rows to it and before MainActivity can query it.
        MediaStoreProvider.install();
        String media = System.getProperty("media");
        if (media != null) {
            fill(new File(media));
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, MainActivity.class));
        mStack.push(Robolectric.buildActivity(MainActivity.class, launcher).setup());
        settle();
        String png = System.getProperty("png", "target/start");
        // Pictures are numbered by step: png-0.png after launch, png-1.png after the first tap,
        // and so on.
        show(png + "-0.png");
        String clicks = System.getProperty("clicks", "");
        int n = 1;
        // An unset or empty -Dclicks means no taps. Each name is trimmed, so "Skip, Skip" works as
        // well as "Skip,Skip".
        for (String text : clicks.isEmpty() ? new String[0] : clicks.split(",")) {
            System.out.println("\n>> tap \"" + text + "\"");
            tap(front().getWindow().getDecorView(), text.trim());
            settle();
            show(png + "-" + n++ + ".png");
        }
    }

    private void fill(File dir) {
        // listFiles returns null for a path that is not a readable folder, which ends that branch
        // quietly.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                fill(f);
            } else if (f.getName().matches("(?i).*\\.(jpe?g|png|mp4|3gp|mkv|webm)")) {
                MediaStoreProvider.add(RuntimeEnvironment.getApplication().getContentResolver(), f, f.lastModified());
            }
        }
    }

    private Activity front() {
        return mStack.peek().get();
    }

    /** Runs the app for a while, bringing each activity it starts to the front. */
    private void settle() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // 150 steps of 20 ms move the device clock forward 3 s, and the sleeps take about 3 s of
        // real time as well.
        for (int i = 0; i < 150; i++) {
            // The device's clock moves on with the run, for the app's delayed messages.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // One started activity is taken per step; a second one started in the same step is
            // picked up on the next step.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                ComponentName c = next.getComponent();
                // Intents aimed at other apps, such as a browser, are reported but not followed.
                if (c == null || !c.getPackageName().equals(app.getPackageName())) {
                    System.out.println("(started outside the app: " + next + ")");
                } else {
                    // A front activity that has already finished is left for the pop loop below.
                    if (!front().isFinishing()) {
                        mStack.peek().pause().stop();
                    }
                    mStack.push(buildActivity(c.getClassName(), next));
                }
            }
            // Pops every finished activity above the bottom one and resumes the next one down,
            // unless that one has also finished, in which case the loop pops it too.
            while (mStack.size() > 1 && front().isFinishing()) {
                mStack.pop().pause().stop().destroy();
                if (!front().isFinishing()) {
                    mStack.peek().restart().start().resume();
                }
            }
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> buildActivity(String name, Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            // setup runs create, start, postCreate, resume and visible, so the new activity is in
            // front and drawn.
            return Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Prints the front screen's visible text and writes a PNG of it. */
    private void show(String png) throws Exception {
        Activity activity = front();
        View root = activity.getWindow().getDecorView();
        System.out.println("\n== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        for (String t : texts) {
            System.out.println(t);
        }
        // The bitmap has the decor view's laid-out size, which the w360dp-h640dp qualifiers set.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(png);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: " + file.getAbsolutePath() + ")");
    }

    private static boolean onScreen(View v) {
        // getGlobalVisibleRect returns false when no part of the view lies within its parents'
        // bounds, so views that are scrolled or clipped out count as unseen.
        return v.isShown() && v.getGlobalVisibleRect(new Rect());
    }

    private static void collect(View v, List<String> texts) {
        // A hidden view hides its whole subtree, so the walk stops here.
        if (!onScreen(v)) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), texts);
            }
        }
    }

    /** Taps the visible view showing the text, as a finger would: a list row or the button itself. */
    private static void tap(View root, String text) {
        View v = find(root, text);
        if (v == null) {
            System.out.println("(nothing shows \"" + text + "\")");
            return;
        }
        View child = v;
        // Walks up from the matched view. child is always the ancestor just below p, so when p is
        // a list, child is the row that holds the text.
        for (ViewParent p = v.getParent(); p instanceof View; child = (View) p, p = p.getParent()) {
            if (p instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p;
                int position = list.getPositionForView(child);
                // A row is clicked through its list, so the list's item-click listener runs rather
                // than a click on the row's own views.
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        // Otherwise the nearest clickable ancestor gets the click; if there is none, the topmost
        // View ancestor gets it.
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    private static View find(View v, String text) {
        if (!onScreen(v)) {
            return null;
        }
        // Matches the text or the content description, ignoring case. The first match in
        // depth-first order wins, with earlier children checked before later ones.
        if ((v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString()))
                || text.equalsIgnoreCase(String.valueOf(v.getContentDescription()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
