// Stand-in for the YouTube Android Player API (not available here): the service is available and the player only takes note of the video it is asked to cue.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class YouTubePlayerView extends View implements YouTubePlayer.Provider, YouTubePlayer {
	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onInitializationSuccess(YouTubePlayerView.this, YouTubePlayerView.this, false);
			}
		});
	}

	/** The cued video's id shows as the view's content description. */
	public void cueVideo(String videoId) {
		setContentDescription(videoId);
	}
}
