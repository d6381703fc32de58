package com.zenrodor.TouchImage;

/**
 * Told when the user lifts a finger from a TouchImage in multitouch mode.
 */
public interface TouchImageListener {
	public void didStopTouching();
}
