package de.dalrefen.gov2.server.filter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLStreamException;

/**
 * A brigde between a data producer (pushing) and a XML stream parser (pulling).
 * 
 * It implements a {@link OutputStream} interface of which write-operations will be used to consume
 * the data and pass on to a {@link InterruptableParser}, which will consume as much pulled data as it needs and wait 
 * if there is not enough data yet. As soon as the producer closes the stream, the parser
 * is forced to empty out the data it already has.
 *
 */
public class SynchronousConsumer extends OutputStream {
	/**
	 * Holds the unread window [first, end) of a 4096-byte buffer. While more data is expected,
	 * reading an empty buffer throws instead of blocking; after setStreamEnd it returns -1.
	 */
	static class SwapStream extends InputStream {
		byte[] buffer = new byte[4096];
		int first = 0;
		int end = 0;
		boolean moreData = true;
		
		@Override
		public int read() throws IOException {
			if (moreData && (first == end)) throw new IOException("read to greedy - must wait for input");
			return first < end ? buffer[first++] & 0xFF : -1;
		}
		boolean addData(byte value) {
			// Unread bytes are moved to the front before appending, so space freed by reads is
			// reused.
			if (first > 0) {
				System.arraycopy(buffer, first, buffer, 0, end - first);
				end -= first;
				first = 0;
			}
			buffer[end++] = value;
			// A full buffer tells the caller to let the parser consume.
			return end == buffer.length;
		}
		
		public void setStreamEnd() {
			moreData = false;
		}
		
		@Override
		public long skip(long n) {
			long result = Math.min(n, end - first);
			first += result;
			return result;
		}
		@Override
		public int available() {
			return end - first;
		}
		public String peek() {
			return new String(buffer, first, Math.min(first + 100, end), StandardCharsets.UTF_8);
		}
	}
	private final SwapStream stream = new SwapStream();
	private final InterruptableParser parser;
	private boolean isInIgnorableChars = false;
	private boolean isClosed = false;
	boolean startAnalyzed = false;
	boolean isXML = true;
	
	public SynchronousConsumer(AnalyzingHandler handler) throws XMLStreamException {
			parser = new InterruptableParser(stream, handler);
	}
	
	@Override
	public void write(int b) throws IOException {
		// Bytes from a '>' up to the next '<' are never given to the parser, so text after a tag
		// is not analyzed.
		if (b == '<') isInIgnorableChars = false;
		if (isInIgnorableChars) return;
		if (b == '>') isInIgnorableChars =  true;
		if (stream.addData((byte) b)) {
			// Leaves at least 512 bytes unread until close, so the parser does not hit the end of
			// what has arrived.
			consumeData(512);
		}
	}
	private void consumeData(int reserve) throws IOException {
		// Decided once on the first chunk. If it does not start with '<' after leading white
		// space, nothing in the stream is parsed.
		if (!startAnalyzed) {
			// If this is not XML, we don't parse it
			isXML = stream.peek().trim().startsWith("<");
			startAnalyzed = true;
		}
		if (isXML) {
			try {
				parser.parse(reserve);
			} catch (XMLStreamException e) {
				throw new IOException(e);
			}
		} else {
			// still no XML - just consume all the data
			stream.skip(4 * 1024);
		}
	}

	@Override
	public void close() throws IOException {
		// Idempotent, because TStream closes its secondary both at end of input and in close().
		if (isClosed) return;
		stream.setStreamEnd();
		// Reserve 0 lets the parser drain everything, including the end-document event.
		consumeData(0);
		isClosed = true;
	}
}
