package com.belberex.faceinhole;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belberex.faceinhole.create.CreateListener;
import com.zenrodor.TouchImage.TouchImage;

/**
 * The photo of the create screen: a TouchImage that tells its CreateListener of every touch it
 * handles.
 */
public class StudioImage extends TouchImage {
	public CreateListener listener;

	public StudioImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean handled = super.onTouch(v, event);
		if (handled && listener != null) {
			listener.onCreateClick();
		}
		return handled;
	}
}
