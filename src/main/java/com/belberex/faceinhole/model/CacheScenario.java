package com.belberex.faceinhole.model;

// Short field names are the serialized keys of the cached scenario entries
public class CacheScenario {
	
	public String f; 
	public String n;
	public String s;
	public String d;
	/**
	 * h is the only int key; the others are read as strings.
	 */
	public int h;

}
