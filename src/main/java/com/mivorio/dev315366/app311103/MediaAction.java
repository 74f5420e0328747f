/*
 * Lists one action, seeking to a position, that can be checked for support.
 */
package com.mivorio.dev315366.app311103;

/** An action that the current source of an AudioPlayer may or may not support. */
enum MediaAction {
    SEEK_TO
}
