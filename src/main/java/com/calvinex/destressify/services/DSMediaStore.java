package com.calvinex.destressify.services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.calvinex.destressify.services.mediastore.BuildContentIndexTask;
import com.calvinex.destressify.services.mediastore.MediaStoreProvider;
import com.calvinex.destressify.services.mediastore.MediaStoreSyncService;
import com.calvinex.destressify.services.mediastore.MediaStoreUtil;
import com.calvinex.destressify.services.mediastore.SaveProfileImageTask;
import com.calvinex.dswebview.DSWebViewActivity;
import com.calvinex.dswebview.DSWebViewMessage;
import com.calvinex.dswebview.DSWebViewService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides access to the on-device content database and manages synchronization
 * of content between the device and external media provider.
 *
 */
public class DSMediaStore extends DSWebViewService {
    private static final String TAG = DSMediaStore.class.getSimpleName();
    private BroadcastReceiver _eventReceiver;
    private File _baseDir;

    public DSMediaStore() {
        super("mediastore", "1.1");
        _baseDir = null;
        _eventReceiver = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Cache is mounted here:
        //  /Android/data/com.calvinex.destressify/cache/MediaStore/
        //
        // DEVELOPER NOTES: When running adb shell, remember that the /sdcard/ link is
        // associated with /mnt/shell/emulated/0/, not /mnt/media_rw/sdcard/ which is
        // the actual "external" storage mountpoint:
        //
        // Mount path from adb shell
        // tmpfs on /mnt/sdcard type tmpfs (rw,nosuid,nodev,noexec,relatime,size=3392k,mode=755,gid=1015) 
        // /mnt/media_rw/sdcard on /mnt/sdcard type sdcardfs (rw,nosuid,nodev,noexec,noatime,fsuid=1023,fsgid=1023,gid=1015,multiuser,mask=6,derive_gid,default_normal)
        // tmpfs on /storage type tmpfs (rw,relatime,size=74812k,mode=755)
        // /mnt/media_rw/sdcard on /storage/emulated/0 type sdcardfs (rw,nosuid,nodev,relatime,uid=1023,gid=1023,fsuid=1023,fsgid=1023,gid=1015,multiuser,mask=6,derive_gid,default_normal)
        // /mnt/media_rw/sdcard on /storage/emulated/legacy type sdcardfs (rw,nosuid,nodev,relatime,uid=1023,gid=1023,fsuid=1023,fsgid=1023,gid=1015,multiuser,mask=6,derive_gid,default_normal)
        // /mnt/media_rw/sdcard on /storage/sdcard0 type sdcardfs (rw,nosuid,nodev,relatime,uid=1023,gid=1023,fsuid=1023,fsgid=1023,gid=1015,multiuser,mask=6,derive_gid,default_normal)
        //
        // Symbolic links
        // /sdcard -> /storage/sdcard0
        // /storage/sdcard0 -> /storage/emulated/legacy
        // /storage/emulated/0/ == /storage/emulated/legacy
        //
        _baseDir = new File(getActivity().getExternalCacheDir(), "MediaStore");

        // TODO: remove these once we're able to handle asset content separately from user content
        new File(_baseDir, "images").mkdirs();
        new File(_baseDir, "media").mkdir();
        new File(_baseDir, "profiles").mkdir();

        Log.d(TAG, "MediaStore initialized using " + _baseDir.getAbsolutePath());

        // Initialize the mediastore:url value of the shared settings object from the main
        // activity. Do this as early in the lifecycle as possible since all client code that
        // relies on this value should be running from onWebViewReady or later.
        JSONObject settings = ((DSWebViewActivity)getActivity()).settings;
        try {
            settings.put("mediastore:url", MediaStoreProvider.CONTENT_URI.toString());
        } catch (JSONException e) {
            Log.wtf(TAG, e);
        }

        rebuildContentIndex();
    }

