package com.mivorio.dev278432.app473381;

import android.app.Application;
import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/** The application: hands Analytics its instance and keeps the user's ad consent. */
public class MivorioApplication extends Application {
	/** Whether the user agreed to personalized ads; until asked, ads are non-personalized. */
	boolean personalizedAdsConsent;
	/** The application, for code that has no context of its own (NetworkState, AudioCacheMap). */
	static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first because NetworkState reads this context, and the application's onCreate runs
		// before any activity or service of the app is created.
		context = this;
		Analytics.analytics = FirebaseAnalytics.getInstance(this);
	}
}
