/*
 * Hands a remote track lookup back to Audio256636. A loaded result goes to getTrackInfoAndPlay
 * together with the stored item, while onError only records a message, and no dialog is changed
 * here.
 */
package com.mivorio.dev614192.app737400;

final class ShowTrackInfoCallback implements RemoteTrackInfoTask.LoadCallback {

    final Audio256636 audio;

    final AudioItem item;

    ShowTrackInfoCallback(final Audio256636 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(final TrackResult result) {
        this.audio.getTrackInfoAndPlay(this.item, result);
    }

    // only these codes keep their message for display
    @Override
    public final void onError(final String message, final int code) {
        switch (code) {
            case -3:
            case -1:
                this.audio.trackInfoError = message;
                break;
        }
    }

}
