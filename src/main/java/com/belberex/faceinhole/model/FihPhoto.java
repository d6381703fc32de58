/*
 * Serializable photo record whose strings start empty and whose holes count starts at 0, so unset
 * fields are never null.
 */
package com.belberex.faceinhole.model;

import java.io.Serializable;

public class FihPhoto implements Serializable  {
	public String id = "";
	public String nickName = "";
	public String folder= "";
    public String server= "";
    public int holes = 0;
    public boolean isHD;
    public  int isSD;
}
