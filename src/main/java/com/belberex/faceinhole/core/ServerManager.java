package com.belberex.faceinhole.core;

import com.zenrodor.MyLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

/**
 * One worker thread, started by the constructor, fetches queued text requests (JSON APIs) one at a
 * time in arrival order and hands each finished entry to its listener on that thread.
 */
public class ServerManager implements Runnable {
	public static final String ERROR = "ERROR";
	public static final String TIMEOUT = "TIMEOUT";

	private boolean stop;
	private final ArrayList<QueueEntry> _queue = new ArrayList<QueueEntry>();

	public ServerManager() {
		new Thread(this).start();
	}

	public void enqueue(QueueEntry entry) {
		MyLog.d("FACEINHOLE", "Server Manager add entry request: " + entry.request);
		synchronized (_queue) {
			_queue.add(entry);
			_queue.notify();
		}
	}

	public void run() {
		while (!stop) {
			QueueEntry entry = null;
			synchronized (_queue) {
				while (!stop && _queue.isEmpty()) {
					try {
						_queue.wait();
					} catch (InterruptedException e) {
						MyLog.d("FACEINHOLE", e.getMessage());
					}
				}
				if (!stop && !_queue.isEmpty()) {
					entry = _queue.remove(0);
				}
			}
			if (entry != null) {
				doRequest(entry);
				if (entry.listener != null) {
					entry.listener.ServerEvent(entry);
				}
			}
		}
	}

	/**
	 * Drops pending entries and ends the worker; an entry being fetched still completes, and none enqueued later is fetched.
	 */
	public void stop() {
		synchronized (_queue) {
			stop = true;
			_queue.clear();
			_queue.notify();
		}
	}

	/**
	 * Leaves entry.response as the body of a 200 answer, or ERROR or TIMEOUT.
	 */
	private void doRequest(QueueEntry entry) {
		try {
			entry.response = new String(fetch(entry.request), "UTF-8");
		} catch (SocketTimeoutException e) {
			entry.response = TIMEOUT;
		} catch (Exception e) {
			entry.response = ERROR;
		}
	}

	/**
	 * The body of a 200 answer to a GET of url; any other answer is an IOException.
	 */
	public static byte[] fetch(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * type tells the listener what was asked for; tag is the caller's own, handed back unchanged.
	 */
	public class QueueEntry {
		public String request;
		public String response;
		public int type;
		public Object tag;
		public ServerListener listener;

		public QueueEntry(int type, String request, ServerListener listener) {
			this.type = type;
			this.request = request;
			this.listener = listener;
		}
	}
}