    @Override
    public void onWebViewReady() {
        super.onWebViewReady();

        IntentFilter filter = new IntentFilter();
        filter.addAction("network_state_changed");
        filter.addAction("media_content_start");
        filter.addAction("media_content_complete");
        filter.addAction("media_content_changed");
        _eventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if ("network_state_changed".equals(action)) {
                    boolean isOnline = intent.getBooleanExtra("online", false);
                    if (!isOnline) {
                        // TODO: this needs to be handled better
                        MediaStoreSyncService.cancel(getActivity());
                    }
                }
                else if ("media_content_changed".equals(action)) {
                    rebuildContentIndex();
                }
                else if ("media_content_start".equals(action)) {
                    postMessage(new DSWebViewMessage("mediastore:sync_start"));
                }
                else if ("media_content_complete".equals(action)) {
                    postMessage(new DSWebViewMessage("mediastore:sync_complete"));
                }
            }
        };

        Activity activity = getActivity();
        LocalBroadcastManager.getInstance(activity).registerReceiver(_eventReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_eventReceiver != null) {
            Activity activity = getActivity();
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(_eventReceiver);
            _eventReceiver = null;
        }
    }

    @Override
    public void onMessage(DSWebViewMessage message) {
        super.onMessage(message);
        if (message.isType("mediastore:set_pinned_content")) {
            onSetPinnedContent(message);
        }
        else if (message.isType("mediastore:set_profile_image")) {
            onSetProfileImage(message);
        }
        else if (message.isType("mediastore:rotate")) {
            onRotateImage(message);
        }
    }

    private void onSetPinnedContent(DSWebViewMessage message) {
        Context ctx = getActivity();
        if (ctx != null) {
            MediaStoreSyncService.cancel(ctx);
            JSONArray items = message.data.optJSONArray("items");
            synchronizeContent(ctx, items);
        }
    }

    private void onSetProfileImage(final DSWebViewMessage message) {
        Uri uri = Uri.parse(message.data.optString("url"));
        File file = new File(_baseDir, message.data.optString("key"));
        // The screen may be gone when the image is saved; the upload still starts.
        final Context ctx = getActivity().getApplicationContext();
        new SaveProfileImageTask(ctx, uri, file) {
            @Override
            protected void onPostExecute(Void aVoid) {
                // TODO: don't post the message if there is an error
                postMessage(message);
                synchronizeContent(ctx, null);
            }
        }.execute();
    }

    private void onRotateImage(DSWebViewMessage message) {
        Uri imageUri = Uri.parse(message.data.optString("url"));
        try {
            InputStream inputStream = getActivity().getContentResolver().openInputStream(imageUri);
            Bitmap image = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            if (image == null) {
                throw new IOException("Not an image");
            }

            Matrix matrix = new Matrix();
            matrix.postRotate(-90f);
            Bitmap rotatedImage = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
            OutputStream outputStream = getActivity().getContentResolver().openOutputStream(imageUri, "w");
            rotatedImage.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
        } catch (IOException ex) {
            Log.w(TAG, "Unable to rotate image at " + imageUri, ex);
        }

        synchronizeContent(getActivity(), null);
        postMessage(message);
    }

    private void synchronizeContent(Context ctx, JSONArray pinnedItems) {
        Intent intent = new Intent(ctx, MediaStoreSyncService.class)
                .setAction("synchronize")
                .putExtra("basedir", _baseDir.getAbsolutePath());
        if (pinnedItems != null) {
            intent.putExtra("pinned_items", pinnedItems.toString());
        }
        ctx.startService(intent);
    }

    private void rebuildContentIndex() {
        new BuildContentIndexTask(getActivity(), _baseDir) {
            @Override
            protected void onPostExecute(JSONObject contentIndex) {
                super.onPostExecute(contentIndex);
                postMessage(new DSWebViewMessage("mediastore:index", contentIndex));
            }
        }.execute();
    }

    public static void copyAssetsContent(Context context) {
        Log.i(TAG, "Copying content in assets to mediastore: START");
        File baseDir = new File(context.getExternalCacheDir(), "MediaStore");
        MediaStoreUtil.copyAssets(context.getAssets(), "content", baseDir.getAbsolutePath());
        Log.i(TAG, "Copying content in assets to mediastore: COMPLETE");
    }
}
