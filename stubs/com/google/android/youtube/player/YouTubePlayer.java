// Stand-in for the YouTube Android Player API (not available here): the service is available and the player only takes note of the video it is asked to cue.
package com.google.android.youtube.player;

public interface YouTubePlayer {
	public void cueVideo(String videoId);

	public interface Provider {
	}

	public interface OnInitializedListener {
		public void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		public void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
	}
}
