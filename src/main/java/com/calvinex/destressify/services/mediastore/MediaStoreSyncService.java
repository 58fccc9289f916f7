/*
 * Runs one sync per intent on the IntentService worker thread. It lists each pinned key prefix in
 * the bucket and downloads each object into the base folder at its key, then walks profiles/ and
 * uploads each file under its path relative to the base folder. A static flag lets cancel, called
 * from another thread, stop both loops between files. media_content_complete is sent in finally,
 * so it follows a failure or a cancel as well.
 */
package com.calvinex.destressify.services.mediastore;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.calvinex.destressify.util.DestressifyS3Client;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Synchronizes the media store ("basedir") with the S3 bucket: downloads every object under each
 * pinned item's "key" and uploads the files under profiles/. Reports through the local broadcasts
 * media_content_start, media_content_changed (when anything was downloaded) and
 * media_content_complete.
 */
public class MediaStoreSyncService extends IntentService {

    private static final String TAG = MediaStoreSyncService.class.getSimpleName();
    private static final String BUCKET = "destressify-qa";

    /**
     * Static so cancel reaches a running sync without a service instance; volatile so the worker
     * thread sees the write.
     */
    private static volatile boolean _cancelled = false;

    public MediaStoreSyncService() {
        super("MediaStoreSyncService");
    }

    /**
     * Stops a running sync before its next file.
     */
    public static void cancel(Context context) {
        _cancelled = true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cleared at each start, so a cancel made while no sync runs does not stop the next one.
        _cancelled = false;
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        broadcasts.sendBroadcast(new Intent("media_content_start"));

        File baseDir = new File(intent.getStringExtra("basedir"));
        String pinned = intent.getStringExtra("pinned_items");
        boolean changed = false;
        try {
            DestressifyS3Client s3 = new DestressifyS3Client(this, "YOUR_AWS_ACCESS_KEY_ID", "YOUR_AWS_SECRET_ACCESS_KEY");
            // Without a pinned_items extra the list is empty: nothing is downloaded, but profiles/
            // is still uploaded.
            JSONArray items = (pinned != null) ? new JSONArray(pinned) : new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                for (S3ObjectSummary object : s3.listObjects(BUCKET, items.getJSONObject(i).getString("key"))) {
                    if (_cancelled) {
                        return;
                    }
                    // changed turns true once any download returns true; download returns false
                    // for a file that is already current, so a repeat sync with nothing new sends
                    // no media_content_changed.
                    changed |= s3.download(object, new File(baseDir, object.getKey()));
                }
            }
            upload(s3, baseDir, new File(baseDir, "profiles"));
        } catch (IOException | JSONException | AmazonClientException e) {
            // Any of these failures ends the whole sync, but downloads made before it still count
            // toward changed.
            Log.e(TAG, "Synchronization failed", e);
        } finally {
            if (changed) {
                broadcasts.sendBroadcast(new Intent("media_content_changed"));
            }
            broadcasts.sendBroadcast(new Intent("media_content_complete"));
        }
    }

    private void upload(DestressifyS3Client s3, File baseDir, File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (_cancelled) {
                return;
            }
            if (file.isDirectory()) {
                upload(s3, baseDir, file);
            } else {
                // relativize turns, e.g., <base>/profiles/x.png into the key profiles/x.png.
                s3.upload(baseDir.toURI().relativize(file.toURI()).getPath(), file, BUCKET);
            }
        }
    }
}
