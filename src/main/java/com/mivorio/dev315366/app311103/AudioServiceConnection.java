package com.mivorio.dev315366.app311103;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Links the activity to the playback service and reconciles the two playlists.
 */
final class AudioServiceConnection implements ServiceConnection {
    final Radio48766 radio;

    AudioServiceConnection(Radio48766 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
        // The binder must be a ServiceBinder, or the cast throws ClassCastException.
        radio.audioService = (AudioService) ((ServiceBinder) rawBinder).getService();

        radio.serviceBound = true;
        Radio48766.access$3700();
        radio.updateNowPlaying();

        // Only a paused service that is playing this activity's playlist triggers access$6300.
        if ((radio.audioService != null) && radio.isPlayingThisPlaylist() && radio.audioService.getState() == PlaybackState.Paused) {
            Radio48766.access$6300(radio);
        }

        if ((radio.playlist != null) && (radio.audioService != null)) {
            Playlist servicePlaylist = radio.audioService.getPlaylist();

            // A service with no playlist or an empty one is given this activity's playlist.
            if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refreshPlaylist();
                radio.audioService.setClient(Radio48766.access$4400());
            } else if (radio.playlist.isEquivalentTo(servicePlaylist)) {
                radio.playlist = servicePlaylist;
                radio.audioService.refreshPlaylist();
                radio.audioService.setClient(Radio48766.access$4400());
                Radio48766.access$4400();

                PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }

            Radio48766.access$4400();
            // pendingPlaylistSync is not cleared here.
            if (radio.pendingPlaylistSync) {
                Radio48766.access$6900(radio);
                Radio48766.access$7000(radio);
            }
        }
    }

    /**
     * Only the bound flag is cleared. The audioService reference is kept.
     */
    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
        radio.serviceBound = false;
    }
}
