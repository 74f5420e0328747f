package com.mivorio.dev315366.app311103;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.ViewGroup;

import java.util.Random;

/**
 * Centralized ad management class responsible for making sure we get ads at the right time despite the activity
 * lifecycles of this app.
 *
 */
public final class AdManager {

    private static final String TAG = "AdManager";

    /**
     * The activity whose lifecycle drives the interstitial; cleared only when that same activity
     * is destroyed.
     */
    private static Activity activity;
    private static boolean interstitialInitialized;
    /**
     * Counts not-ready results since the last network selection. It is reset only when a network
     * is selected, not when an ad is shown.
     */
    private static int notReadyCount;
    private static InterstitialHelperBase interstitialHelper;
    private static BannerManager bannerManager = new BannerManager();

    private static AdTimingManager adTimingManager = new AdTimingManager();
    private static InterstitialNetworkManager networkManager = new InterstitialNetworkManager();
    private static AdEventManager eventManager = new AdEventManager();

    static void resetManagers() {
        networkManager.reset();
        eventManager.reset();
        bannerManager.reset();
        adTimingManager.reset();
    }

    public static boolean showBanner(Activity activity) {
        boolean result = false;
        AdProvider adProvider = getBannerAd();
        if (adProvider != null) {
            result = adProvider.show(activity);
        }

        return result;
    }

    public static boolean showBannerInView(Activity activity, ViewGroup adHolderView) {
        BannerManager.prepareBanner();

        boolean result = false;
        BannerManager.prepareBanner();

        AdProvider adProvider = getBannerAd();
        if (adProvider != null) {
            result = adProvider.showInView(activity, adHolderView, SlideDirection.NONE);
        }

        return result;
    }

    private static AdProvider getBannerAd() {
        AdProvider adProvider = bannerManager.getCurrentAd();

        // The opportunity event is tracked on every call, even when no banner ad is available.
        Analytics.getInstance().trackEvent("Banner Ad Opportunity", "com.mivorio.dev315366.app311103", "User", null);

        return adProvider;
    }

    /**
     * Shows an interstitial if one is ready and enough time has passed since the last one.
     *
     * @param activity the currently active activity to show on
     * @param onClosed a runnable to get called once the showing of the ad has completed.
     * @return whether or not the ad was shown. If it was not, onClosed has already been run.
     */
    public static boolean showInterstitial(Activity activity, Runnable onClosed) {
        boolean adShown = false;

        // Lazily selects and initializes a network when none is ready.
        if (interstitialHelper == null || !interstitialInitialized) {
            Log.w(TAG, "showInterstitialAd called without any ad network selected, " +
                    "calling initializeInterstitial() to select one and initialize it...");
            initializeInterstitial(activity);
        }

        if (interstitialHelper != null && interstitialInitialized) {
            long expirationTime = activity.getSharedPreferences("com.mivorio.dev315366.app311103.interstitial",
                    Context.MODE_PRIVATE).getLong("interstitialAdExpiration", -1L);
            // A missing key yields -1, so the first show is never blocked by the time check.
            boolean enoughTimeHasPassedInSessionAndBetweenShows = System.currentTimeMillis() > expirationTime;
            if (enoughTimeHasPassedInSessionAndBetweenShows) {
                if (interstitialHelper.isReady()) {
                    // Allow the next interstitial only after ten minutes
                    SharedPreferences.Editor editor = activity.getSharedPreferences(
                            "com.mivorio.dev315366.app311103.interstitial", Context.MODE_PRIVATE).edit();
                    // 1000 * 60 * 10 = 600000 ms after the current time.
                    long nextExpirationTime = System.currentTimeMillis() + 1000L * 60 * 10;
                    editor.putLong("interstitialAdExpiration", nextExpirationTime);
                    editor.apply();

                    // Pick a random number of events (2 to 4) that must occur before the next ad
                    int eventCount = new Random().nextInt(3) + 2;
                    SharedPreferences.Editor eventEditor = activity.getSharedPreferences(
                            "com.mivorio.dev315366.app311103.interstitial", Context.MODE_PRIVATE).edit();
                    // nextInt(3) returns 0 to 2, so the stored count is 2 to 4.
                    eventEditor.putInt("interstitialAdEventCount", eventCount);
                    eventEditor.apply();

                    adShown = interstitialHelper.showInterstitial(activity, onClosed);
                    // The callback now belongs to the helper; clearing it keeps the fallback below
                    // from running it again.
                    onClosed = null;
                } else {
                    // Switch networks after four not-ready results in a row
                    notReadyCount++;
                    // The check is greater than 3, so the fourth not-ready result triggers a
                    // switch.
                    if (notReadyCount > 3) {
                        // Switching clears the initialized flag, so the next call initializes the
                        // new network before trying it.
                        Log.w(TAG, "Too many not readies in a row, switching to another ad network.");

                        // Try again, pick another network
                        selectNextInterstitialNetwork();
                    }
                }
            }
        }

        // Runs the callback whenever no ad was shown, for example when no network is ready or the
        // wait has not passed, so the caller can always continue.
        if (!adShown && onClosed != null) {
            onClosed.run();
        }

        return adShown;
    }

