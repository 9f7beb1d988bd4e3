/*
 * Plays soundboard clips by extending AudioService. onStartCommand maps each soundboard action
 * string to a playback method. An audio-becoming-noisy receiver, registered in onCreate and
 * removed in onDestroy, routes a pause back through onStartCommand. Audio focus uses a transient,
 * duck-capable request: on Android O and later it is built once as an AudioFocusRequest, and
 * before that the older overload is used, with focusState recording the outcome. Position saving,
 * source changes and play-state hooks are empty here.
 */
package com.MelroLio.EricThomasMotivationalApp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * buildFocusRequest builds this lazily and reuses it, so abandoning focus passes the same
     * request that was granted.
     */
    protected AudioFocusRequest focusRequest = null;

    /** Pauses playback when the audio output is about to become noisy */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.media.AUDIO_BECOMING_NOISY")) {
                // The pause goes through a direct call to onStartCommand, so it takes the same
                // PAUSE branch as an outside command.
                Intent pauseIntent = new Intent("com.MelroLio.EricThomasMotivationalApp.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    final void startPlayback(Intent intent) {
        // Restart from the beginning if a sound is already playing
        if (playbackState == PlaybackState.Playing && player != null && player.supports(AudioPlayer.PlayerCapability.SEEK_TO)) {
            // Players without SEEK_TO skip this step and go straight to the inherited start path.
            player.seekTo(0);
        }
        super.startPlayback(intent);
    }

    @Override
    protected final void onSourceChanged(String songTitleIn) {

    }

    @Override
    protected final void savePosition(String sourceIn, long positionIn) {

    }

    @Override
    final int getStreamType() {
        // The system stream is the main stream, and getFallbackStreamType gives the ring stream.
        return AudioManager.STREAM_SYSTEM;
    }

    @Override
    final int getFallbackStreamType() {
        return AudioManager.STREAM_RING;
    }

    @Override
    public final String getPlayAction() {
        return "com.MelroLio.EricThomasMotivationalApp.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.MelroLio.EricThomasMotivationalApp.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.MelroLio.EricThomasMotivationalApp.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.MelroLio.EricThomasMotivationalApp.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.MelroLio.EricThomasMotivationalApp.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest buildFocusRequest() {
        if (focusRequest == null) {
            // GAIN_TRANSIENT_MAY_DUCK asks for short focus that lets other audio keep playing at a
            // lower volume. Delayed gain is accepted, and with setWillPauseWhenDucked the system
            // reports ducking to focusHelper instead of lowering the volume itself.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(getAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(focusHelper).build();
        }
        return focusRequest;
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is requested only when it is not already FOCUSED and focusHelper exists.
            // focusState becomes FOCUSED only when the request succeeds; a refused request leaves
            // it unchanged.
            if (!(focusState == FocusState.FOCUSED || focusHelper == null || !focusHelper.requestFocus(buildFocusRequest()))) {
                focusState = FocusState.FOCUSED;
                return;
            }
        } else if (!(focusState == FocusState.FOCUSED || focusHelper == null || !focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))) {
            focusState = FocusState.FOCUSED;
        }
    }

    @Override
    final void regainAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is abandoned only if it is currently held and a helper exists, and focusState
            // drops to NO_FOCUS only when abandonFocus reports success.
            if (focusState == FocusState.FOCUSED && focusHelper != null && focusHelper.abandonFocus(buildFocusRequest())) {
                focusState = FocusState.NO_FOCUS;
                return;
            }
        } else if (focusState == FocusState.FOCUSED && focusHelper != null && focusHelper.abandonFocus()) {
            focusState = FocusState.NO_FOCUS;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Registers the receiver for audio-becoming-noisy broadcasts
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The receiver is registered on the application context, so onDestroy unregisters it
            // from that same context; any exception during registration is swallowed.
            this.getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
        } catch(Exception e) {
        }

    }

    /**
     * Unregisters the audio-becoming-noisy receiver
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Exceptions here are ignored, such as the one for unregistering a receiver that never
            // got registered.
            this.getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch(Exception e) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);

        // The notification title appends the playing label in brackets; for example, a title Clip
        // and label Playing give "Clip (Playing)".
        String title = getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
        updateNotification(title);
        beginPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        // Actions not listed below, including a null action, fall through to the return with no
        // effect.
        String action = intent.getAction();

        if ("com.MelroLio.EricThomasMotivationalApp.soundboard.action.PLAY".equals(action)) {
            startPlayback(intent);

        } else if ("com.MelroLio.EricThomasMotivationalApp.soundboard.action.PAUSE".equals(action)) {
            pause(true);

        } else if ("com.MelroLio.EricThomasMotivationalApp.soundboard.action.SKIP".equals(action)) {
            skip();

        } else if ("com.MelroLio.EricThomasMotivationalApp.soundboard.action.STOP".equals(action)) {
            stop();

        } else if ("com.MelroLio.EricThomasMotivationalApp.soundboard.action.REWIND".equals(action)) {
            rewind();

        } else if ("com.MelroLio.EricThomasMotivationalApp.soundboard.action.URL".equals(action)) {
            handleUrl(intent);

        } else if ("com.MelroLio.EricThomasMotivationalApp.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
            pauseIfPlaying();

        } else if ("com.MelroLio.EricThomasMotivationalApp.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
            playIfPaused(intent);

        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // commands are still pending.
        return START_NOT_STICKY;
    }

    @Override
    protected final void onPlayStarted() {

    }

    @Override
    protected final void onPlayPaused() {

    }

    @Override
    protected final void onPlayCompleted() {

    }

    @Override
    protected final void onPlayStopped() {

    }
}
