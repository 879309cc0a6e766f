/*
 * Tests, on the Audio256629 and Audio256633 screens, the shuffle and repeat indicators and
 * options, the row context menu, and sharing. setUp binds a real AudioService whose playlist the
 * tests read and change directly. The cache service is made unbindable, so rows start without
 * cache actions until a test sets an AudioCacheMap on the adapter. The helpers build a row's
 * context menu by hand, collect its group ids of 11 and above, and drain the started-service
 * queue. Each handler is then checked through the last service intent the screen started.
 */
package com.mivorio.dev614192.app737400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** Shuffle and repeat, the row menu groups 11..19 and share on the screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class ScreenMenusTest {
	/**
	 * Prefix for the app's intent actions, extras and preferences file name.
	 */
	private static final String P = "com.mivorio.dev614192.app737400.";
	private Application app;
	private AudioService player;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		player = bindServices();
	}

	/** A real AudioService for the screens; the cache service stays unbound. */
	static AudioService bindServices() {
		Application app = RuntimeEnvironment.getApplication();
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		// The exact intent, with the START action and no data, that the binder is registered for
		// below.
		Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, AudioService.class), player.onBind(bind));
		// Binding the cache service is refused, so the screens run without a cache store.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
		return player;
	}

	private <T extends Activity> T open(Class<T> cls) {
		T activity = Robolectric.buildActivity(cls).setup().get();
		// Runs the work the screen posted while starting, such as the service connection, before
		// the test looks at it.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private Intent lastStartedService() {
		Intent last = null;
		// Drains the whole queue, so earlier intents are discarded and the next call only sees
		// newer ones. Returns null when nothing was started.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			last = i;
		}
		return last;
	}

	private static View row(Activity a, int position) {
		// Only rows that have been laid out have a view holder; any other position fails here with
		// a NullPointerException.
		return ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	private static ContextMenu menu(Activity a, int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		// Fills the menu through the row's own context-menu code, as a long press would.
		row(a, position).createContextMenu(menu);
		return menu;
	}

	/** The row menu's groups 11..19, sorted. */
	private static List<Integer> entries(Activity a, int position) {
		List<Integer> ids = new ArrayList<Integer>();
		ContextMenu menu = menu(a, position);
		for (int i = 0; i < menu.size(); i++) {
			// Groups below 11, such as the share entry's group 4, are not counted.
			if (menu.getItem(i).getGroupId() >= 11) {
				ids.add(menu.getItem(i).getGroupId());
			}
		}
		Collections.sort(ids);
		return ids;
	}

	private static MenuItem entry(ContextMenu menu, int group) {
		// Has no bound: if the group is missing, getItem fails with an exception instead of
		// returning null.
		for (int i = 0;; i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
	}

	private String stored(String key) {
		return app.getSharedPreferences(P + "AudioActivity", 0).getString(key, null);
	}

	private void tap(Activity a, int id, String toast, String key, String mode) {
		// The click must both show the toast and store the new mode, under key, in the
		// AudioActivity preferences.
		a.findViewById(id).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertEquals(mode, stored(key));
	}

	@Test
	public void indicatorTapsAndMenuChoicesChangeAndStoreTheModes() {
		// Seeded before the first tap: the loop below already shuffles the list the service keeps.
		ReflectionHelpers.setStaticField(Playlist.class, "random", new Random(1));
		// Both screens share one preferences file, so the second screen starts from what the first
		// left: SEQUENTIAL and OFF. Three repeat taps go around the cycle from OFF back to OFF.
		for (Class<? extends Activity> cls : Arrays.asList(Audio256629.class, Audio256633.class)) {
			Activity a = open(cls);
			tap(a, R.id.indicator_shuffle, "Shuffle is on", "PLAYLIST_MODE", "SHUFFLE");
			tap(a, R.id.indicator_shuffle, "Shuffle is off", "PLAYLIST_MODE", "SEQUENTIAL");
			tap(a, R.id.indicator_repeat, "Repeating the current track", "REPEAT_MODE", "ONE_TRACK");
			tap(a, R.id.indicator_repeat, "Repeating all tracks", "REPEAT_MODE", "ALL_TRACKS");
			tap(a, R.id.indicator_repeat, "Repeat is off", "REPEAT_MODE", "OFF");
			// A RoboMenuItem carrying only the id is enough to reach the options handler's case.
			a.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
			assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
			a.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
			assertEquals("SEQUENTIAL", stored("PLAYLIST_MODE"));
		}
		// Audio256633 has its list at once: repeat choices apply and the menu checks the modes.
		Activity a = open(Audio256633.class);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		assertEquals("ALL_TRACKS", stored("REPEAT_MODE"));
		// The menu is rebuilt, and its check marks set, only once the posted invalidation runs on
		// the looper.
		a.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked() && menu.findItem(R.id.shuffle_mode_off).isChecked());

		// After shuffle the rows show the list's new order.
		a.findViewById(R.id.indicator_shuffle).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Playlist list = player.getPlaylist();
		// With the Random seeded to 1, Bell and Knock no longer lead the list after the shuffle.
		assertFalse("Bell".equals(list.itemAt(0).title) && "Knock".equals(list.itemAt(1).title));
		for (int i = 0; i < list.size(); i++) {
			assertEquals(list.itemAt(i).title, ((TextView) row(a, i).findViewById(R.id.row_title)).getText().toString());
		}
	}

	@Test
	public void rowMenuAddsEachEntryWhereTheRowStateAllowsAndReachesItsHandler() {
		Activity a = open(Audio256633.class);
		Playlist list = player.getPlaylist();
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
		// Rows: 0 Bell, 1 Knock (assets), 2 Applause (download), 3 Board Radio (stream).
		list.setCurrentIndex(0);
		// The playback state is set on the shared list, and the row menu reads it each time it is
		// built.
		list.playbackState = AudioService.PlaybackState.Playing;
		// The current row offers 15, 16, 17 and 18 while playing. When paused, it offers 14, 17
		// and 18 instead.
		assertEquals(Arrays.asList(15, 16, 17, 18), entries(a, 0));
		list.playbackState = AudioService.PlaybackState.Paused;
		assertEquals(Arrays.asList(14, 17, 18), entries(a, 0));
		assertEquals(Arrays.asList(14), entries(a, 1));
		assertEquals(Arrays.asList(14), entries(a, 2)); // no cache service
		AudioCacheMap cache = new AudioCacheMap();
		adapter.setCacheStore(cache);
		String uri = list.uriOf(2);
		// Once a cache store exists, a download row that is not cached offers 11 and 12 besides
		// 14.
		assertEquals(Arrays.asList(11, 12, 14), entries(a, 2));
		assertEquals(Arrays.asList(14), entries(a, 3)); // live stream
		cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
		// While downloading, the row offers 13 and 18 instead of 11 and 12. Once ready and
		// downloaded, it offers 18 and 19.
		assertEquals(Arrays.asList(13, 14, 18), entries(a, 2));
		cache.setStatus(uri, CacheItem.CacheStatus.READY);
		cache.setDownloaded(uri, true);
		assertEquals(Arrays.asList(14, 18, 19), entries(a, 2));

		// Each entry reaches a case of the handler (its default answers false).
		assertTrue(a.onContextItemSelected(entry(menu(a, 2), 19)));
		// Entry 19 starts the cache service with the DELETE action.
		assertEquals(P + "AudioCache.action.DELETE", lastStartedService().getAction());
		cache.setDownloaded(uri, false);
		// Built once and reused below for 11 and 12, while the row is not downloaded.
		ContextMenu m = menu(a, 2);
		assertTrue(a.onContextItemSelected(entry(m, 11)));
		// Entry 11 asks for the download with AUTOPLAY true; entry 12 below asks with AUTOPLAY
		// false.
		assertTrue(lastStartedService().getBooleanExtra(P + "extra.AUTOPLAY", false));
		// once that download is in the cache, the screen plays its row
		app.sendBroadcast(new Intent(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, uri).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true));
		shadowOf(Looper.getMainLooper()).idle();
		// The ALREADY_IN_CACHE broadcast with autoplay makes the screen start playback at the row
		// of that URI, 2.
		assertEquals(2, lastStartedService().getIntExtra(P + "extra.TRACK_INDEX", -1));
		list.setCurrentIndex(0);
		assertTrue(a.onContextItemSelected(entry(m, 12)));
		assertFalse(lastStartedService().getBooleanExtra(P + "extra.AUTOPLAY", true));
		cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
		assertEquals(Arrays.asList(14, 18), entries(a, 2)); // a queued download can't be cancelled
		cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
		assertTrue(a.onContextItemSelected(entry(menu(a, 2), 13)));
		assertTrue(a.onContextItemSelected(entry(menu(a, 2), 18)));

		assertTrue(a.onContextItemSelected(entry(menu(a, 0), 17)));
		// Entry 17 sends the service's stop action, entry 16 its pause action, and entries 15 and
		// 14 a play request with the row's TRACK_INDEX.
		assertEquals(player.getStopAction(), lastStartedService().getAction());
		list.playbackState = AudioService.PlaybackState.Playing;
		assertTrue(a.onContextItemSelected(entry(menu(a, 0), 16)));
		assertEquals(player.getPauseAction(), lastStartedService().getAction());
		assertTrue(a.onContextItemSelected(entry(menu(a, 0), 15)));
		assertEquals(0, lastStartedService().getIntExtra(P + "extra.TRACK_INDEX", -1));
		assertTrue(a.onContextItemSelected(entry(menu(a, 1), 14)));
		assertEquals(1, lastStartedService().getIntExtra(P + "extra.TRACK_INDEX", -1));

		// A tap plays its row; a long press shows the row menu, whose entry reaches the screen.
		row(a, 3).performClick();
		assertEquals(3, lastStartedService().getIntExtra(P + "extra.TRACK_INDEX", -1));
		assertTrue(row(a, 1).performLongClick());
		shadowOf(Looper.getMainLooper()).idle();
		// The long press shows the row menu as an AlertDialog list whose last entry is "Play".
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		int last = entries.getAdapter().getCount() - 1;
		assertEquals("Play", entries.getAdapter().getItem(last).toString());
		shadowOf(entries).performItemClick(last);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, lastStartedService().getIntExtra(P + "extra.TRACK_INDEX", -1));
	}

	@Test
	public void shareSendsListeningToText() {
		Activity a = open(Audio256633.class);
		// The share option starts an ACTION_SEND intent with plain text.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		List<String> labels = Arrays.asList(a.getResources().getStringArray(R.array.track_labels));
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		// 13 is the length of "Listening to ", so the rest must be one of the track_labels
		// strings.
		assertTrue(text, text.startsWith("Listening to ") && labels.contains(text.substring(13)));
		// The row menu's share names the track.
		assertTrue(a.onContextItemSelected(entry(menu(a, 0), 4)));
		sent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// Row 0 is Bell, so the row's share names that title instead of a label.
		assertEquals("Listening to Bell", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
