package com.talbemex.dms.payload;

/**
 * A payload read as its raw path parts: protocol, version and base value.
 */
public class RawPayload extends Payload {
    private final boolean isPrivate;

    public RawPayload(String payload) {
        this(payload, false);
    }

    public RawPayload(String payload, boolean isPrivate) {
        super(payload);
        this.isPrivate = isPrivate;
    }

    public RawPayload(Payload payload) {
        this(payload.getPayloadString());
    }

    public String getProtocol() {
        return cpm.getProtocol();
    }

    public String getVersion() {
        return cpm.getVersion();
    }

    public String getBaseValue() {
        return cpm.getValue();
    }
}
