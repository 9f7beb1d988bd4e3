/*
 * Links AudioService to the system's audio focus. The service requests and abandons focus through
 * this helper: on Android O and later with an AudioFocusRequest whose listener is this helper,
 * before that with the older calls that register the helper directly. Focus changes come back to
 * onAudioFocusChange, which acts on the service's player and playback state. pausedByLoss is the
 * only state it keeps: it records that a transient loss interrupted playback, so the next gain can
 * resume it.
 */
package com.MelroLio.EricThomasMotivationalApp;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks the AudioManager for audio focus for an AudioService and acts on focus changes: a loss
 * pauses, a duck lowers the volume, a regain restores it and resumes what a transient loss paused.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;
    private final AudioService service;
    /**
     * Set only by a transient loss that hits playing audio; every gain clears it.
     */
    private boolean pausedByLoss;

    public AudioFocusHelper(Context context, AudioService service) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.service = service;
    }

    public boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    public boolean requestFocus(int durationHint) {
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    public boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (service.player != null) {
                service.player.setVolume(1.0f);
            }
            if (pausedByLoss && service.isPaused()) {
                service.beginPlayback();
            }
            pausedByLoss = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            if (service.player != null) {
                service.player.setVolume(0.1f);
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // A permanent loss never resumes by itself. It also marks focus as gone, so the next
            // requestAudioFocus asks the system again.
            pausedByLoss = service.isPlaying() && focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                service.focusState = AudioService.FocusState.NO_FOCUS;
            }
            service.pause(true);
        }
    }
}
