/*
 * Decrypts a source stream made of 8-byte blocks as it is read, using a TEA-style round function
 * with four 32-bit subkeys derived from two key ints, and in mode 3 chaining each block with the
 * one before it, starting from an IV. loadBlock sits under every read path: it pulls one whole
 * block from the buffered source, decrypts it and keeps one byte of look-ahead so it can recognise
 * the last block, whose final byte gives the padding length to drop. read, skip and available then
 * serve bytes from buffer between pos and len. A block counter can leave a repeating share of
 * blocks undecrypted.
 */
package com.s.l;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DecryptingInputStream extends FilterInputStream {
    /**
     * Round constant: (sqrt(5) - 1) * 2^15 is about 40503.6, the int cast gives 40503, and the
     * short cast wraps it to -25033, which then widens back to int in the round arithmetic.
     */
    private static final short gold = (short) (int) ((Math.sqrt(5.0D) - 1.0D) * Math.pow(2.0, 15.0D));
    private int mode;
    private int rounds;
    private final int counterLimit;
    private final int roundLimit;
    /**
     * Position of the next block inside the counterLimit/roundLimit cycle, counted from 1.
     */
    private int currentRound = 1;
    private int subkey1;
    private int subkey2;
    private int subkey3;
    private int subkey4;
    private byte[] buffer = new byte[8];
    private byte[] feedback = new byte[8];
    private byte[] preserved = new byte[8];
    /**
     * pos and len both start at 8, so the first loadBlock sees a spent block and reads one.
     */
    private int pos = 8;
    private int len = 8;
    /**
     * Sentinel meaning no look-ahead byte has been read from the source yet.
     */
    private int save = Integer.MAX_VALUE;

    public DecryptingInputStream(InputStream in, int[] key, int keyType, byte[] iv, int rounds, int mode, int counterLimit, int roundLimit) throws IOException {
        super(new BufferedInputStream(in, 4096));
        // Clamps the round count to 5..16, so 3 becomes 5 and 20 becomes 16.
        this.rounds = Math.min(Math.max(rounds, 5), 16);
        this.mode = mode;
        if (mode == 3)
            System.arraycopy(iv, 0, this.feedback, 0, 8);
        // Packs key[0] as the high 32 bits and key[1] as the low 32 bits, so key needs at least
        // two elements.
        initKeys((key[0] & 0xFFFFFFFFL) << 32L | key[1] & 0xFFFFFFFFL, keyType);
        this.counterLimit = counterLimit;
        this.roundLimit = roundLimit;
    }

    public DecryptingInputStream(InputStream in, int[] key, int keyType, byte[] iv, int rounds, int mode) throws IOException {
        // Equal limits of 100 make loadBlock decrypt every block without cycling the counter.
        this(in, key, keyType, iv, rounds, mode, 100, 100);
    }

    @Override
    public int read() throws IOException {
        loadBlock();
        return this.pos < this.len ? (this.buffer[this.pos++] & 0xFF) : -1;
    }

    @Override
    public int read(byte[] bytes, int off, int len) throws IOException {
        // Copies one byte at a time, loading a fresh block whenever the current one is spent; -1
        // is returned only when no byte was copied, and a len of 0 returns 0 at once.
        int i = off;
        while (i < off + len) {
            loadBlock();
            if (this.pos < this.len) {
                bytes[i] = this.buffer[this.pos++];
            } else {
                return (i == off) ? -1 : (i - off);
            }
            i++;
        }
        return len;
    }

    @Override
    public long skip(long n) throws IOException {
        long i = 0L;
        // Skips byte by byte through read, so skipped blocks are still read and decrypted.
        while (i < n && read() != -1)
            i++;
        return i;
    }

    @Override
    public int available() throws IOException {
        // Can block on the source, and reports only the bytes left in the current block (0 to 8),
        // not the rest of the stream.
        loadBlock();
        return this.len - this.pos;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    private void initKeys(long key, int keyType) {
        if (keyType == 0) {
            initKeysDefault(key);
        } else {
            // With a non-zero keyType the subkeys come from the low half, keyType and the high
            // half instead of the default derivation.
            this.subkey1 = (int)key;
            this.subkey3 = keyType * this.subkey1;
            this.subkey2 = keyType ^ this.subkey1;
            this.subkey4 = (int)(key >> 32L);
        }
    }

    private void initKeysDefault(long key) {
        this.subkey1 = (int)key;
        // Arithmetic shift, so a key with its top bit set yields a negative delta.
        long delta = key >> 3L;
        // Keeps the upper 32 bits of the 64-bit product delta * gold.
        this.subkey3 = (int)(delta * gold >> 32L);
        this.subkey2 = (int)(key >> 32L);
        this.subkey4 = (int)(delta + gold);
    }

    private void transformBlock() {
        // Mode 3 chains each block with the previous ciphertext block.
        if (this.mode == 3)
            System.arraycopy(this.buffer, 0, this.preserved, 0, this.buffer.length);
        // Reads the block as two big-endian 32-bit words.
        int a = (this.buffer[0] << 24) & 0xFF000000 | (this.buffer[1] << 16) & 0xFF0000 | (this
                .buffer[2] << 8) & 0xFF00 | this.buffer[3] & 0xFF;
        int b = (this.buffer[4] << 24) & 0xFF000000 | (this.buffer[5] << 16) & 0xFF0000 | (this
                .buffer[6] << 8) & 0xFF00 | this.buffer[7] & 0xFF;
        int i;
        // Undoes the rounds by subtracting in reverse, with the round term gold * (rounds - i)
        // counting down from rounds to 1.
        for (i = 0; i < this.rounds; i++) {
            b -= ((a << 4) + this.subkey2 ^ a + gold * (this.rounds - i) ^ (a >>> 5) + this.subkey4);
            a -= ((b << 4) + this.subkey1 ^ b + gold * (this.rounds - i) ^ (b >>> 5) + this.subkey3);
        }
        this.buffer[0] = (byte)(a >> 24);
        this.buffer[1] = (byte)(a >> 16);
        this.buffer[2] = (byte)(a >> 8);
        this.buffer[3] = (byte)a;
        this.buffer[4] = (byte)(b >> 24);
        this.buffer[5] = (byte)(b >> 16);
        this.buffer[6] = (byte)(b >> 8);
        this.buffer[7] = (byte)b;
        if (this.mode == 3) {
            xorChain();
            // The ciphertext saved before decryption becomes the XOR input for the next block.
            System.arraycopy(this.preserved, 0, this.feedback, 0, this.preserved.length);
        }
    }

    private void xorChain() {
        // Plaintext = decrypted block XOR previous ciphertext (the IV for the first block).
        for (int i = 0; i < 8; i++)
            this.buffer[i] = (byte)(this.buffer[i] ^ this.feedback[i]);
    }

    private int loadBlock() throws IOException {
        // First call only: primes the one-byte look-ahead.
        if (this.save == Integer.MAX_VALUE)
            this.save = this.in.read();
        // A new block is loaded only after all 8 bytes of the previous one have been handed out.
        if (this.pos == 8) {
            this.buffer[0] = (byte)this.save;
            // The look-ahead byte opens every block, so a negative value here means the source
            // ended on a block boundary, which is reported as an error.
            if (this.save < 0)
                throw new IllegalStateException("unexpected block size");
            int filled = 1;
            // The source may return fewer bytes than asked, so this loops until the block holds 8
            // bytes or the source stops.
            do {
                int read = this.in.read(this.buffer, filled, 8 - filled);
                if (read <= 0)
                    break;
                filled += read;
            } while (filled < 8);
            // A source length that is not a multiple of 8 ends up here.
            if (filled < 8)
                throw new IllegalStateException("unexpected block size");
            // Only the first counterLimit blocks of every roundLimit blocks are decrypted.
            if (this.roundLimit == this.counterLimit) {
                transformBlock();
            } else {
                // Example with counterLimit 2 and roundLimit 5: blocks 1 and 2 are decrypted, 3 to
                // 5 pass through unchanged, then blocks 6 and 7 are decrypted again.
                if (this.currentRound <= this.counterLimit)
                    transformBlock();
                advanceRound();
            }
            // Reading one byte ahead shows whether this block is the last one.
            this.save = this.in.read();
            this.pos = 0;
            // In the last block the final byte is the padding count, so a last byte of 3 leaves
            // len = 5 readable bytes.
            this.len = (this.save < 0) ? (8 - (this.buffer[7] & 0xFF)) : 8;
        }
        return this.len;
    }

    private void advanceRound() {
        // Wraps back to 1 after reaching roundLimit.
        if (this.currentRound < this.roundLimit) {
            this.currentRound++;
        } else {
            this.currentRound = 1;
        }
    }
}
