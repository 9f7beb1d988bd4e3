/*
 * Wraps one MediaPlayer and tracks its state itself, because the framework player fails when it is
 * called in the wrong state. prepare moves it to PREPARING. The wrapped prepared, completion and
 * error listeners update the state before passing each event to the listeners AudioService gave.
 * start, pause and release move it further. Start, pause, seek and the position queries check that
 * state first, and do nothing or answer -1 where the player cannot act.
 */
package com.MelroLio.EricThomasMotivationalApp;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The framework MediaPlayer with the state it is in, so that AudioService only calls what that
 * state allows.
 */
public class AudioPlayer {
    public enum PlayerCapability { SEEK_TO }

    private enum State { IDLE, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, ERROR, RELEASED }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * volatile so that a write from a listener callback is seen by any thread that reads it next.
     */
    private volatile State state = State.IDLE;

    AudioPlayer(AudioAttributes attributes, final MediaPlayer.OnPreparedListener preparedListener,
            final MediaPlayer.OnCompletionListener completionListener, final MediaPlayer.OnErrorListener errorListener) {
        mediaPlayer.setAudioAttributes(attributes);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                state = State.PREPARED;
                preparedListener.onPrepared(mp);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                state = State.COMPLETED;
                completionListener.onCompletion(mp);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                state = State.ERROR;
                return errorListener.onError(mp, what, extra);
            }
        });
    }

    /** Sets a url or file path and starts preparing it; the prepared listener is called when ready. */
    void prepare(String source) throws IOException {
        mediaPlayer.setDataSource(source);
        state = State.PREPARING;
        mediaPlayer.prepareAsync();
    }

    void prepare(AssetFileDescriptor descriptor) throws IOException {
        mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        // Once the player has its data source, the descriptor is closed here; the caller must not
        // use it afterwards.
        descriptor.close();
        state = State.PREPARING;
        mediaPlayer.prepareAsync();
    }

    public boolean supports(PlayerCapability capability) {
        // Every state from prepared to completed allows seeking, so this one capability doubles as
        // the test for a prepared player. IDLE, PREPARING, ERROR and RELEASED fail it.
        return state == State.PREPARED || state == State.STARTED || state == State.PAUSED || state == State.COMPLETED;
    }

    boolean isPrepared() {
        return supports(PlayerCapability.SEEK_TO);
    }

    boolean isPlaying() {
        return state == State.STARTED;
    }

    void start() {
        // Start is allowed from PREPARED, PAUSED and COMPLETED, and from STARTED again.
        if (isPrepared()) {
            mediaPlayer.start();
            state = State.STARTED;
        }
    }

    void pause() {
        if (state == State.STARTED) {
            mediaPlayer.pause();
            state = State.PAUSED;
        }
    }

    void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        mediaPlayer.setOnSeekCompleteListener(listener);
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            mediaPlayer.seekTo(millis);
        }
    }

    int getCurrentPosition() {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : -1;
    }

    void setVolume(float volume) {
        if (state != State.RELEASED) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    void release() {
        // The state is set first, so that a query or setVolume arriving during release already
        // sees RELEASED and leaves the freed player alone.
        state = State.RELEASED;
        mediaPlayer.release();
    }
}
