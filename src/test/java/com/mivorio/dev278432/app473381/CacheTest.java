/*
 * Exercises AudioCacheService end to end under Robolectric against a real loopback HTTP server
 * that returns a fixed payload at /track.mp3 and a 404 for every other path. Each test starts the
 * service through its START intent and calls its public methods. It then drains the services the
 * cache queued with runStartedServices, so that downloads, saves and loads run synchronously and
 * their local broadcasts arrive before the next assertion. The tests check cache item states, file
 * contents on disk, error broadcasts, and that a cache map saved under a file name is read back by
 * a fresh service instance.
 */
package com.mivorio.dev278432.app473381;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * The downloaded file must match these bytes exactly, so the content only needs to be
	 * recognisable, not playable.
	 */
	private static final byte[] PAYLOAD = "not really an mp3, but bytes all the same".getBytes(StandardCharsets.UTF_8);
	private HttpServer server;
	private String track;

	@Before
	public void serveTrack() throws Exception {
		// Port 0 asks the OS for any free port; the port actually bound is read back into track
		// below, and a backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// HttpServer picks the longest matching context prefix, so this handler wins over the
		// catch-all "/" context for this path.
		server.createContext("/track.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, PAYLOAD.length);
			exchange.getResponseBody().write(PAYLOAD);
			exchange.close();
		});
		server.createContext("/", exchange -> {
			// A length of -1 sends the 404 with no body, which is what the missing-track test
			// relies on.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		track = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
		// Runs AsyncTask work inline on the calling thread, so any AsyncTask the cache starts has
		// finished by the time the call returns and the assertions see its outcome.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Runs onCreate and then onStartCommand with flags 0 and startId 1, and returns the controller
	 * so a test can destroy this instance later.
	 */
	private static ServiceController<AudioCacheService> startCache() {
		Intent start = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START");
		return Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
	}

	/** Runs each service the cache started (downloader, saver, loader) and delivers its broadcasts. */
	@SuppressWarnings("unchecked")
	private static void runStartedServices() throws ClassNotFoundException {
		Intent intent;
		// The queue is read again after each run, so services started while an earlier intent was
		// being handled are also run before this returns.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// The intent's component names the class to build; the cast assumes each started
			// service is an IntentService.
			Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
			// Idling the main looper delivers the local broadcasts the service posted, and the
			// cache updates its item state from those broadcasts.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void downloadsATrackIntoTheCacheAndDeletesIt() throws Exception {
		AudioCacheService cache = startCache().get();
		// The state is only QUEUED at this point because no queued service has run yet; it becomes
		// DOWNLOADED only after runStartedServices.
		assertTrue(cache.download(track));
		assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(track).state);

		runStartedServices();
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(track).state);
		assertTrue(cache.isCached(track));
		File file = new File(cache.getFilePath(track));
		assertArrayEquals(PAYLOAD, Files.readAllBytes(file.toPath()));
		// asking again for a track already in the cache downloads nothing and leaves the foreground
		assertTrue(cache.download(track));
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

		// The looper is idled before the checks so that work posted by the delete has finished;
		// afterwards the item still exists but is back in READY.
		assertTrue(cache.deleteFromCache(track));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		assertFalse(cache.isCached(track));
		assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(track).state);
	}

	@Test
	public void aMissingTrackEndsInError() throws Exception {
		// Each ERROR broadcast is recorded, so the counts of 1 and then 2 show exactly one error
		// per failed download.
		List<Intent> errors = new ArrayList<>();
		IntentFilter error = new IntentFilter("com.mivorio.dev278432.app473381.AudioCache.broadcast.ERROR");
		// An intent filter matches only if every category on the intent is listed, so adding the
		// default category lets error intents that carry it through.
		error.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent);
			}
		}, error);
		AudioCacheService cache = startCache().get();
		// The server answers this path with 404 through its catch-all context.
		String missing = track.replace("track.mp3", "missing.mp3");

		cache.download(missing);
		runStartedServices();
		assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(missing).state);
		// No partial file may be left at the path the item would have used.
		assertFalse(new File(cache.getFilePath(missing)).exists());
		assertEquals(1, errors.size());

		// an address that opens no HTTP connection is an error too, not a downloaded file
		String notHttp = "file:///no/such/track.mp3";
		cache.download(notHttp);
		runStartedServices();
		assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(notHttp).state);
		assertEquals(2, errors.size());
	}

	@Test
	public void aPlaylistsCacheMapIsSavedAndReadBackAfterARestart() throws Exception {
		ServiceController<AudioCacheService> first = startCache();
		first.get().switchToFile("station_cache.dat");
		first.get().download(track);
		runStartedServices();
		String path = first.get().getFilePath(track);
		first.destroy();
		// A new process: no map is registered any more.
		AudioCacheService.registerCache("station_cache.dat", null);

		AudioCacheService cache = startCache().get();
		cache.switchToFile("station_cache.dat");
		// Right after switchToFile the track is not yet known, because the map is loaded by a
		// started service that only runs at the next step.
		assertFalse(cache.isCached(track));
		runStartedServices();
		assertTrue(cache.isCached(track));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(track).state);
		// An identical path shows that the entry points at the file from the first run rather than
		// at a fresh download.
		assertEquals(path, cache.getFilePath(track));
	}
}
