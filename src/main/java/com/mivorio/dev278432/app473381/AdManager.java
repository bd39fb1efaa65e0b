package com.mivorio.dev278432.app473381;

import android.app.Activity;
import android.widget.LinearLayout;

/** Shows the app's ads: banners in a screen's content ad container, and interstitials. */
final class AdManager {

	private AdManager() {
	}

	/** Shows a banner in container when a banner network has one. */
	static void loadContentAd(Activity activity, LinearLayout container) {
	}

	/** Called when a screen comes back to the front. */
	static void reset() {
	}
}
