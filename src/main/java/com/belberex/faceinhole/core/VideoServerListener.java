/*
 * Callback that VideoServerManager calls after a download completes successfully.
 */
package com.belberex.faceinhole.core;

/**
 * Listener for events
 */

public interface VideoServerListener {
	void BookServerEvent(VideoServerManager.QueueEntry entry);
}
