/*
 * Holds three static int arrays, for PlaylistStatus, PlaybackState and RepeatMode, each indexed by
 * a constant's ordinal and holding that constant's case number counted from 1. The arrays are
 * sized from values().length and filled once in the static block, so lookups follow ordinals
 * rather than fixed positions. Each store has its own try, so a constant absent at run time throws
 * NoSuchFieldError, is skipped, and its slot stays 0.
 */
package com.mivorio.dev315366.app311103;

final class EnumSwitchMaps
{
		static final int $SwitchMap$com$mivorio$dev315366$app311103$PlaylistStatus[] = new int[PlaylistStatus.values().length];
		static final int $SwitchMap$com$mivorio$dev315366$app311103$PlaybackState[];
		static final int $SwitchMap$com$mivorio$dev315366$app311103$RepeatMode[];
    static
    {
        try
        {
            // Example: if ERROR_SAVING were the enum's first constant, slot 0 would hold 1.
            $SwitchMap$com$mivorio$dev315366$app311103$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 0x1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$mivorio$dev315366$app311103$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 0x2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$mivorio$dev315366$app311103$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 0x3;
        }
        catch(NoSuchFieldError e) { }
        // Created here, just before its stores; the PlaylistStatus array comes from its field
        // initializer, which runs before this block.
        $SwitchMap$com$mivorio$dev315366$app311103$PlaybackState = new int[PlaybackState.values().length];
        try
        {
            $SwitchMap$com$mivorio$dev315366$app311103$PlaybackState[PlaybackState.Preparing.ordinal()] = 0x1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$mivorio$dev315366$app311103$PlaybackState[PlaybackState.Stopped.ordinal()] = 0x2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$mivorio$dev315366$app311103$PlaybackState[PlaybackState.Playing.ordinal()] = 0x3;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$mivorio$dev315366$app311103$PlaybackState[PlaybackState.Paused.ordinal()] = 0x4;
        }
        catch(NoSuchFieldError e) { }
        $SwitchMap$com$mivorio$dev315366$app311103$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$com$mivorio$dev315366$app311103$RepeatMode[RepeatMode.OFF.ordinal()] = 0x1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$mivorio$dev315366$app311103$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 0x2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$mivorio$dev315366$app311103$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 0x3;
        }
        catch(NoSuchFieldError e) { }
    }
}
