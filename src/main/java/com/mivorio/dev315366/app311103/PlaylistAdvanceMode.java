/*
 * Plain tag values; no behaviour is attached to either constant here.
 */
package com.mivorio.dev315366.app311103;

/** Why the playlist moves on: a user's skip, or the end of a track. */
public enum PlaylistAdvanceMode {
    MANUAL, AUTOMATIC
}
