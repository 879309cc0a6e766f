/*
 * Shows the track info dialog using only the item's own title and description. It closes the
 * progress dialog, hides the layout items and image views, and blanks artist, album, summary and
 * image URL. It then shows the text views, marks the info as changed and opens the track info
 * dialog.
 */
package com.mivorio.dev614192.app737400;

final class FallbackTrackInfoRunnable implements Runnable {

    /**
     * Both dialog ids must match the ones TrackInfoReadyListener and UnableToGetTrackInfoRunnable
     * use.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    final Audio256636 audio;

    final AudioItem item;

    FallbackTrackInfoRunnable(final Audio256636 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
        this.audio.hideTrackInfoLayoutItems();
        this.audio.hideTrackInfoImageViews();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoSummary = "";
        this.audio.trackInfoImageUrl = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showTrackInfoTextViews();
        this.audio.trackInfoChanged = true;
        this.audio.showDialog(DIALOG_TRACK_INFO);
    }

}
