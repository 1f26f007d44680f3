/*
 * Checked exception for RpcClient failures, with or without an underlying cause.
 */
package com.s.r;

public final class RpcException extends Exception {
    public RpcException(String message, Throwable cause) {
        super(message, cause);
    }
    public RpcException(String message) {
        super(message);
    }
}
