package de.drariren.csl.transport;

import java.io.IOException;

/**
 * Turns a response into a value.
 */
@FunctionalInterface
public interface HttpResponseHandler<T>
{
  T handleResponse(HttpResponse response) throws IOException;
}
