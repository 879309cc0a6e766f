/*
 * Runs playlist work one intent at a time on the IntentService worker thread: loading a playlist
 * file and rejecting it when too old, expanding the current playlist from parallel string-array
 * resources, and saving it. Each outcome is sent as a broadcast. The loaded or expanded playlist
 * lives in a static field, so an expand or save only has something to work on after a load or
 * setPlaylist. Status is kept both in a field and in shared preferences, so the static query
 * methods can read it from any context. A cancel intent arrives in onStartCommand on the main
 * thread and sets volatile flags that the worker checks after each long step.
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

/**
 * An {@link android.app.IntentService} that loads, expands and saves the playlist.
 * 
 * Results are reported by broadcast, e.g. PLAYLIST_LOADED when the playlist has been loaded and PLAYLIST_NOT_LOADED when not loaded
 */
public class Audio256636_PlaylistManager extends IntentService {

	// Intent actions
	private static final String ACTION_LOAD = "com.mivorio.dev614192.app737400.Audio256636.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev614192.app737400.Audio256636.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev614192.app737400.Audio256636.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev614192.app737400.Audio256636.PlaylistManager.action.CANCEL";

	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev614192.app737400.Audio256636.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev614192.app737400.Audio256636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev614192.app737400.Audio256636.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev614192.app737400.Audio256636.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev614192.app737400.Audio256636.PlaylistManager.broadcast.ERROR";

	// Intent extra keys
	private static final String EXTRA_FILENAME = "com.mivorio.dev614192.app737400.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614192.app737400.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614192.app737400.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614192.app737400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614192.app737400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614192.app737400.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614192.app737400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614192.app737400.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev614192.app737400.PlaylistManager.extra.STATUS";

	/**
	 * 24 × 60 × 60 × 1000 = 86400000 ms. Used when a load intent carries no max-age extra.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 1 day

	/** Holds preference key names */
	private static class PreferenceKeys {
		static final String NAME = "com.mivorio.dev614192.app737400.Audio256636.PlaylistManager";
		static final String STATUS = "STATUS";
	}

	// Playlist currently in use
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent replaces it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/** True if load or expand have been cancelled */
	private volatile boolean cancelled = false;

	/**
	 * In-memory copy of the last status passed to setStatus. Broadcasts read their EXTRA_STATUS
	 * from this field, not from preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio256636_PlaylistManager() {
		super("Audio256636_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored string that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PreferenceKeys.NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PreferenceKeys.STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PreferenceKeys.STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static void setPlaylist(Playlist playlist) {
		Audio256636_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getPlaylist() {
		return Audio256636_PlaylistManager.currentPlaylist;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		// EXPANDING counts as loading here and also as saving in isSaving, so both queries are
		// true during an expand.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Uses commit rather than apply, so the write is synchronous and a getStatus call made right
	 * after returns the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PreferenceKeys.NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PreferenceKeys.STATUS, status.name());
				
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// onStartCommand runs before the intent is queued, so a cancel takes effect while an
		// earlier intent is still running on the worker thread. The loader is left alone during
		// SAVING so that a save in progress still completes.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;

			if (playlistLoader != null && status != PlaylistStatus.SAVING) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			// stopSelf without a start id stops the service even with intents still queued, which
			// leads to onDestroy. The cancel intent is still passed to super and reaches
			// onHandleIntent, which ignores it.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// Only cancel the loader if not saving
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isExpanding())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		String playlistId = null;
		Playlist playlist = null;
		String filename = null;
		boolean saveAfterExpanding = false;
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS); 
				
				// A null filename is reported without EXTRA_FILENAME, because broadcastError adds
				// the extra only when filename is non-null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, playlistId);
				} else {

					playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Checked after loadPlaylist returns, so a cancel from any of three sources
					// turns the result into CANCELLED_LOADING, even when a playlist was read.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, playlistId);
					} else {

						// On success the status stays FRESH as set by loadPlaylist. A null result
						// has its reason in EXTRA_STATUS: STALE, NOT_FOUND or ERROR_LOADING.
						if (playlist != null) {

							// Broadcast playlist loaded
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Set playlist
								setPlaylist(playlist);
								
								broadcast.putExtra(EXTRA_FILENAME, filename);
								
								sendBroadcast(broadcast);
							}

						} else {
							
							// Broadcast not loaded
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							
							sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the static playlist, so it fails with ERROR_EXPANDING unless
				// a load or setPlaylist came first.
				playlist = getPlaylist();
				
				if (playlist != null) {
					
					playlistId = playlist.id;
					
					// A missing extra gives id 0, which names no resource, so getStringArray
					// throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. With the flag set, savePlaylist then
					// receives null and reports ERROR_SAVING after EXPANDED has been broadcast.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						// Get strings in parallel arrays
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							
							if (playlistExpander != null) {
								// Begin to expand
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.itemTypeRegex = playlist.itemTypeRegex;
								expander.titleRegex = playlist.titleRegex;
								expander.descriptionRegex = playlist.descriptionRegex;
								expander.trackTypeRegex = playlist.trackTypeRegex;
								// For example, folder "music" and id "p1" give the key "music/p1".
								expander.key = playlist.folder + "/" + playlist.id;
								expander.shuffleMode = playlist.shuffleMode;
								// The built result replaces the local playlist. It becomes the
								// static current playlist only after the cancellation check below.
								playlist = expander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					
					// Cancellation is checked before success, so a cancel during expand discards
					// the built playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Store playlist
							setPlaylist(playlist);
							
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							sendBroadcast(broadcast);
						}
						
						// Save if required
						if (saveAfterExpanding) {
							// Status then moves from EXPANDED to SAVING, and to SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, filename);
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
				// Saves the static playlist. If none is loaded, savePlaylist reports ERROR_SAVING.
				savePlaylist(getPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Time is taken before loadFile, so the time spent reading is not added to the age. For
	 * example, a file stamped 3600000 ms before now with the default max age of 86400000 ms is
	 * FRESH. A negative age (a future timestamp) counts as stale. A max age of 0 or less turns the
	 * age check off. A cancelled loader leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.loadFile(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long age = now - playlistLoader.timestamp;
					
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						// Too old
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.isFailed()) {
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
	 * Replaces playlistLoader with one that wraps the playlist. Setting SAVING first stops
	 * onStartCommand and onDestroy from marking this loader cancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader == null) {
				return;
			} else {
				try {
					playlistLoader.saveFile(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Broadcast playlist saved
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					broadcast.putExtra(EXTRA_FILENAME, filename);

					sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Takes EXTRA_STATUS from the status field, so callers call setStatus before this method to
	 * report the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(broadcast);
	}
}