    /**
     * Selects a new interstitial ad network
     */
    static void selectNextInterstitialNetwork() {
        // A new network starts with a fresh not-ready count and must be initialized again before
        // use.
        notReadyCount = 0;
        interstitialInitialized = false;

        interstitialHelper = networkManager.nextInterstitialHelper();
    }

    static boolean isEnabled() {
        return true;
    }

    static void onActivityCreated(Activity activity) {
        AdManager.activity = activity;

        initializeInterstitial(activity);
    }

    static void onActivityStarted(Activity activity) {
        adTimingManager.onStart();
        bannerManager.onStart();

        // Re-initializes whenever a different activity starts, or the current one is not
        // initialized yet.
        if (activity != AdManager.activity || !interstitialInitialized) {
            AdManager.activity = activity;
            initializeInterstitial(activity);
        }

        if (activity != AdManager.activity && !interstitialInitialized) {
            AdManager.activity = activity;
            initializeInterstitial(activity);
        }

        // Lifecycle calls are forwarded only for the tracked activity, and only when the helper
        // base enables them.
        if (activity == AdManager.activity && interstitialHelper != null) {
            if (InterstitialHelperBase.lifecycleEnabled) {
                InterstitialHelperBase.onStart(activity);
            }
        }
    }

    static void onActivityResumed(Activity activity) {
        adTimingManager.onResume(activity);
        bannerManager.onResume(activity);

        if (activity == AdManager.activity && interstitialHelper != null) {
        }
    }

    static void onActivityPaused(Activity activity) {
        adTimingManager.onPause();
        bannerManager.onPause();

        if (activity == AdManager.activity && interstitialHelper != null) {
            InterstitialHelperBase.onPause(activity);
        }
    }

    static void onActivityStopped(Activity activity) {
        adTimingManager.onStop(activity);
        bannerManager.onStop(activity);

        if (activity == AdManager.activity && interstitialHelper != null) {
        }
    }

    static void onActivityDestroyed(Activity activity) {
        adTimingManager.onDestroy(activity);
        bannerManager.onDestroy(activity);

        // Only the tracked activity destroys the helper and clears the reference, so an older
        // activity being destroyed later does not affect the current one.
        if (activity == AdManager.activity) {
            if (interstitialHelper != null) {
                interstitialHelper.destroy(activity);
            }
            AdManager.activity = null;
        }
    }

    static void onActivitySaveInstanceState(Activity activity) {
        if (activity == AdManager.activity && interstitialHelper != null) {
        }
    }

    /**
     * Initializes the interstitial, selects the network appropriate for the type and sets the initialized flag.
     *
     * @param activity the activity context to initialize on
     */
    private static void initializeInterstitial(Activity activity) {
        boolean isTimeToInitialize;

        // Cleared first, so it stays false when no network exists or loading is not due yet.
        interstitialInitialized = false;

        if (interstitialHelper == null) {
            Log.w(TAG, "initializeInterstitial called without any ad network selected, " +
                    "calling selectNextInterstitialNetwork()...");
            selectNextInterstitialNetwork();
        }

        if (interstitialHelper != null) {
            SharedPreferences sp = activity.getSharedPreferences("com.mivorio.dev315366.app311103.interstitial",
                    Context.MODE_PRIVATE);
            // With the -1 default, timeRemaining is negative and loading starts at once.
            long expireAt = sp.getLong("interstitialAdExpiration", -1);

            long now = System.currentTimeMillis();
            long timeRemaining = expireAt - now;
            // Start loading an ad once the next allowed show is less than five minutes away
            isTimeToInitialize = timeRemaining < 1000 * 60 * 5;

            // After a show the expiration is set 10 minutes ahead, so remaining time drops below
            // 300000 ms and loading begins about 5 minutes later.
            if (isTimeToInitialize) {
                boolean result = interstitialHelper.initializeInterstitial(activity);

                // Only one retry is made, on the next network.
                if (!result) {
                    // Initializing failed, so pick another network and try once more
                    Log.w(TAG, "Initialize failed, calling selectNextInterstitialNetwork");
                    selectNextInterstitialNetwork();

                    if (interstitialHelper != null) {
                        result = interstitialHelper.initializeInterstitial(activity);
                    }
                }
                // Reflects the last attempt only; false if the retry network was null or also
                // failed.
                interstitialInitialized = result;
            }
        }
    }
}
