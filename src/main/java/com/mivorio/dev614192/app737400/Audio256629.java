/*
 * Shows a list of audio tracks built from resource arrays and plays them through a bound
 * AudioService, while a bound AudioCacheService tracks each track's download state and saved
 * position. When the list is expandable, Audio256629_PlaylistManager loads, expands and saves it.
 * That service answers with broadcasts to PlaylistManagerReceiver, which replaces the playlist
 * field, hands the list to the player service and refreshes the RecyclerView adapter.
 * AudioServiceReceiver copies player broadcasts onto the seek bar, title, play and pause buttons
 * and a blinking time display, but only while the service holds a list equal to this screen's.
 * Services are bound and receivers registered in onStart and released in onStop. Shuffle and
 * repeat modes live in shared preferences, and each row's context menu leads to track info,
 * ringtone setting through a permission chain, and sharing.
 */
package com.mivorio.dev614192.app737400;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio256629 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean showControls = true;
	/**
	 * Static, so one reachability object serves every instance of this screen; isParentReachable
	 * asks it with the "material" key.
	 */
	private static MivorioActivity.ParentReachability parentReachability = new MivorioActivity.ParentReachability();
	private LinearLayoutManager layoutManager;
	/**
	 * Set true when the framework asks for a non-configuration instance, and set back to false in
	 * onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The MENU_ITEM_* values are used as group ids of context menu items, while the item id
	 * carries the row position. onContextItemSelected therefore switches on the group and reads
	 * the row from getItemId.
	 */
	private static final int MENU_ITEM_SET_RINGTONE = 1;
	private static final int MENU_ITEM_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_ITEM_SET_ALARM_TONE = 3;
	private static final int MENU_ITEM_SHARE = 4;
	private static final int MENU_ITEM_TRACK_INFO = 6;
	private static final int MENU_ITEM_QUEUE_AND_PLAY = 11;
	private static final int MENU_ITEM_QUEUE = 12;
	private static final int MENU_ITEM_STOP_QUEUED = 13;
	private static final int MENU_ITEM_PLAY = 14;
	private static final int MENU_ITEM_RESTART = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_START_FROM_BEGINNING = 18;
	private static final int MENU_ITEM_DELETE_DOWNLOAD = 19;
	/**
	 * Request codes for requestPermissions. The same value is kept in pendingRequestCode and
	 * mapped back to a RingtoneManager type once storage access is granted.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM_TONE = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * ringtone chain.
	 */
	private static final int REQUEST_CHANGE_WRITE_SETTINGS = 50;
	/**
	 * Ids of the managed dialogs, built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Passed as the FILENAME extra of the LOAD, SAVE and EXPAND requests, so all three work on the
	 * same file.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio256629_playlist.json";
	/**
	 * The cache service is switched to this file when it connects, and a LOADED broadcast starts
	 * the cache-state task only when it names this file.
	 */
	private static final String CACHE_FILE_NAME = "Audio256629_cache.dat";
	/**
	 * Key in this activity's own preferences for the first fully visible row; savePlaylistPosition
	 * writes it and refreshPlaylistAdapter reads it back.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	/**
	 * -1 means unset.
	 */
	private int labelIndex = -1;
	/**
	 * Last background colour from onToolbarSwatchReady, which also paints it onto the music
	 * controls bar.
	 */
	private int toolbarColor;
	/**
	 * The four context menu flags are checked when the row menu is built and again when an item is
	 * chosen. shareActionEnabled decides whether the toolbar share action is kept.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Keep the chosen ringtone type and row across the permission dialogs and the settings screen.
	 * A value of -1 in either means nothing is pending, and the chain sets both back to -1 when it
	 * ends or is cancelled.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog. showTrackInfo writes them and onSaveInstanceState saves
	 * them, so a recreated activity can show the same dialog at the same scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The refresh action item; null until the options menu is built, and null when the menu
	 * removes it.
	 */
	private MenuItem refreshMenuItem;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * True while the track info dialog is meant to be on screen; its OK button and cancelling it
	 * both clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * When true, the next service connection or adapter refresh starts track 0 and clears the
	 * flag.
	 */
	private boolean pendingPlayback;
	private Playlist playlist;
	private String statusText;
	private AudioCacheService cacheService;
	private CacheLoadTask cacheLoadTask;
	private CacheStateTask cacheStateTask;
	private boolean cacheBound;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType;
	private Toast toast;
	/**
	 * Packed ARGB colours. The defaults are white with alpha 0xDF until applyColorTheme replaces
	 * them.
	 */
	private int controlColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	/**
	 * Created in the constructor, so it posts to the thread that built the activity; the track
	 * info flow uses it to change dialogs.
	 */
	private final Handler handler;
	private Runnable progressUpdater;
	private SeekBar seekBar;
	/**
	 * Whether the track arrays describe a list that the playlist manager must expand. It is
	 * restored from saved state and checked in onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Remembers that refresh progress was requested before the options menu existed, so
	 * onCreateOptionsMenu can start it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item at all.
	 */
	private boolean needRefreshAction;
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info is being fetched. It is saved as a Parcelable, so after recreation
	 * onPrepareDialog starts the fetch again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Uri of the last live stream whose info fetch came back null or empty. hasNewHtml skips a new
	 * fetch for it, and it survives recreation in saved state.
	 */
	volatile String lastBadHtml;
	/**
	 * The connection callbacks set serviceBound. serviceBinding marks a bind that has been
	 * requested, so onStart does not bind twice and onStop unbinds even before the connection
	 * arrives.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;
	protected RecyclerView playlistView;
	/**
	 * Toggles the current time text on each tick while playback is paused.
	 */
	private BlinkController blinkController;
	private boolean blinkVisible;
	/**
	 * Display rotation taken in onCreate; -1 until then.
	 */
	private int lastRotation;

	/**
	 * The constructor builds the service connections and runnables once. Each captures this
	 * instance, so they read and write its fields directly.
	 */
	public Audio256629() {
		playerType = PlayerType.STREAM;
		toast = null;
		handler = new Handler();
		serviceBound = false;
		serviceBinding = false;
		playerConnection = new ServiceConnection() {
			// Takes the service from the binder, then reconciles the playlists. A non-empty
			// service list equal to ours replaces our instance, so index and state come from the
			// service. An empty or absent service list receives ours. A different non-empty list
			// is left playing untouched.
			@Override
			public final void onServiceConnected(ComponentName componentName, IBinder service) {
				PlaylistAdapter adapter;
				Playlist p;
				audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
				serviceBound = true;
				updateSeekBar();
				// A paused service holding this list makes the time text blink at once, as a
				// Paused broadcast would.
				if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}
				}
				if (playlist != null && audioService != null) {
					p = audioService.getPlaylist();
					if (p != null && p.size() != 0) {
						if (playlist.isSameAs(p)) {
							playlist = p;
							// startIndex is reset to 0 and auto play turned off, as playTrackAt
							// also does when it hands the list over.
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							adapter = (PlaylistAdapter) playlistView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(p);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					// A playback requested before the service was connected starts at track 0 now.
					if (pendingPlayback) {
						playTrackAt(0);
						pendingPlayback = false;
					}
				}
				updateShuffleIndicator(loadShuffleMode());
				updateRepeatIndicator(loadRepeatMode());
			}

			// Only the flag is cleared; audioService keeps its last reference.
			@Override
			public final void onServiceDisconnected(ComponentName componentName) {
				serviceBound = false;
			}
		};
		cacheConnection = new ServiceConnection() {
			// Switching to CACHE_FILE_NAME makes the service work on this screen's cache; the
			// adapter then reads row download state from it.
			@Override
			public final void onServiceConnected(ComponentName componentName, IBinder service) {
				cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
				cacheBound = true;
				cacheService.switchCache(CACHE_FILE_NAME);
				if (playlistView != null && playlistView.getAdapter() != null) {
					((PlaylistAdapter) playlistView.getAdapter()).setCacheStore(cacheService);
				}
			}

			// On disconnect the load task reference is dropped and the adapter loses its store, so
			// rows stop showing cache state. cacheService itself keeps its reference.
			@Override
			public final void onServiceDisconnected(ComponentName componentName) {
				cacheBound = false;
				cacheLoadTask = null;
				if (playlistView != null && playlistView.getAdapter() != null) {
					((PlaylistAdapter) playlistView.getAdapter()).setCacheStore(null);
				}
			}
		};
		// Each tick flips visibility. With blinkVisible starting false, the first run hides the
		// time, the second shows it, and so on.
		blinkController = new BlinkController(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});
		blinkVisible = false;
		// Refreshes the bar and time text every 1000 ms. It posts itself again only while the
		// service reports playing, so the loop ends on pause or stop and updateSeekBar restarts
		// it.
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				int pos;

				if (audioService == null) {
					return;
				}

				if (seekBar != null) {
					pos = audioService.getCurrentPosition();
					// A position of -1 means the player has none, and the text then shows 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		};
		lastRotation = -1;
	}

	// Whether the cache service has a file on disk for the given uri.
	private static boolean isFileCached(Audio256629 activity, String uri) {
		// Static so CacheStateTask can call it with its owner. All three checks must pass before
		// the file system is touched.
		return activity.cacheService != null && uri != null && uri.length() > 0
				&& new File(activity.cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". Without a title the
	 * uri is used, and the uri suffix is added only when a title exists. The result is wrapped in
	 * the listening_to string, or empty without a title or uri.
	 */
	private String describeTrack(AudioItem track) {
		String title = "";

		if (track != null) {
			title = track.title;
			if (title == null || title.length() <= 0) {
				String uri = track.uri;
				if (uri != null && uri.length() > 0) {
					title = track.uri;
				} else {
					title = "";
				}
			} else {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only the parts present are joined by ", ". For example, album "B" and year
				// "1999" with no artist give "Song (B, 1999)".
				if ((hasArtist || hasAlbum) || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasAlbum) {
						title = title + album;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}
				if (track.showsUri()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + track.uri;
				}
			}
		}
		// An empty result makes both share paths fall back to the label from TrackLabelHelper.
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	/**
	 * True for any non-null uri other than lastBadHtml, so only the most recent failed stream is
	 * skipped; a null uri gives false.
	 */
	private boolean hasNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * A null TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as none. The result
	 * hides the ringtone menu item and refuses ringtones on such devices.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * A color of -1 means "take it from the toolbar theme". If the theme attribute is missing,
	 * controlColor keeps its previous value.
	 */
	private void applyColorTheme(int color) {
		if (color == -1) {
			int resId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
			if (resId != 0) {
				controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, resId));
			}
		} else {
			controlColor = color;
		}

		// The tint is derived from controlColor, so controlColor has to be settled first.
		// Without a theme the tint equals it.
		tintColor = controlColor;
		int resId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
		if (resId != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, resId), controlColor);
		}

		// Each control is looked up on every call and skipped when findViewById returns null.
		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView t = (TextView) findViewById(R.id.track_title);
		if (t != null) {
			t.setTextColor(controlColor);
		}
		t = (TextView) findViewById(R.id.time_current);
		if (t != null) {
			t.setTextColor(controlColor);
		}
		v = (ImageView) findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat use the tint; the indicator updates switch to controlColor to show
		// that a mode is on.
		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		t = (TextView) findViewById(R.id.time_total);
		if (t != null) {
			t.setTextColor(controlColor);
		}
	}

	/**
	 * Runtime write-settings access exists only from API 23; older versions are treated as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Used only for toast text. Any type other than these three throws IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Asks the manager service to read PLAYLIST_FILE_NAME with the given maximum age in
	 * milliseconds; onCreate and onRestart pass 86400000, which is 24 hours. The outcome arrives
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMilliSecs) {
		Intent i = new Intent("com.mivorio.dev614192.app737400.Audio256629.PlaylistManager.action.LOAD", null, this, Audio256629_PlaylistManager.class);
		i.putExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		i.putExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(i);
	}

	/**
	 * The SAVE intent carries only the file name. The list itself reaches the manager through the
	 * static setCurrentPlaylist, so that call comes before startService.
	 */
	private void savePlaylistFile() {
		Intent i = new Intent("com.mivorio.dev614192.app737400.Audio256629.PlaylistManager.action.SAVE", null, this, Audio256629_PlaylistManager.class);
		i.putExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		Audio256629_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * Builds a playlist from the expander with this screen's key, stored modes and owner class,
	 * and sets it as the manager's current list. It then sends the four track resource array ids
	 * in an EXPAND request. Refresh progress stays shown until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.mivorio.dev614192.app737400.Audio256629.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio256629_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Same key as the list built directly from resources in onCreate.
		expander.key = "Audio256629/playlist_737400_614192_256629";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio256629_PlaylistManager.setCurrentPlaylist(expander.build());
		i.putExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.FILES_RES_ID", R.array.Audio256629_track_files);
		i.putExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio256629_track_titles);
		i.putExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio256629_track_descriptions);
		i.putExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio256629_track_types);
		i.putExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		// With SAVE_AFTER_EXPANDING the result is also written to PLAYLIST_FILE_NAME, which
		// is the file loadPlaylistWithMaxAge reads.
		i.putExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		showRefreshAction();
	}

	/**
	 * If storage write permission is held, the ringtone is set at once and the pending pair
	 * cleared. Otherwise the system request is made, either directly or after a confirm dialog
	 * when a rationale should be shown, and onRequestPermissionsResult finishes with
	 * pendingItemIndex. Cancel and back in that dialog clear the pair.
	 */
	private void requestStorageForRingtone(int type, int index) {
		pendingRequestCode = type;
		pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingRequestCode equals type here, so the result arrives under the
							// same code as a direct request.
							ActivityCompat.requestPermissions(Audio256629.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface d) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Maps the request code back to a RingtoneManager type. An unknown code sets nothing
			// but still clears the pair.
			switch (type) {
			case PERMISSION_REQUEST_SET_RINGTONE:
				setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
				setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_SET_ALARM_TONE:
				setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Shows a confirm dialog. OK opens the system screen for this package's settings access and
	 * onActivityResult continues the chain; Cancel or back clears the pending pair.
	 */
	private void requestSettingsPermission(int type, int index) {
		pendingRequestCode = type;
		pendingItemIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int whichButton) {
				switch (whichButton) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package uri makes the settings screen open on this app's own entry.
					intent.setData(Uri.parse("package:com.mivorio.dev614192.app737400"));
					startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTINGS);
					break;
				default:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface d) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Checks run in this order: external storage mounted, a playlist, a valid row, a non-stream
	 * track, and for ringtones a telephony device. Each failure shows a long toast. When all pass,
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setRingtoneFromItem(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.itemAt(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.source.isLiveStream()) {
						// getTypeLabel names the sound kind in the toast, for example the
						// alarm_sound string for TYPE_ALARM.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent i = new Intent(this, SetRingtoneService.class);
							i.putExtra("com.mivorio.dev614192.app737400.SetRingtoneService.AUDIO_ITEM", item);
							i.putExtra("com.mivorio.dev614192.app737400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							i.putExtra("com.mivorio.dev614192.app737400.SetRingtoneService.RINGTONE_TYPE", type);
							startService(i);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; back or an
	 * outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause shows only when playing is true and the service holds this list; in every other case
	 * play shows. Both buttons are looked up once and kept.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingCurrent = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingCurrent) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Compares lists only, not playback state, so it is also true while the service is paused or
	 * stopped on this list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The seek bar is found again on every call because onStop drops it. With this list in the
	 * service, the bar is enabled; once the player is prepared, its maximum becomes the duration
	 * and both times are shown, and the one-second updater starts only while playing. Otherwise
	 * the bar is disabled and play shows.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean playingCurrent = audioService != null && isPlayingCurrentPlaylist();
			if (playingCurrent) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title comes from the service only when no title view is cached, which is
					// the case after onStop or playTrackAt has cleared it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					pos = audioService.getDuration();
					if (pos != -1) {
						setTotalTimeText(TimeFormatter.format(pos));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on each call. A drag seeks the service only if it
				// still holds this list, but the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				updatePlayPauseButtons(false);
			}
		}
	}

	/**
	 * The first call creates the adapter with this activity as click and context-menu listener;
	 * later calls only swap its playlist. The list then scrolls to the saved row, defaulting to 0,
	 * and a pending playback is started.
	 */
	private void refreshPlaylistAdapter() {
		int index = -1;
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio256629);
				adapter.setCacheStore(cacheService);
				playlistView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
			if (activityPrefs != null) {
				index = activityPrefs.getInt(LIST_INDEX_KEY, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			// The cache-state task checks the list that has arrived; the cache file's LOADED starts it too.
			if (cacheService != null) {
				startCacheStateTask();
			}
			if (pendingPlayback && playlist != null && audioService != null) {
				boolean sameAs = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different list. A service paused on this list stays
				// paused.
				if (audioService.isStopped() || audioService.isPaused() && !sameAs) {
					playTrackAt(0);
				}
				pendingPlayback = false;
			}
		}
	}

	/**
	 * SHUFFLE paints the button in controlColor to show it is on. SEQUENTIAL and any other value
	 * restore the shuffle icon in tintColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (b != null) {
			switch (mode) {
			case SEQUENTIAL:
				b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				b.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				b.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				b.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OFF uses the plain repeat icon in tintColor. ONE_TRACK switches to the repeat-one icon and
	 * ALL_TRACKS to the plain icon, both in controlColor to show that repeat is on.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			switch (mode) {
			case OFF:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				v.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				v.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
				v.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Reads PLAYLIST_MODE from the modes preferences file, defaulting to SEQUENTIAL; valueOf
	 * throws if the stored text is not a constant name. The playlist, service and SEQUENTIAL
	 * fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev614192.app737400.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			String playlistMode = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(playlistMode);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Stores the first completely visible row, or 0 when none is, plus the playlist's playback
	 * state name and current index when a playlist exists. commit writes synchronously. Runs in
	 * onPause and before a refresh expands the list.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int firstVis = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVis == RecyclerView.NO_POSITION) {
				firstVis = 0;
			}
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, firstVis);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Same pattern as loadShuffleMode, for REPEAT_MODE with OFF as default.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev614192.app737400.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			String repeatMode = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(repeatMode);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Turning shuffle on shuffles this screen's list and the service's list, but the service list
	 * is skipped when hasSameTracks reports it matches ours. Turning it off only records the mode
	 * and keeps the current order. Rows are then redrawn, the indicator updated, the mode stored
	 * and a non-empty toast shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = mode;
			boolean shuffle = false;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!p.hasSameTracks(playlist)) {
						shuffle = true;
					}
				} else {
					shuffle = true;
				}
			}
			if (shuffle) {
				p.shuffle();
			}
		}
		// The rows show the order the list now has.
		if (playlistView != null && playlistView.getAdapter() != null) {
			playlistView.getAdapter().notifyDataSetChanged();
		}
		updateShuffleIndicator(mode);
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev614192.app737400.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The mode goes to the service, the playlist, the indicator and the stored preference. A null
	 * or empty toastText shows no toast, as in the options menu calls.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev614192.app737400.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * One Toast is reused, so quick taps on shuffle or repeat replace its text instead of queueing
	 * several toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * statusText is kept even when no title view exists. It is saved in instance state, and
	 * AudioServiceReceiver compares it with the no_track string.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Both time setters look their view up once; onStop clears only the title view and seek bar
	 * caches, not these two.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	// Shows the refresh progress now, or remembers to do so once the menu item exists.
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clearing startProgressWhenReady stops a later menu rebuild from starting the progress again.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Sets the list's current index, then needs both an adapter row at that index and a connected
	 * service; otherwise only the index changes. The list goes to the service and a play intent
	 * with TRACK_INDEX is started. The cached title view is dropped so updateSeekBar fetches the
	 * new title, and without a bound service the play intent is also used to bind.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem track;
		if (adapter != null) {
			track = adapter.getItem(index);
		} else {
			track = null;
		}
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.mivorio.dev614192.app737400.extra.TRACK_INDEX", index);
			startService(i);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(i, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	// Hands the loaded playlist to the service, keeping the current track when the service plays the same list.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new list. If the service list is neither our
		// current one nor equal to the new list, the method returns and the service keeps playing
		// its own list.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.reset();
				if (serviceList != playlist) {
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					int station = serviceList.getCurrentIndex();
					// If the service's index does not point at the track actually playing in the
					// new list, the track is located there by item, then by uri. If neither finds
					// it, -1 fails the validity check below and the index is left unchanged.
					if (station == -1 || !AudioItem.isSameTrack(newPlaylist.itemAt(station), audioService.getCurrentItem())) {
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							station = newPlaylist.indexOf(track);
							if (station == -1) {
								station = newPlaylist.indexOfUri(track.uri);
							}
						} else {
							station = -1;
						}
					}
					if (newPlaylist.isValidIndex(station)) {
						newPlaylist.setCurrentIndex(station);
					}
				}
				// The service's playback state is copied into the new list even when the service
				// already holds our current list.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Clears the pending item and task first, so a recreation does not start the fetch again, then
	 * posts the dialog change to the handler. A non-empty result adds the now-playing song under
	 * the title and a block of online status, listener counts and bitrate. Artist, album and year
	 * are blanked, so onPrepareDialog hides those sections.
	 */
	private void showTrackInfo(final AudioItem item, final TaskResult result) {
		pendingTrackItem = null;
		trackInfoTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// TaskResult.empty() is compared by identity, so only that shared object
					// counts as no result.
					if (result != null && result != TaskResult.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (result.getCurrentSong().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getCurrentSong();
						} else {
							trackInfoTitle = item.title;
						}
						String onlineString;
						// A serverStatus of 0 reads as offline; any other value reads as online.
						if (result.serverStatus != 0) {
							onlineString = getString(R.string.metadata_status_online);
						} else {
							onlineString = getString(R.string.metadata_status_offline);
						}
						String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
						trackInfoShoutcast = onlineString + lineSeparator + currentListeners + lineSeparator + peakListeners + lineSeparator + maxListeners + lineSeparator + bitrate;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Negative positions are ignored, which covers a -1 passed in by AudioCacheServiceReceiver.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	/**
	 * Each entry's group id is the action and its item id the row. The info item needs a track at
	 * that row, and the ringtone item needs a telephony device as well as its flag.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.itemAt(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(MENU_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(MENU_ITEM_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(MENU_ITEM_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(MENU_ITEM_SET_ALARM_TONE, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio256629_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Reachability is decided by the shared static object with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * When the settings screen returns with access granted, the chain moves on to the storage step
	 * with the saved pair, which may ask for another permission. If access was refused, the pair
	 * is cleared. Other request codes go only to the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CHANGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestStorageForRingtone(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this list to the service and starts it at the list's current index, or 0 without
	 * a list. Previous and next go to the service when it holds this list; otherwise they only
	 * move the list's own index and redraw rows. Shuffle toggles the stored mode, and repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev614192.app737400.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev614192.app737400.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The stored preference decides the toggle, not the playlist's own shuffleMode
				// field.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The row comes from the item id and the action from the group id; an item id of -1 and
	 * unknown groups go to the base class. Track info only records the item and opens the progress
	 * dialog, whose onPrepareDialog starts the fetch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		final int index = item.getItemId();
		if (index != -1) {
			handled = true;
			switch (item.getGroupId()) {
			case MENU_ITEM_TRACK_INFO: {
				if (playlist != null) {
					AudioItem track = playlist.itemAt(index);
					if (track != null) {
						pendingTrackItem = track;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			// Ringtone-type items ask for the settings permission first where it is needed, then
			// for storage access, so on API 23 or later the user may see two prompts.
			case MENU_ITEM_SET_RINGTONE: {
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageForRingtone(PERMISSION_REQUEST_SET_RINGTONE, index);
					} else {
						requestSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
					}
				}
				break;
			}
			case MENU_ITEM_SET_NOTIFICATION_SOUND: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageForRingtone(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
					} else {
						requestSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
					}
				}
				break;
			}
			case MENU_ITEM_SET_ALARM_TONE: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageForRingtone(PERMISSION_REQUEST_SET_ALARM_TONE, index);
					} else {
						requestSettingsPermission(PERMISSION_REQUEST_SET_ALARM_TONE, index);
					}
				}
				break;
			}
			// The share text comes from describeTrack, or when that is empty from the listening_to
			// string around the label from TrackLabelHelper.
			case MENU_ITEM_SHARE: {
				Intent intent = null;
				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem selected = playlist.itemAt(index);
						if (selected != null) {
							String info = describeTrack(selected);
							String messageText;
							if (info.length() == 0) {
								messageText = getString(R.string.listening_to, TrackLabelHelper.getLabel(this, labelIndex));
							} else {
								messageText = info;
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, messageText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				if (intent != null) {
					startActivity(intent);
				}
				break;
			}
			// Downloadable non-stream tracks are queued directly on a connected cache service, or
			// otherwise through a DOWNLOAD intent. The intent path sets AUTOPLAY true, matching
			// the third download argument, and AudioCacheServiceReceiver plays rows whose
			// broadcast carries that flag.
			case MENU_ITEM_QUEUE_AND_PLAY: {
				AudioItem track;
				if (playlist != null) {
					track = playlist.itemAt(index);
				} else {
					track = null;
				}
				if (track != null && track.isDownloadable() && !track.source.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(track.uri, false, true);
					} else {
						Intent intent = new Intent("com.mivorio.dev614192.app737400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev614192.app737400.extra.FROM_URI", track.uri);
						intent.putExtra("com.mivorio.dev614192.app737400.extra.AUTOPLAY", true);
						startService(intent);
					}
				}
				break;
			}
			// Same as queue-and-play, but autoplay is false on both paths.
			case MENU_ITEM_QUEUE: {
				AudioItem track;
				if (playlist != null) {
					track = playlist.itemAt(index);
				} else {
					track = null;
				}
				if (track != null && track.isDownloadable() && !track.source.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(track.uri, false, false);
					} else {
						Intent intent = new Intent("com.mivorio.dev614192.app737400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev614192.app737400.extra.FROM_URI", track.uri);
						intent.putExtra("com.mivorio.dev614192.app737400.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;
			}
			case MENU_ITEM_STOP_QUEUED: {
				if (playlist != null && cacheService != null) {
					AudioItem track = playlist.itemAt(index);
					if (track != null) {
						cacheService.cancelDownload(track.uri);
					}
				}
				break;
			}
			case MENU_ITEM_PLAY: {
				playTrackAt(index);
				break;
			}
			case MENU_ITEM_RESTART: {
				playTrackAt(index);
				break;
			}
			// Pause and stop act only when the service holds this list and the chosen row is its
			// current item; for any other row they do nothing.
			case MENU_ITEM_PAUSE: {
				if (audioService != null && playlist != null) {
					boolean playingSame = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentItem(index)) {
						playingSame = true;
					}
					if (playingSame) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			}
			case MENU_ITEM_STOP: {
				if (audioService != null && playlist != null) {
					boolean playingSame = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentItem(index)) {
						playingSame = true;
					}
					if (playingSame) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			}
			// For the current row of the playing list, the player seeks to 0 and the cached
			// position is reset. For other rows only the cached position is reset, which needs a
			// connected cache service. Rows are redrawn whenever a reset happened.
			case MENU_ITEM_START_FROM_BEGINNING: {
				if (audioService != null && playlist != null) {
					boolean progressReset = false;
					boolean playingSame = playlist.isSameAs(audioService.getPlaylist());
					if (playingSame && playlist.isCurrentItem(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.uriOf(index), 0);
						}
						progressReset = true;
					} else if (cacheService != null) {
						cacheService.setPlaybackPosition(playlist.uriOf(index), 0);
						progressReset = true;
					}
					if (progressReset) {
						RecyclerView.Adapter itemsAdapter = playlistView.getAdapter();
						if (itemsAdapter != null) {
							itemsAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the track's cached download directly, or through a DELETE intent when the
			// cache service is not connected.
			case MENU_ITEM_DELETE_DOWNLOAD: {
				if (playlist != null) {
					AudioItem track = playlist.itemAt(index);
					if (track != null) {
						if (cacheService != null) {
							cacheService.deleteItem(track.uri);
						} else {
							Intent i = new Intent("com.mivorio.dev614192.app737400.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev614192.app737400.extra.FROM_URI", track.uri);
							startService(i);
						}
					}
				}
				break;
			}
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Inflates the controls before looking up any button, wires click handlers and sets up the
	 * list; saved state restores the dialog and refresh fields. If the manager is idle, an
	 * expandable list is requested from it, while a fixed list is built from the resource arrays
	 * at once. If the manager is busy, only the refresh flags and progress are restored. Theme
	 * colours are applied last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio256629_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		// labelIndex stays -1 until it is set here, and an already set value is kept.
		if (labelIndex == -1) {
			labelIndex = TrackLabelHelper.getLabelIndex(this);
		}
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress or an open info dialog counts as pending; the load below then
			// passes a maximum age of 0 instead of 24 hours.
			trackInfoPending = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		pendingPlayback = false;
		if (!Audio256629_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio256629_track_types, R.array.Audio256629_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio256629/playlist_737400_614192_256629";
				Playlist.PlaylistExpander loaded = expander.loadFromResources(this, R.array.Audio256629_track_files,
						R.array.Audio256629_track_titles, R.array.Audio256629_track_descriptions,
						R.array.Audio256629_track_types);
				loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
				loaded.shuffleMode = loadShuffleMode();
				loaded.repeatMode = loadRepeatMode();
				loaded.ownerClass = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// Chained assignment: on a fresh start both flags come from the resource check,
				// while restored state already carries them.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio256629_track_types, R.array.Audio256629_track_files);
			}
			if (Audio256629_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}
		// -1 takes colours from the toolbar theme until onToolbarSwatchReady supplies a foreground
		// colour.
		applyColorTheme(-1);
	}

	/**
	 * The share item is either shown as an action with its icon or removed. The refresh item is
	 * kept only while needRefreshAction is set, and progress that was asked for before the menu
	 * existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * A running info task is cancelled with interruption and the service reference is dropped;
	 * unbinding is done in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Repeat items act only when a playlist exists, and stop sends the service's stop action.
	 * Refresh stores the list position and then expands the list again. Share prefers the
	 * service's now-playing text plus the track uri when it is shown, then the list's current
	 * track, then the fallback label.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		}
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		case R.id.refresh: {
			savePlaylistPosition();
			expandPlaylist();
			handled = true;
			break;
		}
		case R.id.share: {
			String shareText = "";
			if (audioService != null && audioService.isPrepared()) {
				String current = audioService.getNowPlayingText();
				// The no_track text leaves shareText empty, so the fallback label is used instead.
				if (current != null && current.length() > 0 && !current.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, current);
				}
				AudioItem currentTrack = audioService.getCurrentItem();
				if (currentTrack != null && currentTrack.showsUri()) {
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}
					shareText = shareText + currentTrack.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = describeTrack(playlist.getCurrentItem());
			}
			String messageText = shareText.length() == 0
					? getString(R.string.listening_to, TrackLabelHelper.getLabel(this, labelIndex)) : shareText;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll row and playback fields each time the screen pauses.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the stored shuffle and
	 * repeat modes; an unknown repeat mode checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem shuffleSubItem = shuffleMenu.findItem(menuItemId);
				if (shuffleSubItem != null) {
					shuffleSubItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int repeatItemId;
				switch (repeatMode) {
				case OFF:
					repeatItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatItemId = R.id.repeat_mode_all;
					break;
				default:
					repeatItemId = R.id.repeat_mode_off;
					break;
				}

				MenuItem repeatSubItem = repeatMenu.findItem(repeatItemId);
				if (repeatSubItem != null) {
					repeatSubItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The stored row is used with the type that matches the request code. Both pending values are
	 * cleared afterwards whatever the result, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_REQUEST_SET_ALARM_TONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Acts only for an expandable list: an EXPANDED status expands again, and SAVED reloads with a
	 * 24-hour maximum age. Other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refreshAds();
			PlaylistStatus status = Audio256629_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while it is shown; otherwise the key is
	 * not written and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player with a START intent unless a bind is done or pending. The cache bind's
	 * return value marks it bound at once, so onStop unbinds even if no connection arrived. Each
	 * receiver is registered only while its field is null, matching the unregister-and-null in
	 * onStop, and the seek bar is then redrawn.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev614192.app737400.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev614192.app737400.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614192.app737400.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev614192.app737400.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev614192.app737400.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev614192.app737400.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev614192.app737400.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614192.app737400.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev614192.app737400.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614192.app737400.Audio256629.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev614192.app737400.Audio256629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev614192.app737400.Audio256629.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev614192.app737400.Audio256629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev614192.app737400.Audio256629.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, AudioCacheService.screenFilter());
		}
		updateSeekBar();
	}

	/**
	 * Saves an expandable list unless a save is already running, cancels the cache-state task,
	 * unbinds both services and unregisters all four receivers. The cached title and seek bar
	 * views are dropped, so later calls look them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio256629_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// The time blinks again once the service is bound on the next start.
		if (blinkController != null) {
			blinkController.stop();
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A background of -1 leaves the toolbar colour alone. The foreground is always applied, and -1
	 * there means the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The info view is inflated on each creation and kept in trackInfoView for onPrepareDialog and
	 * for saving its scroll. Both ways of closing clear showingTrackInfo, and cancelling the
	 * progress dialog cancels the running task and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO: {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface d, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface d) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		}
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface d) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}
		return dialog;
	}

	/**
	 * For the info dialog, each section shows its text or, when the text is empty, is hidden with
	 * its heading and divider; an empty title shows track_has_no_title. For the progress dialog
	 * the fetch starts here: a remote fetch for live streams, an asset or local fetch otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View header = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so that it runs after the new text has been
							// laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}

		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.source.isLiveStream()) {
					// When the stream is the last one whose fetch failed, the fetch is skipped and
					// the dialog opens with an empty result.
					if (hasNewHtml(item.uri)) {
						OnResultListener listener = new OnResultListener() {
							@Override
							public final void onResult(TaskResult result) {
								// A stream whose page gave no statistics is not asked again.
								if (result == null || result == TaskResult.empty()) {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, result);
							}
						};
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(item.uri);
					} else {
						showTrackInfo(item, TaskResult.empty());
					}
				} else {
					OnResultListener listener = new OnResultListener() {
						@Override
						public final void onResult(TaskResult result) {
							showTrackInfo(item, result);
						}
					};
					// Assets are opened by path inside the playlist folder; for example, folder
					// "music" and uri "a.mp3" give "music/a.mp3".
					if (item.isLocalAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String path = item.uri;
							// A dialog restored while the list still loads has no folder.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							assetTask.execute(getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										if (item != null) {
											if (item.description != null && item.description.length() > 0) {
												trackInfoDescription = item.description;
												showingTrackInfo = true;
												showDialog(DIALOG_TRACK_INFO);
											}
										}
									}
								});
							}
						}
					} else {
						LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
						trackInfoTask = localTask;
						localTask.execute(item.uri);
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Copies player broadcasts onto the controls, but drops every broadcast while the service
	 * holds another list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev614192.app737400.broadcast.STATE_CHANGED".equals(action)) {
					String playbackStateString = intent.getStringExtra("com.mivorio.dev614192.app737400.extra.STATE");
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
					// Preparing and Playing stop the blink and show the time, and Paused starts
					// the blink. Stopped resets the bar and time and clears the title unless it
					// shows no_track. Rows are redrawn after each state broadcast.
					switch (playbackState) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					}
					default:
						break;
					}

					RecyclerView.Adapter itemsAdapter = playlistView.getAdapter();
					if (itemsAdapter != null) {
						itemsAdapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev614192.app737400.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing SEEK_POSITION extra moves the bar to 0.
						int position = intent.getIntExtra("com.mivorio.dev614192.app737400.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev614192.app737400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.mivorio.dev614192.app737400.extra.NOW_PLAYING_TEXT");
					// An empty title becomes the no_track text. A non-empty one is blanked while
					// the service is stopped and the title is not already no_track, matching the
					// Stopped handling.
					if (title != null && title.length() != 0) {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					} else {
						title = getString(R.string.no_track);
					}
					// Errors replace the title line; TRACK_CHANGED has no effect here.
					setTrackTitle(title);
				} else if ("com.mivorio.dev614192.app737400.broadcast.ERROR".equals(action)) {
					String extra = intent.getStringExtra("com.mivorio.dev614192.app737400.extra.ERROR_MESSAGE");
					if (extra != null) {
						setTrackTitle(extra);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Brings the cache entries in line with the files on disk and the player's current state.
	final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * startCacheStateTask sets this before execute; doInBackground reads the playlist and both
		 * services through it.
		 */
		Audio256629 owner;

		/**
		 * Walks every row until cancelled. A downloaded entry whose file is gone, or with caching
		 * off, loses its downloaded mark. QUEUED entries of downloadable non-stream tracks
		 * download again when allowed. PLAYING or STREAMING entries that are not the current track
		 * become STOPPED, and the current track gets STREAMING, PLAYING or PAUSED. Without a
		 * player service only the downloaded check runs, and the result tells whether anything
		 * changed.
		 */
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean requiresRefresh;
			if (owner.playlist != null && owner.cacheService != null) {
				boolean cachingEnabled = CachePreferences.isCacheEnabled();
				boolean downloadAllowed = CachePreferences.isDownloadAllowed();
				if (owner.audioService != null) {
					boolean playingSame = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem current;
					if (playingSame) {
						current = owner.audioService.getCurrentItem();
					} else {
						current = AudioItem.empty();
					}
					int size = owner.playlist.size();
					requiresRefresh = false;
					int i = 0;
					while (i < size && !isCancelled()) {
						AudioItem track = owner.playlist.itemAt(i);
						if (track != null) {
							String uri = track.uri;
							boolean sameTrack = track.isSameAs(current);
							if (owner.cacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
								// With caching disabled, every downloaded entry is reset even when
								// its file exists.
								if (cacheItem.downloaded && !(cachingEnabled && Audio256629.isFileCached(owner, uri))) {
									owner.cacheService.setDownloaded(uri, false);
									requiresRefresh = true;
								}
								CacheItem.CacheStatus cacheStatus = cacheItem.status;
								if (downloadAllowed && cacheStatus == CacheItem.CacheStatus.QUEUED) {
									if (track.isDownloadable() && !track.source.isLiveStream()) {
										owner.cacheService.download(track.uri, false, false);
									}
								} else if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
									// When the service plays another list, playingSame is false,
									// so every PLAYING or STREAMING entry here is stopped.
									if (!playingSame || !sameTrack) {
										owner.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
										requiresRefresh = true;
									}
								}
							}
							if (playingSame && sameTrack) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
										requiresRefresh = true;
									} else {
										owner.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
										requiresRefresh = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									requiresRefresh = true;
								}
							}
						}
						i++;
					}
				} else {
					int size = owner.playlist.size();
					requiresRefresh = false;
					int i = 0;
					while (i < size && !isCancelled()) {
						AudioItem track = owner.playlist.itemAt(i);
						if (track != null) {
							String uri = track.uri;
							if (owner.cacheService.hasItem(uri) && owner.cacheService.getCacheItem(uri).downloaded
									&& !(cachingEnabled && Audio256629.isFileCached(owner, uri))) {
								owner.cacheService.setDownloaded(uri, false);
								requiresRefresh = true;
							}
						}
						i++;
					}
				}
			} else {
				requiresRefresh = false;
			}
			return requiresRefresh;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws rows only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			if (!isCancelled() && result && owner.playlistView != null) {
				RecyclerView.Adapter items = owner.playlistView.getAdapter();
				if (items != null) {
					items.notifyDataSetChanged();
				}
			}
		}
	}

	// The cache-state task runs once this screen's cache file is loaded; a download asked for with
	// autoplay plays its row, as a tap on it would, when it is downloaded or already in the cache.
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AudioCacheService.BROADCAST_LOADED.equals(intent.getAction())) {
				if (CACHE_FILE_NAME.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILENAME))) {
					startCacheStateTask();
				}
			} else if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false) && playlist != null) {
				// An index of -1 is ignored by onItemClick.
				onItemClick(playlist.indexOfUri(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)));
			}
		}
	}

	/**
	 * Cancels any running task before starting a new one, so only the latest pass redraws rows;
	 * owner must be set before execute.
	 */
	private void startCacheStateTask() {
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
		}
		cacheStateTask = new CacheStateTask();
		cacheStateTask.owner = this;
		cacheStateTask.execute();
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED replace the playlist field with
	 * the manager's current list, apply the stored modes, hand the list to the service and refresh
	 * rows. LOADED also saves the list and redraws the seek bar, while EXPANDED hides the refresh
	 * progress. NOT_LOADED starts an expansion, and an ERROR with an ERROR_EXPANDING status hides
	 * the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean sync;
			if ("com.mivorio.dev614192.app737400.Audio256629.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// sync is decided against the old list before the field is replaced. It is true
				// when the service holds no list or one equal to ours, and false when there is no
				// service.
				if (audioService != null) {
					Playlist existing = audioService.getPlaylist();
					if (existing != null && !existing.isSameAs(playlist))
						sync = false;
					else
						sync = true;
				} else {
					sync = false;
				}

				Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode loadedShuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio256629_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// Saving after a load writes the list back with the stored modes applied.
					savePlaylistFile();
					if (sync) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();

					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.mivorio.dev614192.app737400.Audio256629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev614192.app737400.Audio256629.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same decision as for LOADED, made before the field is replaced.
				if (audioService != null) {
					Playlist existing = audioService.getPlaylist();
					if (existing != null) {
						if (existing.isSameAs(playlist)) {
							sync = true;
						} else {
							sync = false;
						}
					} else {
						sync = true;
					}
				} else {
					sync = false;
				}

				Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode loadedShuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio256629_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (sync) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else {
				// PLAYLIST_SAVED needs no action. An ERROR without a status extra, or with another
				// status, leaves the progress as it is.
				if (!"com.mivorio.dev614192.app737400.Audio256629.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
					if ("com.mivorio.dev614192.app737400.Audio256629.PlaylistManager.broadcast.ERROR".equals(action)) {
						String statusExtra = intent.getStringExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.STATUS");
						if (statusExtra != null) {
							PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
							switch (status) {
							case ERROR_EXPANDING:
								hideRefreshAction();
								break;
							default:
								break;
							}
						}
					}
				}
			}
		}
	}
}
