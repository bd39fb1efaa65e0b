/*
 * Holds one shared instance, created when Holder is first initialized.
 */
package com.mivorio.dev278432.app473381;

public final class Singleton {
    private Singleton() {
    }

    static final class Holder {
        public static final Singleton INSTANCE = new Singleton();
    }
}
