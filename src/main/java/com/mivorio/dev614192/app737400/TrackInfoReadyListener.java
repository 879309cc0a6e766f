/*
 * Fills the track info fields from a TrackInfo and shows the track info dialog after closing the
 * progress dialog. Title and description always come from the item. The image URL is always
 * blanked and the image views hidden, so only text is shown.
 */
package com.mivorio.dev614192.app737400;

final class TrackInfoReadyListener implements TrackInfoListener {

    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    final Audio256636 audio;

    final AudioItem item;

    TrackInfoReadyListener(final Audio256636 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
        this.audio.hideTrackInfoLayoutItems();
        this.audio.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens the dialog, with artist, album and summary left empty.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoSummary = trackInfo.summary;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoSummary = "";
        }
        this.audio.trackInfoImageUrl = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showTrackInfoTextViews();
        this.audio.trackInfoChanged = true;
        this.audio.hideTrackInfoImageViews();
        this.audio.showDialog(DIALOG_TRACK_INFO);
    }

}
