/*
 * Closes the progress dialog and shows a long toast telling the user the track info could not be
 * obtained.
 */
package com.mivorio.dev614192.app737400;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

    /**
     * Same id as in the other track info classes, so the same dialog is removed.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    final Audio256636 audio;

    UnableToGetTrackInfoRunnable(final Audio256636 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
