/*
 * Downloads a URI to a file on the IntentService worker thread, one request at a time, and reports
 * each stage (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED) as a local broadcast that
 * carries the request's extras. onHandleIntent records the current URI and timestamp in volatile
 * fields and calls downloadFile. downloadFile holds a Wi-Fi lock while FileFetcher streams the
 * body through a DownloadProgressListener. A CANCEL action is matched against those fields in
 * onStartCommand on the main thread and sets cancel flags that the worker and the listener read.
 */
package com.mivorio.dev278432.app473381;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    // Generic file download method
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        // Returns the written file, or the existing file when overwrite is false (no network, no
        // DOWNLOADING broadcast), or null after an IOException, which is broadcast as ERROR; the
        // IllegalArgumentException below is not caught here.
        if (fromUri == null || toPath == null) return null;
        File toFile = new File(toPath);
        // For a directory target the name is guessed from the URI alone, e.g. a URI ending in
        // /docs/report.pdf is saved as report.pdf inside that directory.
        if (toFile.isDirectory()) {
            String outputFileName = URLUtil.guessFileName(fromUri, null, null);
            if (outputFileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, outputFileName);
        }
        if (!overwrite && toFile.exists()) return toFile;

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally frees it; if acquire
                // throws UnsupportedOperationException, that is only logged and the download goes
                // on without the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String absoluteToPath = toFile.getAbsolutePath();

            // Notify interested broadcast listeners
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev278432.app473381.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Request extras are copied first, so the FROM_URI and TO_PATH values put afterwards
            // replace any same-named extras.
            if (originalIntent != null) {
                broadcastIntent.putExtras(originalIntent.getExtras());
            }
            broadcastIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.mivorio.dev278432.app473381.extra.TO_PATH", absoluteToPath);
            broadcastManager.sendBroadcast(broadcastIntent);

            // Kept in a field so onStartCommand and onDestroy can flag the listener of the running
            // transfer.
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = FileFetcher.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // A rejected content type is raised as FileNotFoundException so it reaches the
                // same ERROR broadcast as network failures.
                if (unacceptableMimeTypes != null && FileFetcher.hasContentTypeIn(connection, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                FileFetcher.saveToFile(connection, toFile, progressListener);
            } else {
                throw new IOException("Unable to open connection.");
            }
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Written by the worker and read by onStartCommand on the main thread; fromUri and timestamp
     * keep describing the last request after it finishes.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    DownloadProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev278432.app473381.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev278432.app473381.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Sets both flags so onHandleIntent and the active listener treat the current download as
        // cancelled.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Reset per request, so a cancel aimed at an earlier or finished download does not stop
        // this one.
        cancelled = false;
        fromUri = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev278432.app473381.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev278432.app473381.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev278432.app473381.extra.OVERWRITE", true);
        File toFile = null;

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a cancelled transfer ends with CANCELLED and no
        // DOWNLOADED, even if a file was returned.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // A null result means ERROR was already broadcast inside downloadFile.
        if (toFile != null) {
            String absoluteToPath = toFile.getAbsolutePath();

            // Notify interested broadcast listeners
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev278432.app473381.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.mivorio.dev278432.app473381.extra.TO_PATH", absoluteToPath);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before super queues the intent, which is how a cancel reaches a
        // download already running on the worker.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev278432.app473381.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev278432.app473381.extra.TIMESTAMP", 0);
                // Only care about timestamp if both values are defined and non-zero
                boolean matchesTimestamp = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URI cancels whatever is current; otherwise the URI must be non-empty and
                // equal the current one, and timestamps must match: with a current timestamp of
                // 100, a cancel carrying 90 is ignored, 100 or 150 matches, and 0 on either side
                // always matches.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && matchesTimestamp) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Reports the current URI, since the one in the cancel intent may be null.
                    broadcastCancelled(this.fromUri, intent);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    final class DownloadProgressListener implements FileFetcher.TransferListener {

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        boolean cancelled;

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Hands the cancel flag back to the fetcher; once it is set, progress broadcasts stop.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, with 2097152 as the floor: a total of 100,000,000 gives
            // 5,000,000, while 10,000,000 gives 500,000, so the floor wins; the total is 0 until
            // setTotalBytes is called.
            return Math.max((int)(totalBytes * 0.05d), 2097152);
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev278432.app473381.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev278432.app473381.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.mivorio.dev278432.app473381.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
