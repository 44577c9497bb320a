/*
 * Helpers the Robolectric tests use to reset process-wide state, run the main looper until
 * background work shows a result, and check that a list row draws a given photo. resetSingletons
 * runs before each test; waitFor is how the tests wait, and assertPhotoShown builds on it while
 * also moving the looper clock forward.
 */
package com.wellavio.today;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.wellavio.today.model.Status;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Shared by the tests: a fresh process's singletons, and waiting for background work.
 */
public final class TestSupport {
    /**
     * Package folders, given as paths under the compiled classes, whose singletons are cleared.
     */
    private static final String[] PACKAGES = {"com/wellavio/today", "com/umeng", "com/sina", "com/android/vending"};

    /**
     * Clears every singleton of the app and of the SDK stand-ins (a static field holding an
     * instance of its own class), and the Facebook SDK's active session and the context it keeps
     * its token cache in, as a new process would start.
     */
    public static void resetSingletons() throws Exception {
        // Private static fields, so they are set through reflection.
        for (String name : new String[]{"activeSession", "staticContext"}) {
            Field f = com.facebook.Session.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        ClassLoader loader = TestSupport.class.getClassLoader();
        for (String pkg : PACKAGES) {
            // Compiled classes are read from disk relative to the working directory, and a package
            // with no folder there is skipped.
            Path root = Paths.get("target/classes");
            if (!Files.isDirectory(root.resolve(pkg))) {
                continue;
            }
            List<Path> classes;
            try (Stream<Path> walk = Files.walk(root.resolve(pkg))) {
                // The walk is collected and closed before any class is loaded.
                classes = walk.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
            }
            for (Path p : classes) {
                String name = root.relativize(p).toString().replace(File.separatorChar, '.');
                // Drops the six-character .class suffix; nested classes keep their $ name, which
                // forName accepts, and initialize false keeps static initializers from running.
                Class<?> c = Class.forName(name.substring(0, name.length() - 6), false, loader);
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    // Only non-final static fields of the class's own type are cleared; final ones
                    // cannot be set and other statics stay as they are.
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && f.getType() == c) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
        }
    }

    /**
     * Runs the main looper until the condition holds; fails after ten seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs queued main-thread work each round, since background results are posted there.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so the last round still counts.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // Sleeps briefly so background threads can progress without a busy loop.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** A JPEG photo as wide as the screen, which the list's rows show at its own size. */
    public static byte[] photo(int height) {
        int width = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB bitmap compressed as JPEG at quality 90; the caller picks the height, so
        // the shown size can be checked.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Builds the Today list's row of this image address and waits until Picasso has set the bitmap
     * it loaded from there, which must be the photo's size. Picasso's dispatcher hands its results
     * on after a delay, so the clock moves on meanwhile.
     */
    public static void assertPhotoShown(TodayActivity today, String imagePath, byte[] photo) {
        StickyListHeadersListView list = (StickyListHeadersListView) today.findViewById(R.id.list);
        int position = 0;
        // Finds the row by image path, walking positions from 0.
        while (!imagePath.equals(((Status) list.getAdapter().getItem(position)).getImageData().getPath())) {
            position++;
        }
        // Builds the row view with the list's wrapped ListView as parent and takes its image view.
        ImageView image = list.getAdapter().getView(position, null, list.getWrappedList()).findViewById(R.id.image);
        waitFor("the photo", () -> {
            // Moves the looper clock 10 ms on each check, so Picasso's delayed results are
            // delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return image.getDrawable() instanceof BitmapDrawable;
        });
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        Bitmap given = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        // Sizes compared as WxH text, so a failure shows both.
        assertEquals(given.getWidth() + "x" + given.getHeight(), shown.getWidth() + "x" + shown.getHeight());
    }
}
