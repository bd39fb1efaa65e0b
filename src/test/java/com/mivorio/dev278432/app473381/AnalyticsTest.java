/*
 * Robolectric checks on the running application. One test checks that Analytics.logEvent adds a
 * Firebase event whose name, action and label match its three arguments. The other checks that
 * Glide's manifest parsing yields GlideConfiguration as the first module.
 */
package com.mivorio.dev278432.app473381;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void logEventReachesFirebaseInTheRunningApp() {
        // The list is read before logging, so its last element is the event this call added.
        List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).events;
        Analytics.logEvent("AnalyticsTest", "Tapped", "row 3");
        FirebaseAnalytics.Event event = events.get(events.size() - 1);
        assertEquals("AnalyticsTest", event.name);
        assertEquals("Tapped", event.params.getString("action"));
        assertEquals("row 3", event.params.getString("label"));
    }

    @Test
    public void glideFindsTheAppsModuleInTheManifest() {
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        // Only the first parsed module is checked, so GlideConfiguration must be the first one the
        // manifest declares.
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
