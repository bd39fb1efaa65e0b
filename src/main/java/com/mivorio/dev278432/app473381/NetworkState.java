package com.mivorio.dev278432.app473381;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The device's network state, read from the ConnectivityManager of the application's context. */
final class NetworkState {

	/** True while the active network is connected. */
	static boolean isConnected() {
		ConnectivityManager connectivity = (ConnectivityManager) MivorioApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
