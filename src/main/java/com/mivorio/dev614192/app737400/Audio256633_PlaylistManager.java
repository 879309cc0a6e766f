/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome by broadcast. It keeps the last status both in a field and in
 * private shared preferences, so other components can query it through the static helpers.
 * onHandleIntent dispatches on the action. A load reads a file through a loader and checks its
 * age, an expand builds a new playlist from the current one plus four string-array resources and
 * can save afterwards, and a save writes the current playlist. The static currentPlaylist links
 * these steps. Cancel requests act at once in onStartCommand on the main thread, through volatile
 * fields the worker reads.
 */
package com.mivorio.dev614192.app737400;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio256633_PlaylistManager extends IntentService {

	/**
	 * Set only by a cancel request and never cleared here, so every later load or expand handled
	 * by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and must see the
	 * instance the worker is using right now.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static, so it outlives the service instance; successful loads and expands replace it, while
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the status last passed to setStatus; the status extra in each broadcast is
	 * read from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static final String EXTRA_STATUS = "com.mivorio.dev614192.app737400.PlaylistManager.extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614192.app737400.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_FILENAME = "com.mivorio.dev614192.app737400.PlaylistManager.extra.FILENAME";

	/**
	 * The four resource-id extras name string arrays used by expand; each is read with a default
	 * of 0 when absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614192.app737400.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614192.app737400.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614192.app737400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614192.app737400.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String ACTION_LOAD =
			"com.mivorio.dev614192.app737400.Audio256633.PlaylistManager.action.LOAD";

	private static final String ACTION_SAVE =
			"com.mivorio.dev614192.app737400.Audio256633.PlaylistManager.action.SAVE";

	private static final String ACTION_EXPAND =
			"com.mivorio.dev614192.app737400.Audio256633.PlaylistManager.action.EXPAND";

	private static final String ACTION_CANCEL =
			"com.mivorio.dev614192.app737400.Audio256633.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED =
			"com.mivorio.dev614192.app737400.Audio256633.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev614192.app737400.Audio256633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_PLAYLIST_EXPANDED =
			"com.mivorio.dev614192.app737400.Audio256633.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_PLAYLIST_SAVED =
			"com.mivorio.dev614192.app737400.Audio256633.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String ACTION_ERROR =
			"com.mivorio.dev614192.app737400.Audio256633.PlaylistManager.broadcast.ERROR";

	/**
	 * Maximum playlist age in milliseconds; values of 0 or less turn the age check off.
	 */
	static final String EXTRA_MAX_AGE = "com.mivorio.dev614192.app737400.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev614192.app737400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String SHARED_PREFS_FILE =
			"com.mivorio.dev614192.app737400.Audio256633.PlaylistManager";

	private static final String STATUS_PREF_KEY = "STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in int arithmetic.
	 */
	private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;

	public Audio256633_PlaylistManager() {
		super("Audio256633_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when it loaded and is fresh. Otherwise it sets STALE, NOT_FOUND or
	 * ERROR_LOADING and returns null. A cancelled loader leaves the status at LOADING. A
	 * maxAge of 0 or less disables the age check.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the age. Example: saved 25 h ago with the default max age gives age 90,000,000 >
				// 86,400,000, so STALE.
				long now = System.currentTimeMillis();
				loader.loadFile(this, filename);
				if (!(loader.isCancelled() || loader.isFailed())) {
					long age = now - loader.timestamp;
					// a saved time in the future also counts as stale
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {					
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;

	}

	/**
	 * Reads the status persisted by setStatus and falls back to UNKNOWN when the key is absent.
	 * Enum valueOf throws IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_PREF_KEY)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reports SAVED plus a saved broadcast on success. A null playlist, a null or empty filename,
	 * or an IOException all end in ERROR_SAVING and an error broadcast that carries the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Setting SAVING before the loader exists keeps onDestroy and cancel requests from
			// cancelling the loader during the write.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.saveFile(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				// Returning here skips the error status and broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is updated first, so a following broadcast carries this status. commit writes
	 * synchronously, so getStatus called right after sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences settings = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Call setStatus first, because the broadcast includes the current status name.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}

	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while a save is in progress, while an expander is cancelled
		// whenever it is pending or expanding.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isExpanding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename check, so a missing filename replaces it with
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// The result is discarded if this service was cancelled, if the loader was
					// cancelled, or if an expander left over from an earlier expand was cancelled.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							final Intent broadcastEvent = new Intent();
							broadcastEvent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
							if (playlist != null) {
								// currentPlaylist changes only on a successful load.
								currentPlaylist = playlist;
								broadcastEvent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastEvent);
							}
						}
						else {
							final Intent broadcastEvent = new Intent();
							broadcastEvent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist set, such as STALE or NOT_FOUND, so
							// receivers can tell why no playlist came back.
							broadcastEvent.putExtra(EXTRA_STATUS, status.name());
							broadcastEvent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastEvent);
						}							
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// The input is currentPlaylist, so a load or setCurrentPlaylist must come first;
				// without one the result is ERROR_EXPANDING with no playlist id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist output = null;
				final Playlist input = currentPlaylist;
				if (input != null) {
					final String playlistId = input.id;
					// All four ids must be supplied: 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs the flag set and a non-empty filename. A null filename passes this
					// check, but savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, input.id);
						return;
					} else if (input != null) {
						final Resources res = this.getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(input.id, input.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypesStr = res.getStringArray(trackTypesResId);
								expander.creator = input.creator;
								expander.info = input.info;
								expander.annotation = input.annotation;
								expander.image = input.image;
								// Folder and id joined by a slash; for example folder "music" and
								// id "42" give "music/42".
								expander.key = input.folder + "/" + input.id;
								expander.shuffleMode = input.shuffleMode;
								output = expander.expand(files, titles, descriptions, trackTypesStr).build();
							}
						}
					}
					// Cancellation is checked before output, so a cancelled expand reports
					// CANCELLED_EXPANDING even when a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (output != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (output != null) {
							final Intent broadcastEvent = new Intent();
							broadcastEvent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
							if (output != null) {
								// Replaced before the broadcast, so receivers calling
								// getCurrentPlaylist get the expanded playlist.
								currentPlaylist = output;
								broadcastEvent.putExtra(EXTRA_PLAYLIST_ID, output.id);
								sendBroadcast(broadcastEvent);
							}
						}
						// The status then moves from EXPANDED through SAVING to SAVED or
						// ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(output, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// As in onDestroy, a save in progress is left running.
				if (loader != null && status != PlaylistStatus.SAVING) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
