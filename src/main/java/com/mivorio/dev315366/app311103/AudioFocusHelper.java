/*
 * Wraps AudioManager focus calls for AudioService. requestFocus asks for AUDIOFOCUS_GAIN on the
 * given stream and reports whether it was granted. The helper itself is the focus listener and
 * passes every change to AudioService.onAudioFocusChange.
 */
package com.mivorio.dev315366.app311103;

import android.content.Context;
import android.media.AudioManager;

/** Requests and abandons audio focus for AudioService and hands focus changes back to it. */
final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;
    private final AudioService service;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean requestFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandonFocus() {
        // The same listener object as in the request is passed, so this gives up the focus that
        // requestFocus took.
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        service.onAudioFocusChange(focusChange);
    }
}
