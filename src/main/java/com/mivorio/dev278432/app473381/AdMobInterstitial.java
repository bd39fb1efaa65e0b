/*
 * Requests, tracks and shows an AdMob interstitial for one ad unit through the load, show, isReady
 * and release hooks of InterstitialHelperBase. load builds a request with test devices, adds a
 * non-personalized flag when the application reports no consent, and attaches a listener that logs
 * analytics and clears the ad on close or failure. show goes ahead only once an ad is loaded.
 * Before showing, it asks AudioService to pause playback and records static state in
 * InterstitialHelperBase, which onAdClosed reads to resume the paused item and reset.
 */
package com.mivorio.dev278432.app473381;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitial extends InterstitialHelperBase {
    /**
     * Replaced by each new load and set to null on close, failure or release, so isReady must also
     * check isLoaded.
     */
    InterstitialAd interstitialAd;
    String adUnitId;

    public AdMobInterstitial(String adUnit) {
        adUnitId = adUnit;
    }

    /**
     * Adds each id in list order and returns the same builder. A null builder or an empty list
     * leaves it unchanged. A null list with a non-null builder throws on isEmpty.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> list) {
        if (!(builder == null || list.isEmpty())) {
            int index = 0;
            while (true) {
                if (index >= list.size()) {
                    break;
                }
                builder.addTestDevice(list.get(index));
                index++;
            }
        }
        return builder;
    }

    @Override
    public final String getNetworkName() {
        return "admob";
    }

    @Override
    protected final boolean load(Activity activity) {
        if (activity != null && isEnabled()) {
            // Only an in-progress load blocks a new request. An already loaded but unshown ad is
            // discarded and replaced by a fresh one.
            if (this.interstitialAd == null || !this.interstitialAd.isLoading()) {
                // The application context must be an MivorioApplication, or this cast throws.
                boolean consent = ((MivorioApplication) activity.getApplicationContext()).personalizedAdsConsent;
                AdRequest.Builder newBuilder = new AdRequest.Builder();
                newBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
                // These nine ids plus the one above give ten fixed test devices.
                newBuilder = addTestDevices(newBuilder, Arrays.asList(new String[]{"C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541", "39AC1E0681DF6192A1296E1C7D59C841", "EE6ADD045A3DB3B101625D6445959A80", "62D023E4E59CB4BA182D1FE9D285D0E5", "227AC149C3E11155016989EEA03C7765", "40D0E80D3564CD8BAB1502DD480FCC84", "E478379C828DDE4B9ED70FA2DF3EA108", "C51A0605F37ACDBBE2B50644DF698F1B"}));
                String testDeviceIds = "6180284139393253381";
                if (!testDeviceIds.isEmpty()) {
                    List<String> emptyList = new ArrayList();
                    // The split trims whitespace around commas, so "a , b" yields "a" and "b".
                    // This string has no comma, so it adds one entry.
                    newBuilder = addTestDevices(newBuilder, !testDeviceIds.isEmpty() ? Arrays.asList(testDeviceIds.split("\\s*,\\s*")) : emptyList);
                }
                // Without consent, request non-personalized ads
                if (!consent) {
                    Bundle bundle = new Bundle();
                    bundle.putString("npa", "1");
                    newBuilder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
                }
                AdRequest adRequest = newBuilder.build();
                Context applicationContext = activity.getApplicationContext();
                // Built on the application context rather than the activity.
                this.interstitialAd = new InterstitialAd(applicationContext);
                this.interstitialAd.setAdUnitId(this.adUnitId);
                this.interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public final void onAdClosed() {
                        // Clearing the field makes isReady false, so the next load starts a new
                        // ad.
                        interstitialAd = null;
                        Context context = InterstitialHelperBase.adContext;
                        // Audio is only touched when show recorded a context and AudioService
                        // started.
                        if (context != null && InterstitialHelperBase.audioServiceExists) {
                            InterstitialHelperBase.unregisterPausedReceiver();
                            // If a paused item was recorded, it is sent back with PLAY_IF_PAUSED
                            // and then cleared. Otherwise the wait for a pause is simply
                            // cancelled.
                            if (InterstitialHelperBase.pausedAudioItem != null) {
                                Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUDIO_ITEM", InterstitialHelperBase.pausedAudioItem);
                                context.startService(intent);
                                InterstitialHelperBase.pausedAudioItem = null;
                            } else {
                                InterstitialHelperBase.waitingForAudioPause = false;
                            }
                        }
                        InterstitialHelperBase.adContext = null;
                        AdMobInterstitial.this.onInterstitialClosed();
                    }

                    @Override
                    public final void onAdFailedToLoad(int errorCode) {
                        // Callbacks skip analytics when adUnitId equals this literal.
                        if (!"${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId)) {
                            Analytics.logEvent("AdMob Interstitial", "Failed", null);
                        }
                        interstitialAd = null;
                        AdMobInterstitial.this.onInterstitialFailed();
                    }

                    @Override
                    public final void onAdLoaded() {
                        if (!"${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId)) {
                            Analytics.logEvent("AdMob Interstitial", "Received", null);
                        }
                    }

                    @Override
                    public final void onAdOpened() {
                        if (!"${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId)) {
                            Analytics.logEvent("AdMob Interstitial", "Shown", null);
                        }
                    }
                });
                this.interstitialAd.loadAd(adRequest);
            }
        }
        // Returns true in every case, including a null activity, a disabled network or a load
        // already in flight.
        return true;
    }

    @Override
    protected final boolean isEnabled() {
        Boolean enabled = AdConfig2.getInstance().networkEnabled.get("admob");
        // A missing "admob" entry counts as enabled; only an explicit false disables it.
        return enabled == null || enabled.booleanValue();
    }

    @Override
    protected final boolean show(Activity activity) {
        if (!isEnabled()) {
            return false;
        }
        if (this.interstitialAd == null || !this.interstitialAd.isLoaded()) {
            return false;
        }
        InterstitialHelperBase.broadcastManager = LocalBroadcastManager.getInstance(activity);
        InterstitialHelperBase.adContext = activity;
        // The receiver is registered and the wait flag set before the pause request is sent, so a
        // reply that arrives right after startService has a listener.
        InterstitialHelperBase.registerPausedReceiver();
        InterstitialHelperBase.waitingForAudioPause = true;
        // startService returns null when no matching service exists, and the shared audio state
        // set above is then rolled back.
        InterstitialHelperBase.audioServiceExists = activity.startService(new Intent("com.mivorio.dev278432.app473381.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class)) != null;
        if (!InterstitialHelperBase.audioServiceExists) {
            Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
            InterstitialHelperBase.adContext = null;
            InterstitialHelperBase.waitingForAudioPause = false;
            InterstitialHelperBase.unregisterPausedReceiver();
        }
        // The ad is shown whatever the audio outcome.
        this.interstitialAd.show();
        return true;
    }

    @Override
    protected final int getType() {
        return AdType.ADMOB;
    }

    @Override
    protected final boolean isReady() {
        return this.interstitialAd != null && this.interstitialAd.isLoaded();
    }

    @Override
    protected final void release() {
        if (this.interstitialAd != null) {
            this.interstitialAd = null;
        }
    }
}
