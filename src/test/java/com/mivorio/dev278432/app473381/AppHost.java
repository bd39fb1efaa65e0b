package com.mivorio.dev278432.app473381;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the app's services, which Robolectric does not run by itself: the
 * bound services answer bindService, and every intent the app starts a service with is delivered.
 */
final class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    AppHost() {
        // Robolectric's MediaPlayer plays any track as a minute of sound, prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowApplication host = shadowOf(app);
        // Binding is answered only for an intent matching this action and component.
        Intent cache = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, app, AudioCacheService.class);
        host.setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class.getName()).onBind(cache));
        Intent audio = new Intent(app, AudioService.class);
        host.setComponentNameAndServiceForBindService(audio.getComponent(), service(AudioService.class.getName()).onBind(audio));
    }

    /** The running instance of a started or bound service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className) {
        // One instance per class name, so starting and binding reach the same service object.
        Service service = services.get(className);
        if (service == null) {
            try {
                // create() runs onCreate once, before the instance is stored.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create().get();
            } catch (ClassNotFoundException e) {
                // An unknown class name means the test setup is wrong.
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return (T) service;
    }

    /** Delivers the started services' intents, and what they start in turn, until none is left. */
    void run() {
        // Main-thread work runs first, so the services it starts are queued before the loop reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes each intent, so services started while one is handled are
        // picked up and the loop ends when none are left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String className = intent.getComponent().getClassName();
            try {
                if (IntentService.class.isAssignableFrom(Class.forName(className))) {
                    // An IntentService gets a new instance per intent, handled at once and
                    // destroyed, and is never kept in services.
                    Robolectric.buildIntentService(Class.forName(className).asSubclass(IntentService.class), intent)
                            .create().handleIntent().destroy();
                } else {
                    // startId counts 1, 2, 3 across all services, not per service.
                    service(className).onStartCommand(intent, 0, ++startId);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Main-thread work posted while handling, such as broadcasts, runs before the next
            // intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
