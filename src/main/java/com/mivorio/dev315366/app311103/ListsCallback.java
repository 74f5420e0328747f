package com.mivorio.dev315366.app311103;

import java.util.List;

/**
 * Receives both lists in a single call. The raw List types leave element types unchecked.
 */
public interface ListsCallback {
    public abstract void onListsReady(List artistsList, List albumArtistsList);
}
