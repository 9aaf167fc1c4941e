/*
 * Declares the callback through which an AudioCacheMap reports each state change together with the
 * track URL.
 */
package com.garvalix.mp3.offline.surah.alkahf;

/**
 * Implemented by AudioCacheService. A CacheStatusListener hears every state that a cache map sets.
 */
public interface AudioCacheListener {
	interface CacheStatusListener {
		void setStatus(String fromUri, CacheItem.CacheState state);
	}
}
