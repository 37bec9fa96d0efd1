package de.drariren.csl.uom;

import java.io.IOException;
import java.io.InputStream;

/**
 * Gives a new stream on each call.
 */
@FunctionalInterface
public interface StreamProvider
{

  InputStream getInputStream() throws IOException;
}
