/*
 * Thin wrapper that forwards action, coordinate and pointer-count queries to the MotionEvent it
 * holds, so touch code reads all pointers through one type.
 */
package com.belberex.faceinhole.core;

import android.view.MotionEvent;

/**
 * A MotionEvent seen through the calls the touch views use, with pointer-indexed coordinates.
 */
public class WrapMotionEvent {
	protected MotionEvent event;

	protected WrapMotionEvent(MotionEvent event) {
		this.event = event;
	}

	public static WrapMotionEvent wrap(MotionEvent event) {
		return new WrapMotionEvent(event);
	}

	public int getAction() {
		return event.getAction();
	}

	public float getX() {
		return event.getX();
	}

	/**
	 * pointerIndex must be below getPointerCount(), as for MotionEvent itself.
	 */
	public float getX(int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public float getY() {
		return event.getY();
	}

	public float getY(int pointerIndex) {
		return event.getY(pointerIndex);
	}

	public int getPointerCount() {
		return event.getPointerCount();
	}
}
