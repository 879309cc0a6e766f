/*
 * Runs AudioService on Robolectric's main looper with ShadowMediaPlayer as its player. Commands
 * reach the service through onStartCommand via PlayerTestSupport, and fake time is advanced with
 * idle so preparation (PREPARE_MS) and whole tracks (DURATION_MS) complete. Results are read back
 * from the recorded broadcasts and from fields the service leaves open to its package. Every test
 * starts with a fresh service holding the same three-track playlist, titled T0 to T2.
 */
package com.mivorio.dev614192.app737400;

import static com.mivorio.dev614192.app737400.PlayerTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/** The screens' commands make AudioService play, pause and move through a playlist. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private AudioService service;
    private Playlist list;

    @Before
    public void setUp() {
        service = Robolectric.buildService(AudioService.class).create().get();
        list = playlist(3);
        service.setPlaylist(list);
    }

    private void playAndPrepare(int index) {
        play(service, service.getPlayAction(), index);
        // PREPARE_MS + 10 lets the fake preparation finish with 10 ms to spare.
        idle(PREPARE_MS + 10);
    }

    @Test
    public void playBroadcastsPreparingThenPlayingWithTitleAndPosition() {
        playAndPrepare(1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        Intent state = broadcasts("STATE_CHANGED").get(1);
        assertEquals(0, state.getIntExtra(P + "extra.PLAYER_TYPE", -1));
        assertTrue(AudioItem.isSameTrack(list.itemAt(1), (AudioItem) state.getParcelableExtra(P + "extra.CURRENT_ITEM")));
        assertEquals("T1", broadcasts("NOW_PLAYING_TEXT_CHANGED").get(0).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals(1, broadcasts("TRACK_CHANGED").size());
        assertEquals(AudioService.PlaybackState.Playing, list.playbackState);
        assertTrue(service.isPrepared());
        assertTrue(service.player.isPlaying());
        assertEquals(DURATION_MS, service.getDuration());

        // After 2000 ms two position broadcasts exist, the last about 2000 within 50 ms; a seek is
        // broadcast with the new position within 10 ms.
        idle(2000);
        List<Intent> positions = broadcasts("POSITION_CHANGED");
        assertEquals(2, positions.size());
        assertEquals(2000, positions.get(1).getIntExtra(P + "extra.SEEK_POSITION", -1), 50);

        service.seekTo(4000);
        idle(10);
        assertEquals(4000, last(broadcasts("POSITION_CHANGED")).getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertEquals(4000, service.getCurrentPosition(), 50);
    }

    @Test
    public void nextAndPreviousMoveThroughTheListAndPlay() {
        playAndPrepare(0);
        // NEXT from index 0 plays 1; two PREVIOUS steps from 1 end at 2, so stepping back past the
        // first track wraps to the last.
        send(service, service.getNextAction());
        idle(PREPARE_MS + 10);
        assertEquals(1, list.getCurrentIndex());
        assertEquals("T1", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        send(service, service.getPreviousAction());
        send(service, service.getPreviousAction());
        idle(PREPARE_MS + 10);
        assertEquals(2, list.getCurrentIndex());
        assertEquals("T2", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void completionHonoursRepeatMode() {
        playAndPrepare(1);
        // With repeat OFF, T1 finishing moves to index 2; when T2 ends there is no wrap, the state
        // turns Stopped and the player is no longer prepared.
        idle(DURATION_MS);
        assertEquals("OFF: the next track plays", 2, list.getCurrentIndex());
        idle(PREPARE_MS + DURATION_MS);
        assertEquals("OFF: the last track ends playback", "Stopped", last(states()));
        assertFalse(service.isPrepared());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playAndPrepare(2);
        // ALL_TRACKS wraps from the last index to 0, and ONE_TRACK then replays index 0 when it
        // ends.
        idle(DURATION_MS + PREPARE_MS + 10);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(DURATION_MS + PREPARE_MS + 10);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void completionFollowsTheShuffledOrder() {
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // After shuffle, completion moves from position 0 to 1 and plays itemAt(1), so indexes and
        // itemAt follow the shuffled order.
        list.shuffle();
        playAndPrepare(0);
        idle(DURATION_MS + PREPARE_MS + 10);
        assertEquals(1, list.getCurrentIndex());
        assertEquals(list.itemAt(1).title, service.getNowPlayingText());
    }

    @Test
    public void failuresBroadcastErrorAndStop() {
        // setting url(0) as data source now throws, so PLAY goes straight to Stopped without
        // Preparing, and the error message names the track's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url(0)), new IOException("unreadable"));
        play(service, service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Stopped"), states());
        assertTrue(last(broadcasts("ERROR")).getStringExtra(P + "extra.ERROR_MESSAGE").contains("T0"));

        // A track nobody registered fails too, and so does an error during playback.
        Playlist unknown = new Playlist.PlaylistExpander("x", "X").expand(new String[] {"http://127.0.0.1/none.mp3"},
                new String[] {"None"}, new String[] {""}, new String[] {"download"}).build();
        // This list's URL was never registered with ShadowMediaPlayer, so it fails too.
        service.setPlaylist(unknown);
        play(service, service.getPlayAction(), 0);
        assertEquals(2, broadcasts("ERROR").size());
        assertTrue(service.isStopped());

        service.setPlaylist(list);
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION_MS, PREPARE_MS);
        // The scheduled error falls 500 ms into playback, inside the 600 ms idled below.
        info.scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(1)), info);
        playAndPrepare(1);
        assertTrue(service.isPlaying());
        idle(600);
        assertEquals(3, broadcasts("ERROR").size());
        assertTrue(service.isStopped());
    }

    /** What each command does in each state. */
    @Test
    public void stateRules() {
        // Stopped: pause, stop and seek do nothing.
        send(service, service.getPauseAction());
        send(service, service.getStopAction());
        service.seekTo(100);
        assertTrue(states().isEmpty());
        assertTrue(broadcasts("POSITION_CHANGED").isEmpty());
        // With nothing prepared the position reads -1.
        assertEquals(-1, service.getCurrentPosition());

        // Preparing: PLAY without a valid index (a fresh list's -1) plays startIndex; a second PLAY
        // of the same track does not prepare again; STOP stops.
        play(service, service.getPlayAction(), -1);
        play(service, service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing"), states());
        send(service, service.getStopAction());
        assertEquals("Stopped", last(states()));
        // Once stopped, the cancelled preparation does not resume after its time passes.
        idle(PREPARE_MS + 10);
        assertTrue(service.isStopped());

        // Playing: PLAY of the same track (a row's Restart) starts it again from 0; PAUSE pauses.
        playAndPrepare(0);
        idle(1000);
        play(service, service.getPlayAction(), 0);
        idle(10);
        // 10 ms after the restart the position is back near 0, and 990 ms more brings it to 1000
        // before the pause.
        assertEquals(0, service.getCurrentPosition(), 50);
        idle(990);
        send(service, service.getPauseAction());
        assertTrue(service.isPaused());
        assertFalse(service.player.isPlaying());

        // Paused: PAUSE toggles back; PLAY of the same track resumes where it was.
        send(service, service.getPauseAction());
        assertTrue(service.isPlaying());
        send(service, service.getPauseAction());
        play(service, service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(1000, service.getCurrentPosition(), 50);

        // PLAY of another track switches to it; STOP releases the player and gives up focus.
        play(service, service.getPlayAction(), 2);
        assertEquals("Preparing", last(states()));
        idle(PREPARE_MS + 10);
        assertEquals("T2", service.getNowPlayingText());
        // Focus is held while playing and given up by STOP.
        assertEquals(AudioService.FocusState.GAINED, service.focusState);
        send(service, service.getStopAction());
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        assertEquals(AudioService.FocusState.LOST, service.focusState);
    }

    @Test
    public void focusLossPausesAndATransientLossResumes() {
        playAndPrepare(0);
        // A transient loss pauses and a later gain resumes; a full loss pauses and a gain does not
        // resume.
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void autoPlayStartsTheStartIndexWhenAPlaylistIsSet() {
        service.setAutoPlay(true);
        // startIndex is set directly before setPlaylist, which starts playback because autoplay is
        // on.
        service.startIndex = 2;
        service.setPlaylist(list);
        idle(PREPARE_MS + 10);
        assertEquals("T2", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
