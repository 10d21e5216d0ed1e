package com.talbemex.dms.internal.payload;

import com.talbemex.dms.payload.Payload;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers the payloads a reader has reported, so each counts as new only the first time.
 */
public class PayloadCache {
    private final Set<Payload> seen = new HashSet<>();

    /**
     * @return true when the payload was not seen since the last clear
     */
    public synchronized boolean lookup(Payload payload) {
        return seen.add(payload);
    }

    public synchronized void clear() {
        seen.clear();
    }
}
