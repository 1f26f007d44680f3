package com.s.encoding;

import java.io.IOException;

/** An ASN.1 primitive under the vocabulary of AsnOutputStream's writers: an Element. */
public class AsnPrimitive extends Element implements AsnEncodable {
    public AsnPrimitive(int tag, byte[] contents) {
        super(tag, contents);
    }

    @Override
    public AsnPrimitive toASN1Primitive() {
        return this;
    }

    AsnPrimitive toDerPrimitive() {
        return this;
    }

    void encode(AsnOutputStream out, boolean withTag) throws IOException {
        writeTo(out, withTag);
    }
}
