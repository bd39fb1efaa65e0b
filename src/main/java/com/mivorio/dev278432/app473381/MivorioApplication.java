package com.mivorio.dev278432.app473381;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

/** The application: hands Analytics its instance and keeps the user's ad consent. */
public class MivorioApplication extends Application {
	/** Whether the user agreed to personalized ads; until asked, ads are non-personalized. */
	boolean personalizedAdsConsent;

	@Override
	public void onCreate() {
		super.onCreate();
		Analytics.analytics = FirebaseAnalytics.getInstance(this);
	}
}
