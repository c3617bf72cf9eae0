/**
 * Computes MD5 digests and HMAC-MD5 tags over byte arrays held whole in memory. digest pads the
 * input, packs it into little-endian 32-bit words, and runs four rounds of sixteen steps on each
 * 64-byte block, driven by the two static tables. It then writes the 16-byte result into the
 * caller's array at an offset. hmacDigest builds the inner and outer keyed inputs and calls digest
 * twice, writing the inner result straight into the outer buffer. The class has no instance
 * fields, so one object can serve any number of calls.
 */
public final class Md5Hasher {

    /**
     * One additive constant for each of the 64 steps, read in order through the shared counter s
     * in digest, so its order must match the step order of the four rounds.
     */
    private static final int[] roundConstants = new int[] {
        0xD76AA478, 0xE8C7B756, 0x242070DB, 0xC1BDCEEE,
        0xF57C0FAF, 0x4787C62A, 0xA8304613, 0xFD469501,
        0x698098D8, 0x8B44F7AF, 0xFFFF5BB1, 0x895CD7BE,
        0x6B901122, 0xFD987193, 0xA679438E, 0x49B40821,
        0xF61E2562, 0xC040B340, 0x265E5A51, 0xE9B6C7AA,
        0xD62F105D, 0x02441453, 0xD8A1E681, 0xE7D3FBC8,
        0x21E1CDE6, 0xC33707D6, 0xF4D50D87, 0x455A14ED,
        0xA9E3E905, 0xFCEFA3F8, 0x676F02D9, 0x8D2A4C8A,
        0xFFFA3942, 0x8771F681, 0x6D9D6122, 0xFDE5380C,
        0xA4BEEA44, 0x4BDECFA9, 0xF6BB4B60, 0xBEBFBC70,
        0x289B7EC6, 0xEAA127FA, 0xD4EF3085, 0x04881D05,
        0xD9D4D039, 0xE6DB99E5, 0x1FA27CF8, 0xC4AC5665,
        0xF4292244, 0x432AFF97, 0xAB9423A7, 0xFC93A039,
        0x655B59C3, 0x8F0CCC92, 0xFFEFF47D, 0x85845DD1,
        0x6FA87E4F, 0xFE2CE6E0, 0xA3014314, 0x4E0811A1,
        0xF7537E82, 0xBD3AF235, 0x2AD7D2BB, 0xEB86D391
    };

    /**
     * For each of the 64 steps, the index of the block word mixed in; each row pair of 16 entries
     * is one round and lists every index from 0 to 15 exactly once.
     */
    private static final byte[] wordIndices = new byte[] {
        0,  1,  2,  3,  4,  5,  6,  7,
        8,  9, 10, 11, 12, 13, 14, 15,
        1,  6, 11,  0,  5, 10, 15,  4,
        9, 14,  3,  8, 13,  2,  7, 12,
        5,  8, 11, 14,  1,  4,  7, 10,
        13, 0,  3,  6,  9, 12, 15,  2,
        0,  7, 14,  5, 12,  3, 10,  1,
        8, 15,  6, 13,  4, 11,  2,  9
    };

    /**
     * Bitwise select: where a bit of x is 1 the bit comes from y, otherwise from z.
     */
    private int auxF(int x, int y, int z) {
        return (x & y) | (~x & z);
    }

    /**
     * Bitwise select steered by z: where a bit of z is 1 the bit comes from x, otherwise from y.
     */
    private int auxG(int x, int y, int z) {
        return (x & z) | (y & ~z);
    }

    private int auxH(int x, int y, int z) {
        return x ^ y ^ z;
    }

    private int auxI(int x, int y, int z) {
        return y ^ (x | ~z);
    }

    /**
     * The unsigned shift keeps the sign bit from filling in; the step shifts used here run from 4
     * to 23, so neither shift is ever by 0 or 32.
     */
    private int rotateLeft(int x, int n) {
        return (x << n) | (x >>> (32 - n));
    }

