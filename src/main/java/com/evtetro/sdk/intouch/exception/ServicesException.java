package com.evtetro.sdk.intouch.exception;

/**
 * Unchecked, so that builders may be built without a try block.
 */
public class ServicesException extends RuntimeException {
}
