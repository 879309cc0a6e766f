/*
 * Gives the player tests fake media and a way to talk to a service directly. playlist registers
 * each URL with ShadowMediaPlayer so it prepares in PREPARE_MS and plays for DURATION_MS, and a
 * URL left unregistered fails when played. send and play call onStartCommand on the test thread,
 * idle advances the main looper's clock, and broadcasts and states read back everything recorded
 * since the test began.
 */
package com.mivorio.dev614192.app737400;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Shared by the player tests: registered media, a playlist of them, commands and broadcasts. */
final class PlayerTestSupport {
    /**
     * Package prefix shared by the service's actions, extras and broadcast names.
     */
    static final String P = "com.mivorio.dev614192.app737400.";
    static final int DURATION_MS = 5000;
    static final int PREPARE_MS = 100;

    /**
     * Only a key for the fake player, which matches it by URL, so no server listens on it.
     */
    static String url(int i) {
        return "http://127.0.0.1/track" + i + ".mp3";
    }

    /** Registers tracks 0..count-1 with the fake player and returns a playlist of them (titles T0, T1...). */
    static Playlist playlist(int count) {
        String[] files = new String[count], titles = new String[count], descriptions = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = url(i);
            titles[i] = "T" + i;
            descriptions[i] = "";
            types[i] = "download";
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new ShadowMediaPlayer.MediaInfo(DURATION_MS, PREPARE_MS));
        }
        return new Playlist.PlaylistExpander("list", "List").expand(files, titles, descriptions, types).build();
    }

    static void send(Service service, String action) {
        service.onStartCommand(new Intent(action), 0, 1);
    }

    static void play(Service service, String action, int index) {
        // TRACK_INDEX selects the track; the tests send -1 for a request without a valid index.
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
    }

    static void idle(long ms) {
        // idleFor runs every task falling due in the window and moves fake time forward, so timed
        // position updates and completions fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static List<Intent> broadcasts(String name) {
        // Recorded broadcasts are never cleared here, so counts keep growing through a test.
        List<Intent> result = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ((P + "broadcast." + name).equals(i.getAction())) {
                result.add(i);
            }
        }
        return result;
    }

    static List<String> states() {
        List<String> result = new ArrayList<>();
        for (Intent i : broadcasts("STATE_CHANGED")) {
            result.add(i.getStringExtra(P + "extra.STATE"));
        }
        return result;
    }

    static <T> T last(List<T> list) {
        // Returns null for an empty list rather than throwing.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
