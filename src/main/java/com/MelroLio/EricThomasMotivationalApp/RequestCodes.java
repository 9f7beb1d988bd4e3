package com.MelroLio.EricThomasMotivationalApp;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents, a new one on every call, so pending intents that differ
 * only in their extras are not merged.
 */
public final class RequestCodes {
    /**
     * Seeded from the clock and scaled by 100: 12345 s into the cycle starts at 1234500, so codes
     * rarely repeat across restarts.
     */
    private static final AtomicInteger lastCode = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 100000) * 100);

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
