/*
 * A single constant; nothing shown here varies by its value.
 */
package com.mivorio.dev315366.app311103;

/** How a playlist was filled. Stored only. */
public enum PlaylistFillMode {
    AUTOMATIC
}
