package com.mivorio.dev278432.app473381;

/** The ad networks, as the ad helpers' getType() reports them. */
final class AdType {
    /**
     * 0 is also an int field's default, so a type that was never set reads as NONE.
     */
    static final int NONE = 0;
    static final int ADMOB = 1;

    private AdType() {
    }
}
