/*
 * Inert interstitial: load, isEnabled, show and isReady all return false, getType gives
 * AdType.NONE and release is empty, so it always reports itself disabled and unready.
 */
package com.mivorio.dev278432.app473381;

import android.app.Activity;

public final class NoOpInterstitialB extends InterstitialHelperBase {
    @Override
    protected final boolean load(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean show(Activity activity) {
        return false;
    }

    @Override
    protected final int getType() {
        return AdType.NONE;
    }

    @Override
    protected final boolean isReady() {
        return false;
    }

    @Override
    protected final void release() {
    }
}
