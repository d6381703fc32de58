/*
 * Scenario description whose fields are all strings, including numholes.
 */
package com.belberex.faceinhole.model;

public class FihJSON {
	public String nickname;
	public String server;
	public String folder;
	public String numholes;
	public String scenarioid;
	public String format;
}
