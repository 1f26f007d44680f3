/*
 * Writes ASN.1 elements into a DerOutputStream by letting each element's state object write itself
 * back into this encoder, with or without its tag. writeElement handles one element, and writeAll
 * handles an array of elements. writeElements handles an array of Encodable objects, converting
 * each one with toASN1Primitive first.
 */
package com.s.encoding;

import java.io.IOException;
import java.io.OutputStream;

class ArrayEncoder extends DerOutputStream {
    private static int flowA = 1;
    private static int flowB;

    @Override
    void writeAll(Element[] elements) throws IOException {
        int i2 = flowA;
        int i3 = i2 + 65;
        flowB = i3 % 128;
        int length;
        int index;
        if (i3 % 2 != 0) {
            length = elements.length;
            index = 1;
        } else {
            length = elements.length;
            index = 0;
        }
        int i4 = (i2 ^ 67) + ((i2 & 67) << 1);
        flowB = i4 % 128;
        if (i4 % 2 != 0) {
            int i5 = 3 / 4;
        }
        while (index < length) {
            int i5 = flowA;
            int i6 = (i5 ^ 69) + ((i5 & 69) << 1);
            flowB = i6 % 128;
            if (i6 % 2 != 0) {
                elements[index].state().writeTo(this, false);
                index += 11;
            } else {
                // On this path each element is written with its tag and the index moves forward by
                // one.
                elements[index].state().writeTo(this, true);
                index++;
            }
            int i7 = flowA + 25;
            flowB = i7 % 128;
        }
    }

    @Override
    void writeElement(Element element, boolean withTag) throws IOException {
        int i2 = flowA + 61;
        flowB = i2 % 128;
        element.state().writeTo(this, withTag);
        int i4 = flowB + 101;
        flowA = i4 % 128;
        if (i4 % 2 == 0) {
            throw null;
        }
    }

    @Override
    void writeElements(Encodable[] encodables) throws IOException {
        int i2 = flowA + 39;
        flowB = i2 % 128;
        int length = encodables.length;
        // The step (i4 & 30) + (i4 | 30) - 29 equals i4 + 30 - 29, because (a & b) + (a | b) is
        // always a + b. From 0 it gives 1, so the entries are visited one by one in order.
        for (int i4 = 0; i4 < length; i4 = (i4 & 30) + (i4 | 30) - 29) {
            int i5 = flowA;
            int i6 = (i5 ^ 25) + ((i5 & 25) << 1);
            flowB = i6 % 128;
            // Every Encodable is written with its tag, and an empty array writes nothing.
            encodables[i4].toASN1Primitive().state().writeTo(this, true);
        }
        int i8 = flowA;
        int i9 = ((i8 | 117) << 1) - (i8 ^ 117);
        flowB = i9 % 128;
    }

    @Override
    ArrayEncoder self() {
        int i2 = flowA;
        int i3 = (i2 & 113) + (i2 | 113);
        int i4 = i3 % 128;
        flowB = i4;
        int i6 = (i4 ^ 115) + ((i4 & 115) << 1);
        flowA = i6 % 128;
        if (i6 % 2 == 0) {
            int i7 = 6 / 0;
        }
        return this;
    }

    ArrayEncoder(OutputStream outputStream) {
        super(outputStream);
    }
}
