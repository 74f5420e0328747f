package com.mivorio.dev315366.app311103;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SharedHelpersTest {

    /** Opens the About dialog the way every screen does in onCreateDialog(0). */
    public static class AboutScreen extends Activity {
        @Override
        protected Dialog onCreateDialog(int id) {
            return id == 0 ? DialogFactory.createDialog(this) : null;
        }
    }

    @Test
    public void aboutMenuItemOpensDialogZero() {
        AboutScreen screen = Robolectric.buildActivity(AboutScreen.class).setup().get();
        MenuBuilder menu = new MenuBuilder(screen);
        ThemeUtils.addMenuItems(null, menu);
        assertEquals(1, menu.size());

        assertTrue(ThemeUtils.handleMenuItem(screen, menu.getItem(0)));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof AlertDialog);
        assertTrue(about.isShowing());

        assertFalse(ThemeUtils.handleMenuItem(screen, menu.add("Other")));
    }

    @Test
    public void progressTrackerBlinksUntilStopped() {
        final int[] flips = new int[1];
        ProgressTracker tracker = new ProgressTracker(new Runnable() {
            @Override
            public void run() {
                flips[0]++;
            }
        });
        tracker.start();
        tracker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(4, flips[0]);

        tracker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(4, flips[0]);
    }

    @Test
    public void slidingPanelReadsItsDurationAttribute() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SlidingPanel panel = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "150").build());
        Field duration = SlidingPanel.class.getDeclaredField("duration");
        duration.setAccessible(true);
        assertEquals(150, duration.getInt(panel));
    }

    @Test
    public void adManagerRunsOnClosedWhenNoAdIsShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(AdManager.showBanner(activity));

        final boolean[] closed = new boolean[1];
        assertFalse(AdManager.showInterstitial2(activity, new Runnable() {
            @Override
            public void run() {
                closed[0] = true;
            }
        }));
        assertTrue(closed[0]);
    }
}
