package com.mivorio.dev315366.app311103;

/**
 * Enum describing which direction to slide
 *
 */
public enum SlideDirection {

    /**
     * AdManager.showBannerInView always passes NONE.
     */
    NONE,   // No sliding direction
    DOWN,   // Slide down
    UP      // Slide up
}
