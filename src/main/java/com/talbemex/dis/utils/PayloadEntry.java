package com.talbemex.dis.utils;

import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;

/**
 * This class stores a payload and its last seen time,
 * then it has a method to check to see if it is a different payload
 * or if it has been a certain amount of time since it was last seen.
 */
public class PayloadEntry {

    private long lastSeenTime;
    private final Payload payload;
    private final long holdMillis;

    public PayloadEntry(Payload payload) {
        this.payload = payload;
        this.lastSeenTime = System.currentTimeMillis();
        holdMillis = 3000;
    }

    public PayloadEntry(Payload payload, long holdMillis) {
        this.payload = payload;
        this.lastSeenTime = System.currentTimeMillis();
        this.holdMillis = holdMillis;
    }

    /**
     * Returns true if the current payload is different from this payload or if it is the same
     * payload but the hold period (3 seconds by default) has expired.
     * Returns false if it is the same payload and the hold period has not expired.
     * For audio payloads, returns true if the current payload is not
     * the same as this payload.
     *
     * @param payload payload to compare with the stored one
     * @return true if different payload or same payload but hold period has expired. False otherwise.
     */
    public boolean isNewPayload(Payload payload) {
        boolean isNewPayload = true;
        boolean isSamePayload = this.payload.getPayloadString().equals(payload.getPayloadString());
        // If the payload is audio ignore the hold period.
        if(this.payload.getSymbology() == BaseReader.AudioSymbology.Audio_Talbemex) {
            isNewPayload = !isSamePayload;
        } else if (isSamePayload) {
            if(holdMillis != 0 && (System.currentTimeMillis() - lastSeenTime) < holdMillis) {
                isNewPayload = false;
                lastSeenTime = System.currentTimeMillis(); // update last seen time to keep holding this payload
            }
        }
        return isNewPayload;
    }
}
