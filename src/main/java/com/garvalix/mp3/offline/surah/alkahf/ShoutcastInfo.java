/*
 * One snapshot of a stream server's stats, held in final fields set once by the constructor.
 * empty() always returns the same shared instance, so "no info" is recognised by identity, not by
 * field values.
 */
package com.garvalix.mp3.offline.surah.alkahf;

/**
 * The stream server's stats: status 0 is offline, any other value online.
 */
final class ShoutcastInfo {
	/**
	 * Every count is zero, so EMPTY also reads as offline by the status rule, yet a real reply of
	 * all zeros is still a different object.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String name;

	ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String name) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.name = name;
	}

	/**
	 * The one instance that stands for no info; callers compare against it.
	 */
	static ShoutcastInfo empty() {
		return EMPTY;
	}

	String getName() {
		return name;
	}
}
