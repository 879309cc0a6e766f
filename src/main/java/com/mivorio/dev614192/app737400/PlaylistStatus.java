/*
 * Names every state a playlist manager reports, from loading through expanding to saving,
 * including the error and cancelled outcomes of each stage.
 */
package com.mivorio.dev614192.app737400;

/**
 * Status of a PlaylistManager. Its name() is stored under the STATUS preference and sent in the
 * STATUS extra, and parsed back with valueOf, so the names must not change.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
