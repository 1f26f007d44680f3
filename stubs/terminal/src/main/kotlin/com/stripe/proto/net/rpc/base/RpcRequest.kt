package com.stripe.proto.net.rpc.base

/** Stand-in for the payment SDK's RPC request message, which the app only names. */
class RpcRequest
