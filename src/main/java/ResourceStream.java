/*
 * Reads one named entry out of a PAK archive as if it were a stream of its own. The constructor
 * checks the version, reads the directory of name, offset and length records, and skips forward to
 * the entry's data. After that every read and skip is capped by the entry's remaining byte count,
 * so reading stops at the entry's end. Mark and reset are not supported.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceStream extends InputStream {

    private DataInputStream stream;
    private long entryOffset;
    private long remaining;

    public ResourceStream(InputStream input, String entryName) throws IOException {
        stream = new DataInputStream(input);
        int version = stream.readInt();
        if (version != 1) {
            throw new IOException("Invalid PAK version");
        }
        int count = stream.readInt();
        boolean found = false;
        for (int i = 0; i < count; i++) {
            String name = stream.readUTF();
            long offset = stream.readLong();
            long length = stream.readLong();
            // The first entry with a matching name wins, but the loop still reads the whole
            // directory so the stream ends up right after it.
            if (!found && name.equals(entryName)) {
                found = true;
                entryOffset = offset;
                remaining = length;
            }
        }
        if (!found) {
            throw new IOException(new StringBuffer().append("Entry '").append(entryName).append("' not found in PAK file").toString());
        }
        // The offset counts from the end of the directory, not from the start of the data.
        // One skip may move fewer bytes than asked, so it is repeated until the entry is reached or
        // a skip moves nothing.
        long left = entryOffset;
        long skipped;
        while (left > 0 && (skipped = stream.skip(left)) > 0) {
            left -= skipped;
        }
    }

    public final int read() throws IOException {
        if (remaining == 0L) {
            return -1;
        }
        remaining--;
        // Returns the underlying byte, or -1 if the archive ends first.
        return stream.read();
    }

    public final int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        // A zero-length read at the end falls through and returns whatever the underlying stream
        // gives for zero bytes.
        if (remaining == 0L && len > 0) {
            return -1;
        }
        // The result is never more than len, so the cast to int cannot overflow.
        int max = (int) Math.min(len, remaining);
        int bytesRead = stream.read(b, off, max);
        if (bytesRead != -1) {
            remaining -= bytesRead;
        }
        return bytesRead;
    }

    public final long skip(long n) throws IOException {
        // Skips never pass the entry's end, and remaining falls only by what was actually skipped.
        long skip = Math.min(n, remaining);
        long skipped = stream.skip(skip);
        if (skipped > 0) {
            remaining -= skipped;
        }
        return skipped;
    }

    public final int available() throws IOException {
        long streamAvailable = stream.available();
        // Reports no more than the entry still holds.
        if (streamAvailable > remaining) {
            return (int) remaining;
        }
        return (int) streamAvailable;
    }

    public final void close() throws IOException {
        stream.close();
    }

    public final void mark(int readlimit) {
    }

    public final void reset() throws IOException {
        throw new IOException("Mark not supported");
    }

    public final boolean markSupported() {
        return false;
    }
}
