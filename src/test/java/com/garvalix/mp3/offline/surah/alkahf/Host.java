/*
 * Plays the system's part in binding for Robolectric tests. It builds an AudioService, takes or
 * creates an AudioCacheService, and registers each one's binder with the shadow application. When
 * Audio453538 later binds either service, it connects to these very instances, so call this before
 * building the activity.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;

/** The host's part of a launch: the services that Audio453538 binds, created and handed over. */
final class Host {
	private Host() {
	}

	/** Creates the playback and cache services and registers their binders; returns the player. */
	static AudioService bindServices(Application app) {
		// This form creates its own cache service, which the caller never sees.
		return bindServices(app, Robolectric.buildService(AudioCacheService.class).create().get());
	}

	static AudioService bindServices(Application app, AudioCacheService cache) {
		AudioService playback = Robolectric.buildService(AudioService.class).create().get();
		// Any bind naming the AudioService component receives this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), playback.onBind(null));
		// The cache service's binder, for the intent that Audio453538 binds it with.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(
				"com.garvalix.mp3.offline.surah.alkahf.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		return playback;
	}
}
