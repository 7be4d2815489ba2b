/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * as a local broadcast. A download broadcasts DOWNLOADING, then PROGRESS updates through
 * ProgressListener, then DOWNLOADED, ERROR or CANCELLED, each copying the request's extras so
 * receivers can match them. Cancel requests are handled on the main thread in onStartCommand,
 * which compares them with the volatile fromUri and timestamp of the running download and sets
 * cancel flags that the worker and Downloader read. onCreate must set broadcastManager before any
 * broadcast is sent.
 */
package com.ixlerel.dev739608.app921747;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after downloadFile
     * returns.
     */
    private volatile boolean  cancelled;
    private volatile String   fromUri;
    /**
     * Replaced for each download; its own flag is what Downloader sees through onProgress.
     */
    volatile ProgressListener progressListener;
    LocalBroadcastManager   broadcastManager;
    /**
     * TIMESTAMP extra of the current download, 0 when absent, used to ignore cancels older than
     * this request.
     */
    private volatile long     timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success or when it already exists, and null when an argument is
     * null or the download throws IOException, in which case ERROR is already sent.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent intent) {
        WifiManager.WifiLock wifiLock = null;

        File outFile = null;

        if (fromUri == null || toPath == null) {
            return null;
        }

        File output = new File(toPath);

        if (output.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null) {
                output = new File(output, filename);
            } else {
                throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
            }
        }

        // skip if file exists and is not to be overwritten
        if (!overwrite && output.exists()) {
            // An existing file counts as a success without any DOWNLOADING or PROGRESS broadcast.
            return output;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Appmaker-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees the lock
                // however many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A lock that cannot be acquired is logged and the download goes ahead without
                    // it.
                    e.printStackTrace();
                }
            }

            String toAbsolutePath = output.getAbsolutePath();
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.ixlerel.dev739608.app921747.FileDownloader.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadingIntent.putExtras(intent.getExtras());
            }
            // Set after the copied extras, so these values replace any same-named extras from the
            // request.
            downloadingIntent.putExtra("com.ixlerel.dev739608.app921747.extra.FROM_URI", fromUri);
            downloadingIntent.putExtra("com.ixlerel.dev739608.app921747.extra.TO_PATH", toAbsolutePath);
            broadcastManager.sendBroadcast(downloadingIntent);

            progressListener = new ProgressListener(fromUri, new Intent(intent));

            // Blocks until the transfer ends; outFile is set only when it returns without an
            // IOException.
            Downloader.download(fromUri, output, acceptHeader, unacceptableMimeTypes, progressListener);
            outFile = output;

        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(fromUri, e.getMessage(), intent);
        } finally {
            // Runs on success and failure alike so the Wi-Fi lock is never left held.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return outFile;
    }

    private void sendCancelledBroadcast(String fromUri, Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.ixlerel.dev739608.app921747.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            cancelledIntent.putExtras(intent.getExtras());
        }
        cancelledIntent.putExtra("com.ixlerel.dev739608.app921747.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    final class ProgressListener implements Downloader.ProgressCallback {

        volatile boolean cancelled;
        private String fromUri;
        private Intent intent;
        private long totalBytes;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            // max(0.05 * totalBytes, 2MB)
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After a cancel no more PROGRESS broadcasts are sent.
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.ixlerel.dev739608.app921747.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    progressIntent.putExtras(intent.getExtras());
                }
                progressIntent.putExtra("com.ixlerel.dev739608.app921747.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.ixlerel.dev739608.app921747.extra.PROGRESS_BYTES", progressBytes);
                progressIntent.putExtra("com.ixlerel.dev739608.app921747.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(progressIntent);
            }
            // Hands the cancel flag back to Downloader on every progress step.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long value) {
            this.totalBytes = value;
        }
    }

    private void sendErrorBroadcast(String fromUri, String message, Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ixlerel.dev739608.app921747.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // Copies all extras of the request so ERROR carries the same identifiers as the other
            // broadcasts.
            errorIntent.putExtras(intent);
        }
        errorIntent.putExtra("com.ixlerel.dev739608.app921747.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.ixlerel.dev739608.app921747.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so a download still running sees the cancel through onProgress and
        // onHandleIntent.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was acted on in onStartCommand; it carries no download.
        if ("com.ixlerel.dev739608.app921747.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Stored in fields before downloading so a cancel arriving in onStartCommand can match
        // this request.
        fromUri = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.ixlerel.dev739608.app921747.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.TO_PATH");
        String acceptHeader =
                intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("com.ixlerel.dev739608.app921747.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the extra, an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev739608.app921747.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File outFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes,
                overwrite, intent);

        // A cancel wins over the result, so CANCELLED is sent even if the file finished.
        if (cancelled) {
            sendCancelledBroadcast(fromUri, intent);
            return;
        }

        // Null means ERROR was already broadcast inside downloadFile.
        if (outFile != null) {
            String downloadedUri = fromUri;
            String toAbsolutePath = outFile.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.ixlerel.dev739608.app921747.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra("com.ixlerel.dev739608.app921747.extra.FROM_URI", downloadedUri);
            downloadedIntent.putExtra("com.ixlerel.dev739608.app921747.extra.TO_PATH", toAbsolutePath);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.ixlerel.dev739608.app921747.FileDownloader.action.CANCEL")) {
                    String cancelUri = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.FROM_URI");
                    long cancelTime = intent.getLongExtra("com.ixlerel.dev739608.app921747.extra.TIMESTAMP", 0);
                    // A cancel applies when either time is 0 or it is not older than the running
                    // request: with a running timestamp of 1000, a cancel stamped 900 is ignored
                    // and one stamped 1000 is applied.
                    boolean validTimestamp = cancelTime == 0 || timestamp == 0
                            || cancelTime >= timestamp;
                    // A null URI cancels whatever is running, whatever its timestamp; an empty URI
                    // cancels nothing; any other URI must equal the running one and pass the
                    // timestamp check.
                    if (cancelUri == null || cancelUri.length() > 0 && cancelUri.equals(fromUri) && validTimestamp) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // The download's own end reports CANCELLED.
                        stopSelf();
                    }
                }
            }
        }
        // The superclass queues every intent, cancels included, which is why onHandleIntent skips
        // the CANCEL action.
        return super.onStartCommand(intent, flags, startId);
    }
}
