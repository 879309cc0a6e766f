package com.mivorio.dev614192.app737400;

/**
 * Fills the track info fields from the lookup result and the item, then replaces the progress
 * dialog with the info dialog.
 */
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
        Audio256636.access$5100(this.audio);
        this.audio.trackInfoTitle = this.item.title;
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
        // The image URL is always cleared, whether or not trackInfo is present.
        this.audio.trackInfoImageUrl = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio256636.access$4900(this.audio);
        this.audio.trackInfoChanged = true;
        Audio256636.access$5300(this.audio);
        // Shown only after every field and trackInfoChanged are set, so the dialog reads the new
        // values.
        this.audio.showDialog(DIALOG_TRACK_INFO);
    }

}
