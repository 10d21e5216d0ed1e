package com.talbemex.dms.resolver;

/**
 * Thrown when a resolve answer cannot be read as content.
 */
public class ResolvedContentException extends Exception {

	public ResolvedContentException(String message) {
		super(message);
	}
}
