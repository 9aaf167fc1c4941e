/*
 * Carries a service reference across a local bind; clients call service.get() and must handle null
 * once the service has been collected.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> service;

	public ServiceBinder(T service) {
		this.service = new WeakReference<>(service);
	}
}
