package de.dalrefen.gov2.server;

import java.io.Closeable;
import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Closes an extra resource together with the wrapped writer.
 */
public class CloseableWriter extends FilterWriter {

	private static final Log LOG = LogFactory.getLog(CloseableWriter.class);
	private final Closeable aCloseable;
	private boolean isClosed = false;
	
	public CloseableWriter(Writer inpWriter, Closeable inpCloseable) {
		super(inpWriter);
		this.aCloseable = inpCloseable;
	}

	@Override
	public void close() throws IOException {
		if (isClosed) {
			LOG.warn("close() - Writer is already closed");
			return;
		}
		// Closes the writer, then the extra resource, whose close stores what was written. A writer
		// that fails to close counts as closed and leaves the extra resource alone, so no later close
		// stores a half-written text. isClosed is set otherwise only after both succeed.
		try {
			super.close();
		} catch (IOException | RuntimeException e) {
			isClosed = true;
			throw e;
		}
		aCloseable.close();
		isClosed = true;
	}
}
