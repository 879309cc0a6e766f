/*
 * Listener that, when track info arrives, removes dialog 3 and copies the item's title and
 * description, plus the received artist, album and year, into the outer object's fields before
 * showing dialog 2.
 */
package com.mivorio.dev614192.app737400;

/**
 * To mimic workings of anonymous inner class
 * handling TrackInfoListener callback.
 */
final class TrackInfoCallback implements TrackInfoListener {
	
	final Audio256633 outer;
	final AudioItem item;
	
	TrackInfoCallback(Audio256633 outer, AudioItem audioItem)
	{
		this.outer = outer;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.hideTrackInfoLayoutItems();
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {
		     outer.trackInfoArtist = trackInfo.artist;
		     outer.trackInfoAlbum = trackInfo.album;
		     outer.trackInfoYear = trackInfo.year;
		} else {
		   	 outer.trackInfoArtist = "";
		   	 outer.trackInfoAlbum = "";
		   	 outer.trackInfoYear = "";
		}
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;
    	outer.showTrackInfoTextViews();
    	outer.showingTrackInfo = true;
    	outer.hideTrackInfoImageViews();
        outer.showDialog(2);
	}
}
