/*
 * Reacts to the playlist manager's broadcasts for the activity. A loaded or expanded playlist is
 * taken from Radio48767_PlaylistManager's static current playlist. It then gets repeat mode OFF
 * and the activity's playlist mode, is synced with the audio service and is shown in the list. A
 * failed load starts an expansion instead. The loaded path also saves the playlist and refreshes
 * the now-playing views, while the expanded path and an ERROR_EXPANDING error hide the refresh
 * progress indicator.
 */
package com.mivorio.dev315366.app311103;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio48767$PlaylistManagerReceiver extends BroadcastReceiver
{

    final Radio48767 activity;

    public Radio48767$PlaylistManagerReceiver(Radio48767 radio48767)
    {
        super();
        activity = radio48767;
    }

    /**
     * The activity registers this receiver in onStart for five actions; PLAYLIST_SAVED is among
     * them but changes nothing here.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if("com.mivorio.dev315366.app311103.Radio48767.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Evaluated against the old activity.playlist before it is replaced; when true, the
            // service is handed the new playlist again after syncPlaylistWithService.
            boolean syncWithService = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode repeatMode = Radio48767.getDefaultRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist newPlaylist = Radio48767_PlaylistManager.getCurrentPlaylist();
            // A null current playlist leaves the activity's playlist and list untouched.
            if(newPlaylist != null)
            {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                Radio48767.syncPlaylistWithService(activity, activity.playlist);
                Radio48767.refreshListView(activity, activity.getListView());
                // savePlaylist sets the playlist as the manager's current playlist again and
                // starts its SAVE action with the same file name.
                activity.savePlaylist();
                if(syncWithService)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }
                Radio48767.isSeekable();
                Radio48767.showsElapsedTime();
                activity.updateNowPlaying();
                // updateNowPlaying does not start blinking, so a service paused on this playlist
                // gets its blinking elapsed time back here.
                if(activity.audioService != null && activity.isPlayingThisPlaylist() && activity.audioService.getPlaybackState() == PlaybackState.Paused)
                    Radio48767.startTimeBlinking(activity);
                Radio48767.usesAudioCache();
            }
        } else
        if("com.mivorio.dev315366.app311103.Radio48767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // Nothing usable was loaded, so the playlist is rebuilt from the track resources;
            // expandPlaylist also shows the refresh progress.
            activity.expandPlaylist();
        } else
        if("com.mivorio.dev315366.app311103.Radio48767.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // Same steps as PLAYLIST_LOADED, except that nothing is saved here (the expand request
            // already passes SAVE_AFTER_EXPANDING) and the now-playing views are not refreshed.
            boolean syncWithService = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode repeatMode = Radio48767.getDefaultRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist newPlaylist = Radio48767_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null)
            {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                Radio48767.syncPlaylistWithService(activity, activity.playlist);
                Radio48767.refreshListView(activity, activity.getListView());
                if(syncWithService)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }
                Radio48767.usesAudioCache();
            }
            // Hidden even when no playlist came back, so the indicator does not keep spinning.
            activity.hideRefreshProgress();
        } else
        if(!"com.mivorio.dev315366.app311103.Radio48767.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev315366.app311103.Radio48767.PlaylistManager.broadcast.ERROR".equals(action))
        {
            // Only ERROR reads the status extra; valueOf throws when the text is not a
            // PlaylistStatus constant.
            String statusText = intent.getStringExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.STATUS");
            if(statusText != null)
            {
                PlaylistStatus errorStatus = PlaylistStatus.valueOf(statusText);
                switch(errorStatus)
                {
                // Only an expansion error clears the progress indicator; other statuses are
                // ignored.
                case ERROR_EXPANDING:
                    activity.hideRefreshProgress();
                    break;

                default:
                    break;
                }
            }
        }
    }
}
