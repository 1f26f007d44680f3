/*
 * Holds one encoded element: content bytes, a definite-length header built from the content size,
 * and leading bytes that encode obtains reflectively from target. The first constructor derives
 * the header; the second takes a caller-built header. encode concatenates leading bytes, header
 * and content in that order, and toStream exposes only the content.
 */
package com.app.der;

import com.app.common.ClassResolver;

import java.lang.reflect.Method;

public class DerElement {
    /**
     * Its reflected "As" method supplies the bytes that precede the header in encode.
     */
    public Object target;
    /**
     * Always equals content.length.
     */
    public int length;
    public byte[] header;
    public byte[] content;

    /**
     * Sizes up to 127 use one length byte, so 100 gives {100}; larger sizes use 0x80 plus the
     * number of length bytes that follow, so 200 gives 0x81 followed by the bytes from
     * buildByByteLength. bytes must not be null.
     */
    public DerElement(Object value,byte[] bytes){
        target=value;
        content=bytes;
        length=bytes.length;
        header=new byte[1];
        if(length>127){
            // Long form: first byte is 0x80 | count of the length bytes that follow
            if(length<=255){
                header=new byte[2];
                // As a signed byte, -127 is 0x81, -126 is 0x82, -125 is 0x83 and -124 is 0x84.
                header[0]=-127;
                byte[] bLen = buildByByteLength(length);
                System.arraycopy(bLen, 0, header, 1, bLen.length);
            } else if(length<=0xffff){
                header=new byte[3];
                header[0]=-126;
                byte[] bLen = buildByByteLength(length);
                System.arraycopy(bLen, 0, header, 1, bLen.length);
            }else if(length<=0xffffff){
                header=new byte[4];
                header[0]=-125;
                byte[] bLen = buildByByteLength(length);
                System.arraycopy(bLen, 0, header, 1, bLen.length);
            }else{
                header=new byte[5];
                header[0]=-124;
                byte[] bLen = buildByByteLength(length);
                System.arraycopy(bLen, 0, header, 1, bLen.length);
            }

        }else{
            header[0]= (byte) length;
        }
    }

    /**
     * Only the length is checked against content; the header is stored as given.
     */
    public DerElement(Object value, int length, byte[] header, byte[] content) {
        if (length != content.length) {
            throw new IllegalArgumentException("length != bytes.length");
        }
        this.target = value;
        this.header = header;
        this.content = content;
        this.length = length;
    }

        /**
         * ByteArrayInputStream reads the content array directly, without the leading bytes or the
         * header.
         */
        public java.io.ByteArrayInputStream toStream() {
                return new java.io.ByteArrayInputStream(content);
    }
    public byte[] encode(){
        byte[] b1;
        try {
            Object method = ClassResolver.cache.get(686199818);
            if (method == null) {
                // The reflected "As" method is cached under a fixed key and invoked on target with
                // no arguments.
                method = ((Class) ClassResolver.resolve(508, (char) 12009, 21)).getMethod("As");
                ClassResolver.cache.put(686199818, method);
            }
            b1 = (byte[]) ((Method) method).invoke(target);
        } catch (Throwable e) {
            Throwable cause = e.getCause();
            if (cause != null) {
                throw sneakyThrow(cause);
            }
            throw sneakyThrow(e);
        }
    // The exact total size presizes the buffer.
    int l= b1.length+header.length+content.length;
    java.io.ByteArrayOutputStream bos=new java.io.ByteArrayOutputStream(l);
    bos.write(b1, 0, b1.length);
    bos.write(header,0,header.length);
    bos.write(content, 0, content.length);
    return bos.toByteArray();
}

    private static byte[] buildByByteLength(int length) {
        try {
            Object[] args = {length};
            Object method = ClassResolver.cache.get(1279102324);
            if (method == null) {
                // The method is invoked with a null receiver, so "Billing" must be static; its
                // bytes fill the header slots after the first byte.
                method = ((Class) ClassResolver.resolve(683, (char) 0, 21)).getMethod("Billing", int.class);
                ClassResolver.cache.put(1279102324, method);
            }
            return (byte[]) ((Method) method).invoke(null, args);
        } catch (Throwable e) {
            Throwable cause = e.getCause();
            if (cause != null) {
                throw sneakyThrow(cause);
            }
            throw sneakyThrow(e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
