package com.s.encoding;

/** Something that has an ASN.1 element form. */
public interface Encodable {
    Element toASN1Primitive();
}
