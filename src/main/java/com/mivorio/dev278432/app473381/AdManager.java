package com.mivorio.dev278432.app473381;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Shows the app's ads: banners in a screen's content ad container, and interstitials. */
final class AdManager {

	/** The banner networks, in the order they are tried. */
	static final List<BannerHelperBase> banners = new ArrayList<>(Arrays.asList(
			new NoOpBannerA(), new NoOpBannerB(), new NoOpBannerC(), new NoOpBannerD()));

	/** The AdMob interstitial ad unit: Google's sample unit, which serves test ads only. */
	static final String ADMOB_INTERSTITIAL_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";

	/** The interstitial networks, in the order they are tried. */
	static final List<InterstitialHelperBase> interstitials = new ArrayList<>(Arrays.<InterstitialHelperBase>asList(
			new NoOpInterstitialA(), new NoOpInterstitialB(), new NoOpInterstitialC(),
			new AdMobInterstitial(ADMOB_INTERSTITIAL_UNIT_ID)));

	/** The screen that last loaded its ads: an interstitial shows over it when it comes back. */
	private static WeakReference<Activity> screen = new WeakReference<>(null);

	private AdManager() {
	}

	/**
	 * Shows a banner in container when a banner network has one, and has the enabled interstitial
	 * networks load an ad for later.
	 */
	static void loadContentAd(Activity activity, LinearLayout container) {
		for (BannerHelperBase banner : banners) {
			// The && runs show only on an available network, and the first network that shows a
			// banner ends the loop, so at most one banner is shown.
			if (banner.isAvailable() && banner.show(activity, container, 0)) {
				break;
			}
		}
		for (InterstitialHelperBase interstitial : interstitials) {
			// A network that already holds a ready ad is not asked to load again, so this can run
			// on every screen.
			if (interstitial.isEnabled() && !interstitial.isReady()) {
				interstitial.load(activity);
			}
		}
		// Held weakly so a finished screen can still be collected; reset then finds null and shows
		// nothing.
		screen = new WeakReference<>(activity);
	}

	/** Called when a screen comes back to the front: shows the first ready interstitial over it. */
	static void reset() {
		Activity activity = screen.get();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		for (InterstitialHelperBase interstitial : interstitials) {
			// Only the first ready interstitial that shows is used, so at most one appears per
			// call.
			if (interstitial.isReady() && interstitial.show(activity)) {
				return;
			}
		}
	}
}
