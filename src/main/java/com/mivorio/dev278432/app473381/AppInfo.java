package com.mivorio.dev278432.app473381;

import android.content.Context;
import android.content.res.TypedArray;

/** Facts about the app that screens read: the theme's colors and the app's name. */
final class AppInfo {

	private AppInfo() {
	}

	/** The theme's colorPrimary. */
	static int getThemeColor(Context context) {
		TypedArray colors = context.obtainStyledAttributes(new int[] { R.attr.colorPrimary });
		// 0 is the fallback when the theme has no colorPrimary.
		int color = colors.getColor(0, 0);
		// The TypedArray must be recycled, so the color is read before this line.
		colors.recycle();
		return color;
	}

	/** The string resource of the app's name, as the stations keep it for getAppName. */
	static int getAppNameId(Context context) {
		return R.string.app_name;
	}

	/** The app's name from its string resource nameId. */
	static String getAppName(Context context, int nameId) {
		return context.getString(nameId);
	}
}
