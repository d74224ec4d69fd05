/*
 * Hands out increasing ints from one atomic counter, starting at 1, so concurrent callers never
 * get the same value.
 */
package com.mivorio.dev27966.app213458;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, unique while the process runs, so that a new PendingIntent
 * never hands back an older one with its extras.
 */
public final class IdGenerator {
    private static final AtomicInteger LAST = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return LAST.incrementAndGet();
    }
}
