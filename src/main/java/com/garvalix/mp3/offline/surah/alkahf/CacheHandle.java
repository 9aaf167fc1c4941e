package com.garvalix.mp3.offline.surah.alkahf;

/** The activity's hold on the bound cache service; cleared when the service disconnects. */
public final class CacheHandle {
}
