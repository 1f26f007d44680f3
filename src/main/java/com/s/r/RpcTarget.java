package com.s.r;

/** Where an RPC is sent. */
public final class RpcTarget {
}
