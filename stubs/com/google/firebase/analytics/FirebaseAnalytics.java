/*
 * Stand-in for Firebase Analytics, which no registry here serves: it sends nothing anywhere and
 * keeps the events and the screen name it is given, so the app and its tests can read them.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    /** The logged events in order: each holds the event name and its parameters. */
    public final List<Event> events = new ArrayList<>();
    public String currentScreen;

    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        // Keeps any name, unlike Firebase, which drops events with invalid names.
        events.add(new Event(name, params));
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        currentScreen = screenName;
    }
}
