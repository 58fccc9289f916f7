/*
 * Copies bundled asset trees to the file system. copyAssets recurses through asset folders and
 * hands each leaf entry to copyAssetFile, which creates the parent folders and streams the bytes
 * with FileUtils.copy, closing both streams in finally blocks.
 */
package com.calvinex.destressify.services.mediastore;

import android.content.res.AssetManager;
import android.util.Log;

import com.calvinex.destressify.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaStoreUtil {

    private static final String TAG = MediaStoreUtil.class.getSimpleName();

    /**
     * Copies the asset folder tree at assetDir into destDir, replacing files that are there. A
     * failure is logged and ends the copy.
     */
    public static void copyAssets(AssetManager assets, String assetDir, String destDir) {
        try {
            for (String name : assets.list(assetDir)) {
                String assetPath = assetDir + "/" + name;
                String destPath = destDir + "/" + name;
                // Asset folders are known only by having entries.
                if (assets.list(assetPath).length > 0) {
                    copyAssets(assets, assetPath, destPath);
                } else {
                    copyAssetFile(assets, assetPath, destPath);
                }
            }
        } catch (IOException e) {
            // Each recursion level catches for itself, so a failure inside a subfolder ends only
            // that subfolder's copy while the parent loop goes on with its next entry.
            Log.e(TAG, "Unable to copy assets from " + assetDir, e);
        }
    }

    public static void copyAssetFile(AssetManager assets, String assetPath, String destPath) throws IOException {
        File dest = new File(destPath);
        // mkdirs creates any missing parent folders; FileOutputStream then replaces the contents
        // of a file already at destPath.
        dest.getParentFile().mkdirs();
        InputStream in = assets.open(assetPath);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                FileUtils.copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
