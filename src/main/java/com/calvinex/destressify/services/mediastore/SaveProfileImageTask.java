package com.calvinex.destressify.services.mediastore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies the image at _uri into _file as a thumbnail whose longer side is at most 150 px, with the
 * format chosen by the file name's extension.
 */
public class SaveProfileImageTask extends AsyncTask<Void, Void, Void>
{
	private final String TAG = SaveProfileImageTask.class.getSimpleName();
	private final Context _ctx;
	private final Uri _uri;
	private final File _file;
	private final float THUMBNAIL_SIZE = 150.0f;
	
	public SaveProfileImageTask(Context ctx, Uri uri, File file) {
		_ctx = ctx;
		_uri = uri;
		_file = file;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		InputStream in = null;
		OutputStream out = null;
		
		try {
			in = _ctx.getContentResolver().openInputStream(_uri);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Read the size first, then decode at the largest power-of-two reduction whose longer
			// side still covers THUMBNAIL_SIZE, so a camera photo isn't decoded whole.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			opts.inSampleSize = 1;
			while (Math.max(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= THUMBNAIL_SIZE) {
				opts.inSampleSize *= 2;
			}
			opts.inJustDecodeBounds = false;
			in = _ctx.getContentResolver().openInputStream(_uri);
			Bitmap img = BitmapFactory.decodeStream(in, null, opts);
			if (img == null) {
				throw new IOException("Not an image: " + _uri);
			}
			// scale down so the longer side fits THUMBNAIL_SIZE, never scale up
			float scalar = Math.max(Math.max(opts.outWidth, opts.outHeight) / THUMBNAIL_SIZE, 1.0f);
			// For example, a 600x400 source decodes at 150x100 and gives scalar 1, a 700x400 source
			// decodes at 175x100 and gives a 150x86 thumbnail, and a 120x80 source stays 120x80.
			img = Bitmap.createScaledBitmap(img, Math.round(opts.outWidth / scalar), Math.round(opts.outHeight / scalar), true);
			
			out = new FileOutputStream(_file);
			// Only names ending in ".png" or ".jpg" get image data. With any other name the file
			// is still created, but it stays empty.
			String ext = _file.getName().toLowerCase(Locale.US);
			if (ext.endsWith(".png")) {
				// PNG is lossless, so the quality argument has no effect here.
				img.compress(Bitmap.CompressFormat.PNG, 0, out);
			} else if (ext.endsWith(".jpg")) {
				img.compress(Bitmap.CompressFormat.JPEG, 75, out);
			}
		} catch (IOException e) {
			Log.e(TAG, "Unable to save profile image from " + _uri, e);
		} finally {
			// Close failures are swallowed, so the task always completes and returns null.
			if (in != null) {
				try {
					in.close();
				} catch (Throwable t) { /* no op */ }
			}
			
			if (out != null) {
				try {
					out.close();
				} catch (Throwable t) { /* no op */ }
			}
		}
		
		return null;
	}
}
