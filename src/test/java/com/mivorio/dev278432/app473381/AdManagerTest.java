/*
 * Robolectric test of how AdManager works with the interstitial at the head of its list.
 * RecordingInterstitial stands in for a network and notes the activity each call gets. The test
 * checks that loading a content ad makes the network load for that activity, and that
 * AdManager.reset then shows it over the same activity.
 */
package com.mivorio.dev278432.app473381;

import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /** An interstitial network that is always enabled and records what AdManager asks of it. */
    static final class RecordingInterstitial extends InterstitialHelperBase {
        /**
         * Set by load; isReady reports true from then on.
         */
        Activity loadedFor;
        Activity shownOver;

        @Override
        protected boolean load(Activity activity) {
            loadedFor = activity;
            return true;
        }

        @Override
        protected boolean isEnabled() {
            return true;
        }

        @Override
        protected boolean show(Activity activity) {
            shownOver = activity;
            return true;
        }

        @Override
        protected int getType() {
            return AdType.NONE;
        }

        @Override
        protected boolean isReady() {
            return loadedFor != null;
        }

        @Override
        protected void release() {
        }
    }

    @Test
    public void screenComingBackShowsTheInterstitialItsAdLoadRequested() {
        Activity000 home = Robolectric.setupActivity(Activity000.class);
        RecordingInterstitial network = new RecordingInterstitial();
        // Index 0 puts the stub ahead of the app's own networks. The finally block takes it out
        // again, because the list is static and shared with other tests.
        AdManager.interstitials.add(0, network);
        try {
            AdManager.loadContentAd(home, new LinearLayout(home));
            assertSame(home, network.loadedFor);
            // In this test, reset is the call that shows the interstitial loaded above.
            AdManager.reset();
            assertSame(home, network.shownOver);
        } finally {
            AdManager.interstitials.remove(network);
        }
    }
}
