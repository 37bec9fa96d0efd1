package de.dalrefen.gov2.server.filter;

import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.xml.stream.XMLStreamException;

public class RequestWrapper extends HttpServletRequestWrapper {
  private final AnalyzingHandler handler;

  public RequestWrapper(HttpServletRequest request, AnalyzingHandler handler) {
    super(request);
    this.handler = handler;
  }
  /**
   * Each call builds a new tee stream and consumer, all reporting to the same handler.
   */
  @Override
  public ServletInputStream getInputStream() throws IOException {
    try {
      SynchronousConsumer consumer = new SynchronousConsumer(handler);
      return new TStream(getRequest().getInputStream(), consumer);
    } catch (XMLStreamException e) {
      throw new IOException(e);
    }
  }
}
