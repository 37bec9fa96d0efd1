/*
 * A SignatureException subtype, so a failure of a remote key surfaces through the JCA signing
 * API's checked exception; the constructors offer the superclass's empty, message and cause forms.
 */
package de.drariren.csl.uom.jce.remote;

import java.security.SignatureException;

/**
 * Signing with a remote key failed.
 */
public class CSLJCERemoteSignatureException extends SignatureException
{
  private static final long serialVersionUID = 1L;

  public CSLJCERemoteSignatureException()
  {
    super();
  }

  public CSLJCERemoteSignatureException(String message)
  {
    super(message);
  }

  public CSLJCERemoteSignatureException(Throwable cause)
  {
    super(cause);
  }
}
