/*
 * Closes a screen's asset descriptor off the main thread and always answers an empty TaskResult,
 * even when closing fails.
 */
package com.mivorio.dev614192.app737400;

import android.content.res.AssetFileDescriptor;
import java.io.IOException;

/**
 * The screens show a bundled asset with its item's own title and description, so this task only
 * closes the descriptor the screen opened and reports no statistics.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	AssetTrackInfoTask(OnResultListener listener) {
		super(listener);
	}

	@Override
	protected TaskResult doInBackground(AssetFileDescriptor... descriptors) {
		try {
			// Expects at least one descriptor; only the first is closed.
			descriptors[0].close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return TaskResult.empty();
	}
}
