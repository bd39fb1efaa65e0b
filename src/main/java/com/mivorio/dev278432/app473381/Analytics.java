/*
 * Sends screen names and events to Firebase Analytics, doing nothing while the static analytics
 * field is null. Each event carries label, action, and a "value" that is always the text "null".
 */
package com.mivorio.dev278432.app473381;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class Analytics {
    static FirebaseAnalytics analytics;

    static void setScreen(Activity activity, String screenName) {
        if (analytics != null) {
            analytics.setCurrentScreen(activity, screenName, null);
        }
    }

    static void logEvent(String category, String action, String label) {
        if (analytics != null) {
            Bundle params = new Bundle();
            params.putString("label", label);
            params.putString("action", action);
            params.putString("value", String.valueOf((Object) null));
            analytics.logEvent(category, params);
        }
    }
}
