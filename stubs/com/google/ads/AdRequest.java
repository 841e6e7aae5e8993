// Stand-in for the legacy ad SDK (see README): it serves no ad.
package com.google.ads;

public class AdRequest {
	/**
	 * Has no constants in this stub, unlike the SDK's ErrorCode.
	 */
	public enum ErrorCode {
	}
}
