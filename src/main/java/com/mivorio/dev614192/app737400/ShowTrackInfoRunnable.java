/*
 * Runnable that shows track info using only the stored audio item: it removes dialog 3, hides
 * layout items and image views, fills the outer fields, then shows dialog 2.
 */
package com.mivorio.dev614192.app737400;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio256633 outer;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio256633 outer, AudioItem audioItem)
	{
		this.outer = outer;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideTrackInfoLayoutItems();
		outer.hideTrackInfoImageViews();
		outer.trackInfoTitle = item.title;
		// With no remote lookup here, these fields are always blanked.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;
    	outer.showTrackInfoTextViews();
    	outer.showingTrackInfo = true;
    	outer.showDialog(2);
	}

}
