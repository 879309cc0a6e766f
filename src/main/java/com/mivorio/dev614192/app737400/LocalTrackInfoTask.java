/*
 * A TrackInfoTask for local file paths that ignores its input and always hands the listener
 * TaskResult.empty().
 */
package com.mivorio.dev614192.app737400;

/**
 * The screens show a local file with its item's own title and description, so there is nothing to
 * read here: the task reports no statistics.
 */
final class LocalTrackInfoTask extends TrackInfoTask<String> {

	LocalTrackInfoTask(OnResultListener listener) {
		super(listener);
	}

	@Override
	protected TaskResult doInBackground(String... paths) {
		return TaskResult.empty();
	}
}
