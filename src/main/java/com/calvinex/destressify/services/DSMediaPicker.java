package com.calvinex.destressify.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.webkit.MimeTypeMap;

import com.calvinex.destressify.R;
import com.calvinex.destressify.util.FileUtils;
import com.calvinex.dswebview.DSWebViewMessage;
import com.calvinex.dswebview.DSWebViewService;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DSWebViewService to allow users to select images, audio clips, or video using
 * the camera, gallery, or another application on the device.
 *
 */
public class DSMediaPicker extends DSWebViewService implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    private final String TAG = DSMediaPicker.class.getSimpleName();
    private final int REQUEST_CODE_OFFSET = 9552951;
    private final int REQUEST_CODE_CAMERA = REQUEST_CODE_OFFSET + 1;
    private final int REQUEST_CODE_GALLERY = REQUEST_CODE_OFFSET + 3;
    private final int REQUEST_CODE_AUDIO = REQUEST_CODE_OFFSET + 5;
    private final int REQUEST_CODE_VIDEO = REQUEST_CODE_OFFSET + 7;
    private String _callback;
    private MediaPickerOptions _options;
    private List<Integer> _menu;
    private Uri _cameraOutput;

    private class MediaPickerOptions {
        public final boolean audio;
        public final boolean video;
        public final boolean image;
        public MediaPickerOptions(JSONObject options) {
            if (options == null)
                options = new JSONObject();
            this.audio = options.optBoolean("audio");
            this.video = options.optBoolean("video");
            this.image = options.optBoolean("image");
        }
    }

    public DSMediaPicker() {
        super("mediapicker", "1.0");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case REQUEST_CODE_GALLERY:
            case REQUEST_CODE_AUDIO:
            case REQUEST_CODE_VIDEO:
            case REQUEST_CODE_CAMERA: {
                Uri selectedImage = null;
                if (resultCode == Activity.RESULT_OK) {
                    // Check if a <data> element was included in the response from the target activity.
                    // Note: when launched using a local intent with MediaStore.ACTION_IMAGE_CAPTURE, the
                    // default Camera app will supply an image field inside the extras bundle instead of a <data>
                    // element in the Intent. The image field stores a Bitmap object instead of a Uri and holds
                    // a small-scale thumbnail version of the captured photo instead of the full-size image.
                    if (data == null) {
                        selectedImage = _cameraOutput;
                        updateExif(selectedImage.getPath());
                    } else {
                        selectedImage = data.getData();
                    }
                }
                callback(selectedImage);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onMessage(DSWebViewMessage message) {
        super.onMessage(message);
        if (message.isType("mediapicker:show")) {
            onShowMediaPicker(message);
        }
    }

    private void onShowMediaPicker(DSWebViewMessage message) {
        _options = new MediaPickerOptions(message.data);
        _callback = message.data.optString("$$callback", null);
        _cameraOutput = null;
        if (_callback != null) {
            showPickerMenu();
        }
    }

    private void callback(Uri uri) {
        JSONObject result = new JSONObject();
        try {
            result.put("$$callback", _callback);
        } catch (JSONException e) {
            Log.wtf(TAG, e);
        }

        if (_callback == null) {
            Log.wtf(TAG, "_callback is null");
        }
        else if (uri != null) {
            String type = resolveContentType(uri);
            String url;
            String name;
            if (uri.getScheme().equals("content")) {
                // Get the absolute path for media files with a content URI.
                //
                File file = FileUtils.getFile(getActivity(), uri);
                url = file.getAbsolutePath(); // TODO: use url instead of abs path
                name = file.getName();
            }
            else {
                // Absolute path should be usable as a file: URI
                //
                name = uri.getLastPathSegment();
                url = uri.toString();
            }

            try {
                result.put("name", name)
                        .put("type", type)
                        .put("url", url)
                        .put("$$callback", _callback);
            } catch (JSONException e) {
                Log.wtf(TAG, e);
            }
        }
        postMessage(new DSWebViewMessage("mediapicker:show", result));
        _callback = null;
        _options = null;
        _cameraOutput = null;
    }

    private void showPickerMenu() {
        _menu = new ArrayList<>(4);
        if (Camera.getNumberOfCameras() > 0) {
            if (_options.image) _menu.add(R.string.mediapicker_menu_camera_image);
            if (_options.video) _menu.add(R.string.mediapicker_menu_camera_video);
        }
        if (_options.image) {
            _menu.add(R.string.mediapicker_menu_gallery);
        }
        if (_options.audio) {
            _menu.add(R.string.mediapicker_menu_audio);
        }
        if (_options.video) {
            _menu.add(R.string.mediapicker_menu_video);
        }

        if (_menu.size() == 0) {
            // TODO: user friendly error message
            callback(null);
        }
        else if (_menu.size() == 1) {
            onClick(null, 0);
        }
        else {
            new AlertDialog.Builder(getActivity())
                    .setCancelable(true)
                    .setItems(getMenuStrings(), this)
                    .setOnCancelListener(this)
                    .show();
        }
    }

    private CharSequence[] getMenuStrings() {
        Resources r = getResources();
        CharSequence[] result = new CharSequence[_menu.size()];
        for (int i=0; i < _menu.size(); i++) {
            result[i] = r.getString(_menu.get(i));
        }
        return result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int option = _menu.get(which);
        if (option == R.string.mediapicker_menu_camera_image){
            showCamera(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        else if (option == R.string.mediapicker_menu_camera_video){
            showCamera(MediaStore.ACTION_VIDEO_CAPTURE);
        }
        else if (option == R.string.mediapicker_menu_gallery) {
            showGallery();
        }
        else if (option == R.string.mediapicker_menu_audio) {
            showAudioChooser();
        }
        else if (option == R.string.mediapicker_menu_video) {
            showVideoChooser();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        _menu = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
        _menu = null;
        callback(null);
    }

    private void showCamera(String action) {
        Uri output;
        File tmp = createTemporaryMediaFile(action);
        if (tmp != null) {
            output = Uri.fromFile(tmp);
        } else {
            output = null;
        }
        _cameraOutput = output;

        if (output == null) {
            // TODO: user friendly error message
            callback(null);
        }
        else {
            Intent i = new Intent(action);
            i.putExtra(MediaStore.EXTRA_OUTPUT, output);
            startActivityForResult(i, REQUEST_CODE_CAMERA);
        }
    }

    private void showGallery() {
        Intent pictureActionIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pictureActionIntent.setType("image/*");
        startActivityForResult(pictureActionIntent, REQUEST_CODE_GALLERY);
    }

    private void showAudioChooser() {
        Intent mediaActionIntent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(mediaActionIntent, REQUEST_CODE_AUDIO);
    }

    private void showVideoChooser() {
        Intent mediaActionIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(mediaActionIntent, REQUEST_CODE_VIDEO);
    }

    /** Create a File for saving an image or video */
    private File createTemporaryMediaFile(String action) {
        File mediaFile = null;

        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        //
        File mediaStorageDir = null;

        mediaStorageDir = getActivity().getExternalFilesDir(null);

        // Create the storage directory if it does not exist
        //
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()){
            Log.d(TAG, "failed to create storage directory");
        }
        else {
            // Create a media file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            if (action.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
                mediaFile = new File(mediaStorageDir, "IMG_" + timeStamp + ".jpg");
            }
            else if (action.equals(MediaStore.ACTION_VIDEO_CAPTURE)) {
                mediaFile = new File(mediaStorageDir, "VID_" + timeStamp + ".mp4");
            }
            else {
                Log.wtf(TAG, "invalid media action:" + action);
            }
        }

        return mediaFile;
    }

    /**
     * Resolve and return the MIME content type for the content behind a URI. Returns
     * a generic ANY type (`&#42;/&#42;`) if the type cannot be resolved.
     *
     * @param uri the URI of an image, audio, video, or other media file.
     * @return the unambiguous MIME type.
     */
    private String resolveContentType(Uri uri) {
        ContentResolver cr = getActivity().getContentResolver();
        String mimeType = cr.getType(uri);
        if (mimeType == null) {
            String fileExt = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
        }
        if (mimeType == null) {
            mimeType = "*/*";
        }
        return mimeType;
    }

    private void updateExif(String filePath) {

        // need to manually continue to update displayRotation here or it doesn't change when changing orientation
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int displayRotation = display.getRotation();

        /*
         * The Orientation Tag uses a 1-8 multiplier to determine which direction the shot was taken in.
         * Most cameras only use the first 4 values (1-4) because they do not have a selfie mode, so
         * they are represented thusly:
         *
         *   1        2        3     4
         * ▄▄▄▄▄▄   ▄▄▄▄▄▄   ▄▄▄▄▄▄   ▄▄▄▄▄▄
         * ██  ██   ██  ██     ██   ██  ██
         *   ██   ██     ██   ██     ██  ██
         *   ▀▀▀▀   ▀▀▀▀▀▀   ▀▀▀▀▀▀   ▀▀▀▀
         *
         * Any 5-8 implies a mirrored or front-facing orientation. They can be represented thusly:
         *
         *   5         6        7         8
         * ▄▄▄▄▄▄▄  ▄▄▄▄▄▄▄▄  ▄▄▄▄▄▄▄  ▄▄▄▄▄▄▄▄
         * ██   ██   ██ ██      ██   ██  ██  ██
         *      ██   ██        ██        ██  ██
         * ▀▀▀▀     ▀▀▀▀▀▀▀▀  ▀▀▀▀     ▀▀▀▀▀▀▀▀
         */
        int exifOrientation = 0;
        switch (displayRotation) {
            case Surface.ROTATION_0:
                // Device is upright in portrait mode
                exifOrientation = ExifInterface.ORIENTATION_NORMAL;
                break;
            case Surface.ROTATION_90:
                // Device is upright in landscape mode with the bottom on the left
                exifOrientation = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case Surface.ROTATION_180:
                // Device is upside down in portrait mode
                exifOrientation = ExifInterface.ORIENTATION_ROTATE_180;
                break;
            case Surface.ROTATION_270:
                // Device is upright in landscape mode with the bottom on the right
                exifOrientation = ExifInterface.ORIENTATION_ROTATE_270;
                break;
        }

        ExifInterface exif = null;
        try {
            // This Exif orientation value is the one read back when determining
            // which way the file is rotated.
            //
            exif = new ExifInterface(filePath);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(exifOrientation, 10));
            exif.saveAttributes();
        }
        catch (IOException ex) {
            Log.w(TAG, "Unable to save Exif information for " + filePath, ex);
        }
    }

}
