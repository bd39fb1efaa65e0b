package com.mivorio.dev278432.app473381;

import android.net.Uri;

/** What the website screen needs to know about a link: where it opens and how it is shown. */
final class UriHelper {

	private UriHelper() {
	}

	/** App links (mivorio://ScreenName) open a screen of this app. */
	static boolean isAppLink(Uri uri) {
		return "mivorio".equals(uri.getScheme());
	}

	/** The link as the user reads it, without percent escapes. */
	static String getDisplayUrl(Uri uri) {
		// For example, "a%20b" shows as "a b".
		return Uri.decode(uri.toString());
	}

	/** A web address shortened for a message: without its http:// or https:// prefix. */
	static String formatUrl(String url) {
		return url.replaceFirst("^(?i)https?://", "");
	}

	/** The tel: link of the number alone, as the dialer takes it. */
	static Uri getPhoneUri(Uri uri) {
		// Only the scheme-specific part is kept, so a #fragment is dropped; fromParts escapes the
		// number again.
		return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
	}

	/** Web pages, bundled pages and about: pages load in the WebView itself. */
	static boolean shouldLoadInWebView(Uri uri) {
		String scheme = uri.getScheme();
		// A null scheme matches none of these and gives false.
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
				|| "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme);
	}
}
