/*
 * A broadcast receiver with an empty onReceive, so any intent delivered to it has no effect.
 */
package com.mivorio.dev278432.app473381;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

    public SoundboardIntentReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents are ignored.
    }
}
