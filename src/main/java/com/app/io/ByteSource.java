/*
 * Supplies a block of bytes on demand, reporting read failures as IOException.
 */
package com.app.io;

import java.io.IOException;

public interface ByteSource {

    public byte[] read() throws IOException;
}
