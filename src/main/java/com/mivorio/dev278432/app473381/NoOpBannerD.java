package com.mivorio.dev278432.app473381;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Banner that never shows. Every call returns false and its type is AdType.NONE.
 */
public final class NoOpBannerD extends BannerHelperBase {
    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final boolean hide(Activity activity, View view) {
        return false;
    }

    @Override
    public final boolean show(Activity activity, ViewGroup viewGroup, int index) {
        return false;
    }

    @Override
    protected final int getType() {
        return AdType.NONE;
    }
}
