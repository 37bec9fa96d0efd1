/*
 * Wraps a servlet request so that every read of its body goes through a TStream. The TStream
 * copies the bytes to a SynchronousConsumer, which reports XML events to the given handler while
 * the servlet reads the request.
 */
package de.dalrefen.gov2.server.filter;

import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.xml.stream.XMLStreamException;

public class RequestWrapper extends HttpServletRequestWrapper {
  private final AnalyzingHandler handler;
  private ServletInputStream stream;

  public RequestWrapper(HttpServletRequest request, AnalyzingHandler handler) {
    super(request);
    this.handler = handler;
  }
  /**
   * The first call builds the tee stream and consumer reporting to the handler; later calls reuse it.
   */
  @Override
  public ServletInputStream getInputStream() throws IOException {
    try {
      if (stream == null) {
        SynchronousConsumer consumer = new SynchronousConsumer(handler);
        stream = new TStream(getRequest().getInputStream(), consumer);
      }
      return stream;
    } catch (XMLStreamException e) {
      // An XMLStreamException from building the consumer is wrapped, because getInputStream may
      // throw only IOException.
      throw new IOException(e);
    }
  }
}
