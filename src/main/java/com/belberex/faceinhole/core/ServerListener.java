/*
 * Declares one callback that receives a ServerManager.QueueEntry.
 */
package com.belberex.faceinhole.core;

public interface ServerListener {
	public void ServerEvent(ServerManager.QueueEntry entry);
}
