/*
 * Constants are grouped by step: loading, expanding and saving, each with its outcomes.
 */
package com.garvalix.mp3.offline.surah.alkahf;

/**
 * Status of Audio453538_PlaylistManager's last step, stored by name in its preferences and sent
 * as the STATUS extra of its broadcasts.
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
