package com.talbemex.dms.resolver;

import com.talbemex.dms.payload.Payload;

/**
 * Receives a Resolver's outcome on the main thread while the resolver is started.
 */
public interface ResolveListener {

	void onPayloadResolved(ResolvedContent content);

	void onError(Payload payload, Resolver.ResolveError error);
}
