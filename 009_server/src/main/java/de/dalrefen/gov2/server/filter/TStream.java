package de.dalrefen.gov2.server.filter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A delegating stream that copies all data read from the original stream to a secondary stream
 * (e.g. a {@link SynchronousConsumer}).
 *
 */
public class TStream extends ServletInputStream {
	private static final Log LOG = LogFactory.getLog(TStream.class);
	/**
	 * The buffer is refilled once fewer than 256 unread bytes remain.
	 */
	private static final int LIMIT = 256;
	private final InputStream original;
	private final OutputStream secondary;
	byte[] buffer = new byte[4096];
	int first = 0;
	int end = 0;
	boolean moreInput = true;
	
	public TStream(InputStream original, OutputStream secondary) {
		this.original = original;
		this.secondary = secondary;
	}
	
	@Override
	public int read() throws IOException {
		try {
			return readInternal();
		} catch (XMLAttackException e) {
			// the consumer interrupts the stream if an attack attempt is recognized
			LOG.error("streaming interrupted because attack is suspected: ", e);
			throw new IOException(e);
		}
	}
	/**
	 * Bytes are copied to the secondary as they are fetched, so attack exceptions from the
	 * analysis surface here before the bytes are returned.
	 */
	private int readInternal() throws IOException, XMLAttackException {
		if (end < first + LIMIT) {
			if (moreInput) {
				fillBuffer();
			}
		}
		return first < end ? buffer[first++] & 0xFF : -1;
	}

    /**
     * The first byte goes through read(), so its errors propagate. Later IOExceptions end the call
     * early with the bytes read so far. Attack exceptions always propagate.
     */
    public int read(byte b[], int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }

        int c = read();
        if (c == -1) {
            return -1;
        }
        b[off] = (byte)c;

        int i = 1;
        try {
        for (; i < len ; i++) {
            c = readInternal();
            if (c == -1) {
                break;
            }
            b[off + i] = (byte)c;
        }
		} catch (IOException ee) {
			// do nothing, this is an early abort
		} catch (XMLAttackException e) {
            // the consumer interrupts the stream if an attack attempt is recognized
            LOG.error("abort streaming input: ", e);
            throw new IOException(e);
		}
        return i;
    }
	
	private void fillBuffer() throws IOException {
		// Unread bytes, if any, are moved to the front to make room for the next read; a fully
		// read buffer starts again at index 0.
		if (first > 0) {
			System.arraycopy(buffer, first, buffer, 0, end - first);
			end -= first;
			first = 0;
		}
		int numRead = original.read(buffer, end, buffer.length - end);
		// End of input closes the secondary, which runs the final parse and end-document checks.
		if (numRead == -1) {
			moreInput = false;
			secondary.close();
			return;
		}
		secondary.write(buffer, end, numRead);
		end += numRead;
	}

	@Override
	public void close() throws IOException {
		// Closing twice is harmless for the consumer, whose close is idempotent.
		original.close();
		secondary.close();
	}

	@Override
	public boolean isFinished() {
		return !moreInput;
	}

	@Override
	public boolean isReady() {
		// Only blocking reads are supported; registering a read listener throws.
		return true;
	}

	@Override
	public void setReadListener(ReadListener listener) {
		throw new IllegalAccessError("Operation not supported");
	}
	
	
}
