/*
 * Fills the screen with a VideoView that plays the packaged intro clip. When playback completes,
 * it tells the native game that login is done and closes itself, so login finishes only after the
 * clip ends.
 */
package com.peldevik.gplay.texas;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.peldevik.apus.texas.R;

/**
 * Plays the intro clip full screen after login; when it ends, login finishes in the game.
 */
public class PlayvodActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoView videoView = new VideoView(this);
		setContentView(videoView);
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				TexasUtils.DebugLog("PlayvodActivity: video end");
				JavaCallCpp.loginFinish();
				finish();
			}
		});
		// The android.resource URI names the raw resource by its numeric id.
		videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro));
		videoView.start();
	}
}
