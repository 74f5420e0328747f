/*
 * Lookup tables that turn the ordinal of a PlaylistStatus, PlaybackState or RepeatMode constant
 * into a small case number for a switch. A table is indexed with constant.ordinal(), and a value
 * from 1 to 3 or 4 selects a case. Each array is sized to its enum's values(). A slot that is not
 * assigned stays 0, which matches no case.
 */
package com.mivorio.dev315366.app311103;

final class EnumSwitchMaps3 {
    /**
     * PlaylistStatus table: ERROR_SAVING maps to 1, ERROR_LOADING to 2 and ERROR_EXPANDING to 3,
     * and every other status stays 0.
     */
    static final int[] $SwitchMap$com$mivorio$dev315366$app311103$PlaylistStatus = new int[PlaylistStatus.values().length];
    static final int[] $SwitchMap$com$mivorio$dev315366$app311103$PlaybackState;
    static final int[] $SwitchMap$com$mivorio$dev315366$app311103$RepeatMode;

    static {
        // Each assignment has its own NoSuchFieldError catch, so if a constant is missing at run
        // time only its slot stays 0 and the other slots are still filled.
        try {
            $SwitchMap$com$mivorio$dev315366$app311103$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$mivorio$dev315366$app311103$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$mivorio$dev315366$app311103$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        // PlaybackState table: Preparing 1, Stopped 2, Playing 3, Paused 4. It is created in the
        // static block so that it is ready before these assignments.
        $SwitchMap$com$mivorio$dev315366$app311103$PlaybackState = new int[PlaybackState.values().length];
        try {
            $SwitchMap$com$mivorio$dev315366$app311103$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$mivorio$dev315366$app311103$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$mivorio$dev315366$app311103$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$mivorio$dev315366$app311103$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        // RepeatMode table: OFF 1, ONE_TRACK 2, ALL_TRACKS 3.
        $SwitchMap$com$mivorio$dev315366$app311103$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$mivorio$dev315366$app311103$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$mivorio$dev315366$app311103$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$mivorio$dev315366$app311103$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
