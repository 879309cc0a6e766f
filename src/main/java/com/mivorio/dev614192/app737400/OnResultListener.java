/*
 * A single callback that receives a TrackInfoTask's TaskResult.
 */
package com.mivorio.dev614192.app737400;

/**
 * Receives the result of a TrackInfoTask on the main thread.
 */
interface OnResultListener {
	void onResult(TaskResult result);
}
