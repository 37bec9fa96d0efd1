package de.dalrefen.common.io;

import de.dalrefen.common.ObjectUtil;
import de.dalrefen.common.constants.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * utility class for reading streams
 * 
 */
public final class StreamUtil {
      /**
       * Logger for this class
       */
    private static final Log LOG = LogFactory.getLog(StreamUtil.class);
    
    /**
     * prevent instanitation
     */
    private StreamUtil() {
    }
    
    /**
     * default buffersize for reading data
     */
    public static final int DEFAULT_BUFFER_SIZE = 4096;    
    
    /**
     * close resource argument by default
     */
    public static final boolean READ_DEFAULT_CLOSE_INPUTSTREAM = true;    
    
    /**
     * read bytes from InputStream
     * 
     * @param stream
     *            stream to read from (may be null - returns empty array)
     * @return byte array containing read bytes, the stream will be closed
     * @throws IOException
     *             - if reading from stream fails
     */
    public static byte[] read(final InputStream stream) throws IOException {
        return StreamUtil.read(stream,
                StreamUtil.READ_DEFAULT_CLOSE_INPUTSTREAM);
    }

    /**
     * read bytes from InputStream
     * 
     * @param stream
     *            stream to read from (may be null - returns emtpy array)
     * @param closeInputStream
     *            whether the stream is closed after reading, default
     *            behavior if <code>null</code> is passed (close resource)
     * @return byte array containing read bytes, an emtpy byte array is
     *         returned if no stream is given
     * @throws IOException
     *             - if reading from stream fails
     */
    public static byte[] read(final InputStream stream,
            final Boolean closeInputStream) throws IOException {
        // A null stream yields an empty array, and nothing is closed.
        byte[] result = Constants.EMPTY_PRIMITIVE_BYTE_ARRAY;
        // store possible null value
        Boolean lCloseInputStream = closeInputStream;
        if (ObjectUtil.notNull(stream)) { // stream non null

            // A null closeInputStream means close, matching the single-argument overload.
            if (ObjectUtil.isNull(lCloseInputStream)) {
                // set to default
                lCloseInputStream = StreamUtil.READ_DEFAULT_CLOSE_INPUTSTREAM;
            }

            ByteArrayOutputStream baos = null;
            final byte[] buffer = new byte[StreamUtil.DEFAULT_BUFFER_SIZE];
            try {
                // create os for the bytes to be read from the stream
                baos = new ByteArrayOutputStream();

                int r = 0;
                // With a non-empty buffer, InputStream.read blocks until at least one byte arrives
                // or returns -1 at end. The loop therefore ends only at end of stream. Up to 4096
                // bytes are copied per call.
                while ((r = stream.read(buffer)) > 0) {
                    baos.write(buffer, 0, r);
                }
            } catch (IOException ex) {
                // reading from stream failed, passed on to caller
                throw ex;
            } finally {
                // flush ByteArrayOutputStream if possible
                try {
                    if (ObjectUtil.notNull(baos)) {
                        // Flush and close have no effect on a ByteArrayOutputStream. toByteArray
                        // below still returns every collected byte after close.
                        baos.flush();
                    }
                } catch (IOException e) {
                    LOG.debug(
                            "flush ByteArrayOuputStream failed, ignored", e);
                }
                // close ByteArrayOuputStream
                try {
                    if (ObjectUtil.notNull(baos)) {
                        baos.close();
                    }
                } catch (IOException e) {
                    LOG.debug(
                            "close ByteArrayOuputStream failed, ignored", e);
                }
                // close the InputStream depending on argument
                try {
                    // The input stream is closed here even when reading threw. A failure to close
                    // is only logged and never replaces the original exception.
                    if (ObjectUtil.notNull(stream) && lCloseInputStream) {
                        stream.close();
                    }
                } catch (IOException e) {
                    LOG.debug(
                            "close failed, ignored", e);
                }
            }
            // convert bos to byte array
            result = baos.toByteArray();
        }
        return result;
    }
}
