package com.lorneza.marionjola;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ from each other, so that each pending intent keeps its own extras.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    static int next() {
        // Starts at 1 and counts up. Being atomic, ids drawn on different threads do not repeat
        // until the int wraps.
        return lastId.incrementAndGet();
    }
}
