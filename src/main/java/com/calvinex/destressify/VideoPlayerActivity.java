package com.calvinex.destressify;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Full-screen landscape player for the URI in the launching intent. A loading spinner stays up
 * until the media reports it is prepared or that it can't be played.
 */
public class VideoPlayerActivity extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
	
	private MediaController _controls;
	private VideoView _videoView;
	private ProgressDialog _progressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_controls = new MediaController(this);
		_controls.setAnchorView(_videoView);

		_videoView = new VideoView(this);
		_videoView.setMediaController(_controls);
		_videoView.setOnPreparedListener(this);
		_videoView.setOnErrorListener(this);
		
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN
		);

		setContentView(_videoView);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		startVideo();
	}
	
	private void startVideo() {
		Intent intent = getIntent();
		Uri video = intent.getData();
		// Start position in seconds
		int timecode = intent.getIntExtra("timecode", 0);
		
		getProgressDialog().show();
		
		_videoView.setVideoURI(video);
		// The "timecode" extra is in seconds and seekTo takes milliseconds, so 90 becomes 90000. A
		// missing extra gives 0, the start of the video.
		_videoView.seekTo(timecode * 1000);
		_videoView.start();
	}
	
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		dismissProgressDialog();
	}
	
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		// The spinner goes; VideoView then shows its own error message.
		dismissProgressDialog();
		return false;
	}
	
	private void dismissProgressDialog() {
		// Clearing the field means a later getProgressDialog call builds a new dialog.
		if (_progressDialog != null) {
			_progressDialog.dismiss();
			_progressDialog = null;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The full-screen flag is set again after every configuration change, such as a rotation.
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN
		);
	}
	
	/**
	 * Built on first use. It cannot be cancelled by back or an outside touch, so only onPrepared
	 * or onError removes it.
	 */
	public ProgressDialog getProgressDialog() {
		if (_progressDialog == null) {
			_progressDialog = new ProgressDialog(this);
			_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			_progressDialog.setIndeterminate(true);
			_progressDialog.setCancelable(false);
			_progressDialog.setCanceledOnTouchOutside(false);
			_progressDialog.setMessage(this.getString(R.string.loading));
		}
		
		return _progressDialog;
	}

}
