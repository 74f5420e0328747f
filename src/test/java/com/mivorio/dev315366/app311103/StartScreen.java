/*
 * Parameterized Robolectric test that opens each chosen screen through ScreenHarness, presses
 * play, lets three seconds of main-looper time pass and then reports the screen. The report comes
 * from the title, the list rows read through the adapter, the track title and the current time,
 * printed to standard output, while the drawn decor view is saved as a PNG. It passes only when
 * the screen has at least one list row and the image is not empty.
 */
package com.mivorio.dev315366.app311103;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the screen named by -Dscreen (all eight when none is named) under
 * Robolectric with the station stand-in running, plays its first track, prints what the screen
 * shows and writes it to target/&lt;screen&gt;.png.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    /**
     * The order here is the order the screens are run and reported in.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Radio48763.class,
            Radio48764.class, Radio48765.class, Radio48766.class, Radio48767.class,
            Radio48768.class, Radio48769.class, Radio48770.class);

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Matches the class's simple name exactly; an empty value counts as no name and runs all
        // eight.
        String named = System.getProperty("screen");
        List<Object[]> screens = new ArrayList<>();
        for (Class<? extends Activity> screen : SCREENS) {
            if (named == null || named.isEmpty() || named.equals(screen.getSimpleName())) {
                // The first element is the name JUnit shows for the run through {0}; the second is
                // the class to start.
                screens.add(new Object[] {screen.getSimpleName(), screen});
            }
        }
        // A name that matches no screen fails while parameters are collected instead of running
        // nothing.
        if (screens.isEmpty()) {
            throw new IllegalArgumentException("No screen named " + named);
        }
        return screens;
    }

    private final String screen;
    private final Class<? extends Activity> type;

    public StartScreen(String screen, Class<? extends Activity> type) {
        this.screen = screen;
        this.type = type;
    }

    @Test
    public void start() throws Exception {
        Activity activity = ScreenHarness.startScreen(type);
        // The click is made on the returned activity and then settled with idle, as
        // ScreenHarness.click does.
        activity.findViewById(R.id.play).performClick();
        ScreenHarness.idle();
        // Three seconds of looper time let playback start and the time display update; the second
        // idle settles what that time set off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ScreenHarness.idle();

        StringBuilder shown = new StringBuilder();
        shown.append(screen).append(": ").append(activity.getTitle()).append('\n');
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // A list without an adapter counts as no rows, which fails the final assertion.
        int rows = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < rows; i++) {
            // Each row view is built anew with a null convertView and is never attached to the
            // list.
            shown.append("  row ").append(i).append(": ")
                    .append(texts(adapter.getView(i, null, list))).append('\n');
        }
        shown.append("  now playing: ").append(text(activity, R.id.track_title)).append('\n');
        shown.append("  time: ").append(text(activity, R.id.time_current)).append('\n');
        System.out.print(shown);

        File png = new File("target", screen + ".png");
        writePng(activity.getWindow().getDecorView(), png);
        System.out.println("  written to " + png.getPath());
        assertTrue(rows > 0 && png.length() > 0);
    }

    private static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A missing view or one that is not a TextView gives an empty string.
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    /**
     * Depth first, skipping empty texts: a row holding title "A", an empty label and subtitle "B"
     * gives "A | B".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder joined = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = texts(group.getChildAt(i));
                if (!child.isEmpty()) {
                    joined.append(joined.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return joined.toString();
    }

    private static void writePng(View root, File file) throws Exception {
        // The decor view may never have been laid out; it is then measured and laid out at the
        // display's size so the bitmap is not 0 by 0.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            int width = root.getResources().getDisplayMetrics().widthPixels;
            int height = root.getResources().getDisplayMetrics().heightPixels;
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        // Real pixels come out only because the class runs in Robolectric's NATIVE graphics mode.
        root.draw(new Canvas(bitmap));
        // target is relative to the working directory and made if absent.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
