/*
 * Chooses and reads entries of the track_labels string array; callers keep the chosen index and
 * turn it into text later.
 */
package com.mivorio.dev614192.app737400;

import android.content.Context;

import java.util.Random;

/** The subject of the fallback "listening to ..." text when a track has nothing to show. */
final class TrackLabelHelper {
	private TrackLabelHelper() {
	}

	/** A label picked at random; a screen keeps its pick for its lifetime. */
	static int getLabelIndex(Context context) {
		// nextInt needs a positive bound, so the array must not be empty.
		return new Random().nextInt(context.getResources().getStringArray(R.array.track_labels).length);
	}

	static String getLabel(Context context, int index) {
		String[] labels = context.getResources().getStringArray(R.array.track_labels);
		// An index out of range, such as one kept from a longer array, falls back to the first
		// label.
		return labels[index >= 0 && index < labels.length ? index : 0];
	}
}
