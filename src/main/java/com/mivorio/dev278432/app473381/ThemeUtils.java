package com.mivorio.dev278432.app473381;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads a station's toolbar theme: the style an attribute names, and the colours of that style. */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource id the theme attribute attr refers to (e.g. the toolbar theme style), or 0. */
	static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs true follows references to the final resource. An attribute missing from the
		// theme gives 0.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** context with the style themeResId laid over its theme. */
	static Context getThemedContext(Context context, int themeResId) {
		// A new wrapper is made on each call; nothing is cached.
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour, the colour things on its background are drawn in. */
	static int getPrimaryColor(Context themed) {
		TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		// 0 (transparent) when the theme has no textColorPrimary.
		int color = a.getColor(0, 0);
		// The array goes back to a shared pool and must not be read after this.
		a.recycle();
		return color;
	}

	/** color mixed half and half with the theme's secondary text colour; color if the theme has none. */
	static int getSecondaryColor(Context themed, int color) {
		TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		// Ratio 0.5 averages each channel. For example, white and black give 0xFF7F7F7F (127.5
		// rounds down).
		int result = a.hasValue(0) ? ColorUtils.blendARGB(color, a.getColor(0, color), 0.5f) : color;
		a.recycle();
		return result;
	}
}
