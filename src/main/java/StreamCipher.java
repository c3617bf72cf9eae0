import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.CFBModeCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Byte-at-a-time cipher of the server link: AES with a 32-byte key in CFB mode with 8-bit
 * feedback, started from a 16-byte IV. One instance handles one direction.
 */
public final class StreamCipher
{
    private CFBModeCipher cipher;

    public StreamCipher(boolean encrypt, byte[] key, byte[] iv)
    {
        cipher = CFBBlockCipher.newInstance(AESEngine.newInstance(), 8);
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
    }

    public final byte process(byte b)
    {
        return cipher.returnByte(b);
    }
}
