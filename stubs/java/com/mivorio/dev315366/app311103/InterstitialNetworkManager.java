package com.mivorio.dev315366.app311103;

/**
 * Stand-in for the ad library's interstitial network rotation: there is no ad network, so no
 * interstitial helper is ever handed out.
 */
final class InterstitialNetworkManager {
    void reset() {
    }

    InterstitialHelperBase nextInterstitialHelper() {
        return null;
    }
}
