/*
 * Opens two playlist screens through ScreenHost and works them as a user would, acting on the
 * AudioService and Playlist read from the activity's private fields. A click on the screen only
 * queues started-service intents, so drive hands those to the player and then idles the main
 * looper so that the player's broadcasts reach the screen. Views, the seek bar and the player's
 * state are checked after each step. The first test covers the controls of Audio256633. The second
 * writes a saved list an hour old, opens Audio256629 on it, and runs the manager's EXPAND by hand
 * for each refresh. Every source reports 9000 ms, which all the time and progress figures depend
 * on.
 */
package com.mivorio.dev614192.app737400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

/** Playback through the controls of Audio256633, and the saved list, then refresh, on Audio256629. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class ScreenPlaybackTest {
	/**
	 * Prefix of the manager's action and broadcast names. The expected actions are built by
	 * appending "broadcast.PLAYLIST_LOADED", "action.EXPAND" and similar to it.
	 */
	private static final String M = "com.mivorio.dev614192.app737400.Audio256629.PlaylistManager.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Created new in setUp and closed in tearDown, so each test starts with its own host and
	 * controller.
	 */
	private ScreenHost host;

	@Before
	public void setUp() throws Exception {
		host = new ScreenHost();
		// Every data source reports a 9000 ms duration and no prepare delay, so a track is ready
		// on the next idle. This is why the bar's max is 9000 and the total reads "0:09".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(9000, 0));
	}

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * Advances the paused main looper's clock by ms and runs every message due in that window,
	 * including the screen's periodic progress updates and blink ticks. idle(0) runs only what is
	 * already due.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Hands the commands the screen started to the bound player (the host's part), then lets the broadcasts arrive. */
	private void drive(AudioService player) {
		// Drains the whole queue of started services. Intents for other components, intents with
		// no action and intents whose action ends in ".START" are dropped. The rest reach the
		// player in queue order with start id 1.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			String a = i.getAction();
			if (i.getComponent().getClassName().equals(AudioService.class.getName()) && a != null && !a.endsWith(".START")) {
				player.onStartCommand(i, 0, 1);
			}
		}
		// The player's broadcasts are delivered on the main looper, so the screen sees them only
		// after this idle.
		idle(0);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static MenuItem menuItem(Activity a, int id) {
		return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	private static void select(Activity a, int id) {
		// performIdentifierAction returns false when no item with that id handles the call, so a
		// missing menu entry fails the test here.
		assertTrue(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
	}

	private static void assertPlaying(Activity a, boolean playing) {
		// The play and pause buttons take turns: exactly one of them is VISIBLE and the other
		// GONE.
		assertEquals(playing ? View.GONE : View.VISIBLE, a.findViewById(R.id.play).getVisibility());
		assertEquals(playing ? View.VISIBLE : View.GONE, a.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void rowTapPlaysAndTheControlsPauseResumeMoveSeekAndStop() throws Exception {
		Audio256633 a = host.open(Audio256633.class, 500);
		// The same player instance the screen bound, so the state checked below is the state the
		// screen shows.
		AudioService player = ReflectionHelpers.getField(a, "audioService");
		Playlist list = ReflectionHelpers.getField(a, "playlist");
		RecyclerView rows = (RecyclerView) a.findViewById(R.id.recycler);
		SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
		View time = a.findViewById(R.id.time_current);

		// the adapter's row click on Knock
		rows.findViewHolderForAdapterPosition(1).itemView.performClick();
		// Nothing plays until this forwards the command the row click queued.
		drive(player);
		assertTrue(player.isPlaying());
		assertTrue(list.isSameAs(player.getPlaylist()));
		assertEquals(1, player.getPlaylist().getCurrentIndex());
		assertEquals("Knock", player.getNowPlayingText());
		assertPlaying(a, true);
		assertEquals("Knock", text(a, R.id.track_title));
		assertEquals(9000, bar.getMax());
		assertEquals("0:09", text(a, R.id.time_total));
		idle(2000);
		// Checked within 100 ms, since the bar follows the player only at the screen's update
		// ticks.
		assertEquals(2000, bar.getProgress(), 100);
		assertEquals("0:02", text(a, R.id.time_current));
		idle(1000);
		assertEquals(3000, bar.getProgress(), 100);

		// pause: play shows, the current time blinks at each BlinkController tick
		a.findViewById(R.id.pause).performClick();
		drive(player);
		assertTrue(player.isPaused());
		assertPlaying(a, false);
		int paused = player.getCurrentPosition();
		int first = time.getVisibility();
		idle(500);
		int second = time.getVisibility();
		idle(500);
		// The time view changed after the first 500 ms and is back to its first state after the
		// second, so it toggles at each 500 ms step.
		assertTrue(first != second && time.getVisibility() == first);
		// While paused, both the player's position and the bar stay where the pause left them.
		assertEquals(paused, player.getCurrentPosition());
		assertEquals(paused, bar.getProgress());
		// leaving the screen stops the blinking, coming back starts it again
		host.controller.pause().stop();
		int left = time.getVisibility();
		idle(500);
		assertEquals(left, time.getVisibility());
		// idle(0) after resume runs whatever the resumed screen posts at once, before the blink is
		// timed again.
		host.controller.restart().resume();
		idle(0);
		first = time.getVisibility();
		idle(500);
		assertTrue(first != time.getVisibility());

		// play resumes the same track; the time stays shown
		a.findViewById(R.id.play).performClick();
		drive(player);
		assertTrue(player.isPlaying());
		assertEquals("Knock", player.getNowPlayingText());
		assertPlaying(a, true);
		assertEquals(View.VISIBLE, time.getVisibility());
		idle(1000);
		assertEquals(View.VISIBLE, time.getVisibility());
		// About 3000 ms at the pause plus the 1000 ms idled since play.
		assertEquals(4000, bar.getProgress(), 100);

		// a user drag of the bar seeks the service
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		drag.onProgressChanged(bar, 7000, true);
		drag.onStopTrackingTouch(bar);
		// No drive here: the seek reaches the player without a queued start intent, as the check
		// after idle(0) shows.
		idle(0);
		assertEquals(7000, player.getCurrentPosition(), 100);
		assertEquals("0:07", text(a, R.id.time_current));
		assertEquals(7000, bar.getProgress(), 100);

		// next and prev move the service through this list
		a.findViewById(R.id.next).performClick();
		drive(player);
		assertEquals(2, player.getPlaylist().getCurrentIndex());
		assertEquals("Applause", player.getNowPlayingText());
		assertEquals("Applause", text(a, R.id.track_title));
		assertTrue(player.isPlaying());
		a.findViewById(R.id.prev).performClick();
		// Two prev commands are queued before one drive and are forwarded in order, moving index 2
		// to 1 and then to 0.
		a.findViewById(R.id.prev).performClick();
		drive(player);
		assertEquals(0, player.getPlaylist().getCurrentIndex());
		assertEquals("Bell", text(a, R.id.track_title));
		assertTrue(player.isPlaying());
		// The track chosen by prev starts from zero.
		assertEquals(0, bar.getProgress(), 100);

		// the options menu's stop
		select(a, R.id.stop);
		drive(player);
		assertTrue(player.isStopped());
		assertPlaying(a, false);
		// After stop, the bar and the current time both return to zero.
		assertEquals(0, bar.getProgress());
		assertEquals("0:00", text(a, R.id.time_current));

		// a track that fails leaves its error on the title line
		ShadowMediaPlayer.addException(DataSource.toDataSource(list.uriOf(2)), new IOException("unreadable"));
		rows.findViewHolderForAdapterPosition(2).itemView.performClick();
		drive(player);
		assertTrue(player.isStopped());
		assertEquals(PlayerTestSupport.last(PlayerTestSupport.broadcasts("ERROR")).getStringExtra(PlayerTestSupport.P + "extra.ERROR_MESSAGE"),
				text(a, R.id.track_title));

		// another screen's list takes the player while this one is away: back here, Play shows
		rows.findViewHolderForAdapterPosition(0).itemView.performClick();
		drive(player);
		assertPlaying(a, true);
		// Kept because host.open below replaces host.controller with the second screen's
		// controller.
		ActivityController<? extends Activity> sound = host.controller;
		sound.pause().stop();
		Audio256636 evening = host.open(Audio256636.class, 1500);
		((RecyclerView) evening.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
		drive(player);
		// The one player now holds Audio256636's list, not this screen's. So after returning, this
		// screen must show Play even though the player is playing.
		assertTrue(player.isPlaying() && !list.isSameAs(player.getPlaylist()));
		sound.restart().resume();
		idle(0);
		assertPlaying(a, false);
	}

	@Test
	public void freshSavedListLoadsWithoutExpandingAndRefreshExpandsWithProgress() throws Exception {
		// the list as saved an hour ago, by the loader the manager uses
		String file = "Audio256629_playlist.json";
		// The key is set directly, as the manager's own loader would have it.
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("playlist_737400_614192_256629", "Morning Sounds");
		e.key = "Audio256629/playlist_737400_614192_256629";
		String[] titles = { "Chime", "Saved Song" };
		// Builds a two-row list, one asset and one download, with the titles also used as
		// descriptions, and saves it as JSON in the app's files directory.
		new Playlist.PlaylistLoader(e.expand(new String[] { "chime.wav", "http://media.invalid/audio/saved.mp3" }, titles,
				titles, new String[] { "asset", "download" }).build()).saveFile(app, file);
		File f = new File(app.getFilesDir(), file);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		// The saved timestamp is moved back 3600000 ms, one hour. The test expects a list that age
		// to load as it is, with no expansion.
		Files.write(f.toPath(), json.put("timestamp", System.currentTimeMillis() - 3600000L).toString().getBytes("UTF-8"));

		Audio256629 a = host.open(Audio256629.class, 3000);
		AudioService player = ReflectionHelpers.getField(a, "audioService");
		PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
		assertEquals(2, rows.getItemCount());
		assertEquals("Saved Song", rows.getItem(1).title);
		// Counts cover every broadcast sent since the test began: one load and no expansion so
		// far.
		assertEquals(1, count(M + "broadcast.PLAYLIST_LOADED"));
		assertEquals(0, count(M + "broadcast.PLAYLIST_EXPANDED"));
		MenuItem refresh = menuItem(a, R.id.refresh);
		assertFalse(refresh.isActionViewExpanded());
		// play on the fresh list plays its first track
		a.findViewById(R.id.play).performClick();
		drive(player);
		assertEquals("Chime", player.getNowPlayingText());

		// refresh: progress in the action bar while the manager expands, hidden when it is done
		select(a, R.id.refresh);
		idle(0);
		assertTrue(refresh.isActionViewExpanded());
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		assertTrue(refresh.getActionView().isShown());
		// The start queued by play was already drained by drive, so the next queued service is the
		// EXPAND that refresh sent.
		Intent expand = shadowOf(app).getNextStartedService();
		assertEquals(M + "action.EXPAND", expand.getAction());
		// onHandleIntent is called directly on the test thread, so the expansion is complete
		// before the next line. idle(0) then delivers its PLAYLIST_EXPANDED broadcast.
		Robolectric.buildIntentService(Audio256629_PlaylistManager.class, expand).create().get().onHandleIntent(expand);
		idle(0);
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(1, count(M + "broadcast.PLAYLIST_EXPANDED"));
		assertEquals(5, rows.getItemCount());
		String[] expanded = { "Chime", "Sunrise", "Dawn Radio", "Birdsong", "Morning Live" };
		for (int i = 0; i < expanded.length; i++) {
			assertEquals(expanded[i], rows.getItem(i).title);
		}
		// The expanded list is written back to the same file.
		assertTrue(new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("Sunrise"));
		// the reloaded list keeps the playing track current, and next moves on from it
		assertEquals(0, player.getPlaylist().getCurrentIndex());
		a.findViewById(R.id.next).performClick();
		drive(player);
		assertEquals("Sunrise", player.getNowPlayingText());

		// with shuffle on, a refresh brings the list shuffled, the playing track still its current row
		ReflectionHelpers.setStaticField(Playlist.class, "random", new java.util.Random(1));
		a.findViewById(R.id.indicator_shuffle).performClick();
		select(a, R.id.refresh);
		idle(0);
		// Other services started by the shuffle click are skipped until the EXPAND. An empty queue
		// would make expand null and throw here.
		do {
			expand = shadowOf(app).getNextStartedService();
		} while (!(M + "action.EXPAND").equals(expand.getAction()));
		Robolectric.buildIntentService(Audio256629_PlaylistManager.class, expand).create().get().onHandleIntent(expand);
		idle(0);
		Playlist shuffled = player.getPlaylist();
		assertEquals("Sunrise", shuffled.itemAt(shuffled.getCurrentIndex()).title);
		boolean reordered = false;
		for (int i = 0; i < expanded.length; i++) {
			// The list counts as reordered if any row's title differs from the unshuffled order.
			reordered |= !expanded[i].equals(rows.getItem(i).title);
		}
		assertTrue(reordered);
	}

	/**
	 * Counts the broadcasts with exactly this action among all those the application has recorded.
	 */
	private int count(String action) {
		int n = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			n += action.equals(i.getAction()) ? 1 : 0;
		}
		return n;
	}
}
