/*
 * Callback the shape views call after each touch they handle.
 */
package com.belberex.faceinhole.create;

public interface CreateListener {
	public void onCreateClick();
}
