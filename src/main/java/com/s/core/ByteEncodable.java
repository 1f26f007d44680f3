package com.s.core;

import java.io.IOException;

/** Something that reads out as its encoded bytes. */
public interface ByteEncodable {
    byte[] read() throws IOException;
}
