package com.mivorio.dev278432.app473381;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * One banner ad network: AdManager shows the first available one in a screen's content ad
 * container.
 */
public abstract class BannerHelperBase {
    /** Whether this network can show a banner now. */
    protected abstract boolean isAvailable();

    /** Removes the banner view from the screen; true when one was hidden. */
    protected abstract boolean hide(Activity activity, View view);

    /** Adds a banner to container at the given child index; true when one was shown. */
    public abstract boolean show(Activity activity, ViewGroup container, int index);

    /** The network, one of the AdType constants. */
    protected abstract int getType();
}
