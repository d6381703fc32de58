/*
 * Callback that receives a photo queue entry after its download attempt.
 */
package com.belberex.faceinhole.core;

public interface PhotoListener {
    public void PhotoEvent(PhotoManager.QueuePhotoEntry entry);
}
