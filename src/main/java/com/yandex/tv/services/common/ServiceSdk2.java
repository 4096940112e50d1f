package com.yandex.tv.services.common;

/**
 * General SDK lifecycle operations.
 *
 * @see #isShutdown()
 * @see #shutdown()
 * @see #shutdownNow()
 */
public interface ServiceSdk2 {


    /**
     * Check if SDK instance was shut down.
     *
     * @return true if SDK has been shut down and vice-versa.
     */
    boolean isShutdown();


    /**
     * Shuts SDK down.
     */
    void shutdown();


    /**
     * Force stops SDK.
     */
    void shutdownNow();
}
