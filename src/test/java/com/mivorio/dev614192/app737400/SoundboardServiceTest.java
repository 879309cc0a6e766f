/*
 * Builds a SoundboardService with a two-track playlist from PlayerTestSupport and calls it with
 * actions named from its soundboard prefix. It checks playing, paused and stopped state, position,
 * now-playing text and the notification. play, send, idle, PREPARE_MS and DURATION_MS come from
 * PlayerTestSupport. After each start the tests idle past PREPARE_MS so the track is prepared
 * before state is read.
 */
package com.mivorio.dev614192.app737400;

import static com.mivorio.dev614192.app737400.PlayerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** SoundboardService answers its eight actions. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String S = P + "soundboard.action.";
    private SoundboardService service;

    @Before
    public void setUp() {
        // A new service for each test, so no playback state carries over between tests.
        service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(playlist(2));
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted; the service is expected to have posted only this one.
        return shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void playRestartsAPlayingTrackFromZeroAndShowsItsNotification() {
        play(service, S + "PLAY", 1);
        idle(PREPARE_MS + 10);
        assertTrue(service.isPlaying());
        String playing = RuntimeEnvironment.getApplication().getString(R.string.audio_notification_playing);
        // The text is the track title followed by the playing string in parentheses.
        assertEquals("T1 (" + playing + ")", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("T1", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        idle(2000);
        assertEquals(2000, service.getCurrentPosition(), 50);
        // Sending PLAY for the track already playing restarts it from 0 instead of keeping the
        // 2000 ms reached.
        play(service, S + "PLAY", 1);
        idle(10);
        assertEquals(0, service.getCurrentPosition(), 50);
        assertTrue(service.isPlaying());
    }

    @Test
    public void pauseSkipRewindAndStop() {
        play(service, S + "PLAY", 0);
        idle(PREPARE_MS + 1000);
        send(service, S + "PAUSE");
        assertTrue(service.isPaused());
        // A second PAUSE while paused resumes playback.
        send(service, S + "PAUSE");
        assertTrue(service.isPlaying());

        // REWIND returns to 0 on the same track.
        send(service, S + "REWIND");
        idle(10);
        assertEquals(0, service.getCurrentPosition(), 50);
        assertEquals("T0", service.getNowPlayingText());

        send(service, S + "SKIP");
        // SKIP loads the next track, which needs its prepare time before it plays.
        idle(PREPARE_MS + 10);
        assertEquals("T1", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        send(service, S + "STOP");
        assertTrue(service.isStopped());
        // STOP also leaves the service's focus state at LOST.
        assertEquals(AudioService.FocusState.LOST, service.focusState);
    }

    @Test
    public void urlAndTheConditionalPauseAndPlay() {
        String url = "http://127.0.0.1/clip.mp3";
        // Registers media info for this URL so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(DURATION_MS, PREPARE_MS));
        // Does nothing while stopped: only a paused player is resumed.
        send(service, S + "PLAY_IF_PAUSED");
        assertTrue(service.isStopped());

        service.onStartCommand(new Intent(S + "URL").putExtra(P + "extra.URL", url), 0, 1);
        idle(PREPARE_MS + 10);
        assertTrue(service.isPlaying());
        assertEquals(url, service.getNowPlayingText());

        send(service, S + "PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());
        send(service, S + "PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());
        // Has no effect while already paused.
        send(service, S + "PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());
        send(service, S + "PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());

        // Running out the full duration ends a URL outside the playlist, with no next track to
        // move to.
        idle(DURATION_MS);
        assertTrue("a URL outside the playlist stops at its end", service.isStopped());
    }
}
