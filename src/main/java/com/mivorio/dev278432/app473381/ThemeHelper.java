package com.mivorio.dev278432.app473381;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/** The theme a screen runs with. */
final class ThemeHelper {

	private ThemeHelper() {
	}

	/** The activity's theme resource id (its own, or else the application's). */
	static int getThemeId(Context context) {
		try {
			// context must be an Activity; another Context throws an uncaught ClassCastException.
			// getThemeResource gives the application theme when the activity sets none.
			return context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
		} catch (PackageManager.NameNotFoundException e) {
			return context.getApplicationInfo().theme;
		}
	}
}
