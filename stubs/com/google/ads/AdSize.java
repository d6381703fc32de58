// Stand-in for the legacy AdMob SDK (not available here): shows nothing.
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
