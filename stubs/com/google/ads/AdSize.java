// Stand-in for the legacy AdMob SDK (not available here), under its obfuscated names: shows nothing.
package com.google.ads;

public class AdSize {
	/** The banner size. */
	public static final AdSize a = new AdSize();
}
