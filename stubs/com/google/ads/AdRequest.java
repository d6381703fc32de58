// Stand-in for the legacy AdMob SDK (not available here), under its obfuscated names: shows nothing.
package com.google.ads;

public class AdRequest {
}
