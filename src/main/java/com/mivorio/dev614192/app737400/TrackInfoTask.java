/*
 * Base for background lookups that produce a TaskResult. Subclasses implement doInBackground, and
 * onPostExecute passes the result to an optional listener.
 */
package com.mivorio.dev614192.app737400;

import android.os.AsyncTask;

/**
 * Looks up a track's info in the background and hands the result to the listener on the main
 * thread. A cancelled task delivers nothing.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TaskResult> {

	private final OnResultListener listener;

	TrackInfoTask(OnResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(TaskResult result) {
		if (listener != null) {
			listener.onResult(result);
		}
	}
}
