/*
 * Owns a single StatefulMediaPlayer and drives it through one playlist, keeping playbackState,
 * audio focus, the notification and in-app broadcasts in step. Commands arrive through
 * onStartCommand or bound calls. play() builds a fresh player and prepares it asynchronously, and
 * then onPrepared, onCompletion or onError takes over. setPlaybackState is the one place that
 * starts or pauses the player, schedules the once-a-second position ticks and broadcasts the
 * state, so every transition should pass through it.
 */
package com.mivorio.dev614192.app737400;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of a playlist. Commands arrive as intents (onStartCommand), clients bind for the
 * queries, and every change is broadcast inside the app (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED, ERROR).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Prefix shared by every action, broadcast and extra name, keeping them unique to this app.
     */
    private static final String P = "com.mivorio.dev614192.app737400.";
    static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    static final String EXTRA_URL = P + "extra.URL";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * While playing, position broadcasts and onTrackProgress fire once per this interval.
     */
    private static final long POSITION_INTERVAL_MS = 1000L;

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** LOST must stay last: its ordinal (3) is the changeFocus code for giving focus up. */
    enum FocusState { GAINED, DUCKED, LOST_TRANSIENT, LOST }

    /** Requests (GAINED.ordinal()) or abandons (LOST.ordinal()) audio focus and follows its changes. */
    final class FocusHelper implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Runs when onCreate builds the helper, so the service context is ready for
         * getSystemService.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        boolean changeFocus(int target) {
            if (target == FocusState.GAINED.ordinal()) {
                return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                        == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
            // Any other target abandons focus; the result is true only when the system grants the
            // change.
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int change) {
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                // Captured before it is overwritten, so only a pause caused by a transient loss
                // resumes on regain; a user's pause stays paused.
                FocusState before = focusState;
                focusState = FocusState.GAINED;
                if (player != null) {
                    // Restores full volume after a duck.
                    player.setVolume(1f, 1f);
                }
                if (before == FocusState.LOST_TRANSIENT) {
                    resumePlayback();
                }
            } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                focusState = FocusState.DUCKED;
                if (player != null) {
                    player.setVolume(0.2f, 0.2f);
                }
            } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // Read before pausing, because pauseIfPlaying changes what isPlaying reports.
                boolean wasPlaying = isPlaying();
                pauseIfPlaying();
                // LOST_TRANSIENT only when this loss did the pausing; if nothing was playing, the
                // state is LOST and a later gain does not resume.
                focusState = wasPlaying ? FocusState.LOST_TRANSIENT : FocusState.LOST;
            } else if (change == AudioManager.AUDIOFOCUS_LOSS) {
                focusState = FocusState.LOST;
                // A permanent loss pauses without LOST_TRANSIENT, so a later gain leaves playback
                // paused.
                pauseIfPlaying();
            }
        }
    }

    /**
     * Fallback index for play intents that lack a valid TRACK_INDEX; it is also the track that
     * autoPlay starts.
     */
    int startIndex;
    protected PlaybackState playbackState = PlaybackState.Stopped;
    protected StatefulMediaPlayer player;
    protected FocusState focusState = FocusState.LOST;
    protected FocusHelper focusHelper;
    private Playlist playlist;
    private boolean autoPlay;
    private AudioItem currentItem;
    private String currentUrl;
    private int playerType;
    private String notificationText = "";
    /**
     * Set by setPlaybackState to the playing or paused code; it picks the notification icon.
     */
    private int stateCode;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The tick stops rescheduling itself once playback leaves Playing; setPlaybackState
            // posts it again on the next Playing.
            if (isPlaying()) {
                int position = getCurrentPosition();
                broadcastPosition(position);
                onTrackProgress(currentUrl, position);
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    public String getPlayAction() {
        return P + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return P + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return P + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return P + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return P + "audio.action.NEXT";
    }

    public String getSkipAction() {
        // Skip and next share one action string, as do rewind and previous.
        return getNextAction();
    }

    public String getRewindAction() {
        return getPreviousAction();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new FocusHelper();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A binding may also set the player type, which later STATE_CHANGED broadcasts carry.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pausePlayback(true);
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getSkipAction().equals(action)) {
                skipTrack();
            } else if (getPreviousAction().equals(action)) {
                previousTrack();
            } else if (getRewindAction().equals(action)) {
                rewindTrack();
            }
        }
        // START_NOT_STICKY: the system does not restart a killed service just to redeliver a
        // command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unlike endPlayback, no Stopped broadcast and no onPlaybackStopped hook fire here.
        releasePlayer();
        resetPlaybackState();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    /**
     * Plays the TRACK_INDEX item of the playlist (startIndex when TRACK_INDEX is missing or not a
     * valid index). A paused current track resumes, a playing one starts again from 0, and one
     * that is preparing goes on.
     */
    void startPlayback(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
        // An index the playlist rejects falls back to startIndex; if startIndex is rejected too,
        // the intent is ignored.
        if (playlist != null && !playlist.isValidIndex(index)) {
            index = startIndex;
        }
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The same index alone is not enough: the item there must still match currentItem by uri,
        // type and title, so an entry that was replaced starts fresh.
        boolean sameTrack = index == playlist.getCurrentIndex() && currentItem != null
                && AudioItem.isSameTrack(currentItem, playlist.itemAt(index));
        if (sameTrack && playbackState == PlaybackState.Paused) {
            resumePlayback();
        } else if (!sameTrack || playbackState == PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            playCurrent();
        } else if (playbackState == PlaybackState.Playing) {
            seekTo(0);
        }
    }

    /** Pauses a playing track; a paused one resumes when toggle is true. */
    void pausePlayback(boolean toggle) {
        // Only Playing can pause; Preparing and Stopped are left as they are.
        if (playbackState == PlaybackState.Playing) {
            setPlaybackState(PlaybackState.Paused);
            updateNotificationText(getString(R.string.audio_notification_paused));
            updateNotification();
            onPlaybackPaused();
        } else if (toggle && playbackState == PlaybackState.Paused) {
            resumePlayback();
        }
    }

    void pauseIfPlaying() {
        pausePlayback(false);
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            resumePlayback();
        }
    }

    /** Plays the URL extra on its own, outside the playlist. */
    void playUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        if (url != null) {
            // With a null item, play() hands the url straight to setDataSource, and onCompletion
            // stops instead of advancing the playlist.
            play(null, url);
        }
    }

    void stopPlayback() {
        // Already stopped means no second Stopped broadcast and no second onPlaybackStopped.
        if (playbackState != PlaybackState.Stopped) {
            endPlayback();
        }
    }

    private void endPlayback() {
        // Order: release the player and ticks, broadcast Stopped, give up focus, cancel the
        // notification, then call the hook.
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        resetPlaybackState();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        onPlaybackStopped();
    }

    void skipTrack() {
        // When next() returns false, the current track is left as it is.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
            playCurrent();
        }
    }

    void previousTrack() {
        // An empty playlist is ignored; otherwise the track at the new index is rebuilt, even if
        // it was already playing.
        if (playlist != null && playlist.size() > 0) {
            playlist.previous();
            playCurrent();
        }
    }

    /** Restarts the current track from its beginning. */
    void rewindTrack() {
        seekTo(0);
    }

    /** Gives up audio focus once playback has ended. */
    void resetPlaybackState() {
        // Skipped when focus is already LOST; the state changes only when the system grants the
        // abandon.
        if (focusState != FocusState.LOST && focusHelper != null
                && focusHelper.changeFocus(FocusState.LOST.ordinal())) {
            focusState = FocusState.LOST;
        }
    }

    int getPlayingStateCode() {
        return 3;
    }

    int getPausedStateCode() {
        return 2;
    }

    private void resumePlayback() {
        requestFocus();
        setPlaybackState(PlaybackState.Playing);
        updateNotificationText(getString(R.string.audio_notification_playing));
        updateNotification();
        onPlaybackResumed();
    }

    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        // A null current item is skipped, leaving the existing player and state in place.
        if (item != null) {
            play(item, item.uri);
        }
    }

    private void play(AudioItem item, String url) {
        // Always a fresh player: the old one and its ticks are released first, so at most one
        // player exists.
        releasePlayer();
        currentItem = item;
        currentUrl = url;
        requestFocus();
        player = new StatefulMediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item != null && item.isLocalAsset()) {
                // Assets open from the playlist's folder; for example, folder tracks and uri
                // intro.mp3 read assets/tracks/intro.mp3. The descriptor may close once
                // setDataSource has returned.
                try (AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + url)) {
                    player.setDataSource(afd);
                }
            } else {
                player.setDataSource(url);
            }
            // prepareAsync returns at once; onPrepared later moves Preparing to Playing, or
            // onError ends playback.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // A bad source ends playback with an ERROR broadcast and skips the TRACK_CHANGED
            // broadcast and the hook below.
            fail(e.getMessage());
            return;
        }
        // Preparing is set only after the source is accepted; for this state setPlaybackState only
        // broadcasts.
        setPlaybackState(PlaybackState.Preparing);
        broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        onTrackChanged(url);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // setPlaybackState starts the prepared player and begins the position ticks.
        setPlaybackState(PlaybackState.Playing);
        updateNotificationText(getString(R.string.audio_notification_playing));
        updateNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackCompleted();
        // AUTOMATIC advance plays the next track; a url played without an item, or a refused
        // advance, stops playback.
        if (currentItem != null && playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            playCurrent();
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("MediaPlayer error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String detail) {
        String message = getString(R.string.audio_error_playing, getNowPlayingText());
        // Ended first: the Stopped broadcast clears the title line, then the error message is put on it.
        endPlayback();
        // The detail follows the message after ": "; a null detail, as from an exception without a
        // message, leaves the message alone.
        broadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", detail != null ? message + ": " + detail : message));
    }

    private void requestFocus() {
        // No request while focus is already held; a refused request leaves focusState unchanged.
        if (focusState != FocusState.GAINED && focusHelper.changeFocus(FocusState.GAINED.ordinal())) {
            focusState = FocusState.GAINED;
        }
    }

    private void releasePlayer() {
        // Pending ticks are removed along with the player, so no tick reads a released player.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Moves the player into the state (start or pause), then broadcasts it. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        // Any pending tick is cancelled first, so repeated Playing transitions never stack two
        // tick chains.
        handler.removeCallbacks(positionUpdater);
        if (state == PlaybackState.Playing) {
            // Started only when the player allows START and is not already running.
            if (player != null && player.supports(StatefulMediaPlayer.Operation.START) && !player.isPlaying()) {
                player.start();
            }
            stateCode = getPlayingStateCode();
            handler.postDelayed(positionUpdater, POSITION_INTERVAL_MS);
        } else if (state == PlaybackState.Paused) {
            if (player != null && player.supports(StatefulMediaPlayer.Operation.PAUSE)) {
                player.pause();
            }
            stateCode = getPausedStateCode();
        }
        // Sent for every state, Preparing and Stopped included, with the current item, which is
        // null for a url played on its own.
        broadcast(new Intent(P + "broadcast.STATE_CHANGED")
                .putExtra(P + "extra.STATE", state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType)
                .putExtra(P + "extra.CURRENT_ITEM", currentItem));
    }

    void updateNotificationText(String text) {
        notificationText = text;
    }

    /** Shows the playback notification: the now-playing text over the notification text. */
    void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist from Android O on; creating an existing channel again does no harm, so
        // this runs on every update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(stateCode == getPausedStateCode() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(notificationText)
                .setOngoing(playbackState == PlaybackState.Playing)
                .build();
        manager.notify(NOTIFICATION_ID, notification);
    }

    public void seekTo(int position) {
        // Ignored until the player is prepared; the new position is broadcast at once instead of
        // waiting for the next tick.
        if (player != null && player.supports(StatefulMediaPlayer.Operation.SEEK_TO)) {
            player.seekTo(position);
            broadcastPosition(position);
        }
    }

    private void broadcastPosition(int position) {
        broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", position));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Limited to this package and tagged CATEGORY_DEFAULT, so only this app's receivers whose
        // filters accept that category get it.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    protected void onTrackProgress(String url, long position) {
    }

    protected void onTrackChanged(String newUrl) {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackResumed() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackCompleted() {
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // With autoPlay on, handing over a playlist starts its startIndex track at once.
        if (autoPlay && playlist != null && playlist.isValidIndex(startIndex)) {
            playlist.setCurrentIndex(startIndex);
            playCurrent();
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF and SEQUENTIAL are reported, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title (its URL when untitled), or "" when nothing was played. */
    public String getNowPlayingText() {
        if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        // An item with an empty title shows its url instead.
        return currentUrl != null ? currentUrl : "";
    }

    public boolean isPrepared() {
        // Prepared means the player accepts SEEK_TO, which getCurrentPosition and getDuration rely
        // on.
        return player != null && player.supports(StatefulMediaPlayer.Operation.SEEK_TO);
    }

    /** Position in ms, -1 when no track is prepared. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when no track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // True only for an item whose type resolved to STREAM; a url played without an item is
        // never a stream.
        return currentItem != null && currentItem.source != null && currentItem.source.isLiveStream();
    }
}
