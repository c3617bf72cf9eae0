/*
 * Tests the crypto pieces against fixed bytes: an MD5 digest of a password, HMAC-keyed over two
 * 16-byte nonces, must give KEY; that key with a 16-byte IV drives a matching encoding and
 * decoding StreamCipher byte by byte; and DecryptingInputStream must decrypt the same ciphertext
 * and pass close on to its source.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class CryptoTest
{
    /**
     * Consecutive byte values, e.g. bytes(16, 16) is 16..31, so the two nonces and the IV (32..47)
     * never overlap.
     */
    private static byte[] bytes(int first, int count)
    {
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++)
            b[i] = (byte) (first + i);
        return b;
    }

    private static byte[] hex(String s)
    {
        // Two hex digits per byte; a trailing odd digit is dropped by the integer division.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static final byte[] KEY = hex("0bb33db0e6a0e713c5b45b69869757c6e95614e27d6660f7d174f93890bfe14a");

    @Test
    public void sessionKeyFromPasswordAndNonces()
    {
        Md5Hasher hasher = new Md5Hasher();
        byte[] sessionKey = new byte[32];
        byte[] key = new byte[32];
        hasher.digest("secret".getBytes(), sessionKey, 0);
        hasher.hmacDigest(sessionKey, bytes(0, 16), key, 0);
        // The second HMAC fills key bytes 16..31, so both halves are checked.
        hasher.hmacDigest(sessionKey, bytes(16, 16), key, 16);
        assertArrayEquals(KEY, key);
    }

    @Test
    public void streamCipherRoundTrip()
    {
        StreamCipher encoder = new StreamCipher(true, KEY, bytes(32, 16));
        StreamCipher decoder = new StreamCipher(false, KEY, bytes(32, 16));
        byte[] plain = "secret".getBytes();
        byte[] sent = new byte[plain.length];
        byte[] back = new byte[plain.length];
        for (int i = 0; i < plain.length; i++)
        {
            sent[i] = encoder.process(plain[i]);
            back[i] = decoder.process(sent[i]);
        }
        // Same ciphertext the stream test decrypts.
        assertArrayEquals(hex("7b69634b3ce0"), sent);
        assertArrayEquals(plain, back);
    }

    @Test
    public void closingTheDecryptingStreamClosesItsSource() throws Exception
    {
        // An array, so the anonymous subclass can set the flag.
        boolean[] closed = {false};
        ByteArrayInputStream source = new ByteArrayInputStream(hex("7b69634b3ce0"))
        {
            public void close()
            {
                closed[0] = true;
            }
        };
        DataInputStream in = new DataInputStream(new DecryptingInputStream(source, new StreamCipher(false, KEY, bytes(32, 16))));
        byte[] plain = new byte[6];
        in.readFully(plain);
        in.close();
        assertArrayEquals("secret".getBytes(), plain);
        assertTrue(closed[0]);
    }
}
