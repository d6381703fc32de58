/*
 * Runs one unzip job on a new thread and reports its progress as messages to a Handler. Each
 * create call stores the source and destination in fields and starts the thread. run sends
 * DID_START, unzips from either a path or a stream, then sends DID_SUCCEED, or DID_ERROR with the
 * exception as the message object.
 */
package com.belberex.faceinhole.core;

import android.os.Handler;
import android.os.Message;

import java.io.InputStream;

public class ZipManager implements Runnable {

	private int method;
	private String location;
	private String path;
	private InputStream islocation;
	private Handler handler;
	
	public final static int UNZIP_PATH = 0;
	public final static int UNZIP_IS = 1;
	
	public final static int DID_START = 0;
	public final static int DID_ERROR = 1;
	public final static int DID_SUCCEED = 2;
	
	/**
	 * A Handler built without arguments binds to the calling thread's Looper, so this form must be
	 * created on a thread that has one, such as the main thread.
	 */
	public ZipManager() {
		this(new Handler());
	}
	
	public ZipManager(Handler _handler) {
		handler= _handler;
	}
	
	public void create(int _method,String _location, String _location2 ) {
		method = _method;
		path = _location;
		// path is the source and location the destination, as passed to Decompress(path, location)
		// in run.
		location = _location2;
		(new Thread(this)).start();
	}
	
	public void create(int _method,InputStream _islocation, String _location2 ) {
		method = _method;
		islocation = _islocation;
		location = _location2;
		(new Thread(this)).start();
	}	


	 public void run() {        
		 handler.sendMessage(Message.obtain(handler, DID_START));            
	        try  { 
	        	switch (method) {
	        	
	        	case UNZIP_PATH:
	        		new Decompress(path, location).unzip();
	        		handler.sendMessage(Message.obtain(handler, DID_SUCCEED));
	        		break;
	        		
	        	case UNZIP_IS: 
	        		Decompress d = new Decompress(islocation, location);
	        		d.unzip();
	        		handler.sendMessage(Message.obtain(handler, DID_SUCCEED));
	        		// The stream is closed here only after success is reported; on failure it is
	        		// left open.
	        		islocation.close();
	        		break;
	        		
	        	}
	        }catch(Exception e) {            
	        	handler.sendMessage(Message.obtain(handler, DID_ERROR, e));        
	     } 
	 }
	
	
	
}
