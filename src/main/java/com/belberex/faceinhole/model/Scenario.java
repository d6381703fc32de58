/*
 * Stored scenario record with use count, access time and creation time, the times kept as longs.
 */
package com.belberex.faceinhole.model;

public class Scenario {
	public int id;
	public String nickname;
	public int numHoles;
	public String format;
	public String scenarioId;
	public int isSD;
	public int isOwn;
	public int countUse;
	public long timeAccess;
	public long timeCreate;
}
