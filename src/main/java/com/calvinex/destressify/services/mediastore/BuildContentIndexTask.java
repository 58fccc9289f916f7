/*
 * Walks the base folder recursively on a background thread and builds a flat JSON index of its
 * files. doInBackground starts addFiles with an empty prefix, and each level passes its folder's
 * key plus a slash down, so a nested file gets a key such as a/b/c.txt. Folders get no entry of
 * their own.
 */
package com.calvinex.destressify.services.mediastore;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists every file under the base folder: the result maps each file's path relative to that folder,
 * e.g. "partners/DESTRESSIFY/partner.json", to its "size" and "modified" time.
 */
public class BuildContentIndexTask extends AsyncTask<Void, Void, JSONObject> {

    private static final String TAG = BuildContentIndexTask.class.getSimpleName();
    private final File _baseDir;

    public BuildContentIndexTask(Context ctx, File baseDir) {
        _baseDir = baseDir;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        JSONObject index = new JSONObject();
        addFiles(index, _baseDir, "");
        return index;
    }

    private void addFiles(JSONObject index, File dir, String prefix) {
        // listFiles returns null for a missing or unreadable folder; that folder then adds nothing
        // instead of failing the whole index.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String key = prefix + file.getName();
            if (file.isDirectory()) {
                addFiles(index, file, key + "/");
            } else {
                try {
                    index.put(key, new JSONObject()
                        .put("size", file.length())
                        .put("modified", file.lastModified()));
                } catch (JSONException e) {
                    Log.wtf(TAG, e);
                }
            }
        }
    }
}
