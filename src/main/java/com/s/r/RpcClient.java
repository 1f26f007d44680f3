/*
 * Sends a serialized request payload to an RpcTarget, returning an RpcResponse or throwing
 * RpcException.
 */
package com.s.r;

import com.stripe.proto.net.rpc.base.RpcResponse;

public interface RpcClient {
    public static interface Callback {
    }

    RpcResponse send(String deviceParamsSerialized, RpcTarget target, byte[] payload) throws RpcException;

    void reset();
}
