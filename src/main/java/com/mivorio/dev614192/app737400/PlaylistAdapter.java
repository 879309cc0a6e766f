/*
 * Binds a Playlist to RecyclerView rows and builds each row's long-press menu. Every bind reads
 * the playlist's items, current index and playbackState, so a change to any of them needs
 * setPlaylist or a notify call before the rows show it. On a long press the screen's
 * ContextMenuListener adds its entries first. addRowEntries then adds playback entries from the
 * row's state and, when a CacheStore is set, cache entries from the item's download status. The
 * screens match the chosen item's group id against the constants below.
 */
package com.mivorio.dev614192.app737400;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description, and the current row in bold (selected while playing).
 * A tap goes to the OnItemClickListener; a long press opens the row menu, which the
 * ContextMenuListener fills first, then the adapter adds the playback and cache entries the row's
 * state allows (group id = action, item id = row position).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	// Group ids the screens' onContextItemSelected handle.
	static final int QUEUE_AND_PLAY = 11;
	static final int QUEUE = 12;
	static final int STOP_QUEUED = 13;
	static final int PLAY = 14;
	static final int RESTART = 15;
	static final int PAUSE = 16;
	static final int STOP = 17;
	static final int START_FROM_BEGINNING = 18;
	static final int DELETE_DOWNLOAD = 19;

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;
	private CacheStore cacheStore;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, @LayoutRes int rowLayout) {
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws every row, since both the count and the current row may have changed.
		notifyDataSetChanged();
	}

	/** The bound cache service, or null when it is not bound (no cache entries then). */
	public void setCacheStore(CacheStore cacheStore) {
		// Does not refresh the rows. The store is read only when a menu opens.
		this.cacheStore = cacheStore;
	}

	public AudioItem getItem(int position) {
		return playlist != null && playlist.isValidIndex(position) ? playlist.itemAt(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Assumes a playlist is set. RecyclerView binds rows only when getItemCount is above zero,
		// and that requires one.
		AudioItem item = playlist.itemAt(position);
		boolean current = playlist.isCurrentItem(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// Selected only while Playing, so a paused current row stays bold but is not selected.
		holder.itemView.setSelected(current && playlist.playbackState == AudioService.PlaybackState.Playing);
	}

	void addRowEntries(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.itemAt(position);
		// Rows that are not current get a null state, so they get PLAY and, where the store
		// allows, START_FROM_BEGINNING and cache entries.
		AudioService.PlaybackState state = playlist.isCurrentItem(position) ? playlist.playbackState : null;
		// E.g. the current, Playing, downloaded track gets RESTART, PAUSE, STOP,
		// START_FROM_BEGINNING and DELETE_DOWNLOAD.
		if (state == AudioService.PlaybackState.Playing) {
			menu.add(RESTART, position, 0, R.string.audio_context_menu_restart);
			menu.add(PAUSE, position, 0, R.string.audio_context_menu_pause);
		} else {
			menu.add(PLAY, position, 0, R.string.audio_context_menu_play);
		}
		// Preparing counts as well, so a track that is starting can be stopped.
		if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused
				|| state == AudioService.PlaybackState.Preparing) {
			menu.add(STOP, position, 0, R.string.audio_context_menu_stop);
		}
		// A stored position exists only for a playing/paused track or a cached item.
		if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused
				|| (cacheStore != null && cacheStore.hasItem(item.uri))) {
			menu.add(START_FROM_BEGINNING, position, 0, R.string.audio_context_menu_start_from_beginning);
		}
		// Cache entries need a bound store and a downloadable item whose source is not a live
		// stream.
		if (cacheStore != null && item.isDownloadable() && !item.source.isLiveStream()) {
			CacheItem.CacheStatus status = cacheStore.getStatus(item.uri);
			// Only a running download can be cancelled; a queued one gets no cache entry.
			if (status == CacheItem.CacheStatus.DOWNLOADING) {
				menu.add(STOP_QUEUED, position, 0, R.string.audio_context_menu_stop_queued);
			} else if (status == CacheItem.CacheStatus.QUEUED) {
				return;
			} else if (cacheStore.isDownloaded(item.uri)) {
				menu.add(DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
			} else {
				// The item is not downloading, queued or downloaded, so both queue entries are
				// offered.
				menu.add(QUEUE_AND_PLAY, position, 0, R.string.audio_context_menu_queue_and_play);
				menu.add(QUEUE, position, 0, R.string.audio_context_menu_queue);
			}
		}
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			// Also makes the row long-clickable: a long press shows this menu.
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition returns -1 (RecyclerView.NO_POSITION) while the row is being
			// removed, and that value is passed on as it is.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			// The screen's entries are added first, so they appear above the adapter's.
			menuListener.onCreateTrackContextMenu(menu, position);
			// Adds nothing for an invalid position such as -1.
			addRowEntries(menu, position);
		}
	}
}
