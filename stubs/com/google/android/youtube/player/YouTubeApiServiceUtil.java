// Stand-in for the YouTube Android Player API (not available here): the service is available and the player only takes note of the video it is asked to cue.
package com.google.android.youtube.player;

import android.content.Context;

public class YouTubeApiServiceUtil {
	public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
		return YouTubeInitializationResult.SUCCESS;
	}
}
