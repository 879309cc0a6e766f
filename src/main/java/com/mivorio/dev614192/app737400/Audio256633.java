/*
 * Runs one screen that lists a playlist of audio tracks and controls playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloads and stored playback positions for
 * the same rows. The list is either built at once from four resource arrays or, when it is
 * expandable, loaded, expanded and saved by a separate playlist manager service. That service
 * reports back through broadcasts whose actions start with managerPrefix(), and each report swaps
 * the new list into the adapter and, when it matches, into the audio service. Service bindings and
 * four broadcast receivers are set up in onStart and removed in onStop, so broadcast-driven
 * updates arrive only between those two calls. Row context menus lead to playback, download,
 * share, track-info and ringtone actions; ringtone actions first pass a WRITE_SETTINGS check and
 * then a storage permission request before SetRingtoneService is started.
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

/**
 * The activity registers itself as the row click listener, the row context menu listener and the
 * click listener for every control button, so the three callbacks below receive all user input
 * from the list and the control bar.
 */
public class Audio256633 extends MivorioActivity implements PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener
{
    // Analytics
    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Going through titleRes() keeps the analytics title equal to the toolbar title set in
        // onCreate, including for a screen that overrides titleRes().
        return getString(titleRes());
    }

	// Screen hooks: Audio256636 extends this screen and overrides them
	protected String screenName()
	{
		// The returned name builds the manager action prefix, the playlist key, the playlist file
		// name (screenName() + "_playlist.json") and the cache file name (screenName() +
		// "_cache.dat"). It must be at least five characters long, because playlistKey() cuts off
		// its first five.
		return "Audio256633";
	}

	/**
	 * Used both for the toolbar title in onCreate and for the analytics title.
	 */
	protected int titleRes()
	{
		return R.string.Audio256633_activity_title;
	}

	/**
	 * Passed to the PlaylistAdapter that refreshList creates, so it sets the layout of every row.
	 */
	protected int rowLayout()
	{
		return R.layout.audio_list_row_audio256633;
	}

	/** The track files, titles, descriptions and types arrays. */
	protected int[] trackArrays()
	{
		// The order is fixed: index 0 holds files, 1 titles, 2 descriptions and 3 track types.
		// onCreate and expandPlaylist read the arrays by position, and Playlist.isExpandable is
		// given entries 3 and 0, so reordering this array changes which resource each caller
		// reads.
		return new int[]{R.array.Audio256633_track_files, R.array.Audio256633_track_titles, R.array.Audio256633_track_descriptions, R.array.Audio256633_track_types};
	}

	protected Class<?> managerClass()
	{
		// Every LOAD, SAVE and EXPAND intent built in this class targets this component.
		return Audio256633_PlaylistManager.class;
	}

	protected PlaylistStatus managerStatus()
	{
		// The status read here decides in onRestart whether the list is expanded again or reloaded
		// from its file.
		return Audio256633_PlaylistManager.getStatus(this);
	}

	protected boolean managerLoading()
	{
		// While the manager is loading, onCreate neither starts a new load nor builds a static
		// list, and waits for the manager's broadcast instead.
		return Audio256633_PlaylistManager.isLoading(this);
	}

	protected boolean managerExpanding()
	{
		return Audio256633_PlaylistManager.isExpanding(this);
	}

	protected boolean managerSaving()
	{
		// onStop skips its own save while this returns true, so two saves never start from the
		// same stop.
		return Audio256633_PlaylistManager.isSaving(this);
	}

	protected Playlist managerPlaylist()
	{
		// Read by the PlaylistManagerReceiver after PLAYLIST_LOADED or PLAYLIST_EXPANDED; it is
		// the list the manager holds at that moment.
		return Audio256633_PlaylistManager.getCurrentPlaylist();
	}

	protected void setManagerPlaylist(Playlist playlist)
	{
		// savePlaylistFile and expandPlaylist call this before they start the manager, so the
		// manager finds the list to save or fill already in place.
		Audio256633_PlaylistManager.setCurrentPlaylist(playlist);
	}

	/** Called on the expander before expandPlaylist builds the playlist the manager expands. */
	protected void prepareExpander(Playlist.PlaylistExpander expander)
	{
	}

	/** The task that reads a live stream's statistics for the track info dialog. */
	protected RemoteTrackInfoTask newStreamInfoTask(AudioItem item, OnResultListener callback)
	{
		// This task is built from the callback alone; onPrepareDialog stores it in infoTask so
		// cancelling the progress dialog can cancel the request.
		return new RemoteTrackInfoTask(callback);
	}

	// Prefix of the playlist manager's actions and broadcasts
	private String managerPrefix()
	{
		// For this screen the prefix is
		// "com.mivorio.dev614192.app737400.Audio256633.PlaylistManager.", and action or broadcast
		// names such as "action.LOAD" and "broadcast.PLAYLIST_LOADED" are appended to it. Because
		// the screen name sits in the middle, another screen's manager broadcasts never match this
		// screen's receiver.
		return "com.mivorio.dev614192.app737400." + screenName() + ".PlaylistManager.";
	}

	private String playlistKey()
	{
		// For this screen the key is "Audio256633/playlist_737400_614192_256633": the screen name,
		// a fixed middle part and the screen name without its first five characters. Both the
		// static build in onCreate and expandPlaylist give this key to the expander.
		return screenName() + "/playlist_737400_614192_" + screenName().substring(5);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onItemClick(int position)
	{
		// A negative position is ignored; AudioCacheServiceReceiver passes the result of
		// indexOfUri here, which is -1 when the downloaded URI is not in the current list.
		if (position >= 0)
		{
			playTrackAt(position);
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// With no playlist or an index outside it the menu stays empty, so a row removed by a list
		// swap gets no actions.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.itemAt(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Every item added here uses the action as its group id and the row position as
				// its item id; onContextItemSelected reads them back the same way.
				menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs telephony; hasTelephony also answers true when no
			// TelephonyManager can be obtained.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(MENU_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(MENU_SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(MENU_SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private static boolean firstStart = true;
	/**
	 * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentReachability activityHelper = new MivorioActivity.ParentReachability();

	/**
	 * Holds the last overlay color passed to onToolbarSwatchReady, which also becomes the control
	 * bar's background.
	 */
	private int toolbarColor;
	/**
	 * The text last put into the title view. It is kept even when the view is missing, saved with
	 * the instance state and compared against no_track by the state and now-playing broadcasts.
	 */
	private String statusText;

	// Services
	private AudioService audioService;
	/**
	 * Receivers are created and registered in onStart and unregistered and nulled in onStop, so a
	 * non-null field means the receiver is registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from the return value of bindService in onStart and again by the connection callbacks;
	 * onStop unbinds only while it is true.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * At most one cache task is kept; startCacheTask cancels the previous one before starting
	 * another, and onStop cancels it.
	 */
	private PlaylistCacheTask cacheTask;

	// Track info dialog state
	private View trackInfoView;
	/**
	 * Scroll offset of the description in the track info dialog. It is read from the view only in
	 * onSaveInstanceState while the dialog shows, and reset to 0 each time new info is shown.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose track info is being fetched. showDialog(3) reads it in onPrepareDialog, and
	 * it is saved as a Parcelable so a rotation can restart the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * The running track info task; the progress dialog's cancel listener and onDestroy cancel it,
	 * and showTrackInfo clears it when a result arrives.
	 */
	TrackInfoTask infoTask;
	/**
	 * URI of the stream page that last gave no statistics. hasNewHtml compares against it so the
	 * same page is not requested again, and it is written from result callbacks, so it is
	 * volatile.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track arrays describe a list the manager must expand; it decides whether
	 * onStop saves, onRestart reloads and the refresh action is offered.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshList plays track 0 once and clears it;
	 * onCreate starts it as false.
	 */
	private boolean pendingPlaylistSync;
	/**
	 * Set when the framework asks to retain this instance across a configuration change and
	 * cleared again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Only non-null when the options menu was built with needRefreshAction set; otherwise
	 * showRefreshAction records progressPending instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress that arrived before the menu existed;
	 * onCreateOptionsMenu starts the progress when it finds this set, and the value is saved
	 * across rotation.
	 */
	private boolean progressPending;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheObserver cacheObserver;

	// Views
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means the track label index has not been read yet; onCreate fills it from
	 * TrackLabelHelper, and it picks the generic share text when a track has no label.
	 */
	int labelIndex = -1;
	/**
	 * The ringtone action (one of the MENU_SET_AS constants) and row waiting for a permission to
	 * be granted; -1 in both means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Replaced by applyTheme in onCreate; this initial value is only used until then.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int themeColorDull = 0xDFFFFFFF;
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on each blinker tick, so the current time view alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the thread that builds the activity, the main thread, so every runnable posted
	 * to it touches views safely.
	 */
	private final Handler handler = new Handler();
	/**
	 * The display rotation read in onCreate; -1 means no display was available.
	 */
	private int rotation = -1;

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder must be a ServiceBinder whose serviceReference holds the AudioService. Any other
			// binder fails the cast.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			// Marking the service bound here, after the reference is set, lets other code treat
			// serviceBound as meaning audioService is usable.
			serviceBound = true;
			updateSeekBar();
			// Connecting while the service is paused on this list must restore the blinking time
			// display, which the Paused broadcast would otherwise have started.
			if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			// Three cases follow: the service holds the same non-empty list, so this screen adopts
			// the service's object and both share one current index; the service holds nothing or
			// an empty list, so it receives this screen's list; or it holds a different non-empty
			// list, which is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Use the service's copy if it holds the same playlist
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				if (pendingPlaylistSync)
				{
					// A pending sync plays from the first track once the service is available,
					// then clears the flag so a later reconnect does not restart playback.
					playTrackAt(0);
					pendingPlaylistSync = false;
				}
			}
			// The indicators are drawn from the stored modes, which may have been changed by
			// another screen while this one was not connected.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; bindRequested keeps its value, so onStop still
			// unbinds the connection.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The cache file name is fixed. Another screen's cache still in the service is saved
			// before this one loads.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			// The name must match the one AudioCacheServiceReceiver compares with the LOADED
			// broadcast, or the cache task never starts for this screen.
			cacheService.switchCache(screenName() + "_cache.dat");
			// The adapter may not exist yet when the list is still loading; refreshList hands
			// cacheService to the adapter when it creates one.
			if (recyclerView != null && recyclerView.getAdapter() != null)
			{
				((PlaylistAdapter) recyclerView.getAdapter()).setCacheStore(cacheService);
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheObserver = null;
			if (recyclerView != null && recyclerView.getAdapter() != null)
			{
				((PlaylistAdapter) recyclerView.getAdapter()).setCacheStore(null);
			}
		}
	};

	// Blinks the current time while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// Each tick shows the view if it was hidden and hides it if it was shown;
				// stopBlinking ends the ticks and forces the view visible.
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// The runnable reposts itself every 1000 ms while the service reports playing, so the
			// loop stops by itself after a pause or stop, and also when onStop has cleared
			// seekBar.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none; the time text then reads
					// "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Audio256633.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * These values are used three ways: as menu group ids, as the request codes of storage
	 * permission requests (1, 2 and 3) and as the values of pendingType. They must stay distinct
	 * from each other and from request code 50 used for WRITE_SETTINGS.
	 */
	private static final int MENU_TRACK_INFO = 6;

	private static final int MENU_GOTO_TRACK = 14;
	private static final int MENU_PLAY_TRACK = 15;
	private static final int MENU_PAUSE_TRACK = 16;
	private static final int MENU_STOP_TRACK = 17;

	private static final int MENU_RESET_PLAYBACK_POSITION = 18;

	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_DELETE_DOWNLOAD = 19;

	private static final int MENU_SET_AS_ALARM_SOUND = 3;
	private static final int MENU_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int MENU_SET_AS_RINGTONE = 1;

	private static final int MENU_SHARE = 4;

	// Handle the user pressing the back key
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Handle onClick() events
	@Override
	public void onClick(View v)
	{
		// Controls are told apart by view id; a click from a view that matches none of these ids
		// does nothing.
		if (v != null)
		{
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands this screen's list to the service and asks it to play the list's
                    // current index, or index 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    svc.putExtra("com.mivorio.dev614192.app737400.extra.TRACK_INDEX", index);
                    svc.putExtra("com.mivorio.dev614192.app737400.extra.PLAYER_TYPE", 0);
                    startService(svc);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent svc = new Intent(audioService.getPauseAction(), null, Audio256633.this, audioService.getClass());
                    startService(svc);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent svc = new Intent(audioService.getStopAction(), null, Audio256633.this, audioService.getClass());
                    startService(svc);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go through the service only when it holds this list; otherwise
                // only the list's own current index moves and the rows are redrawn, so playback of
                // another list is not disturbed.
                if (isPlayingThisPlaylist())
                {
                    Intent svc = new Intent(audioService.getPreviousAction(), null, Audio256633.this, audioService.getClass());
                    startService(svc);
                }
                else
                {
                    // We are not currently playing this playlist, don't start the service.  Just switch to the previous track.
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent svc = new Intent(audioService.getNextAction(), null, Audio256633.this, audioService.getClass());
                    startService(svc);
                }
                else
                {
                    // We are not currently playing this playlist, don't start the service.  Just switch to the next track.
                    if (playlist != null)
                    {
                        // Next moves with AdvanceMode.MANUAL, the same way the next button is
                        // handled by the service.
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between the two modes: SEQUENTIAL becomes SHUFFLE and any other
                // mode becomes SEQUENTIAL, and the toast names the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                }
                else
                {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; each step
                // stores the mode and shows a toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        // Ignore unknown repeat index values
                        break;
                }
            }
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Items built in onCreateTrackContextMenu carry the row position as their id and the
		// action as their group; any item with id -1 is handed to the superclass unread.
		int position = item.getItemId();
		if (position != -1)
		{
			// Each case below sets handled to true even when its action is disabled or finds
			// nothing to act on, so the selection is always consumed here.
			boolean handled = false;
			switch (item.getGroupId())
			{
				case MENU_SET_AS_RINGTONE:
				{
					// Ringtone, notification and alarm share one flow: without WRITE_SETTINGS the
					// user is sent to the settings screen and onActivityResult resumes the action;
					// with it the storage permission is checked next and setAsRingtone runs last.
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							handleStoragePermission(MENU_SET_AS_RINGTONE, position);
						}
						else
						{
							requestWriteSettings(MENU_SET_AS_RINGTONE, position);
						}
					}
					handled = true;
					break;
				}
				case MENU_SET_AS_NOTIFICATION_SOUND:
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							handleStoragePermission(MENU_SET_AS_NOTIFICATION_SOUND, position);
						}
						else
						{
							requestWriteSettings(MENU_SET_AS_NOTIFICATION_SOUND, position);
						}
					}
					handled = true;
					break;
				}
				case MENU_SET_AS_ALARM_SOUND:
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							handleStoragePermission(MENU_SET_AS_ALARM_SOUND, position);
						}
						else
						{
							requestWriteSettings(MENU_SET_AS_ALARM_SOUND, position);
						}
					}
					handled = true;
					break;
				}
				case MENU_SHARE:
				{
					if (shareEnabled)
					{
						Intent sendIntent = null;
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.itemAt(position);
							if (selectedItem != null)
							{
								// buildTrackLabel already wraps its text in listening_to, and
								// returns an empty string when the item has neither title nor URI.
								String message = buildTrackLabel(selectedItem);
								if (message.length() == 0)    // No valid track name
								{
									message = getString(R.string.listening_to, TrackLabelHelper.getLabel(this, labelIndex));
								}

								// Create the text message with a string
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null)
						{
							startActivity(sendIntent);
						}
					}
					handled = true;
					break;
				}
				case MENU_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.itemAt(position);
						if (selectedItem != null)
						{
							pendingItem = selectedItem;
							// showDialog(3) creates or reuses the progress dialog, and
							// onPrepareDialog then starts the lookup for pendingItem, so
							// pendingItem must be set first.
							showDialog(3);
						}
					}
					handled = true;
					break;
				}
				case MENU_DOWNLOAD_AND_PLAY:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.itemAt(position);
						// Only items marked downloadable and not live streams are downloaded;
						// others are ignored without a message.
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream())
						{
							// With the cache service bound the download is requested directly;
							// otherwise an intent starts the service with the URI and the autoplay
							// flag. In both paths autoplay is true for this action and false for
							// plain download.
							if (cacheService != null)
							{
								cacheService.download(selectedItem.uri, false, true);
							}
							else
							{
								// Set up the intent
								Intent svcIntent = new Intent("com.mivorio.dev614192.app737400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								svcIntent.putExtra("com.mivorio.dev614192.app737400.extra.FROM_URI", selectedItem.uri);
								svcIntent.putExtra("com.mivorio.dev614192.app737400.extra.AUTOPLAY", true);

								// Start the service
								startService(svcIntent);
							}
						}
					}
					handled = true;
					break;
				}
				case MENU_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.itemAt(position);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(selectedItem.uri, false, false);
							}
							else
							{
								// Set up the intent
								Intent svcIntent = new Intent("com.mivorio.dev614192.app737400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								svcIntent.putExtra("com.mivorio.dev614192.app737400.extra.FROM_URI", selectedItem.uri);
								svcIntent.putExtra("com.mivorio.dev614192.app737400.extra.AUTOPLAY", false);

								// Start the service
								startService(svcIntent);
							}
						}
					}
					handled = true;
					break;
				}
				case MENU_CANCEL_DOWNLOAD:
				{
					// Cancel needs the bound service; there is no intent fallback, so nothing
					// happens before the cache service connects.
					if (playlist != null && cacheService != null)
					{
						AudioItem selectedItem = playlist.itemAt(position);
						if (selectedItem != null)
						{
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					handled = true;
					break;
				}
				case MENU_GOTO_TRACK:
				{
					// Go-to and play both select the row and start playback through playTrackAt.
					playTrackAt(position);
					handled = true;
					break;
				}
				case MENU_PLAY_TRACK:
				{
					playTrackAt(position);
					handled = true;
					break;
				}
				case MENU_PAUSE_TRACK:
				{
					// Pause this track
					if (audioService != null && playlist != null)
					{
						// Pause and stop act only when the service holds this list and the chosen
						// row is that list's current item.
						boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean playingThisTrack = playingThisPlaylist && playlist.isCurrentItem(position);
						if (playingThisTrack)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent svc = new Intent(audioService.getPauseAction(), null, Audio256633.this, audioService.getClass());
							startService(svc);
						}
					}
					handled = true;
					break;
				}
				case MENU_STOP_TRACK:
				{
					// Stop this track
					if (audioService != null && playlist != null)
					{
						boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean playingThisTrack = playingThisPlaylist && playlist.isCurrentItem(position);
						if (playingThisTrack)    // Do nothing if it is not playing
						{
							// Reset the playback position and stop the track
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent svc = new Intent(audioService.getStopAction(), null, Audio256633.this, audioService.getClass());
							startService(svc);
						}
					}
					handled = true;
					break;
				}
				case MENU_RESET_PLAYBACK_POSITION:
				{
					// Resets the playback position to zero
					if (audioService != null && playlist != null)
					{
						// When the row is the track the service is on, playback seeks to 0 and its
						// stored cache position is cleared; any other row only has its stored
						// cache position cleared, which needs the cache service. Rows are redrawn
						// only when something changed.
						boolean needRefresh = false;
						boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean playingThisTrack = playingThisPlaylist && playlist.isCurrentItem(position);
						if (playingThisTrack)
						{
							// Reset the playback position
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							// Also reset the cache
							if (cacheService != null)
							{
								// The cache stores positions under the track's URI, so the same
								// key is used here as by the cache task.
								String key = playlist.uriOf(position);
								cacheService.setPlaybackPosition(key, 0);
							}
							needRefresh = true;
						}
						else if (cacheService != null)
						{
							// Reset the cache even if the track is not playing
							String key = playlist.uriOf(position);
							cacheService.setPlaybackPosition(key, 0);
							needRefresh = true;
						}

						if (needRefresh)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				}
				case MENU_DELETE_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.itemAt(position);
						if (selectedItem != null)
						{
							// Delete follows the same two paths as download: a direct call when
							// bound, otherwise a DELETE intent carrying the URI.
							if (cacheService != null)
							{
								cacheService.deleteItem(selectedItem.uri);
							}
							else
							{
								// Set up the intent
								Intent svcIntent = new Intent("com.mivorio.dev614192.app737400.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								svcIntent.putExtra("com.mivorio.dev614192.app737400.extra.FROM_URI", selectedItem.uri);

								// Start the service
								startService(svcIntent);
							}
						}
					}
					handled = true;
					break;
				}
				default:
				{
					handled = super.onContextItemSelected(item);
					break;
				}
			}
			return handled;
		}
		else
		{
			return super.onContextItemSelected(item);
		}
	}

    // This is where your activity code to set up the UI and otherwise prepare things to run starts
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // The toolbar title is set before any view lookup, and the layout itself is set through
        // the setContentView() override during super.onCreate.
        setToolbarTitle(titleRes());

		// The music_controls stub is inflated with the control bar layout; NO_ID leaves the
		// inflated root with the id from its own layout file. If inflation gives no view, the stub
		// is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The button fields are looked up once here and reused by updatePlayPauseButtons, which
		// looks them up again only while they are null.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		// Later code calls methods on recyclerView without null checks, so the content layout must
		// contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The label index is read once per instance; a retained value other than -1 is kept.
		if (labelIndex == -1)
		{
			labelIndex = TrackLabelHelper.getLabelIndex(this);
		}

		boolean restoringTrackInfo;
		// The keys read here must match the ones written in onSaveInstanceState, including the
		// spelling "LastBad7Html".
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info counts as being restored when a lookup was under way or the dialog was
			// showing; either one stops the playlist file from being refreshed below.
			restoringTrackInfo = pendingItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		// No pending sync is carried over from a previous instance.
		pendingPlaylistSync = false;
		// When the manager is not already loading, an expandable list is requested from the
		// manager's file and a static list is built right away; when it is loading, the screen
		// just waits for the manager's broadcast.
		if (!managerLoading())
		{
			playlistExpandable = Playlist.isExpandable(this, trackArrays()[3], trackArrays()[0]);
			if (playlistExpandable)
			{
				// Expand asynchronously in a service
				needRefreshAction = true;

				// Don't refresh the file if the track info is showing
				long maxAge = ((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
				// The age goes to the manager as MAX_AGE_MILLISECS: 86,400,000 ms is one day, and
				// 0 is used while track info is showing or being restored.
				loadPlaylistFile(maxAge);
			}
			else // Static playlist
			{
				// Expand synchronously in the UI thread
				MivorioActivity context = this;

				// The static list is built from the four arrays in trackArrays() order, with the
				// stored shuffle and repeat modes and this class name as owner, and refreshList
				// then creates the adapter for it.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
				expander.key = playlistKey();
				int[] arrays = trackArrays();
				// loadFromResources returns the expander to use from here on, so the local
				// variable is replaced with its result.
				expander = expander.loadFromResources(context, arrays[0], arrays[1], arrays[2], arrays[3]);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClass = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// Expanding in a background service
			if (savedInstanceState == null)
			{
				// On first creation during a running load only the flags are set; after a rotation
				// they come from the saved state instead.
				playlistExpandable = Playlist.isExpandable(this, trackArrays()[3], trackArrays()[0]);
				needRefreshAction = playlistExpandable;
			}

			// If the manager is already expanding, progress is shown; when the menu does not exist
			// yet this only sets progressPending.
			if (managerExpanding())
			{
				showRefreshAction();
			}
		}

		// The device volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create and load content banner ad
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Determine the initial orientation of the device
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // getDefaultDisplay may return null, in which case rotation keeps its initial -1.
            rotation = display.getRotation();
        }

        // Set the theme
        applyTheme(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int overlayColor, int themeColor)
	{
		// An overlay color of -1 leaves toolbarColor and the control bar background unchanged; the
		// theme color is applied either way.
		if (overlayColor != -1)
		{
			toolbarColor = overlayColor;

			// Set the LinearLayout around the control bar background color
			LinearLayout controlsHolder = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsHolder != null)
			{
				controlsHolder.setBackgroundColor(toolbarColor);
			}
		}

		// Set all of the colors of text and images on top of the background color
		applyTheme(themeColor);
	}

	// Applies the theme color (or the toolbar theme's color when -1) to the playback controls
	private void applyTheme(int themeColor)
	{
		if (themeColor == -1)
		{
			// With -1 the text color of the toolbar theme is used; when the theme attribute
			// resolves to 0 the previous themeColor is kept.
			int toolbarTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, toolbarTheme));
			}
		}
		else
		{
			this.themeColor = themeColor;
		}

		// Secondary color for the inactive indicators
		themeColorDull = this.themeColor;
		// When no toolbar theme is found, the dull color equals themeColor, so the indicators look
		// the same whether their mode is on or off.
		int toolbarTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			themeColorDull = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, toolbarTheme), this.themeColor);
		}

		// Buttons and time and title texts get themeColor, while the shuffle and repeat indicators
		// start dull; updateModeIndicators later recolors them to match the stored modes.
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null)
		{
			button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null)
		{
			button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView infoView = (TextView) findViewById(R.id.track_title);
		if (infoView != null)
		{
			infoView.setTextColor(this.themeColor);
		}
		infoView = (TextView) findViewById(R.id.time_current);
		if (infoView != null)
		{
			infoView.setTextColor(this.themeColor);
		}
		button = (ImageView) findViewById(R.id.prev);
		if (button != null)
		{
			button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.next);
		if (button != null)
		{
			button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setColorFilter(themeColorDull, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(themeColorDull, PorterDuff.Mode.SRC_IN);
		}
		infoView = (TextView) findViewById(R.id.time_total);
		if (infoView != null)
		{
			infoView.setTextColor(this.themeColor);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		// Dialog 2 is the track info view and dialog 3 the progress dialog shown while it is
		// fetched; any other id goes to the superclass.
		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog,
				// onSaveInstanceState and showTrackInfoSections can find its children later.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialogInterface, int whichButton)
					{
						// Both OK and cancel clear showingTrackInfo, so a later rotation does not
						// restore a dialog the user closed.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3:
			{
				// Progress dialog for retrieving track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the lookup also removes the dialog, so the next showDialog(3)
						// builds it again and its prepare step starts a fresh lookup.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is on, the share item always shows as a toolbar action with its icon;
		// otherwise it is removed from the menu.
		if (shareMenuEnabled)
		{
			MenuItem shareOption = menu.findItem(R.id.share);
			if (shareOption != null)
			{
				shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareOption.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is only kept for expandable lists; a progress request recorded earlier
		// in progressPending starts now that the item exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				// Start showing the progress wheel
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// Called when you are about to exit
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// A running info task is cancelled so its result does not reach a destroyed activity.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.share:
			{
				String message = "";
				// The share text is built from, in order: the now-playing text plus the URI when
				// the item shows it, the label of the list's current row, or the generic
				// listening_to label. For example a now-playing text of "Song" and a shown URI
				// give listening_to("Song") followed by a space and the URI.
				if (audioService != null && audioService.isPrepared())
				{
					// Use the specific track that is playing or paused
					String nowPlaying = audioService.getNowPlayingText();
					// The no_track placeholder is not treated as a real title.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						// Insert header text
						message = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.showsUri())
					{
						if (message.length() > 0)
						{
							message += " ";
						}
						message += currentTrack.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Not playing but there is a selected track
					message = buildTrackLabel(playlist.getCurrentItem());
				}

				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, TrackLabelHelper.getLabel(this, labelIndex));
				}

				// Create the text message with a string.
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent svc = new Intent(audioService.getStopAction(), null, Audio256633.this, audioService.getClass());
					startService(svc);
				}
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved first, then the manager rebuilds the list from the
				// resource arrays and saves it.
				savePlaylistState();
				expandPlaylist();

				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			default:
			{
				break;
			}
		}

		// Items not handled here fall through to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Pausing stores the list's scroll position, playback state and current index in this
		// activity's preferences, and refreshList later scrolls back to that position.
		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is filled from the saved track info fields each time it is shown, so a rotation
		// restores its content without a new lookup.
		if (id == 2)
		{
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    // Tracking info title
                    TextView infoView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (infoView != null)
                    {
                        // An empty or missing title shows the track_has_no_title text instead of a
                        // blank heading.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            infoView.setText(trackInfoTitle);
                        }
                        else
                        {
                            infoView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Tracking info artist
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section below shows its heading, divider line and text only when its
                    // value is non-empty, and hides all three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        // Enable the heading
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null)
                        {
                            infoView.setText(trackInfoArtist);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Hide the artist section
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null)
                        {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    // Tracking info album info
                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        // Enable the heading
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null)
                        {
                            infoView.setText(trackInfoAlbum);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Hide the album section
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null)
                        {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    // Tracking info year info
                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        // Enable the heading
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null)
                        {
                            infoView.setText(trackInfoYear);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Hide the year section
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null)
                        {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    // Tracking info Shoutcast info
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        // Enable the heading
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null)
                        {
                            infoView.setText(trackInfoShoutcast);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Hide the shoutcast section
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null)
                        {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    // Tracking info description
                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        // Enable the heading, line, and text
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null)
                        {
                            infoView.setText(trackInfoDescription);
                            infoView.setVisibility(View.VISIBLE);

                            // Also restore the scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posting defers the scroll until the view has been laid out with
                                // its new text, so the saved offset can be reached.
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Hide the description section
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null)
                        {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                }
            }
		}
		else if (id == 3)    // progress dialog while the track info is retrieved
		{
			// Dialog 3 starts the lookup for pendingItem. With no item, as after a cancelled
			// fetch, the dialog is removed through a post so the removal happens after showDialog
			// has finished.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.source.isLiveStream())
				{
					// Remote
					String html = item.uri;
					// A live stream's page is requested only when it differs from the last page
					// that gave nothing; otherwise the item's own data is shown at once with an
					// empty result.
					if (hasNewHtml(html))
					{
						OnResultListener callback = new OnResultListener()
						{
							@Override
							public void onResult(TaskResult info)
							{

								// Remember the page that gave no info so it isn't requested again
								if (info == null || info == TaskResult.empty())
								{
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, info);
							}
						};
						RemoteTrackInfoTask task = newStreamInfoTask(item, callback);
						infoTask = task;
						task.execute(html);
					}
					else
					{
						showTrackInfo(item, TaskResult.empty());
					}
				}
				else
				{
					// Local
					OnResultListener callback = new OnResultListener()
					{
						@Override
						public void onResult(TaskResult result)
						{
							showTrackInfo(item, null);
						}
					};
					// Bundled assets are opened as file descriptors, with the playlist folder put
					// in front; for example folder "music" and URI "a.mp3" open "music/a.mp3".
					if (item.isLocalAsset())
					{
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						infoTask = task;

						try
						{
							String path = item.uri;
							// A dialog restored while the list still loads has no folder.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
							{
								// Prepend the playlist folder to the URL
								path = folder + "/" + path;
							}

							task.execute(getAssets().openFd(path));
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the lookup state is cleared and the
							// item's own data is still shown, through the handler like the other
							// results.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									public void run()
									{
										showTrackInfo(item, null);
									}
								});
							}
						}
					}
					else
					{
						// Any other local item is read by its URI.
						LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
						infoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else if (handler != null)
			{
				handler.post(new Runnable()
				{
					public void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Show the current shuffle and repeat mode as checked sub menu options
        final MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null)
        {
            SubMenu modeMenu = shuffleModeMenuItem.getSubMenu();
            if (modeMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Every shuffle mode other than SEQUENTIAL checks the "on" item.
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem currentItem = modeMenu.findItem(itemId);
                if (currentItem != null)
                {
                    currentItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null)
        {
            SubMenu modeMenu = repeatModeMenuItem.getSubMenu();
            if (modeMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    // An unknown repeat mode checks the "off" item.
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem currentItem = modeMenu.findItem(itemId);
                if (currentItem != null)
                {
                    currentItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Permissions support
    @Override
     public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
     {
         // Storage permission requests are made with the MENU_SET_AS constant as request code, so
         // the code picks the ringtone type and pendingIndex supplies the row.
         switch (requestCode)
         {
             case MENU_SET_AS_RINGTONE:
                 // If request is cancelled, the result arrays are empty.
                 if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                 {
                     setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                 }
                 break;

             case MENU_SET_AS_NOTIFICATION_SOUND:
                 // If request is cancelled, the result arrays are empty.
                 if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                 {
                     setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                 }
                 break;

             case MENU_SET_AS_ALARM_SOUND:
                 // If request is cancelled, the result arrays are empty.
                 if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                 {
                     setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                 }
                 break;

             default:
                 super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                 break;
         }

         // Clean up after either granting or denying permission
         pendingType = -1;
         pendingIndex = -1;
     }

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists are refreshed on restart: an EXPANDED status triggers a new
		// expansion, a SAVED status reloads the file with a one-day maximum age, and any other
		// status does nothing.
		if (playlistExpandable)
		{
			AdLoader.refreshAds();

			PlaylistStatus status = managerStatus();
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Recording the retain request lets code between here and the next onPause tell a
		// configuration change from a plain pause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The item being looked up is saved only when there is one; onCreate reads a missing key
		// as null.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog shows; otherwise the key is not written
		// and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	// Handles the onStart lifecycle event
	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type preference is read again on every start, so a change made elsewhere
		// takes effect when the screen returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested stops a second bind before the first connection has arrived; onStop clears
		// both flags after unbinding.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent intent = new Intent("com.mivorio.dev614192.app737400.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev614192.app737400.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound)
		{
			// The result of bindService becomes the bound flag right away, so onStop unbinds even
			// if the connection callback has not run yet.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register a receiver that will give us a callback if the audio service state changes
		if (audioServiceReceiver == null)
		{
			// The receivers are created only when their field is null, and onStop nulls them after
			// unregistering, so each start registers each receiver once.
			IntentFilter filter = new IntentFilter("com.mivorio.dev614192.app737400.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev614192.app737400.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev614192.app737400.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev614192.app737400.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev614192.app737400.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register a receiver that will give us a callback when a ringtone has been set
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev614192.app737400.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev614192.app737400.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register a receiver that will give us a callback if a playlist has been loaded so it can be displayed
		if (playlistManagerReceiver == null)
		{
			// The manager's broadcasts are matched with this screen's prefix, so only this
			// screen's manager is heard.
			IntentFilter filter = new IntentFilter(managerPrefix() + "broadcast.PLAYLIST_LOADED");
			filter.addAction(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(managerPrefix() + "broadcast.PLAYLIST_SAVED");
			filter.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
			filter.addAction(managerPrefix() + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Register a receiver for the cache service's loaded file and finished downloads
		if (cacheServiceReceiver == null)
		{
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			// The cache receiver uses the cache service's own filter; it handles both the LOADED
			// broadcast and finished downloads.
			registerReceiver(cacheServiceReceiver, AudioCacheService.screenFilter());
		}

		// If the audio service is already playing this playlist, update the UI to show that
		updateSeekBar();
	}

	// Handles the onStop lifecycle event
	@Override
	protected void onStop()
	{
		super.onStop();

		// Expandable lists are written back to their file on every stop, unless the manager is
		// already saving.
		if (playlistExpandable && !managerSaving())
		{
			savePlaylistFile();
		}

		// Cancel any current cache task operations
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The player connection is unbound whenever a bind was asked for, even if it has not
		// connected yet, and both flags are cleared together.
		if (serviceBound || bindRequested)
		{
			// Unbind from the service
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Unregister from receiving notifications
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister from receiving notifications
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister from receiving notifications
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (cacheServiceReceiver != null)
		{
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// The time blinks again once the service is bound on the next start
		stopBlinking();

		// Reset the view references
		titleView = null;
		seekBar = null;

		// Refresh progress is collapsed on every stop; progressPending is cleared with it.
		hideRefreshAction();
	}

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The shared static helper decides reachability for every instance of this screen.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent screens are listed by class name in a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// Called from the superclass to set the layout, so every view lookup in onCreate finds
		// views in audio_main.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:    // WRITE_SETTINGS permission results
			{
				// Code 50 is the one requestWriteSettings uses. When the permission is now granted
				// and an action is pending, the flow moves on to the storage permission; otherwise
				// the pending action is dropped.
				if (canWriteSettings())
				{
				    if (pendingType != -1 && pendingIndex != -1)
				    {
				        handleStoragePermission(pendingType, pendingIndex);
                    }
				}
				else
				{
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Private Implementation
	private void loadPlaylistFile(long refreshAge)
	{
		// Load the playlist from a file in internal storage
		Intent svc = new Intent(managerPrefix() + "action.LOAD", null, this, managerClass());
		// The screenName() + "_playlist.json" file is shared by load, save and expand. Changing one alone would
		// make a load miss the saved data.
		svc.putExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.FILENAME", screenName() + "_playlist.json");
		// The age limit travels as a long in milliseconds; refreshAge 0 is passed through
		// unchanged.
		svc.putExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshAge);
		startService(svc);
	}

	private void updateSeekBar()
	{
		// The seek bar is looked up again on each call, since onStop clears the field; it is
		// enabled only when the service holds this list.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				// A prepared track sets the bar's maximum to its duration, fills the time texts
				// and, while playing, starts the once-a-second updater; a track not yet prepared
				// only resets the bar to 0.
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten only when titleView is null, which happens after
					// playTrackAt or onStop cleared it.
					if (titleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					// A duration of -1 shows "0:00" as the total time.
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						// Keep updating the progress while playing
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only drags by the user count; a drag seeks the service only while it
						// holds this list, but the time text follows the thumb in every case.
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				updatePlayPauseButtons(false);
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		boolean hasPause;
		// The pause button shows only when playback is running on this list; otherwise play shows,
		// so the two are never visible together.
		if (playing && isPlayingThisPlaylist())
		{
			hasPause = true;
		}
		else
		{
			hasPause = false;
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (hasPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (hasPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void savePlaylistFile()
	{
		// Save the playlist in a file in internal storage
		Intent svc = new Intent(managerPrefix() + "action.SAVE", null, this, managerClass());
		svc.putExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.FILENAME", screenName() + "_playlist.json");
		// The manager saves the list it holds, so this screen's list is handed over before the
		// SAVE intent is started.
		setManagerPlaylist(playlist);
		startService(svc);
	}

	private void expandPlaylist()
	{
		// Expansion starts from a new list carrying this screen's key, load mode, stored shuffle
		// and repeat modes and owner class; the manager fills it from the resource ids below and
		// saves it to the same file that LOAD reads.
		Intent svc = new Intent(managerPrefix() + "action.EXPAND", null, getApplicationContext(), managerClass());

		// Create the playlist
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = playlistKey();
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		// The hook runs after the common settings, so a subclass can change any of them before the
		// list is built.
		prepareExpander(expander);

		setManagerPlaylist(expander.build());

		int[] arrays = trackArrays();
		svc.putExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.FILES_RES_ID", arrays[0]);
		svc.putExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.TITLES_RES_ID", arrays[1]);
		svc.putExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", arrays[2]);
		svc.putExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.TRACK_TYPES_RES_ID", arrays[3]);
		svc.putExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.FILENAME", screenName() + "_playlist.json");
		svc.putExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(svc);

		// Progress stays visible until PLAYLIST_EXPANDED, an ERROR broadcast with ERROR_EXPANDING,
		// or onStop hides it.
		showRefreshAction();
	}

	// Call this when the playlist is initialized
	private void refreshList()
	{
		if (recyclerView != null)
		{
            // The first list creates the adapter with the current cache service, which may still
            // be null; later lists only replace the adapter's playlist, so row state set on the
            // adapter is kept.
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, rowLayout());
                adapter.setCacheStore(cacheService);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				// The position comes from savePlaylistState and defaults to 0, so a new screen
				// opens at the top.
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// The cache-state task checks the list that has arrived; the cache file's LOADED starts it too.
			if (cacheService != null)
			{
				startCacheTask();
			}
			if (pendingPlaylistSync && playlist != null && audioService != null)
			{
				boolean serviceIsLoaded = playlist.isSameAs(audioService.getPlaylist());
				// A pending sync starts track 0 only when the service is stopped, or paused on a
				// different list; a service paused on this list is left paused.
				if (audioService.isStopped() || (audioService.isPaused() && !serviceIsLoaded))
				{
					playTrackAt(0);
				}
				pendingPlaylistSync = false;
			}
		}
	}

    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message)
    {
        // The screen's list takes the new mode first and is reordered when shuffling; the
        // service's list gets the same mode.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean doShuffle = true;
                // When the service's list holds the same tracks as this screen's list it is not
                // shuffled again here; any other service list is shuffled on its own.
                if (playlist != null && serviceList.hasSameTracks(playlist))
                {
                    // The playlists match
                    doShuffle = false;
                }
                if (doShuffle)
                {
                    serviceList.shuffle();
                }
            }
        }

        // The rows show the order the list now has.
        if (recyclerView != null && recyclerView.getAdapter() != null)
        {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        updateShuffleIndicator(shuffleMode);

        // Store the shuffle mode so it can be retrieved later
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614192.app737400.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is already stored when
                // getShuffleMode is called right after.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					// Revert to the original shuffle button graphic with the dull color
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(themeColorDull, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					// Turning shuffle on keeps the current drawable and only switches to the
					// strong color.
					indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					// Revert to the original shuffle button graphic with the dull color
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(themeColorDull, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
	{
		if (audioService != null)
		{
			// The service gets the new repeat mode directly, while the list keeps its own copy;
			// both are set so either one can be handed on.
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Store the repeat mode so it can be retrieved later
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614192.app737400.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (repeatMode)
			{
				case ONE_TRACK:
					// ONE_TRACK uses the repeat-one icon, ALL_TRACKS the plain repeat icon, both
					// in the strong color; OFF and unknown modes use the plain icon in the dull
					// color.
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
				default:
					// Revert to the original repeat button graphic with the dull color
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(themeColorDull, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored; -1, when no row is fully visible, is stored
            // as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        // Playback state is stored by enum name and the current index as an int
                        // next to the scroll position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            // Progress is shown by expanding the refresh item's action view, and hideRefreshAction
            // collapses it; with no item the request waits in progressPending.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service is connected, a list exists and the service's list counts as
        // the same as this one.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the button id; a back-press
        // cancel goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    boolean hasNewHtml(String html)
    {
        // A null page never counts as new, so a stream item with no URI is never requested.
        return html != null && !html.equals(lastBadHtml);
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is reused, so quick toggles replace the shown text instead of queueing one
            // toast per tap.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // The text is stored before the view lookup, so it survives even when the title view is
        // missing and can be saved in the instance state.
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            // The row becomes the current index first, then playback starts only when the adapter
            // has an item at that index and the service is connected.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614192.app737400.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next updateSeekBar rewrite the title from the service.
            titleView = null;
            // If the service connection was lost, the play intent is also used to bind again;
            // otherwise the seek bar is updated at once.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614192.app737400.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // The stored name is turned back into the enum; with no stored value the default is
            // OFF.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614192.app737400.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // With no stored value the default is SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device counts as having telephony when no TelephonyManager is returned or its phone
        // type is anything but PHONE_TYPE_NONE.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Hands the new playlist to the audio service, keeping the track it is currently on
    private void replaceCurrentPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.reset();
                // When the service still holds this screen's old list object, only the playback
                // state is copied; for another object, a list that is not the same as the new one
                // is left in place and nothing is handed over.
                if (servicePlaylist != playlist)
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's own index is trusted only if the new playlist's item at that
                    // index is the item being played. Otherwise the new playlist is searched, first
                    // for the item and then for its URL. If nothing matches, index stays -1 and the
                    // new playlist keeps its own current index.
                    int index = servicePlaylist.getCurrentIndex();
                    // For example the service is on index 4 but the new list's item 4 is another
                    // track; the current item is then found at index 6, so the new list's current
                    // index becomes 6.
                    if (index == -1 || !AudioItem.isSameTrack(newPlaylist.itemAt(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so the rows show the same
                // playing or paused state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showTrackInfo(final AudioItem item, final TaskResult info)
    {
        // The lookup state is cleared at once, before the post, so a cancel or a new lookup does
        // not act on the finished task.
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // On the main thread the progress dialog is removed, the fields are filled,
                    // the scroll offset is reset to 0 and dialog 2 is shown; onPrepareDialog then
                    // reads the fields.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, TaskResult info)
    {
        // With statistics, the current song is added under the title after a blank line; for
        // example title "Radio" and song "A - B" give "Radio", an empty line and "A - B". Without
        // them only the title is used and the statistics section is emptied.
        if (info != null && info != TaskResult.empty())
        {
            String newline = System.getProperty("line.separator");
            if (info.getCurrentSong().length() > 0)
            {
                trackInfoTitle = item.title + newline + newline + info.getCurrentSong();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = statsText(info);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied, so values from an earlier item never show
        // next to this one.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // The five statistics lines: status, current and unique listeners, peak, maximum and bitrate
    private String statsText(TaskResult info)
    {
        String newline = System.getProperty("line.separator");
        return new StringBuilder()
                .append(info.serverStatus != 0
                        ? getString(R.string.metadata_status_online)
                        : getString(R.string.metadata_status_offline))
                .append(newline)
                .append(getString(R.string.metadata_current_listeners,
                        info.currentListeners, info.uniqueListeners)).append(newline)
                .append(getString(R.string.metadata_peak_listeners,
                        info.peakListeners)).append(newline)
                .append(getString(R.string.metadata_max_listeners,
                        info.maxListeners)).append(newline)
                .append(getString(R.string.metadata_bitrate,
                        info.bitrate)).toString();
    }

    // Track info helper classes (TrackLoadCallback, TrackInfoCallback, ShowTrackInfoRunnable and
    // Audio256636's chain) call the methods below.

    /**
     * A stream's loaded statistics: the song "Artist - Title" gives artist and album, the
     * statistics lines the summary; the result is shown on the main thread. A null result (the
     * lookup failed) shows the failure toast. Empty statistics (the server's page was not
     * statistics) show the item's own title and description, and that server is not asked again.
     */
    void getTrackInfoAndPlay(AudioItem item, TrackResult result)
    {
        infoTask = null;
        pendingItem = null;
        if (result == null)
        {
            handler.post(trackInfoFailure());
        }
        else if (result.stats == TaskResult.empty())
        {
            lastBadHtml = item.uri;
            handler.post(trackInfoFallback(item));
        }
        else
        {
            final TrackInfo info = new TrackInfo();
            String song = result.stats.getCurrentSong();
            // The first " - " splits the song: "Foo - Bar" gives artist "Foo" and album "Bar", "A
            // - B - C" gives artist "A" and album "B - C", and a song with no " - " becomes the
            // artist with an empty album.
            int dash = song.indexOf(" - ");
            info.artist = dash < 0 ? song : song.substring(0, dash);
            info.album = dash < 0 ? "" : song.substring(dash + 3);
            info.year = "";
            info.summary = statsText(result.stats);
            final TrackInfoListener listener = trackInfoListener(item);
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    listener.onTrackInfo(info);
                }
            });
        }
    }

    protected TrackInfoListener trackInfoListener(AudioItem item)
    {
        // Returning the listener from a method lets a subclass supply its own display step for the
        // parsed info.
        return new TrackInfoCallback(this, item);
    }

    protected Runnable trackInfoFallback(AudioItem item)
    {
        // Used when the statistics were empty; it shows the item's own title and description.
        return new ShowTrackInfoRunnable(this, item);
    }

    protected Runnable trackInfoFailure()
    {
        // Used when the lookup gave no result at all.
        return new TrackInfoFailureRunnable(this);
    }

    /** Hides every section of the track info view; showTrackInfoTextViews shows those with text again. */
    void hideTrackInfoLayoutItems()
    {
        showTrackInfoSections(false);
    }

    // audio_track_info has no image views, so there is nothing to hide
    void hideTrackInfoImageViews()
    {
    }

    void showTrackInfoTextViews()
    {
        showTrackInfoSections(true);
    }

    private void showTrackInfoSections(boolean show)
    {
        if (trackInfoView != null)
        {
            // The ids come in groups of three per section, heading, line and text, in the same
            // order as texts, so i / 3 picks the section's text; for example i = 7 is year_line
            // and reads texts[2], the year.
            String[] texts = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
            int[] ids = {R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_heading, R.id.album_line, R.id.album_text,
                    R.id.year_heading, R.id.year_line, R.id.year_text, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                    R.id.description_heading, R.id.description_line, R.id.description_text};
            for (int i = 0; i < ids.length; i++)
            {
                View view = trackInfoView.findViewById(ids[i]);
                String text = texts[i / 3];
                if (view != null)
                {
                    // A section is shown only when showing is asked for and its text is non-empty;
                    // hiding ignores the text.
                    view.setVisibility(show && text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    private void stopBlinking()
    {
        // Blinking is stopped only when the time view has been found; the view is then left
        // visible whatever state the last tick set.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        // The time text is reset even when no seek bar exists.
        setCurrentTime("0:00");
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private static boolean isFileCached(Audio256633 activity, String url)
    {
        // A URL counts as cached only when the cache service is bound, the URL is non-empty and a
        // file exists at the path the cache service gives for it.
        return activity.cacheService != null && url != null && url.length() > 0
                && new File(activity.cacheService.getFilePath(url)).exists();
    }

    /**
     * Brings the cache service's row states in line with the files on disk and with what the
     * player is doing, on a background thread, and returns whether anything changed.
     * startCacheTask sets activity before execute, and the background work reads the activity's
     * fields directly.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        Audio256633 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cacheUsable = CachePreferences.isCacheEnabled();
                boolean downloadAllowed = CachePreferences.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this list is not playing, an empty item stands in, so no row matches
                    // the playing track.
                    AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null)
                        {
                            String sourceUrl = item.uri;
                            boolean playingThisTrack = item.isSameAs(playingItem);

                            if (activity.cacheService.hasItem(sourceUrl))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(sourceUrl);
                                // A row marked downloaded loses that mark when caching is turned
                                // off or its file is gone.
                                if (cacheItem.downloaded && !(cacheUsable && isFileCached(activity, sourceUrl)))
                                {
                                    activity.cacheService.setDownloaded(sourceUrl, false);
                                    changed = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued rows are handed to the downloader when downloads are
                                // allowed, but only downloadable items that are not live streams.
                                if (downloadAllowed && cacheStatus == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.source.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!playingThisPlaylist || !playingThisTrack))
                                {
                                    activity.cacheService.setStatus(sourceUrl, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The playing row gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; a stopped service leaves its status
                            // as it is.
                            if (playingThisPlaylist && playingThisTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(sourceUrl, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(sourceUrl, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(sourceUrl, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Only so much we can do if the player service is not available
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null)
                        {
                            String sourceUrl = item.uri;
                            if (activity.cacheService.hasItem(sourceUrl)
                                    && activity.cacheService.getCacheItem(sourceUrl).downloaded
                                    && !(cacheUsable && isFileCached(activity, sourceUrl)))
                            {
                                activity.cacheService.setDownloaded(sourceUrl, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object updateResult)
        {
            // onPostExecute runs on the main thread, so the rows are redrawn here when the
            // background pass reported a change and the task was not cancelled.
            Boolean result = (Boolean) updateResult;
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                // Update the display
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this screen's list, so another
            // screen's playback never changes these controls.
            if (isPlayingThisPlaylist())
            {
                if ("com.mivorio.dev614192.app737400.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.mivorio.dev614192.app737400.extra.STATE");
                    // The state arrives as the enum's name and is turned back with valueOf.
                    switch (AudioService.PlaybackState.valueOf(stateName))
                    {
                        // Preparing shows the pause button, stops blinking and resets the time to
                        // 0:00 before the new track starts.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // When playback stops, a real title is cleared, while the no_track
                            // placeholder is kept.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Paused shows the play button and starts the blinking time, which
                        // Preparing, Playing and Stopped all end again.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }
                    // Even though this is a broadcast message, it is received on the UI thread
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev614192.app737400.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position extra defaults to 0 when missing.
                        int position = intent.getIntExtra("com.mivorio.dev614192.app737400.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev614192.app737400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.mivorio.dev614192.app737400.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text while the service is
                    // stopped and a real title is showing becomes empty instead, the same clearing
                    // the Stopped state does.
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else
                    {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null)
                            {
                                if (!statusText.equals(getString(R.string.no_track)))
                                {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                }
                else if ("com.mivorio.dev614192.app737400.broadcast.ERROR".equals(action))
                {
                    String error = intent.getStringExtra("com.mivorio.dev614192.app737400.extra.ERROR_MESSAGE");
                    // Only a non-null error message replaces the title.
                    if (error != null)
                    {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Both results are accepted without further action
            if ("com.mivorio.dev614192.app737400.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev614192.app737400.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Even though this is a broadcast message, it is received on the UI thread
            if ((managerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action))
            {
                boolean updateService = true;
                // Whether the service should get the new list is decided before the swap: only
                // when it is connected and holds no list, or holds a list the same as the old one.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }

                // The modes are read from the stored preferences before the swap so the loaded
                // list takes the user's current choice rather than the modes saved in its file.
                Playlist.RepeatMode lastRepeatMode = getRepeatMode();
                Playlist.ShuffleMode lastShuffleMode = getShuffleMode();

                // Update the playlist reference
                Playlist newPlaylist = managerPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;

                    replaceCurrentPlaylist(playlist);

                    // Update the UI for this activity
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back to the file at once with the modes just
                    // applied.
                    savePlaylistFile();

                    // Update the audio service with the new playlist
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // A service paused on this list gets its blinking time back, as a Paused
                    // broadcast would start it.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ((managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
            {
                // Create a new playlist, populate it from the resources and save it to the file
                expandPlaylist();
            }
            else if ((managerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action))
            {
                // Same as the loaded case, except that no save is started here and the refresh
                // progress is hidden at the end.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode lastRepeatMode = getRepeatMode();
                Playlist.ShuffleMode lastShuffleMode = getShuffleMode();

                // Update the playlist reference
                Playlist newPlaylist = managerPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;

                    replaceCurrentPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden even when the manager held no list.
                hideRefreshAction();
            }
            else if ((managerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action))
            {
            }
            else if ((managerPrefix() + "broadcast.ERROR").equals(action))
            {
                String statusKey = intent.getStringExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.STATUS");
                if (statusKey != null)
                {
                    // The status arrives as the enum's name; only ERROR_EXPANDING is acted on, by
                    // hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            // Finished trying to expand
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs the cache task once this screen's cache file is loaded. A download asked for with
     * autoplay plays its row, as a tap on it would, when it is downloaded or already in the cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (AudioCacheService.BROADCAST_LOADED.equals(intent.getAction()))
            {
                // Cache files of other screens also broadcast LOADED, so the file name is checked
                // before the task starts.
                if ((screenName() + "_cache.dat").equals(intent.getStringExtra(AudioCacheService.EXTRA_FILENAME)))
                {
                    startCacheTask();
                }
            }
            else if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false) && playlist != null)
            {
                // A download started with autoplay plays its row through onItemClick, which
                // ignores -1 when the URI is no longer in the list.
                onItemClick(playlist.indexOfUri(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)));
            }
        }
    }

    private void startCacheTask()
    {
        if (cacheTask != null)
        {
            // A running task is cancelled before the new one starts; its result is dropped because
            // onPostExecute checks isCancelled.
            cacheTask.cancel(true);
        }
        cacheTask = new PlaylistCacheTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

	/**
	 * Returns the user-friendly name associated with the specified ringtone type
	 *
	 * @param type The ringtone type to get a friendly name for
	 * @return String The name associated with the specified ringtone type
	 */
	private String getTypeName(int type)
	{
		// Callers in this class pass only the three RingtoneManager types, and any other value
		// throws IllegalArgumentException.
		String name;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = this.getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = this.getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = this.getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

    private void setAsRingtone(int index, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        // External storage must be mounted; otherwise a toast names the sound type that could not
        // be set.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.itemAt(index);
                }

                if (item != null)
                {
                    // Live streams and, without telephony, ringtones are refused with a toast;
                    // notification and alarm sounds are still allowed on such devices.
                    if (item.source.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service receives the item, the playlist folder and the type, and
                        // reports back through RINGTONE_SET or ERROR broadcasts to
                        // SetRingtoneReceiver.
                        Intent svci = new Intent(this, SetRingtoneService.class);
                        svci.putExtra("com.mivorio.dev614192.app737400.SetRingtoneService.AUDIO_ITEM", item);
                        svci.putExtra("com.mivorio.dev614192.app737400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svci.putExtra("com.mivorio.dev614192.app737400.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(svci);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

	private String buildTrackLabel(AudioItem audioItem)
	{
        String text = "";

        if (audioItem != null)
        {
            // The label is the title followed by any of artist, album and year in brackets and
            // then the URI when the item shows it; for example title "Song", artist "A" and year
            // "1999" give "Song (A, 1999)", which is then wrapped in listening_to.
            text = audioItem.title;
            if (text != null && text.length() > 0)
            {
                String artistName = audioItem.artist;
                String albumName = audioItem.album;
                String yearName = audioItem.year;

                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasAlbum = (albumName != null && albumName.length() > 0);
                boolean hasYear = (yearName != null && yearName.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    // Show meta data as well: title (artist, album, year)
                    text += " (";
                    if (hasArtist)
                    {
                        text += artistName;
                        if (hasAlbum)
                        {
                            text += ", " + albumName;
                        }
                        if (hasYear)
                        {
                            text += ", " + yearName;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            text += albumName;
                            if (hasYear)
                            {
                                text += ", " + yearName;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                text += yearName;
                            }
                        }
                    }

                    // Close out the meta data information
                    text += ")";
                }

                if (audioItem.showsUri())
                {
                    // Add a space if we already have the title and possible meta data
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else    // No valid name
            {
                if (audioItem.uri != null && audioItem.uri.length() > 0)
                {
                    text = audioItem.uri;
                }
                else
                {
                    text = "";
                }
            }
        }
        // With no item, title or uri the label is empty, and callers use the generic one.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	private boolean canWriteSettings()
	{
		// Before API 23 WRITE_SETTINGS is granted at install time, so only newer systems are
		// asked.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else    // Already granted at install time
		{
			return true;
		}
	}

	private void requestWriteSettings(final int eventId, int index)
	{
		// Keep track of the ringtone event ids and index
		pendingType = eventId;
		pendingIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                    {
                        // Send the user off to grant permissions and then come back when all done
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev614192.app737400"));
                        // The result comes back to onActivityResult with code 50, which resumes
                        // the pending action.
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE:
                    case Dialog.BUTTON_NEUTRAL:
                    default:
                    {
                        // Return to state prior to operation attempt
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Return to state prior to operation attempt
                pendingType = -1;
                pendingIndex = -1;
            }
        });
	}

	private void handleStoragePermission(final int eventId, int index)
	{
        // The action and row are stored again so the permission callback and the rationale dialog
        // can finish the same action.
        pendingType = eventId;
		pendingIndex = index;

        String requiredPermission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Without the permission, either a rationale dialog or the system request is shown, and
        // the request code is the action constant so onRequestPermissionsResult knows which sound
        // to set.
        if (ContextCompat.checkSelfPermission(this, requiredPermission) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, requiredPermission))
            {
                // Show an explanation to the user asynchronously; after the user sees the explanation, try again to request the permission
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                            {
                                // Try again to request the permission
                                String requiredPermission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                // pendingType still holds the same action constant that was passed
                                // in as eventId.
                                ActivityCompat.requestPermissions(Audio256633.this, new String[]{requiredPermission}, pendingType);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE:
                            case Dialog.BUTTON_NEUTRAL:
                            default:
                            {
                                // Return to state prior to operation attempt
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Return to state prior to operation attempt
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            }
            else
            {
                // Try to request the permission
                ActivityCompat.requestPermissions(this, new String[]{requiredPermission}, eventId);
            }
        }
        else
        {
            // Permission has already been granted, so perform the requested action directly
            switch (eventId)
            {
                // pendingIndex holds the row stored at the top of this method.
                case MENU_SET_AS_RINGTONE:
	                setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
	                break;

                case MENU_SET_AS_NOTIFICATION_SOUND:
	                setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
	                break;

                case MENU_SET_AS_ALARM_SOUND:
	                setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
	                break;
            }

            // Reset the state
            pendingType = -1;
            pendingIndex = -1;
        }
	}
}
