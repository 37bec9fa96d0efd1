/*
 * Passes bytes from the original stream to its reader through a 4 KB buffer and copies each chunk
 * to the secondary stream as soon as it is fetched, so the secondary can run up to one buffer
 * ahead of the reader. Both read methods pull single bytes from readInternal, which calls
 * fillBuffer whenever fewer than LIMIT unread bytes remain and input has not ended; fillBuffer
 * compacts the buffer, reads more, and closes the secondary at end of input.
 */
package de.dalrefen.gov2.server.filter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Input stream that forwards all data read from the original stream to the secondary stream.
 */
public class TStream extends ServletInputStream {
    private static final Log LOG = LogFactory.getLog(TStream.class);
    private static final int LIMIT = 256;

    private final InputStream original;
    private final OutputStream secondary;

    /**
     * Unread bytes are buffer[first..end-1]; moreInput turns false once the original stream
     * reports end, and then stays false.
     */
    byte[] buffer = new byte[1024 * 4];
    int first = 0, end = 0;
    boolean moreInput = true;

    public TStream(final InputStream original, final OutputStream secondary) {
        this.original = original;
        this.secondary = secondary;
    }

    @Override
    public int read() throws IOException {
        try {
            return readInternal();
        } catch (XMLAttackException e) {
            // throw the exception again to stop immediately
            LOG.error("streaming interrupted because attack is suspected: ", e);
            throw new IOException(e);
        }
    }

    private int readInternal() throws IOException, XMLAttackException {
        // Example: first = 3900 and end = 4096 leave 196 unread, which is below 256, so the buffer
        // is refilled before the byte is returned.
        if (end < (first + LIMIT) && moreInput) {
            fillBuffer();
        }

        if (first < end) {
            // Masking gives 0 to 255, so a 0xFF byte is not mistaken for the -1 end marker.
            return buffer[first++] & 0xFF;

        }
        return -1;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        } else if ((off < 0) || (len < 0) || (len > (b.length - off))) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }

        // The first byte goes through read() so that an empty stream yields -1 instead of 0.
        int c = read();
        if (c == -1) {
            return -1;
        }
        b[off] = (byte) c;

        int i = 1;
        // An IOException after the first byte ends the copy, and the count of bytes already stored
        // is returned.
        try {
            for (; i < len; i++) {
                c = readInternal();
                if (c == -1) {
                    break;
                }
                b[off + i] = (byte) c;
            }
        } catch (IOException ee) {
        } catch (XMLAttackException e) {
            LOG.error("abort streaming input: ", e);
            throw new IOException(e);
        }
        return i;
    }

    private void fillBuffer() throws IOException {
        if (first > 0) {
            // move data to the beginning
            System.arraycopy(buffer, first, buffer, 0, end - first);
            end -= first;
            first = 0;
        }
        // read more
        int numRead = original.read(buffer, end, buffer.length - end);
        if (numRead == -1) {
            moreInput = false;
            secondary.close();
        } else {
            secondary.write(buffer, end, numRead);
            end += numRead;
        }
    }

    @Override
    public void close() throws IOException {
        original.close();
        secondary.close();
    }
}
