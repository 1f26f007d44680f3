/*
 * Turns ASN.1 elements into bytes on a wrapped OutputStream. The array writers and writeElement
 * pass each item to Element.writeTo, and the shown Element.writeTo calls back into writeEncoded
 * with its tag and content, which writes the tag, length and content. Encodable items are first
 * converted through toASN1Primitive. getDerSubStream wraps the same OutputStream in a
 * DerOutputStream, so bytes from both writers interleave on one stream.
 */
package com.s.encoding;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes ASN.1 elements to a stream: each as its tag (when asked), its length (one byte up to 127,
 * else 0x80 plus the count of length bytes, then those bytes) and its content.
 */
class AsnOutputStream {
    private final OutputStream out;

    AsnOutputStream(OutputStream out) {
        this.out = out;
    }

    void writeEncoded(boolean withTag, int tag, byte[] contents) throws IOException {
        if (withTag) {
            out.write(tag);
        }
        int length = contents.length;
        // Long form: for 300 (0x012C) the loop stops at size 2, so this writes 0x82, 0x01, 0x2C;
        // for 128 it writes 0x81, 0x80.
        if (length > 127) {
            int size = 1;
            while ((length >>> (size * 8)) != 0) {
                size++;
            }
            out.write(0x80 | size);
            for (int shift = (size - 1) * 8; shift >= 0; shift -= 8) {
                // OutputStream.write keeps only the low 8 bits, so the shifted length needs no
                // mask.
                out.write(length >> shift);
            }
        } else {
            out.write(length);
        }
        out.write(contents);
    }

    void writePrimitives(AsnPrimitive[] primitives) throws IOException {
        writeAll(primitives);
    }

    void writePrimitive(AsnPrimitive primitive, boolean withTag) throws IOException {
        writeElement(primitive, withTag);
    }

    void writeElements(AsnEncodable[] encodables) throws IOException {
        // The cast selects the Encodable[] overload; without it the call would resolve to this
        // same method and recurse forever.
        writeElements((Encodable[]) encodables);
    }

    AsnOutputStream getDerSubStream() {
        return new DerOutputStream(out);
    }

    void writeAll(Element[] elements) throws IOException {
        for (Element element : elements) {
            writeElement(element, true);
        }
    }

    void writeElement(Element element, boolean withTag) throws IOException {
        element.writeTo(this, withTag);
    }

    void writeElements(Encodable[] encodables) throws IOException {
        for (Encodable encodable : encodables) {
            writeElement(encodable.toASN1Primitive(), true);
        }
    }

    AsnOutputStream self() {
        return this;
    }
}
