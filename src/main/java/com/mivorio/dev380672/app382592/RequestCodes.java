/*
 * A counter starting at 1000 and shared by the whole process. getAndIncrement gives each caller
 * its own code even across threads, for example 1000 and then 1001.
 */
package com.mivorio.dev380672.app382592;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, each one different from the others in this process.
 */
public final class RequestCodes {
    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return nextCode.getAndIncrement();
    }
}
