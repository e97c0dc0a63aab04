package id.pritafen.sulingsunda;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other, so PendingIntents are not merged.
 */
final class RequestCodes {

    /**
     * Atomic, so concurrent callers never share a code within one process; the first code handed
     * out is 1001.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
