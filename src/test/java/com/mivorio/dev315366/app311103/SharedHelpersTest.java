/*
 * Three unit checks on shared helpers under Robolectric: SlidingPanel takes its duration from the
 * layout attribute, FileUtils returns the file's contents with no descriptor to it left open and
 * keeps a bare file name as it is, and AdManager, with no ad network, shows nothing yet still runs
 * the interstitial's closing callback.
 */
package com.mivorio.dev315366.app311103;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SharedHelpersTest {

    @Test
    public void slidingPanelReadsItsDurationAttribute() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SlidingPanel panel = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "150").build());
        // duration is private, so it is read by reflection; renaming the field breaks this test.
        Field duration = SlidingPanel.class.getDeclaredField("duration");
        duration.setAccessible(true);
        assertEquals(150, duration.getInt(panel));
    }

    @Test
    public void fileUtilsClosesTheFileItReadsAndKeepsAPathWithNoFolder() throws Exception {
        File list = File.createTempFile("list", ".m3u");
        list.deleteOnExit();
        Files.write(list.toPath(), "a.mp3".getBytes("UTF-8"));
        // 5 is the length of "a.mp3", so the stream holds the whole file.
        assertEquals(5, FileUtils.openFileStream(list.getPath(), 0).available());
        // /proc/self/fd holds one link per descriptor the process has open, so no link may resolve
        // to the list file; listFiles gives null where that folder does not exist.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getPath(), list.getCanonicalFile().equals(fd.getCanonicalFile()));
        }
        // A path with no folder is returned unchanged, whatever the list's own path.
        assertEquals("a.mp3", FileUtils.resolvePath("a.mp3", "list.m3u"));
    }

    @Test
    public void adManagerRunsOnClosedWhenNoAdIsShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(AdManager.showBanner(activity));

        // A one-slot array, since the anonymous Runnable cannot assign a local variable.
        final boolean[] closed = new boolean[1];
        assertFalse(AdManager.showInterstitial(activity, new Runnable() {
            @Override
            public void run() {
                closed[0] = true;
            }
        }));
        // Checked with no idle in between, so the callback must run before showInterstitial
        // returns.
        assertTrue(closed[0]);
    }
}