    public final void digest(byte[] input, byte[] output, int outOffset) {
        int[] block = new int[16];
        // The four chaining words start at the fixed MD5 initial values and carry from block to
        // block.
        int[] state = new int[] { 0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476 };
        int offset;

        // Padding
        byte[] padded = new byte[((input.length + 8) / 64 + 1) * 64];
        // padded has room for the data, the 0x80 marker and 8 length bytes, rounded up to whole
        // 64-byte blocks: 3 bytes give ((3+8)/64+1)*64 = 64, 56 bytes give 128. Bytes left
        // untouched stay zero, which is the zero fill the padding needs.
        for (offset = 0; offset < input.length; offset++) {
            padded[offset] = input[offset];
        }
        // After the copy loop offset equals input.length, so the marker lands right after the last
        // data byte.
        padded[offset] = (byte) 0x80;

        int[] words = new int[padded.length / 4];
        // Words are packed little-endian, so byte 0 is the lowest 8 bits; the last two words are
        // skipped because they receive the length.
        for (int w = 0; w < words.length - 2; w++) {
            words[w] = (padded[w * 4] & 0xFF) | ((padded[w * 4 + 1] & 0xFF) << 8) | ((padded[w * 4 + 2] & 0xFF) << 16) | ((padded[w * 4 + 3] & 0xFF) << 24);
        }
        // The bit length goes into the low length word only and the high word stays zero; 3 input
        // bytes store 24.
        words[words.length - 2] = input.length * 8;

        // Process blocks
        for (offset = 0; offset < words.length; offset += 16) {
            int a = state[0];
            int b = state[1];
            int c = state[2];
            int d = state[3];

            for (int j = 0; j < 16; j++) {
                block[j] = words[j + offset];
            }

            // s counts 0 to 63 across all four rounds and indexes both tables, so each line
            // consumes the next step's word index and constant.
            int s = 0;
            // Round 1 (F)
            for (int r1 = 0; r1 < 4; r1++) {
                a = b + rotateLeft(a + auxF(b, c, d) + block[wordIndices[s]] + roundConstants[s++], 7);
                d = a + rotateLeft(d + auxF(a, b, c) + block[wordIndices[s]] + roundConstants[s++], 12);
                c = d + rotateLeft(c + auxF(d, a, b) + block[wordIndices[s]] + roundConstants[s++], 17);
                b = c + rotateLeft(b + auxF(c, d, a) + block[wordIndices[s]] + roundConstants[s++], 22);
            }
            // Round 2 (G)
            for (int r2 = 0; r2 < 4; r2++) {
                a = b + rotateLeft(a + auxG(b, c, d) + block[wordIndices[s]] + roundConstants[s++], 5);
                d = a + rotateLeft(d + auxG(a, b, c) + block[wordIndices[s]] + roundConstants[s++], 9);
                c = d + rotateLeft(c + auxG(d, a, b) + block[wordIndices[s]] + roundConstants[s++], 14);
                b = c + rotateLeft(b + auxG(c, d, a) + block[wordIndices[s]] + roundConstants[s++], 20);
            }
            // Round 3 (H)
            for (int r3 = 0; r3 < 4; r3++) {
                a = b + rotateLeft(a + auxH(b, c, d) + block[wordIndices[s]] + roundConstants[s++], 4);
                d = a + rotateLeft(d + auxH(a, b, c) + block[wordIndices[s]] + roundConstants[s++], 11);
                c = d + rotateLeft(c + auxH(d, a, b) + block[wordIndices[s]] + roundConstants[s++], 16);
                b = c + rotateLeft(b + auxH(c, d, a) + block[wordIndices[s]] + roundConstants[s++], 23);
            }
            // Round 4 (I)
            for (int r4 = 0; r4 < 4; r4++) {
                a = b + rotateLeft(a + auxI(b, c, d) + block[wordIndices[s]] + roundConstants[s++], 6);
                d = a + rotateLeft(d + auxI(a, b, c) + block[wordIndices[s]] + roundConstants[s++], 10);
                c = d + rotateLeft(c + auxI(d, a, b) + block[wordIndices[s]] + roundConstants[s++], 15);
                b = c + rotateLeft(b + auxI(c, d, a) + block[wordIndices[s]] + roundConstants[s++], 21);
            }

            // Adding the block result to the previous state, rather than replacing it, is what
            // chains the blocks together.
            state[0] += a;
            state[1] += b;
            state[2] += c;
            state[3] += d;
        }

        // Write output
        for (int i = 0; i < 4; i++) {
            // Each state word is written low byte first, so the caller's array needs 16 bytes free
            // from outOffset.
            int v = state[i];
            for (int b = 0; b < 4; b++) {
                output[outOffset++] = (byte) (v & 0xFF);
                v >>>= 8;
            }
        }
    }

    /**
     * A key longer than 64 bytes is replaced by its digest first. A shorter key is padded with the
     * zeros of the fresh arrays before the 0x36 and 0x5C masks are applied.
     */
    public final void hmacDigest(byte[] key, byte[] message, byte[] out, int outOffset) {
        // The 16-byte digest then goes through the same path as a short key.
        if (key.length > 64) {
            byte[] keyDigest = new byte[16];
            digest(key, keyDigest, 0);
            key = keyDigest;
        }
        // Holds the masked 64-byte key followed by the message.
        byte[] innerInput = new byte[64 + message.length];
        // Holds the 64-byte outer masked key, followed by the 16-byte inner digest at offset 64.
        byte[] hashInput = new byte[80];

        // Inner key and hash round
        System.arraycopy(key, 0, innerInput, 0, key.length);
        for (int i = 0; i < 64; i++) {
            innerInput[i] = (byte) (innerInput[i] ^ 0x36);
        }
        System.arraycopy(message, 0, innerInput, 64, message.length);
        // The inner digest is written straight behind the outer key region, so no separate copy is
        // needed.
        digest(innerInput, hashInput, 64);

        // Outer key and hash round
        System.arraycopy(key, 0, hashInput, 0, key.length);
        for (int i = 0; i < 64; i++) {
            hashInput[i] = (byte) (hashInput[i] ^ 0x5C);
        }
        // The outer digest covers all 80 bytes, giving the 16-byte tag at out[outOffset].
        digest(hashInput, out, outOffset);
    }
}
