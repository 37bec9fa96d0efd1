/*
 * Wraps an Apache response behind the transport's HttpResponse interface and translates the status
 * line, headers and entity metadata into plain values. The entity is captured once at
 * construction, and the wrapper owns the underlying connection: callers read the content, then
 * consume it or close the wrapper to release the connection.
 */
package de.drariren.csl.transport;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.util.EntityUtils;

/**
 * {@link ApacheHttpResponse} wraps a closeable response
 * 
 */
public class ApacheHttpResponse implements HttpResponse
{

  private CloseableHttpResponse delegate;

  /**
   * Captured once and may be null for a response without a body, so every entity accessor checks
   * it.
   */
  private HttpEntity entity;

  /**
   * CToR for initially wrapping a closeable response
   * 
   * @param response to wrap
   */
  public ApacheHttpResponse(CloseableHttpResponse response)
  {
    this.delegate = response;
    this.entity = response.getEntity();
  }

  /*
   * (non-Javadoc)
   * @see de.drariren.csl.transport.HttpResponse#consumeContent()
   */
  @Override
  public void consumeContent() throws IOException
  {
    // Reads any remaining content to the end and closes the stream, which lets the connection go
    // back to the pool; I/O errors propagate.
    EntityUtils.consume(this.entity);
  }

  /*
   * (non-Javadoc)
   * @see de.drariren.csl.transport.HttpResponse#consumeContentQuietly()
   */
  @Override
  public void consumeContentQuietly()
  {
    // Does the same as consumeContent but swallows any IOException.
    EntityUtils.consumeQuietly(this.entity);
  }

  /*
   * (non-Javadoc)
   * @see java.io.Closeable#close()
   */
  @Override
  public void close() throws IOException
  {
    // Never throws, despite the declared IOException; closing before the content is consumed shuts
    // the connection instead of returning it for reuse.
    HttpClientUtils.closeQuietly(this.delegate);
  }

  /*
   * (non-Javadoc)
   * @see de.drariren.csl.transport.HttpResponse#getContent()
   */
  @Override
  public InputStream getContent() throws IOException
  {
    // With no entity the result is null, not an empty stream.
    if (this.entity != null)
    {
      return this.entity.getContent();
    }
    else
    {
      return null;
    }
  }

  /*
   * (non-Javadoc)
   * @see de.drariren.csl.transport.HttpResponse#getContentType()
   */
  @Override
  public String getContentType()
  {
    if (this.entity != null)
    {
      Header contentType = this.entity.getContentType();
      if (contentType != null)
      {
        return contentType.getValue();
      }
    }
    return null;
  }

  /*
   * (non-Javadoc)
   * @see de.drariren.csl.transport.HttpResponse#getContentEncoding()
   */
  @Override
  public String getContentEncoding()
  {
    if (this.entity != null)
    {
      Header contentEncoding = this.entity.getContentEncoding();
      if (contentEncoding != null)
      {
        return contentEncoding.getValue();
      }
    }
    return null;
  }

  /*
   * (non-Javadoc)
   * @see de.drariren.csl.transport.HttpResponse#getStatus()
   */
  @Override
  public int getStatus()
  {
    // A missing status line yields -1, which lies outside the range of HTTP status codes.
    StatusLine statusLine = this.delegate.getStatusLine();
    if (statusLine != null)
    {
      return statusLine.getStatusCode();
    }
    else
    {
      return -1;
    }
  }

  /*
   * (non-Javadoc)
   * @see de.drariren.csl.transport.HttpResponse#getStatusReason()
   */
  @Override
  public String getStatusReason()
  {
    StatusLine statusLine = this.delegate.getStatusLine();
    if (statusLine != null)
    {
      return statusLine.getReasonPhrase();
    }
    else
    {
      return null;
    }
  }

  /*
   * (non-Javadoc)
   * @see de.drariren.csl.transport.HttpResponse#getHeader()
   */
  @Override
  public List<HttpHeader> getHeader()
  {
    // Copies every header in received order and keeps repeated names as separate entries.
    final Header[] allHeaders = this.delegate.getAllHeaders();
    if (allHeaders == null)
    {
      return Collections.emptyList();
    }
    final List<HttpHeader> headers = new ArrayList<>(allHeaders.length);
    for (Header h : allHeaders)
    {
      headers.add(new HttpHeader(h.getName(), h.getValue()));
    }
    return headers;
  }

  /*
   * (non-Javadoc)
   * @see de.drariren.csl.transport.HttpResponse#getContentLength()
   */
  @Override
  public long getContentLength()
  {
    // -1 covers both a missing entity and an unknown length reported by the entity.
    return this.entity != null ? this.entity.getContentLength() : -1;
  }

}
