package com.mivorio.dev278432.app473381;

import android.content.Context;
import android.content.res.TypedArray;

/** Facts about the app that screens read: the theme's colors. */
final class AppInfo {

	private AppInfo() {
	}

	/** The theme's colorPrimary. */
	static int getThemeColor(Context context) {
		TypedArray colors = context.obtainStyledAttributes(new int[] { R.attr.colorPrimary });
		int color = colors.getColor(0, 0);
		colors.recycle();
		return color;
	}
}
