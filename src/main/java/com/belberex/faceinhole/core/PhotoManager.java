/*
 * Downloads photos one at a time on a single worker thread, which the constructor starts. Callers
 * queue QueuePhotoEntry objects either directly or through postRequestPhoto. The worker takes them
 * first in, first out. For each one it fetches the URL with 15-second connect and socket timeouts,
 * stores the Bitmap and an OK, ERROR or TIMEOUT status in the entry, and then calls the entry's
 * listener on the worker thread. The _queue list serves as both the lock and the wait/notify
 * monitor shared by enqueue, clear, stop and the worker.
 */
package com.belberex.faceinhole.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.belberex.faceinhole.model.FihPhoto;
import com.zenrodor.MyLog;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PhotoManager implements Runnable {
	/**
	 * Only stop() sets this, under the _queue lock.
	 */
	private boolean stop;
	private final ArrayList<QueuePhotoEntry> _queue = new ArrayList<QueuePhotoEntry>();
	public static final String OK = "OK";
	public static final String ERROR = "ERROR";

	public static final int TYPE_THUMB = 1;
	public static final int TYPE_BASE = 2;
	public static final int TYPE_HOLE = 3;
	
	public static final String TIMEOUT = "TIMEOUT";
	
	public PhotoManager() {
		new Thread(this).start();
	}
	
	/**
	 * notify wakes the single worker if it is waiting on an empty queue.
	 */
	public void enqueue(QueuePhotoEntry entry) {
		MyLog.d("FACEINHOLE","Photo Manager add entry request: "+entry.request);
		
		synchronized (_queue) {
			_queue.add(entry);
			_queue.notify();
		}
	}
	
	public void run() {
		while (stop == false) {
			//Remove the next entry from the queue
			QueuePhotoEntry entry = null;
			synchronized (_queue) {
				// The wait is inside a loop, so a spurious wakeup or an interrupt, which is only
				// logged, checks the queue again before going on.
				while (stop == false && _queue.isEmpty()) {
					try {
						_queue.wait();
					} catch (InterruptedException e) {
						MyLog.d("FACEINHOLE",e.getMessage());
					}
				}
				// After stop(), nothing more is taken, even an entry enqueued before this thread woke.
				if (stop == false && !_queue.isEmpty()) {
					entry = _queue.get(0);
					_queue.remove(0);
				}
			}
			
			//Make the request
			if (entry != null) {
			  // The download runs outside the lock, so enqueue, clear and stop do not block while
			  // it runs.
			  doRequest(entry);
			  notifyListeners(entry);
			}
		}
	}

	/**
	 * Drops pending entries without calling their listeners. An entry already downloading still
	 * finishes and is reported.
	 */
	public void clear() {
		synchronized (_queue) {
			_queue.clear();
			_queue.notify();
		}
	}

	/**
	 * The current download, if any, still finishes and is reported; then the outer loop sees stop
	 * and exits.
	 */
	public void stop() {
		synchronized (_queue) {
			stop = true;
			_queue.clear();
			_queue.notify();
		}
	}

	
	private void notifyListeners(QueuePhotoEntry entry) {
		if (entry.listener != null) {
			entry.listener.PhotoEvent(entry);
		}
	}

	/**
	 * Fills entry.photo and entry.response. The response is OK for status 200 with a body, TIMEOUT
	 * for a SocketTimeoutException, and ERROR for any other status, a missing entity, any other
	 * exception or OutOfMemoryError. OK does not guarantee a bitmap, because decodeStream returns
	 * null for bytes it cannot read.
	 */
	private void doRequest(QueuePhotoEntry entry) {
		// Create the HTTP request
		HttpParams httpParameters = new BasicHttpParams();
		// Setup timeouts
		int timeoutConnection = 15000; //15 segundos
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		int timeoutSocket = 15000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpClient client = new DefaultHttpClient(httpParameters);
		HttpResponse response = null;
		HttpEntity entity = null;
		
        try {
            HttpGet methodGet = new HttpGet(entry.request);
            response = client.execute(methodGet);
            if (response!= null) {
                entity = response.getEntity();
            }
            if (entity != null && response.getStatusLine().getStatusCode() == 200) {
               BufferedHttpEntity bufHttpEntity =new BufferedHttpEntity(entity);
               // inMutable exists from API 11, so older versions get a default, immutable bitmap.
               if (Integer.parseInt(Build.VERSION.SDK) >= 11) { // Android 3.0
                  BitmapFactory.Options opt = new BitmapFactory.Options();
                  opt.inMutable = true;
                  entry.photo = BitmapFactory.decodeStream(bufHttpEntity.getContent(), null, opt);
               } else {
                  entry.photo = BitmapFactory.decodeStream(bufHttpEntity.getContent());
               }
               entry.response = PhotoManager.OK;
            } else {
               entry.response = PhotoManager.ERROR;
            }
            MyLog.d("FACEINHOLE",entry.response);
        } catch (OutOfMemoryError e) {
            entry.response = PhotoManager.ERROR;
        } catch (SocketTimeoutException e) {
            entry.response = PhotoManager.TIMEOUT;
        } catch (Exception e) {
            entry.response = PhotoManager.ERROR;
        } finally {
            // Each request builds its own client, and shutting down its connection manager
            // releases its connections on every path.
            client.getConnectionManager().shutdown();
        }
	}
 
    /**
     * Builds the image URL on the host named by photo.server and queues it. A null photo queues
     * nothing, and its listener is never called. Thumbnails use SCENARIOS_GEN_TN/folder/id.jpg and
     * base images use SCENARIOS_GEN/folder/id.jpg. Any other type, TYPE_HOLE included, uses
     * SCENARIOS_GEN/folder/id_N.jpg with N as holeNumber, so folder a, id 7 and hole 2 give
     * SCENARIOS_GEN/a/7_2.jpg.
     */
    public void postRequestPhoto(PhotoListener listener, int type, FihPhoto photo, int holeNumber) {
        if (photo != null) {
    		StringBuilder urlString = new StringBuilder(200);
    		urlString.append("http://").append(photo.server).append(".picturestudio.example/");
    		if (type == TYPE_THUMB) {
    			urlString.append("SCENARIOS_GEN_TN/");
    			urlString.append(photo.folder).append("/").append(photo.id).append(".jpg");
    		} else if (type == TYPE_BASE) {
    			urlString.append("SCENARIOS_GEN/");
    			urlString.append(photo.folder).append("/").append(photo.id).append(".jpg");
    		} else {
    			urlString.append("SCENARIOS_GEN/");
    			urlString.append(photo.folder).append("/").append(photo.id).append("_").append(holeNumber).append(".jpg");
    		}
    		QueuePhotoEntry entry = new QueuePhotoEntry(urlString.toString(), listener, type, photo.id);
    		enqueue(entry);
        }
    }
    
    /**
     * Carries one request through the queue. request, listener, type and key are set at
     * construction, and the worker fills photo and response before the listener runs. key holds
     * the photo id when built by postRequestPhoto. As an inner class, it is created through a
     * PhotoManager instance.
     */
    public class QueuePhotoEntry {
    	public String request;
    	public String response;
    	public PhotoListener listener;
    	public int type;
    	public Bitmap photo;
    	public String key;
    	public QueuePhotoEntry(String request, PhotoListener listener, int type, String key) {
    	   this.type = type;
    	   this.request = request;
    	   this.listener = listener;
    	   this.key = key;
    	}
    }

}
