package com.mivorio.dev396765.app375028;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents; each call gives a new one, so two intents never collide. */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        // Starts at 1 and is unique only within one process run.
        return last.incrementAndGet();
    }
}
