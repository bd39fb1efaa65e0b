/*
 * Runs SetRingtoneService synchronously for an asset AudioItem, together with its folder and
 * ringtone-type extras, and collects the local broadcasts the service sends. With an existing
 * asset it must send a single RINGTONE_SET and set the default ringtone. With a missing asset it
 * must send a single ERROR and leave the default ringtone unset.
 */
package com.mivorio.dev278432.app473381;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** Runs the service for an asset track as a station starts it; returns the broadcasts it sent. */
    private static List<String> setAsRingtone(String assetUri) {
        Context context = RuntimeEnvironment.getApplication();
        // Broadcast actions are recorded in arrival order, and both tests expect exactly one
        // entry.
        final List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
        // One filter takes both outcomes, so a single receiver sees success or error and the tests
        // can check which one happened.
        filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
        // An intent filter matches only if every category on the intent is listed, so adding the
        // default category lets intents that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);

        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM",
                new AudioItem("Chime", "", assetUri, AudioItem.Type.ASSET));
        // Both tests pass the same folder and ringtone type, so only the asset name decides which
        // outcome is expected.
        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", "Radio123602/radio_playlist_13");
        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // handleIntent runs the work on the test thread; the service is not destroyed afterwards.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Idling the main looper delivers the broadcasts the service queued, so actions is
        // complete by the time it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return actions;
    }

    @Test
    public void setsAnAssetTrackAsTheRingtone() {
        List<String> actions = setAsRingtone("chime.mp3");
        assertEquals(1, actions.size());
        assertEquals("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET", actions.get(0));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void reportsAnErrorForAMissingTrack() {
        List<String> actions = setAsRingtone("missing.mp3");
        assertEquals(1, actions.size());
        assertEquals("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR", actions.get(0));
        // Robolectric gives each test a fresh environment, so a ringtone set by the other test
        // cannot make this value non-null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE));
    }
}
