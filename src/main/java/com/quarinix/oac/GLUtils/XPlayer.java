/*
 * Shared state; a successful HTTP.run sets lastErrorCode to 0.
 */
package com.quarinix.oac.GLUtils;

public final class XPlayer {
    public static HTTP httpClient;
    public static int lastErrorCode;
    public boolean isComplete;
}
