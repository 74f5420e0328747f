package com.mivorio.dev315366.app311103;

/**
 * Stand-in for the ad library's ad event counter: with no ad network it keeps nothing.
 */
final class AdEventManager {
    void reset() {
    }
}
