package de.drariren.csl.xades.ats;

import de.drariren.csl.uom.StreamProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A stream that outputs all bytes from within the given list of streams.
 * Other than 
 *		new InputStream[]{};
 * the list might be changed at runtime, allowing to delay the initialization.
 */
public class ArchiveTimestampMessageDigestStream extends InputStream {

	private List<StreamProvider> delegates;
	private InputStream currentDelegate;
	private int nextDelegate;

	/**
	 * The list is kept by reference. Entries added or changed before a delegate's turn are still
	 * picked up.
	 */
	public ArchiveTimestampMessageDigestStream(List<StreamProvider> delegates) {
		this.delegates = delegates;
	}
	
	@Override
	public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }

	@Override
	public int read() throws IOException {
		
		// The first delegate is opened lazily, on the first read.
		if(currentDelegate == null)
			getNextDelegate();
		
		if(currentDelegate == null)
			return -1;
		
		int read = currentDelegate.read();
		
		// Recurses once for every exhausted delegate, so a run of empty delegates deepens the call
		// stack.
		if(read < 0) {
			// continue with the next delegate instead of ending the whole stream
			getNextDelegate();
			return read();
		}
		
		return read;
	}

	@Override
	public int read(byte buffer[], int off, int len) throws IOException {
		if(currentDelegate == null)
			getNextDelegate();
		
		if(currentDelegate == null)
			return -1;
		
		int totalRead = 0;
		int toRead = len;
		while(toRead > 0) {

			if(currentDelegate == null)
				return totalRead == 0 ? -1 : totalRead;
			
			int read = currentDelegate.read(buffer, off + totalRead, toRead);

			// End of the current delegate: nothing is counted, and the loop continues with the
			// next one.
			if(read < 0) {
				getNextDelegate();
				continue;
			}
			
			totalRead += read;
			toRead -= read;
		}
		return totalRead;
	}

	@Override
	public void close() throws IOException {
		if(currentDelegate != null) {
			InputStream toClose = currentDelegate;
			currentDelegate = null;
			toClose.close();
		}
	}

	/**
	 * Each finished delegate is closed before the next is opened. Once the list is exhausted,
	 * nextDelegate keeps growing and currentDelegate stays null.
	 */
	private void getNextDelegate() throws IOException {
		
		if(currentDelegate != null)
			currentDelegate.close();
		
		if(nextDelegate < delegates.size())
			currentDelegate = delegates.get(nextDelegate).getInputStream();
		else
			currentDelegate = null;
		
		nextDelegate++;
	}

}
