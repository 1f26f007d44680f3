/*
 * Stream that writes each primitive or element in DER form by converting it with toDerPrimitive
 * and encoding it back into this same stream. writeElements first converts each AsnEncodable with
 * toASN1Primitive. getDerSubStream returns this instance, so nested content goes into the same
 * output. Every method updates the two static counters modulo 128.
 */
package com.s.encoding;

import java.io.IOException;
import java.io.OutputStream;

class DerOutputStream extends AsnOutputStream
{
    @Override
    void writePrimitives(AsnPrimitive[] objectArr) throws IOException {
        int start = sequenceState;
        int next = start + 79;
        populateMapFromJsonObject = next % 128;
        // ((a & b) << 1) + (a ^ b) equals a + b, so step is sequenceState + 75.
        int length = objectArr.length;
        int step = (start ^ 75) + ((start & 75) << 1);
        populateMapFromJsonObject = step % 128;
        int i = 0;
        while (i < length) {
            int round = sequenceState + 43;
            populateMapFromJsonObject = round % 128;
            if (round % 2 == 0) {
                // Primitives in an array are always written with their tags.
                objectArr[i].toDerPrimitive().encode(this, true);
                i = ((i | 103) << 1) - (i ^ 103);
                continue;
            }
            objectArr[i].toDerPrimitive().encode(this, true);
            i++;
        }
        int end = populateMapFromJsonObject + 85;
        sequenceState = end % 128;
        if (end % 2 != 0) {
            ((Object) null).hashCode();
            throw null;
        }
    }

    @Override
    void writePrimitive(AsnPrimitive encodable, boolean withTag) throws IOException {
        int start = sequenceState;
        int next = ((start | 53) << 1) - (start ^ 53);
        populateMapFromJsonObject = next % 128;
        // withTag is passed through unchanged, so the caller decides whether the tag is written.
        encodable.toDerPrimitive().encode(this, withTag);
        int after = populateMapFromJsonObject;
        int end = (after ^ 71) + ((after & 71) << 1);
        sequenceState = end % 128;
        if (end % 2 != 0) {
            ((Object) null).hashCode();
            throw null;
        }
    }

    @Override
    void writeElements(AsnEncodable[] encodableArr) throws IOException {
        int start = populateMapFromJsonObject;
        int next = ((start | 29) << 1) - (start ^ 29);
        int state = next % 128;
        sequenceState = state;
        int length = encodableArr.length;
        int step = (state & 85) + (state | 85);
        populateMapFromJsonObject = step % 128;
        int i = 0;
        while (i < length) {
            int current = sequenceState;
            int round = (current & 79) + (current | 79);
            populateMapFromJsonObject = round % 128;
            // Each element becomes a primitive, then its DER form, and is written tagged; the next
            // line adds one to i.
            encodableArr[i].toASN1Primitive().toDerPrimitive().encode(this, true);
            i = ((i | 1) << 1) - (i ^ 1);
            int after = populateMapFromJsonObject;
            int end = (after ^ 31) + ((after & 31) << 1);
            sequenceState = end % 128;
        }
        int last = populateMapFromJsonObject;
        int end = ((last | 119) << 1) - (last ^ 119);
        sequenceState = end % 128;
    }

    @Override 
    DerOutputStream getDerSubStream() {
        int next = sequenceState + 67;
        populateMapFromJsonObject = next % 128;
        if (next % 2 == 0) {
            ((Object) null).hashCode();
            throw null;
        }
        return this;
    }

    /**
     * All bytes go to outputStream through the superclass.
     */
    DerOutputStream(OutputStream outputStream) {
        super(outputStream);
    }

    /**
     * Shared counters read and reassigned by every write method.
     */
    private static int populateMapFromJsonObject = 1;
    private static int sequenceState = 0;
}
