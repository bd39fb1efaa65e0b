package com.mivorio.dev278432.app473381;

import android.net.Uri;

/** The data of the intents that the website screen sends to other apps. */
final class IntentFactory {

	private IntentFactory() {
	}

	/** The intent's data for uri; code is the app's own code for the link and leaves uri as it is. */
	static Uri buildUri(Uri uri, int code) {
		return uri;
	}

	/** The link to hand to another app, its scheme in lower case as intent filters match it. */
	static Uri resolveUri(Uri uri) {
		return uri.normalizeScheme();
	}
}
