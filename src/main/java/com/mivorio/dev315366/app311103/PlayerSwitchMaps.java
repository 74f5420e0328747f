/*
 * Builds three tables, each indexed by an enum constant's ordinal, that map the listed
 * PlaylistStatus, PlaybackState and RepeatMode constants to case numbers counting from 1; unlisted
 * ordinals keep 0.
 */
package com.mivorio.dev315366.app311103;

/**
 * Ordinal lookup tables for switches on the playlist status, playback state
 * and repeat mode enums.
 */
final class PlayerSwitchMaps
{
	/**
	 * Sized from values().length so every ordinal is a valid index.
	 */
	static final int[] PLAYLIST_STATUS_SWITCH = new int[PlaylistStatus.values().length];
	static final int[] PLAYBACK_STATE_SWITCH;
	static final int[] REPEAT_MODE_SWITCH;

	static
	{
		// A constant missing from the enum at run time only leaves its slot at 0, instead of
		// failing class initialisation.
		try {
			PLAYLIST_STATUS_SWITCH[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			PLAYLIST_STATUS_SWITCH[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			PLAYLIST_STATUS_SWITCH[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}

		PLAYBACK_STATE_SWITCH = new int[PlaybackState.values().length];
		try {
			// For example, the slot at Preparing.ordinal() holds 1 and the one at Paused.ordinal()
			// holds 4.
			PLAYBACK_STATE_SWITCH[PlaybackState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			PLAYBACK_STATE_SWITCH[PlaybackState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			PLAYBACK_STATE_SWITCH[PlaybackState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			PLAYBACK_STATE_SWITCH[PlaybackState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}

		REPEAT_MODE_SWITCH = new int[RepeatMode.values().length];
		try {
			REPEAT_MODE_SWITCH[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			REPEAT_MODE_SWITCH[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			REPEAT_MODE_SWITCH[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
	}
	
}
