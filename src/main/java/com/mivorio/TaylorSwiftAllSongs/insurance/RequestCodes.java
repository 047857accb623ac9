/*
 * Hands out increasing int codes from one shared counter, so distinct callers always get distinct
 * values.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import java.util.concurrent.atomic.AtomicInteger;

final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    /**
     * A request code no earlier call gave, so that each PendingIntent stays its own.
     */
    static int next() {
        // The atomic increment keeps two threads from getting the same code; the first call
        // returns 1001.
        return last.incrementAndGet();
    }
}
