/*
 * Matches AsyncTask's cancel signature, so an AsyncTask subclass implements it without extra code.
 */
package com.mivorio.dev315366.app311103;

/**
 * A running track-info lookup, kept by a screen so it can cancel it.
 */
interface TrackInfoLoader {
    boolean cancel(boolean mayInterruptIfRunning);
}
