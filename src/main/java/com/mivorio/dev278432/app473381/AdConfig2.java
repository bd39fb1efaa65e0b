package com.mivorio.dev278432.app473381;

import java.util.HashMap;
import java.util.Map;

/** The ad settings: which networks are switched on, by network name (a missing name counts as on). */
final class AdConfig2 {
    /**
     * Created when the class loads; every caller shares this one instance.
     */
    private static final AdConfig2 instance = new AdConfig2();

    final Map<String, Boolean> networkEnabled = new HashMap<>();

    private AdConfig2() {
    }

    static AdConfig2 getInstance() {
        return instance;
    }
}
