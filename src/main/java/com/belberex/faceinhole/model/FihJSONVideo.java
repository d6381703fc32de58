/*
 * A list of video entries together with an array of valid ids.
 */
package com.belberex.faceinhole.model;

import java.util.List;

public class FihJSONVideo {
	public List<FihJSONVideoElement> videos;
	public int[] validIds;
}
