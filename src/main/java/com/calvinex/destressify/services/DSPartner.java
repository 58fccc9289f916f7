/*
 * Loads a partner's settings for the web view when it receives "partner:load" messages. onAttach
 * sets up a partners directory under the external cache's MediaStore folder. A background task
 * then copies the partner's bundled partner.json into <partners>/<key>/mobile, parses it, and adds
 * it to the incoming message's data along with a bundled asset URL. That same message, now filled
 * in, is posted back to the web view when the task finishes.
 */
package com.calvinex.destressify.services;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.calvinex.destressify.services.mediastore.MediaStoreUtil;
import com.calvinex.destressify.util.DestressifyS3Client;
import com.calvinex.destressify.util.FileUtils;
import com.calvinex.dswebview.DSWebViewMessage;
import com.calvinex.dswebview.DSWebViewService;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides access to partner information and over-the-wire assets.
 *
 */
public class DSPartner extends DSWebViewService {
    private final String TAG = DSPartner.class.getSimpleName();
    private File _baseDir;
    private File _partnersDir;

    public DSPartner() {
        super("partner", "1.0");
        _baseDir = null;
        _partnersDir = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Both paths are set here, before any message arrives, because the background task reads
        // _partnersDir. mkdirs returns false when the directory already exists, so a false result
        // on its own is not an error.
        _baseDir = new File(activity.getExternalCacheDir(), "MediaStore");
        _partnersDir = new File(_baseDir, "partners");
        if (!_partnersDir.mkdirs()) {
            if (!_partnersDir.isDirectory()) {
            }
        }

        Log.d(TAG, "Partner initialized using " + _partnersDir.getAbsolutePath());
    }

    private File getBaseDir() {
        File[] dirs = null;
        for (File dir : dirs) {
            dir.mkdirs();
        }
        return dirs[0];
    }

    @Override
    public void onMessage(DSWebViewMessage message) {
        super.onMessage(message);
        if(message.isType("partner:load")) {
            load(message);
        }
    }

    private void load(DSWebViewMessage message) {
        // When the message has no "key", the bundled "DESTRESSIFY" partner is loaded. The key is
        // used as given as a path segment for both the asset and the cached copy.
        String key = message.data.optString("key", "DESTRESSIFY");
        new LoadPartnerData(key, message).execute();
    }

    /**
     * Parameters for doInBackground:
     *   Nothing
     * Arguments for onProgressUpdate:
     *   Nothing
     * Return value for doInBackground and parameter for onPostExecute:
     *   Partner Settings (Nothing if the request fails)
     */
    private class LoadPartnerData extends AsyncTask<Void, Void, JSONObject> {
        private final String key;
        private final DSWebViewMessage message;
        public LoadPartnerData(String key, DSWebViewMessage message) {
            this.key = key;
            this.message = message;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i(TAG, "Loading " + key);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject settings = null;
            try {
                Log.w(TAG, "NOT downloading partner assets as they should already included in the bundled assets directory.");

                // A failed copy is logged but does not stop loading. Settings are still read from
                // any partner.json already cached, or fall back to an empty object.
                try {
                    copyPartnerAssets();
                }
                catch (Exception ex) {
                    Log.e(TAG, "Failed to copy partner assets: " + ex.getMessage());
                }

                settings = loadPartnerSettings();
                // The message data is changed here on the background thread and posted only later
                // in onPostExecute, so settings and url reach the web view together. If a put
                // throws, the rest of this block is skipped and the message goes out without a
                // url.
                message.data.put("settings", settings);

                String url = "file:///android_asset/content/partners/" + key;
                Log.w(TAG, "Partner url: " + url);
                message.data.put("url", url);
            }
            catch (JSONException ex) {
                Log.wtf(TAG, ex);
            }
            return settings;
        }

        /* Copy the partner's partner.json from the bundled assets into the partner directory */
        private void copyPartnerAssets() throws IOException {
            // Uses the same layout loadPartnerSettings reads from:
            // <partners>/<key>/mobile/partner.json. A failed mkdirs is only logged, and the copy
            // below is still attempted.
            File partnerDir = new File(_partnersDir, key + "/mobile");
            if (!partnerDir.exists()) {
                if (!partnerDir.mkdirs()) {
                    Log.e(TAG, "Unable to create parent directory: " + partnerDir.getAbsolutePath());
                }
            }

            String assetsPath = "content/partners/" + key + "/partner.json";
            File toFile = new File(partnerDir, "partner.json");
            MediaStoreUtil.copyAssetFile(getActivity().getAssets(), assetsPath, toFile.getAbsolutePath());
        }

        private void downloadAssets() throws IOException {
            DestressifyS3Client s3 = new DestressifyS3Client(getActivity(), "YOUR_AWS_ACCESS_KEY_ID", "YOUR_AWS_SECRET_ACCESS_KEY");
            // Each listed object is written under _baseDir at its own key, so downloads land in
            // the same <partners>/<key>/mobile tree. A failing item is logged and the remaining
            // items continue.
            String prefix = "partners/" + key + "/mobile";
            List<S3ObjectSummary> objects = s3.listObjects("destressify-qa", prefix);
            for (S3ObjectSummary item : objects) {
                File file = new File(_baseDir, item.getKey());
                try {
                    s3.download(item, file);
                }
                catch (IOException ex) {
                    Log.w(TAG, "Error downloading " + item.getKey(), ex);
                }
            }
        }

        /**
         * A missing, unreadable or malformed file gives an empty JSONObject, so this never returns
         * null.
         */
        private JSONObject loadPartnerSettings() {
            File partnerSettingsFile = new File(new File(_partnersDir, key + "/mobile"), "partner.json");
            if (partnerSettingsFile.exists()) {
                try {
                    String content = FileUtils.readTextFile(partnerSettingsFile, 0, null);
                    return new JSONObject(content);
                } catch (IOException ex) {
                    Log.e(TAG, "Error reading partner.json", ex);
                } catch (JSONException ex) {
                    Log.e(TAG, "Error parsing partner.json", ex);
                }
            }
            return new JSONObject();
        }

        /**
         * Posts the loaded partner message back to the web view.
         * @param json Partner Settings (Nothing if the request fails)
         */
        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            // The posted message is the original request, reused with its type and with whatever
            // fields doInBackground added; the json result is not sent on its own.
            postMessage(message);
            Log.i(TAG, "Finished loading " + key);
        }
    }
}
