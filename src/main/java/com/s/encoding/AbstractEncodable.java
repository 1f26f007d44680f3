/*
 * Gives every type that can produce an ASN.1 element shared equality, hashing and serialization,
 * all built on the element returned by the abstract toASN1Primitive. Each method asks for that
 * element again and delegates to it: equals uses its matches test and hashCode uses its hash. The
 * four output methods use its encode or encodeTo, writing either into a byte buffer or straight
 * into a caller's stream.
 */
package com.s.encoding;

import com.s.core.ByteEncodable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class AbstractEncodable implements Encodable, ByteEncodable {
    private static int flowA;
    private static int flowB = 1;

    @Override
    public abstract Element toASN1Primitive();

    @Override
    public boolean equals(Object obj) {
        int i2 = flowB;
        int i3 = (i2 & 53) + (i2 | 53);
        int i4 = i3 % 128;
        flowA = i4;
        // The same reference counts as equal without building any element.
        if (this == obj) {
            int i6 = ((i4 | 89) << 1) - (i4 ^ 89);
            int i7 = i6 % 128;
            flowB = i7;
            int i9 = (i7 & 3) + (i7 | 3);
            flowA = i9 % 128;
            if (i9 % 2 != 0) {
                throw null;
            }
            return true;
        }
        if (!(obj instanceof Encodable)) {
            i4 += 57;
            flowB = i4 % 128;
            return i4 % 2 == 0;
        }
        // Any other Encodable is compared by its element, so objects of two different classes that
        // produce matching elements are equal.
        Encodable encodable = (Encodable) obj;
        boolean matches = toASN1Primitive().matches(encodable.toASN1Primitive());
        int i6 = flowA;
        int i7 = ((i6 | 81) << 1) - (i6 ^ 81);
        flowB = i7 % 128;
        if (i7 % 2 == 0) {
            throw null;
        }
        return matches;
    }

    @Override
    public int hashCode() {
        int i2 = flowA + 37;
        flowB = i2 % 128;
        int hashCode = toASN1Primitive().hashCode();
        int i4 = flowA;
        int i5 = ((i4 | 17) << 1) - (i4 ^ 17);
        flowB = i5 % 128;
        if (i5 % 2 == 0) {
            int i6 = 17 / 0;
        }
        return hashCode;
    }

    public byte[] getEncoded(String encoding) throws IOException {
        // Output goes into an in-memory buffer whose bytes are returned. The encoding name is
        // passed unchanged to the element's encodeTo.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        toASN1Primitive().encodeTo(byteArrayOutputStream, encoding);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        int i2 = flowB + 13;
        flowA = i2 % 128;
        return byteArray;
    }

    @Override
    public byte[] read() throws IOException {
        // Works like getEncoded but goes through the element's encode method, which takes no
        // encoding name.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        toASN1Primitive().encode(byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        int i2 = flowA;
        int i3 = ((i2 | 47) << 1) - (i2 ^ 47);
        flowB = i3 % 128;
        return byteArray;
    }

    public void encodeTo(OutputStream outputStream, String encoding) throws IOException {
        int i2 = flowB + 31;
        flowA = i2 % 128;
        int i3 = i2 % 2;
        toASN1Primitive().encodeTo(outputStream, encoding);
        if (i3 != 0) {
            int i4 = 1 / 0;
        }
        int i5 = flowA + 123;
        flowB = i5 % 128;
        if (i5 % 2 == 0) {
            throw null;
        }
    }

    public void encode(OutputStream outputStream) throws IOException {
        int i2 = flowA;
        int i3 = (i2 & 29) + (i2 | 29);
        flowB = i3 % 128;
        // Unlike read, this writes into the caller's stream and returns nothing. The stream is not
        // closed here.
        toASN1Primitive().encode(outputStream);
        int i5 = flowA;
        int i6 = (i5 ^ 89) + ((i5 & 89) << 1);
        flowB = i6 % 128;
    }
}
