package com.stripe.proto.net.rpc.base

/** Stand-in for the payment SDK's RPC response message, which the app only names. */
class RpcResponse
