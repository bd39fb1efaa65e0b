package com.mivorio.dev278432.app473381;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/** The intents that the contact, website and store screens send to other apps. */
final class ContactIntents {

	private ContactIntents() {
	}

	/** Amazon's devices install from the Amazon Appstore. */
	static boolean isAmazonMarket() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** Windows phones that run Android apps install from the Windows store. */
	static boolean isWPStore() {
		return "Microsoft".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** The asin parameter of a store link, or "" when it has none. */
	static String getAsin(String link) {
		return queryParameter(link, "asin");
	}

	/** The Windows store page of the wpid parameter of a store link, or "" when it has none. */
	static String getWPStoreUri(Context context, String link) {
		String id = queryParameter(link, "wpid");
		// A link without wpid gives "" rather than a store URI with no appid.
		return id.equals("") ? "" : "ms-windows-store:navigate?appid=" + id;
	}

	private static String queryParameter(String link, String name) {
		// The prefix makes a hierarchical URI, so a bare "?asin=X" link still yields its
		// parameters; getQueryParameter throws for an opaque URI.
		String value = Uri.parse("store://link/" + link).getQueryParameter(name);
		return value == null ? "" : value;
	}

	/** Opens uri, or fallbackUri when no app takes uri. */
	static void openUriWithFallback(Context context, String uri, String fallbackUri) {
		try {
			start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		} catch (ActivityNotFoundException e) {
			try {
				start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUri)));
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}

	static void dialPhoneNumber(Context context, String phone) {
		// Encoding keeps characters such as '#' in the number from being read as URI syntax.
		startOrToast(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone))), R.string.dialer_not_available);
	}

	static void sendEmail(Context context, String address, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		startOrToast(context, intent, R.string.no_email_clients_configured);
	}

	/** Opens a web page in the browser; throws ActivityNotFoundException when none is installed. */
	static void openUrl(Context context, String url) {
		if (!url.contains("://")) {
			url = "http://" + url;
		}
		start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** coordinates is "latitude,longitude"; the pin carries label. */
	static void showMapAtCoordinates(Context context, String coordinates, String label) {
		// The coordinates go into q as well so the pin can carry the label, e.g. "1.5,2.5" gives
		// geo:1.5,2.5?q=1.5,2.5(label).
		showMap(context, "geo:" + coordinates + "?q=" + coordinates + "(" + Uri.encode(label) + ")");
	}

	static void showMapAtAddress(Context context, String address, String label) {
		// With 0,0 as the position the map app searches for the address in q.
		showMap(context, "geo:0,0?q=" + Uri.encode(address + " (" + label + ")"));
	}

	private static void showMap(Context context, String geoUri) {
		startOrToast(context, new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri)), R.string.no_app_found_to_open_map_location);
	}

	/** The intent for a link that leaves the app: sms and smsto links compose a message. */
	static Intent createIntent(Uri uri, String scheme) {
		if ("sms".equals(scheme) || "smsto".equals(scheme)) {
			return new Intent(Intent.ACTION_SENDTO, uri);
		}
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	/** Opens an app link (mivorio://ScreenName) on that screen of this app; false when there is none. */
	static boolean openAppLink(Context context, Uri uri) {
		try {
			Class<?> screen = Class.forName(ContactIntents.class.getPackage().getName() + "." + uri.getHost());
			if (!MivorioActivity.class.isAssignableFrom(screen)) {
				return false;
			}
			context.startActivity(new Intent(context, screen));
			return true;
		} catch (ClassNotFoundException | ActivityNotFoundException e) {
			return false;
		}
	}

	private static void start(Context context, Intent intent) {
		// NEW_TASK lets a context that is not an activity start it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private static void startOrToast(Context context, Intent intent, int errorResId) {
		try {
			start(context, intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, errorResId, Toast.LENGTH_SHORT).show();
		}
	}
}
