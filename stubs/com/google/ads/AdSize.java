// Stand-in for the legacy ad SDK (see README): it serves no ad.
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	final int width, height;

	/**
	 * Private in this stub, whereas the SDK's constructor is public.
	 */
	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
