/*
 * SurfaceView that owns a MediaPlayer for a video given by a file descriptor. setVideoFD replaces
 * any existing player and prepares the new one asynchronously. start plays at once if the player
 * is prepared; otherwise it sets a flag that onPrepared acts on, and pause clears that flag. The
 * player is attached to the surface once the surface exists, and released when the surface is
 * destroyed or the view leaves its window.
 */
package com.belberex.faceinhole.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zenrodor.MyLog;

import java.io.FileDescriptor;

/**
 * Plays a video given by an open file descriptor on a surface; start before the player is
 * prepared starts it once it is.
 */
public class MyVideoView extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener {
	private MediaPlayer player;
	private boolean prepared;
	private boolean startWhenPrepared;
	private OnCompletionListener completionListener;

	public MyVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void setVideoFD(FileDescriptor fd) {
		// The old player is released first, so only one player holds the surface and decoder.
		release();
		prepared = false;
		try {
			player = new MediaPlayer();
			player.setDataSource(fd);
			player.setOnPreparedListener(this);
			// This forwarding listener lets setOnCompletionListener be called either before or
			// after setVideoFD.
			player.setOnCompletionListener(new OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					if (completionListener != null) {
						completionListener.onCompletion(mp);
					}
				}
			});
			// If the surface is not ready yet, surfaceCreated attaches it later.
			if (getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
				player.setDisplay(getHolder());
			}
			// prepareAsync returns at once; onPrepared sets prepared when the player is ready.
			player.prepareAsync();
		} catch (Exception e) {
			MyLog.d("FACEINHOLE", "video: " + e);
		}
	}

	public void start() {
		if (player != null && prepared) {
			player.start();
		} else {
			// This branch is also taken when no player exists yet, so the next player to be
			// prepared starts playing.
			startWhenPrepared = true;
		}
	}

	public void pause() {
		startWhenPrepared = false;
		if (player != null && prepared && player.isPlaying()) {
			player.pause();
		}
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		completionListener = listener;
	}

	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (startWhenPrepared) {
			startWhenPrepared = false;
			mp.start();
		}
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		if (player != null) {
			player.setDisplay(holder);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// After this, player is null, so a later start only sets the flag until setVideoFD is
		// called again.
		release();
	}

	@Override
	protected void onDetachedFromWindow() {
		release();
		super.onDetachedFromWindow();
	}
}
