package com.mivorio.dev278432.app473381;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; a bound client reaches the service through
 * {@code ((ServiceBinder) binder).serviceRef.get()}.
 */
public class ServiceBinder<T> extends Binder {
	final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		// Weak, so a client holding the binder does not keep the service alive; get() then returns
		// null.
		serviceRef = new WeakReference<>(service);
	}
}
