/*
 * Load callback that passes a loaded track result, with its item, to getTrackInfoAndPlay, and on
 * error keeps the HTML only for some codes.
 */
package com.mivorio.dev614192.app737400;

/**
 * To mimic workings of anonymous inner class
 * handling LoadCallback callback.
 */
final class TrackLoadCallback implements RemoteTrackInfoTask.LoadCallback {
	
	final Audio256633 outer;
	final AudioItem item;
	
	TrackLoadCallback(Audio256633 outer, AudioItem audioItem)
	{
		this.outer = outer;
		this.item = audioItem;
	}

	@Override
	public final void onTrackLoaded(TrackResult trackResult) {
		outer.getTrackInfoAndPlay(item, trackResult);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 store the HTML in lastBadHtml; any other code is ignored.
		switch (code) {
		case -3: 
		case -1: {
			outer.lastBadHtml = html;
			break;
		}
		}
	}
}
