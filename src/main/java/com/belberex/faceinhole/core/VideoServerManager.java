/*
 * Downloads video files over HTTP on one background worker thread, which the constructor starts.
 * Callers queue requests through getVideo or enqueue; run takes them oldest first from a shared
 * list guarded by that list's monitor and hands each one to doRequest. doRequest saves the
 * response body under a per-video folder and calls the entry's listener on success; on failure it
 * only records ERROR or TIMEOUT in the entry. stop clears pending entries and wakes the worker so
 * it can exit after any request in progress.
 */
package com.belberex.faceinhole.core;

import android.os.Environment;
import android.util.Log;

import com.belberex.faceinhole.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Manager for video downloads
 */
public class VideoServerManager implements Runnable {

	/**
	 * One queued download: request holds the URL, videoID names the target folder and file, and
	 * response is written by the worker on failure.
	 */
	public class QueueEntry {
		public String request;
		public int method;
		public int videoID;
		public VideoServerListener listener;
		public int response;

		public QueueEntry(int videoID, int method, String request,
				VideoServerListener listener) {
			this.listener = listener;
			this.videoID = videoID;
			this.method = method;
			this.request = request;
		}
	}

	public static final int OK = 17;
	public static final int ERROR = 18;
	public static final int TIMEOUT = 19;

	public static final int OPTION_GET_VIDEO = 2;

	private static final int IO_BUFFER_SIZE = 4096;

	/**
	 * Shared by caller threads and the worker; every access happens inside synchronized(_queue),
	 * which also covers the stop flag.
	 */
	private final ArrayList<QueueEntry> _queue = new ArrayList<QueueEntry>();
	private boolean stop;

	/*
	 * =====================================
	 * Constructor
	 * =====================================
	 */
	public VideoServerManager() {
		(new Thread(this)).start();
	}
	
	
	
	/*
	 * =====================================
	 * Add entry to queue
	 * =====================================
	 */
	public void enqueue(QueueEntry entry) {
		Log.d("FACEINHOLE", "Video Manager add entry request: " + entry.request);
		synchronized (_queue) {
			_queue.add(entry);
			// Wakes the single worker if it is waiting on an empty queue.
			_queue.notify();
		}
	}

	/*
	 * =====================================
	 * Runner method
	 * =====================================
	 */
	public void run() {
		while (true) {
			QueueEntry entry = null;

			synchronized (_queue) {
				// The loop rechecks after each wakeup, so a spurious or interrupted wakeup with an
				// empty queue just waits again.
				while (stop == false && _queue.isEmpty()) {
					try {
						_queue.wait();
					}
					catch (java.lang.InterruptedException e) {
						Log.d("FACEINHOLE", e.getMessage());
					}
				}

				// Entries are taken from index 0, so requests run in the order they were enqueued.
				if (!_queue.isEmpty()) {
					entry = _queue.get(0);
					_queue.remove(0);

				}
			}

			// The request runs outside the lock, so new entries can be enqueued during a long
			// download.
			if (entry != null) {
				doRequest(entry);
			}
			else {
				// The thread ends only when stop is set and the queue is empty; stop clears the
				// queue, so the next pass finds null and breaks.
				if (stop) {
					break;
				}
			}
		}
	}

	public void stop() {
		synchronized (_queue) {
			stop = true;
			// Pending entries are dropped without their listeners being called.
			_queue.clear();
			_queue.notify();
		}
	}

	/*
	 * =====================================
	 * Do http request
	 * =====================================
	 */
	private void doRequest(QueueEntry entry) {
		HttpResponse response = null;
		HttpClient httpclient = null;
		InputStream is = null;
		FileOutputStream f = null;

		httpclient = new DefaultHttpClient();
		// A read timeout of 25000 ms means a response that sends no data for 25 seconds raises
		// SocketTimeoutException.
		HttpConnectionParams.setSoTimeout(httpclient.getParams(), 25000);
		try {
			HttpGet methodGet = new HttpGet(entry.request);
			methodGet.addHeader("User-Agent", HEADER_UA);
			response = httpclient.execute(methodGet);
			final int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode == HttpStatus.SC_OK) {
				
				File dir = null;
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					
					// mkdirs below also creates the app's data folders above this one.
					dir = new File(
							Environment.getExternalStorageDirectory(),
							 "Android/data/" + AppSettings.fih.getPackageName() + "/files/.faceinhole/video" + entry.videoID +"/");
					
				} else {
					final File userDir=AppSettings.fih.getFilesDir();
					dir = new File(userDir,  "video"+entry.videoID +"/");
					
				}

				if (!dir.exists()) {
					dir.mkdirs();
				}
				final HttpEntity resEntity = response.getEntity();
				is = resEntity.getContent();
				
				// write the downloaded video to a temporary local file
			    f = new FileOutputStream(  new File(dir, "video" + entry.videoID + "tmp"));
			    // Copies 1 KB at a time until read returns -1 at end of stream. For videoID 42 the
			    // body goes to video42tmp inside folder video42, overwriting any earlier copy.
			    byte[] buffer = new byte[1024];
			    int len1 = 0;
			    while ((len1 = is.read(buffer)) > 0)
				    f.write(buffer, 0, len1);
			    f.flush();
			    f.close();
			    is.close();
				
			    // The listener fires only after a 200 response is fully written; entry.response is
			    // not assigned on this path.
			    if (entry.listener!=null)
			    	entry.listener.BookServerEvent(entry);
				
			}
			else {
				entry.response = ERROR;
			}
			// The finally block still runs after this return and shuts down the client.
			return;
		}
		catch (SocketTimeoutException e) {
			e.printStackTrace();
			entry.response = TIMEOUT;
		}

		catch (IOException e) {
			// Any other IOException is also reported as TIMEOUT, since SocketTimeoutException is
			// caught first.
			e.printStackTrace();
			entry.response = TIMEOUT;
		}
		catch (Exception e) {
			e.printStackTrace();
			entry.response = ERROR;
		}
		finally {
			// The connection goes first, so closing an unfinished body does not wait to read it.
			httpclient.getConnectionManager().shutdown();
			try {
				if (f != null) f.close();
				if (is != null) is.close();
			} catch (IOException e) {
			}
		}
	}

	public static final String HEADER_UA = "Mozilla/5.0 (Linux; U; Android 2.2; en-us; PC36100 Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";


	/**
	 * The file argument becomes the HTTP request URL; the entry is queued and downloaded later on
	 * the worker thread.
	 */
	public void getVideo(int videoID, String file, VideoServerListener listener) {
		QueueEntry entry = new QueueEntry(videoID, OPTION_GET_VIDEO, file, listener);
		enqueue(entry);
	}



}
