/*
 * Finishes a preview load on the main thread. Unless the preview screen is closing, it stops and
 * hides the loading view, then either stores and shows the loaded bitmap or shows a server error
 * toast.
 */
package com.belberex.faceinhole;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.belberex.faceinhole.net.ImageLoader;

/**
 * Shows the picture loaded for FbPreview, or says that it could not be loaded.
 */
class PreviewHandler extends Handler {
	private final FbPreview preview;

	PreviewHandler(FbPreview preview) {
		super(Looper.getMainLooper());
		this.preview = preview;
	}

	@Override
	public void handleMessage(Message msg) {
		// A result that arrives after the screen has begun finishing is dropped, so the views of a
		// closing screen are not touched.
		if (preview.isFinishing()) {
			return;
		}
		preview.findViewById(R.id.loading).clearAnimation();
		preview.findViewById(R.id.loading).setVisibility(View.GONE);
		if (msg.what == ImageLoader.LOADED) {
			// The bitmap is kept in preview.bitmap as well as being set on the image view.
			preview.bitmap = ((ImageLoader.Image) msg.obj).bitmap;
			preview.previewImage.setImageBitmap(preview.bitmap);
		} else {
			Toast.makeText(preview, preview.getString(R.string.server_error), Toast.LENGTH_LONG).show();
		}
	}
}
