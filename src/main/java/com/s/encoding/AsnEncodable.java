package com.s.encoding;

/** Something that has an ASN.1 primitive form. */
public interface AsnEncodable extends Encodable {
    @Override
    AsnPrimitive toASN1Primitive();
}
