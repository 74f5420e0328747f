/*
 * Drives one app screen at a time under Robolectric for tests. startScreen resets the shared
 * static state (the per-class service objects and the start id counter), installs the media info
 * and the AsyncTask executor, binds the AudioService it builds and then builds the screen. Every
 * later helper acts on that screen through the stored controller and ends with idle. idle ties the
 * pieces together: it runs due main-looper work, hands queued start-service intents to real
 * service objects and waits for counted background tasks, until one pass finds none of the three.
 * startScreen must come before any other helper, since screen() and service() read only what it
 * stored.
 */
package com.mivorio.dev315366.app311103;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.mivorio.dev315366.app311103.station.StationServer;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test support that does the host's part for every screen under Robolectric: the screen is
 * bound to the real AudioService, the intents the app starts services with are delivered to the
 * real services, ShadowMediaPlayer has media info for every source, and the station stand-in runs.
 * AsyncTasks run on real background threads that {@link #idle()} waits for. The other helpers act
 * on the screen it started, as a user would, and idle afterwards.
 */
public final class ScreenHarness {
    /** Every source plays for a minute and is prepared at once. */
    static final int TRACK_MILLIS = 60 * 1000;
    /**
     * Upper bound for one awaitBackground call; if tasks still run after 20 s it returns false, so
     * idle returns quietly rather than failing.
     */
    private static final long BACKGROUND_WAIT_MILLIS = 20000;

    /**
     * Tasks handed to background that have not finished yet; idle treats zero as quiet.
     */
    private static final AtomicInteger running = new AtomicInteger();
    /**
     * Daemon threads, so a task that never ends does not keep the JVM alive after the tests; the
     * cached pool makes a new thread whenever none is free.
     */
    private static final ExecutorService threads = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "screen-harness-background");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The count goes up before the task is queued, so idle cannot read zero between submission and
     * start; the finally lowers it even when the task throws.
     */
    private static final Executor background = task -> {
        running.incrementAndGet();
        threads.execute(() -> {
            try {
                task.run();
            } finally {
                running.decrementAndGet();
            }
        });
    };

    /**
     * One object per started-service class, reused for every later intent to that class, so a
     * service keeps its state between starts; IntentServices are never stored here.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Static and shared by every test in the JVM; each startScreen replaces it.
     */
    private static AudioService audioService;
    private static ActivityController<? extends Activity> controller;
    /**
     * Last start id given out; deliver raises it before each onStartCommand, so ids run 1, 2, 3
     * across all services of one screen.
     */
    private static int startId;

    private ScreenHarness() {
    }

    /** Starts the station stand-in, the real AudioService as bind target, then the screen. */
    public static <T extends Activity> T startScreen(Class<T> screen) {
        // Returns the server already running in this JVM if there is one, so calling it once per
        // screen is cheap.
        StationServer.ensureRunning();
        services.clear();
        startId = 0;
        // Robolectric's MediaInfo takes duration then preparation delay: every source lasts 60000
        // ms and is prepared with a delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Routes AsyncTask work through background, so running counts it and idle waits for it.
        ShadowPausedAsyncTask.overrideExecutor(background);
        Application app = RuntimeEnvironment.getApplication();
        // The service is created here rather than by the screen, so that service() and the screen
        // see the very same object.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class, audioService);
        // Any bindService call for this component name gets the binder of audioService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent(app, AudioService.class)));
        // setup runs the screen through create, start, postCreate, resume and making it visible.
        ActivityController<T> built = Robolectric.buildActivity(screen).setup();
        controller = built;
        // Lets the intents, posted work and tasks the screen started in those callbacks settle
        // before the test sees it.
        idle();
        return built.get();
    }

    /**
     * Until nothing is left: runs what is due on the main looper, delivers each started-service
     * intent to its real service and waits for the background tasks. The clock is not advanced.
     */
    public static void idle() {
        Application app = RuntimeEnvironment.getApplication();
        // Each pass begins on the looper, because delivered intents and finished tasks post new
        // work there (a task's onPostExecute, for one); a delivered intent restarts the pass, and
        // only once no intent is queued are the background tasks awaited.
        while (true) {
            // Runs only what is due now; delayed messages wait for advance.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
            } else if (!awaitBackground()) {
                return;
            }
        }
    }

    public static AudioService service() {
        return audioService;
    }

    public static ActivityController<? extends Activity> controller() {
        return controller;
    }

    public static void click(int id) {
        // The id must be on the screen; findViewById gives null otherwise and the click throws.
        screen().findViewById(id).performClick();
        idle();
    }

    public static void playRow(int row) {
        // row is the adapter position the list reports to its item click listener.
        shadowOf(screen().getListView()).performItemClick(row);
        idle();
    }

    public static void advance(long millis) {
        // Moves the paused main looper's clock forward by millis, running each message as it falls
        // due; idle then settles whatever those messages started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    public static void finishTrack() {
        // 61000 ms, one second past the length every source is given, so the end of any track
        // playing now has passed.
        advance(TRACK_MILLIS + 1000);
    }

    /** The visibilities the current time takes over the given number of half seconds. */
    public static Set<Integer> visibilities(int halfSeconds) {
        Set<Integer> seen = new HashSet<>();
        // Samples after each 500 ms step; e.g. halfSeconds 4 covers 2 s and a view that blinks
        // gives {VISIBLE, INVISIBLE}, a steady one a single value.
        for (int i = 0; i < halfSeconds; i++) {
            advance(500);
            seen.add(screen().findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }

    public static String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    public static boolean shown(int id) {
        return screen().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The play and pause buttons and the title follow the service. */
    public static void assertPlaying(boolean playing) {
        // Exactly one of play and pause is visible, chosen by playing; the title must also equal
        // the service's text.
        assertEquals(!playing, shown(R.id.play));
        assertEquals(playing, shown(R.id.pause));
        assertEquals(audioService.getNowPlayingText(), text(R.id.track_title));
    }

    public static MenuBuilder menu() {
        // Built anew on each call, so its items reflect the screen's state at that moment; it is
        // never displayed.
        MenuBuilder menu = new MenuBuilder(screen());
        screen().onCreateOptionsMenu(menu);
        return menu;
    }

    public static void select(int id) {
        // The item goes straight to the screen's handler without any menu being shown.
        screen().onOptionsItemSelected(menu().findItem(id));
        idle();
    }

    /**
     * Long-presses a row and picks the context menu item with the given title. The list is laid out
     * first, as its rows may otherwise wait for a frame.
     */
    public static void contextItem(int row, int title) {
        ListView list = screen().getListView();
        // Measured at its current size and laid out at its current bounds, so row views exist for
        // the visible rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // Children exist only for visible rows, so the child index is the row minus the first
        // visible position: with row 3 at the top, row 5 is child 2; the row must be on screen.
        assertTrue(list.getChildAt(row - list.getFirstVisiblePosition()).showContextMenu());
        // The context menu is shown as an AlertDialog, the latest dialog Robolectric saw.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Titles are compared as resolved strings, and the first item with that title is
            // clicked.
            if (screen().getString(title).equals(
                    ((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no context menu item " + screen().getString(title));
    }

    public static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The screen {@link #startScreen} started; every screen is a list screen. */
    private static SherlockListActivity screen() {
        // Throws ClassCastException for a screen that is not a SherlockListActivity.
        return (SherlockListActivity) controller.get();
    }

    @SuppressWarnings("unchecked")
    private static void deliver(Intent intent) {
        // An intent with no explicit component names no class to build, so it is dropped.
        if (intent.getComponent() == null) {
            return;
        }
        Class<?> type;
        try {
            type = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (IntentService.class.isAssignableFrom(type)) {
            // An IntentService handles its intent to the end (here, on the test thread) and stops.
            Robolectric.buildIntentService((Class<IntentService>) type, intent)
                    .create().handleIntent().destroy();
            return;
        }
        // A first intent creates and stores the service; later ones reuse it, as the system keeps
        // one running service per class.
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService((Class<Service>) type).create().get();
            services.put(type, service);
        }
        // Flags 0; the id counts across all services since the last startScreen.
        service.onStartCommand(intent, 0, ++startId);
    }

    /** Waits for the running background tasks; false when there were none. */
    private static boolean awaitBackground() {
        // Returning false at once when nothing runs is what lets idle end.
        if (running.get() == 0) {
            return false;
        }
        long deadline = System.currentTimeMillis() + BACKGROUND_WAIT_MILLIS;
        // Polls every 5 ms until the count is zero or the deadline passes.
        while (running.get() > 0 && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller; false makes idle stop.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return running.get() == 0;
    }
}
