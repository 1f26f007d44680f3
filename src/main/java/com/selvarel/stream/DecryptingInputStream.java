/*
 * Wraps an input stream and returns its bytes decrypted block by block. Each block of 4 to 8 bytes
 * is XORed with bytes of a key word from key1, which BlockKeys.advance updates before every block.
 * A counter cycling from 0 to 3 picks which word is used. One byte of lookahead tells whether a
 * block is the last. If it is, that block's final byte gives how many trailing bytes to drop.
 * Every read path goes through ensureBlock, so blocks are always decrypted in order.
 */
package com.selvarel.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DecryptingInputStream extends FilterInputStream {

    private byte[] block;
    /**
     * Integer.MAX_VALUE marks that the lookahead byte has not been read yet; any real read gives
     * -1 to 255.
     */
    private int nextByte = Integer.MAX_VALUE;
    private int pos;
    private int limit;
    private long[] key1;
    private long[] key2;
    private short counter;
    private final int blockSize;

    public DecryptingInputStream(InputStream in, int key1_1, int key1_2, short blockSize, int key2_1, int key2_2) throws IOException {
        super(in);

        // The block size is clamped to 4..8: a request of 2 becomes 4, 16 becomes 8, and 6 stays
        // 6.
        this.blockSize = Math.min(Math.max(blockSize, 4), 8);

        block = new byte[this.blockSize];
        key1 = new long[4];
        key2 = new long[4];
        // Starting pos and limit at blockSize marks the block as used up, so the first read loads
        // a real block.
        pos = this.blockSize;
        limit = this.blockSize;

        // key2_2 is XORed into every seed, and key1's second seed also mixes in the clamped block
        // size.
        key1 = BlockKeys.expand(key1_1 ^ key2_2, this.blockSize ^ key2_2);
        key2 = BlockKeys.expand(key1_2 ^ key2_2, key2_1 ^ key2_2);
    }

    public int read() throws IOException {
        ensureBlock();
        if (pos >= limit) {
            return -1;
        }
        // The mask gives 0 to 255, so byte 0xFF returns 255 and is not confused with the -1 end
        // marker.
        return block[pos++] & 0xff;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        int pos = off;
        while (pos < off + len) {
            ensureBlock();
            if (this.pos >= limit) {
                // Returns the count copied, pos - off; for example off 2, len 10 and a stop at 5
                // gives 3. It returns -1 only when nothing was copied.
                return pos == off ? -1 : len - (off + len - pos);
            }
            buf[pos++] = block[this.pos++];
        }
        return len;
    }

    /**
     * Skips byte by byte through read, so every skipped block is still decrypted and the key state
     * stays in step.
     */
    public long skip(long n) throws IOException {
        long k = 0;
        while (k < n) {
            if (read() == -1) {
                break;
            }
            k += 1;
        }
        return k;
    }

    /**
     * This may block to load the next block, and it counts only the bytes left in the current
     * decrypted block.
     */
    public int available() throws IOException {
        ensureBlock();
        return limit - pos;
    }

    /**
     * Marks are refused because the key state moves forward with every block and cannot be
     * rewound.
     */
    public boolean markSupported() {
        return false;
    }

    private void decryptBlock() {
        byte value = 0x0;

        // The keys advance before use, so even the first block uses already-advanced key state.
        BlockKeys.advance( key1, key2, counter );
        for ( int i = 0; i < blockSize; ++i ) {
            // Shifting by i*8 takes byte i from the low end of the key word: i 0 uses bits 0 to 7,
            // and i 7 uses bits 56 to 63.
            value |= (byte)(((key1[counter] >> (i << 3)) & 0xFF) ^ block[i]);
            block[i] = value;
            value = 0x0;
        }

        ++counter;
        // The modulo keeps counter in 0..3, the range of index values used into key1.
        counter %= 4;
    }

    // Reads and decrypts the next block once the current one is used up;
    // at end of stream the last byte of the final block gives the padding length.
    private int ensureBlock() throws IOException {
        // Primes the one-byte lookahead on first use; an empty stream then leaves -1 here and the
        // check below throws.
        if ( nextByte == Integer.MAX_VALUE ) {
            nextByte = in.read();
        }
        // A new block is read only when the current one was fully used; a trimmed final block
        // never reaches blockSize, so later reads return -1.
        if ( pos == blockSize ){
            int read;
            block[0] = (byte) nextByte;
            if ( nextByte < 0 ) {
                throw new IllegalStateException( "unexpected block size" );
            }
            int filled = 1;
            // in.read may return fewer bytes than asked, so the loop keeps reading until the block
            // is full or the stream ends.
            do {
                read = in.read( block, filled, blockSize - filled );
                if ( read <= 0 ) {
                    break;
                }
                filled += read;
            } while ( filled < blockSize );
            // A stream whose length is not a multiple of the block size ends in a short block and
            // fails here.
            if ( filled < blockSize ) {
                throw new IllegalStateException( "unexpected block size" );
            }
            decryptBlock();
            // Reading one byte ahead is how the last block is detected; that byte becomes block[0]
            // of the next block.
            if( ( nextByte = in.read() ) >= 0) {
                read = blockSize;
            } else {
                // Padding length comes from the decrypted last byte: with blockSize 8 and a last
                // byte of 3, only 5 bytes are returned.
                read = blockSize - (int)(block[blockSize - 1] & 0x000000FF);
            }
            pos = 0;
            limit = read;
        }
        return limit;
    }
}
