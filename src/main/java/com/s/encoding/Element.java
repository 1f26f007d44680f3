package com.s.encoding;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/** An ASN.1 element: its tag and its content, written as tag, length and content. */
public class Element implements Encodable {
    private final int tag;
    private final byte[] contents;

    public Element(int tag, byte[] contents) {
        this.tag = tag;
        this.contents = contents;
    }

    @Override
    public Element toASN1Primitive() {
        return this;
    }

    /** The form that is written; a primitive element is already in its DER form. */
    Element state() {
        return this;
    }

    void writeTo(AsnOutputStream out, boolean withTag) throws IOException {
        out.writeEncoded(withTag, tag, contents);
    }

    boolean matches(Element other) {
        return tag == other.tag && Arrays.equals(contents, other.contents);
    }

    @Override
    public int hashCode() {
        return tag * 31 + Arrays.hashCode(contents);
    }

    void encode(OutputStream out) throws IOException {
        new AsnOutputStream(out).writeElement(this, true);
    }

    void encodeTo(OutputStream out, String encoding) throws IOException {
        ("DER".equals(encoding) ? new DerOutputStream(out) : new AsnOutputStream(out)).writeElement(this, true);
    }
}
