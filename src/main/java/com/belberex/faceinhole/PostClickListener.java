/*
 * Builds the upload body in memory and posts it with the app's message through the Facebook
 * helper. For a video, the whole file is read in 4096-byte chunks; otherwise the photo is
 * compressed to JPEG at quality 90. The outcome reaches FbScreen's handler as POSTED or FAILED,
 * sent from the request listener.
 */
package com.belberex.faceinhole;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.facebook.android.AsyncFacebookRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * FbScreen's post button: uploads the video "file" (extra "type" video) or else
 * FbScreen.photoToUpload, with the post message.
 */
class PostClickListener implements View.OnClickListener {
	private final FbScreen screen;

	PostClickListener(FbScreen screen) {
		this.screen = screen;
	}

	public void onClick(View v) {
		Bundle extras = screen.getIntent().getExtras();
		Bundle params = new Bundle();
		String path;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try {
			if (extras != null && "video".equals(extras.getString("type"))) {
				InputStream in = new FileInputStream((File) extras.getSerializable("file"));
				byte[] buffer = new byte[4096];
				int len;
				// read returns -1 at the end of the file; len bytes of each chunk are kept.
				while ((len = in.read(buffer)) != -1) {
					data.write(buffer, 0, len);
				}
				in.close();
				params.putByteArray("video.mp4", data.toByteArray());
				path = "me/videos";
			} else {
				FbScreen.photoToUpload.compress(Bitmap.CompressFormat.JPEG, 90, data);
				params.putByteArray("picture.jpg", data.toByteArray());
				path = "me/photos";
			}
		} catch (Exception e) {
			// Any failure while reading the file or compressing the photo, including no photo
			// being set, reports failure; nothing is sent and the spinner is not shown.
			screen.handler.sendMessage(screen.handler.obtainMessage(ScreenHandler.FAILED, screen.getString(R.string.fb_post_fail)));
			return;
		}
		params.putString("message", screen.getString(R.string.fb_post_message));
		// The spinner is shown only once the body is built; this method does not hide it again.
		screen.findViewById(R.id.loading).setVisibility(View.VISIBLE);
		screen.facebookHelper.request(path, params, "POST", new AsyncFacebookRunner.RequestListener() {
			public void onComplete(String response, Object state) {
				screen.handler.sendEmptyMessage(ScreenHandler.POSTED);
			}

			public void onIOException(IOException e, Object state) {
				screen.handler.sendMessage(screen.handler.obtainMessage(ScreenHandler.FAILED, screen.getString(R.string.fb_post_fail)));
			}
		}, null);
	}
}
