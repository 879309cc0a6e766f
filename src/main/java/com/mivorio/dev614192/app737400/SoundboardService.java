/*
 * Runs sound-board audio as a service on a shared audio base class that supplies the player,
 * playback state and focus state. Commands arrive as intents, and onStartCommand matches each
 * action against the fixed soundboard action names to call the matching playback method. Once the
 * player is prepared, the state becomes Playing and the notification text is refreshed. The track
 * and playback callbacks here do nothing.
 */
package com.mivorio.dev614192.app737400;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

@SuppressWarnings("unused")
public class SoundboardService extends AudioService {
    /**
     * Each action getter returns the same string that onStartCommand tests, so intents built from
     * these names reach the matching branch.
     */
    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev614192.app737400.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev614192.app737400.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev614192.app737400.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev614192.app737400.soundboard.action.SKIP";
    }

    @Override
    protected final void onTrackProgress(String url, long position) {
    }

    /**
     * If the now-playing text is T, the notification becomes "T (" plus the localized playing
     * label plus ")".
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        updateNotificationText(getNowPlayingText() + " (" +
            getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    protected final void onTrackChanged(String newUrl) {

    }

    @Override
    protected final void onPlaybackStopped() {

    }

    @Override
    protected final void onPlaybackResumed() {

    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action that matches no branch, does nothing. URL, PAUSE_IF_PLAYING
        // and PLAY_IF_PAUSED have no getter in this class.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev614192.app737400.soundboard.action.PLAY".equals(action)) {
                startPlayback(intent);
            } else if ("com.mivorio.dev614192.app737400.soundboard.action.PAUSE".equals(action)) {
                pausePlayback(true);
            } else if ("com.mivorio.dev614192.app737400.soundboard.action.SKIP".equals(action)) {
                skipTrack();
            } else if ("com.mivorio.dev614192.app737400.soundboard.action.STOP".equals(action)) {
                stopPlayback();
            } else if ("com.mivorio.dev614192.app737400.soundboard.action.REWIND".equals(action)) {
                rewindTrack();
            } else if ("com.mivorio.dev614192.app737400.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev614192.app737400.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev614192.app737400.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        return START_NOT_STICKY; // Do not create new service if one has been closed by the OS to free resources
    }

    @Override
    final void startPlayback(Intent intent) {
        // Restart sound board tracks from beginning
        if (playbackState == PlaybackState.Playing && player != null && player.supports(StatefulMediaPlayer.Operation.SEEK_TO)) {
            player.seekTo(0);
        }

        super.startPlayback(intent);
    }

    @Override
    final void resetPlaybackState() {
        // Focus moves to LOST only when the helper reports that the change succeeded. With no
        // helper or a failed change, focusState stays as it was.
        if (focusState != FocusState.LOST) {
            if (focusHelper != null && focusHelper.changeFocus(FocusState.LOST.ordinal())) {
                focusState = FocusState.LOST;
            }
        }
    }

    /**
     * Fixed codes the base class asks for: 1 while playing and 2 while paused.
     */
    @Override
    final int getPlayingStateCode() {
        return 1;
    }

    @Override
    final int getPausedStateCode() {
        return 2;
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev614192.app737400.soundboard.action.REWIND";
    }
}
