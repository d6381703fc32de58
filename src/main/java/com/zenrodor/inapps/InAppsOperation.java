package com.zenrodor.inapps;

import java.util.ArrayList;

/**
 * One purchase (operation 4496) or restore (operation 8848) and its result: the SKUs asked for
 * or owned, and on failure an error code and message.
 */
public class InAppsOperation {
	public int operation;
	public ArrayList<String> skus = new ArrayList<String>();
	public boolean isOk;
	public boolean alreadyOwn;
	public int errorCode;
	public String errMsg;
}
