package com.mivorio.dev278432.app473381;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The device's network state, read from the ConnectivityManager of the application's context. */
final class NetworkState {

	/** True while the active network is connected. */
	static boolean isConnected() {
		NetworkInfo network = activeNetwork();
		return network != null && network.isConnected();
	}

	/** True while data may be used: a network is connected. */
	static boolean isOnline() {
		return isConnected();
	}

	/** True while the connected network is Wi-Fi. */
	static boolean isWifi() {
		NetworkInfo network = activeNetwork();
		return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo activeNetwork() {
		// Needs MivorioApplication.onCreate to have set the context; before that, this throws a
		// NullPointerException.
		ConnectivityManager connectivity = (ConnectivityManager) MivorioApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when no network is active, which the callers above count as not connected.
		return connectivity.getActiveNetworkInfo();
	}
}
