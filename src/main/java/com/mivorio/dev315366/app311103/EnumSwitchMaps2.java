/*
 * Holds three lookup tables, one each for PlaylistStatus, PlaybackState and RepeatMode. Each table
 * is indexed by a constant's ordinal and gives a small case number for that constant. The static
 * initializer fills them once, the first time the class is used.
 */
package com.mivorio.dev315366.app311103;

final class EnumSwitchMaps2 {
    /**
     * Each array is sized by its enum's constant count. A slot not assigned below stays 0, so a
     * PlaylistStatus other than the three error states maps to 0.
     */
    static final int[] $SwitchMap$com$mivorio$dev315366$app311103$PlaylistStatus = new int[PlaylistStatus.values().length];
    static final int[] $SwitchMap$com$mivorio$dev315366$app311103$PlaybackState;
    static final int[] $SwitchMap$com$mivorio$dev315366$app311103$RepeatMode;

    static {
        // Each assignment has its own try block. If a constant is missing from the enum at run
        // time, the NoSuchFieldError skips only that slot and the remaining slots are still
        // filled.
        try {
            $SwitchMap$com$mivorio$dev315366$app311103$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivorio$dev315366$app311103$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivorio$dev315366$app311103$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // Example: PlaybackState.Paused maps to 4 and Preparing to 1, wherever their ordinals fall
        // in the enum.
        $SwitchMap$com$mivorio$dev315366$app311103$PlaybackState = new int[PlaybackState.values().length];
        try {
            $SwitchMap$com$mivorio$dev315366$app311103$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivorio$dev315366$app311103$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivorio$dev315366$app311103$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivorio$dev315366$app311103$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$mivorio$dev315366$app311103$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$mivorio$dev315366$app311103$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivorio$dev315366$app311103$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivorio$dev315366$app311103$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
