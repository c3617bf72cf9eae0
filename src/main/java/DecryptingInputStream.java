/*
 * Wraps a stream so that each byte read from it passes through a StreamCipher in read order. The
 * cipher consumes bytes as a sequence, so every path that advances the stream, skip included, goes
 * through read to keep the cipher in step with the source.
 */
import java.io.IOException;
import java.io.InputStream;

public final class DecryptingInputStream extends InputStream
{
    private InputStream source;
    private StreamCipher decipher;
    
    public DecryptingInputStream(InputStream source, StreamCipher decipher)
    {
        this.source = source;
        this.decipher = decipher;
    }
    
    public final int read() throws IOException 
    {
        int b = source.read();
        
        if (b == -1)
            return -1;
            
        // Masking with 0xff maps the decrypted byte to 0..255, which leaves -1 free to mean end of
        // stream.
        return decipher.process((byte)b) & 0xff;
    }
    
    public final long skip(long amount)
        throws IOException
    {
        long skipped = 0;
        
        // The bytes are read and decrypted rather than skipped on the source, because skipping
        // them would leave the cipher out of step.
        while (skipped < amount)
        {
            int b = read();
            
            // If the stream ends early, the count actually consumed is returned.
            if (b == -1)
                return skipped;
                
            skipped++;
        }
        
        return amount;
    }
    
    public final void reset()
        throws IOException 
    {
        throw new IOException("Mark not supported");
    }
    
    public final boolean markSupported() 
    {
        return false;
    }
    
    public final int available() 
        throws IOException
    {
        // The cipher turns one byte into one byte, so the source count is also the decrypted
        // count.
        return source.available();
    }
    
    public final void close()
        throws IOException
    {
        source.close();
    }
}
