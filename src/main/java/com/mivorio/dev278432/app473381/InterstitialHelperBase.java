package com.mivorio.dev278432.app473381;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

/**
 * One interstitial ad network. While an interstitial shows, the audio is paused: the shared static
 * state below records the screen that showed it and the item the audio service paused, so the
 * helper can resume that item when the ad closes.
 */
public abstract class InterstitialHelperBase {
    /** The screen showing the interstitial, while the audio waits to be resumed. */
    static Context adContext;
    /** Whether the audio service took the pause request. */
    static boolean audioServiceExists;
    /** The AudioItem the audio service paused for the ad; null when nothing was paused. */
    static Parcelable pausedAudioItem;
    /** Set while the pause request is out and its PAUSED broadcast has not come yet. */
    static boolean waitingForAudioPause;
    /**
     * Must be set before the paused receiver is registered or unregistered.
     */
    static LocalBroadcastManager broadcastManager;

    private static final BroadcastReceiver pausedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A PAUSED broadcast with no pause awaited is ignored, so it cannot replace the item
            // to resume.
            if (waitingForAudioPause) {
                // Null when the broadcast carries no item, which leaves nothing to resume.
                pausedAudioItem = intent.getParcelableExtra("com.mivorio.dev278432.app473381.extra.AUDIO_ITEM");
                // Cleared so only the first broadcast after a pause request is taken.
                waitingForAudioPause = false;
            }
        }
    };

    /** Listens for the audio service's PAUSED broadcast on broadcastManager. */
    static void registerPausedReceiver() {
        // Each register call needs a matching unregister on the same broadcastManager.
        broadcastManager.registerReceiver(pausedReceiver, new IntentFilter("com.mivorio.dev278432.app473381.broadcast.PAUSED"));
    }

    static void unregisterPausedReceiver() {
        broadcastManager.unregisterReceiver(pausedReceiver);
    }

    /** Requests an ad; true when the request was handled. */
    protected abstract boolean load(Activity activity);

    protected abstract boolean isEnabled();

    /** Shows the loaded ad over activity; true when it was shown. */
    protected abstract boolean show(Activity activity);

    /** The network, one of the AdType constants. */
    protected abstract int getType();

    /** Whether an ad is loaded and can be shown. */
    protected abstract boolean isReady();

    /** Drops the ad. */
    protected abstract void release();

    /** The network's key in AdConfig2.networkEnabled; null for a helper of no network. */
    public String getNetworkName() {
        // Subclasses for a network return its key; the default belongs to no network.
        return null;
    }

    /** Called by the network when its ad was closed. The next screen's ad load requests a new one. */
    protected void onInterstitialClosed() {
    }

    /** Called by the network when its ad failed to load. The next screen's ad load tries again. */
    protected void onInterstitialFailed() {
    }
}
