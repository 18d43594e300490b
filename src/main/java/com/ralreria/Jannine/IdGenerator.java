package com.ralreria.Jannine;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ, so pending intents made with them are never merged.
 */
public final class IdGenerator {
    /**
     * Counting starts again from 1000 in each new process.
     */
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int nextId() {
        // getAndIncrement keeps ids distinct even when callers on different threads ask at once.
        return NEXT.getAndIncrement();
    }
}
