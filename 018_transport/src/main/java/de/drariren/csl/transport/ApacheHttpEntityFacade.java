/*
 * Adapts the transport's own HttpRequest body to Apache's HttpEntity so that it can be set on a
 * POST or PUT. Length, content type and encoding are read from the delegate on each call, and the
 * body bytes are produced only through writeTo. The entity reports itself as neither repeatable,
 * chunked nor streaming, and getContent is unsupported, so the client can send the body only by
 * writing it once to the connection.
 */
package de.drariren.csl.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;

/**
 * {@link ApacheHttpEntityFacade} is a facade wrapper around {@link HttpEntity} for an
 * {@link HttpRequest}.
 * 
 */
public class ApacheHttpEntityFacade implements HttpEntity
{

  /**
   * Must be non-null, because the length, type, encoding and write methods all dereference it.
   */
  private HttpRequest delegate;

  /**
   * CToR
   * 
   * @param entity a connect request
   */
  public ApacheHttpEntityFacade(HttpRequest entity)
  {
    this.delegate = entity;
  }

  /*
   * (non-Javadoc)
   * @see org.apache.http.HttpEntity#isRepeatable()
   */
  @Override
  public boolean isRepeatable()
  {
    // Because the entity is not repeatable, the client will not resend this body, for example
    // after an authentication challenge.
    return false;
  }

  /*
   * (non-Javadoc)
   * @see org.apache.http.HttpEntity#isChunked()
   */
  @Override
  public boolean isChunked()
  {
    return false;
  }


  /*
   * (non-Javadoc)
   * @see org.apache.http.HttpEntity#getContentLength()
   */
  @Override
  public long getContentLength()
  {
    return this.delegate.getContentLength();
  }

  /*
   * (non-Javadoc)
   * @see org.apache.http.HttpEntity#getContentType()
   */
  @Override
  public Header getContentType()
  {
    final String contentType = this.delegate.getContentType();
    if (contentType != null)
    {
      // A null type from the delegate yields no header at all rather than an empty one;
      // getContentEncoding follows the same rule.
      return new BasicHeader(HTTP.CONTENT_TYPE, contentType);
    }
    else
    {
      return null;
    }
  }

  /*
   * (non-Javadoc)
   * @see org.apache.http.HttpEntity#getContentEncoding()
   */
  @Override
  public Header getContentEncoding()
  {
    final String contentEncoding = this.delegate.getContentEncoding();
    if (contentEncoding != null)
    {
      return new BasicHeader(HTTP.CONTENT_ENCODING, contentEncoding);
    }
    else
    {
      return null;
    }
  }

  /*
   * (non-Javadoc)
   * @see org.apache.http.HttpEntity#getContent()
   */
  @Override
  public InputStream getContent() throws IOException, UnsupportedOperationException
  {
    throw new UnsupportedOperationException();
  }

  /*
   * (non-Javadoc)
   * @see org.apache.http.HttpEntity#writeTo(java.io.OutputStream)
   */
  @Override
  public void writeTo(OutputStream outstream) throws IOException
  {
    this.delegate.writeTo(outstream);
  }

  /*
   * (non-Javadoc)
   * @see org.apache.http.HttpEntity#isStreaming()
   */
  @Override
  public boolean isStreaming()
  {
    return false;
  }

  /*
   * (non-Javadoc)
   * @see org.apache.http.HttpEntity#consumeContent()
   */
  @Override
  public void consumeContent() throws IOException
  {
  }

}
