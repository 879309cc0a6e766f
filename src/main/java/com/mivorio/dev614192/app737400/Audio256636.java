/*
 * Points the shared Audio256633 playlist screen at this screen's resources and at
 * Audio256636_PlaylistManager, and swaps in its own live-stream info path. newStreamInfoTask wraps
 * a ShowTrackInfoCallback, so loading or failing a stream's statistics both feed
 * getTrackInfoAndPlay. The helper classes fill trackInfoChanged, trackInfoSummary and
 * trackInfoError. onPrepareDialog copies them into the inherited dialog fields before dialog 2 is
 * built.
 */
package com.mivorio.dev614192.app737400;

import android.app.Dialog;

/**
 * The third audio playlist screen: Audio256633's screen with its own title, arrays, playlist
 * manager and expansion regexes. Track info of a live stream runs through this screen's helper
 * classes (ShowTrackInfoCallback, TrackInfoReadyListener, FallbackTrackInfoRunnable,
 * UnableToGetTrackInfoRunnable).
 */
public class Audio256636 extends Audio256633
{
	/** Set by the helper classes; shown by dialog 2 through the Audio256633 fields. */
	boolean trackInfoChanged;
	/** The stream whose server gave no statistics, or whose request failed. */
	volatile String trackInfoError;
	/**
	 * Copied into trackInfoShoutcast the next time dialog 2 is prepared after a change.
	 */
	String trackInfoSummary;
	String trackInfoImageUrl;

	@Override
	protected String screenName()
	{
		return "Audio256636";
	}

	@Override
	protected int titleRes()
	{
		return R.string.Audio256636_activity_title;
	}

	@Override
	protected int rowLayout()
	{
		return R.layout.audio_list_row_audio256636;
	}

	@Override
	protected int[] trackArrays()
	{
		// Four parallel arrays, in this order: files, titles, descriptions and track types.
		return new int[]{R.array.Audio256636_track_files, R.array.Audio256636_track_titles, R.array.Audio256636_track_descriptions, R.array.Audio256636_track_types};
	}

	@Override
	protected Class<?> managerClass()
	{
		return Audio256636_PlaylistManager.class;
	}

	@Override
	protected PlaylistStatus managerStatus()
	{
		// Every manager query is a static call on Audio256636_PlaylistManager; the state queries
		// are passed this screen.
		return Audio256636_PlaylistManager.getStatus(this);
	}

	@Override
	protected boolean managerLoading()
	{
		return Audio256636_PlaylistManager.isLoading(this);
	}

	@Override
	protected boolean managerExpanding()
	{
		return Audio256636_PlaylistManager.isExpanding(this);
	}

	@Override
	protected boolean managerSaving()
	{
		return Audio256636_PlaylistManager.isSaving(this);
	}

	@Override
	protected Playlist managerPlaylist()
	{
		return Audio256636_PlaylistManager.getPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist)
	{
		Audio256636_PlaylistManager.setPlaylist(playlist);
	}

	// The remote list's items are picked by these regexes
	@Override
	protected void prepareExpander(Playlist.PlaylistExpander expander)
	{
		expander.itemTypeRegex = getString(R.string.Audio256636_item_type_regex);
		expander.titleRegex = getString(R.string.Audio256636_title_regex);
		expander.descriptionRegex = getString(R.string.Audio256636_description_regex);
		expander.trackTypeRegex = getString(R.string.Audio256636_track_type_regex);
	}

	/**
	 * ShowTrackInfoCallback hands the statistics to getTrackInfoAndPlay and keeps an error's
	 * message; after an error the chain goes on without statistics: a page that was not statistics
	 * (-1) shows the item's title and description, a failed request the failure toast.
	 */
	@Override
	protected RemoteTrackInfoTask newStreamInfoTask(final AudioItem item, OnResultListener callback)
	{
		// One callback per request, bound to the item, so the loaded and error paths both report
		// on the same item.
		final ShowTrackInfoCallback chain = new ShowTrackInfoCallback(this, item);
		return new RemoteTrackInfoTask(new RemoteTrackInfoTask.LoadCallback()
		{
			@Override
			public void onTrackLoaded(TrackResult result)
			{
				chain.onTrackLoaded(result);
			}

			@Override
			public void onError(String html, int code)
			{
				// Runs before getTrackInfoAndPlay, so the error message is kept before the chain
				// goes on.
				chain.onError(html, code);
				getTrackInfoAndPlay(item, code == -1 ? new TrackResult(item.uri, TaskResult.empty()) : null);
			}
		});
	}

	@Override
	protected TrackInfoListener trackInfoListener(AudioItem item)
	{
		// Each hook gives Audio256633 a new helper bound to this activity, and to the item for the
		// first two.
		return new TrackInfoReadyListener(this, item);
	}

	@Override
	protected Runnable trackInfoFallback(AudioItem item)
	{
		return new FallbackTrackInfoRunnable(this, item);
	}

	@Override
	protected Runnable trackInfoFailure()
	{
		return new UnableToGetTrackInfoRunnable(this);
	}

	// The summary takes the statistics section of the dialog; there is no image or year to show
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// The dialog is reset only after a change: the flag is cleared so that reopening dialog 2
		// keeps its scroll position, and the year line is blanked.
		if (id == 2 && trackInfoChanged)
		{
			trackInfoChanged = false;
			showingTrackInfo = true;
			trackInfoScrollY = 0;
			trackInfoYear = "";
			trackInfoShoutcast = trackInfoSummary;
		}
		// The super call comes last so that it builds the dialog from the fields set just above.
		super.onPrepareDialog(id, dialog);
	}
}
