// Stand-in for the legacy ad SDK (see README): it serves no ad.
package com.google.ads;

/**
 * An ad the SDK shows.
 */
public interface Ad {
}
