/*
 * Fills a signature validation result from a parsed signature. The id and signing time are copied
 * as they are. The algorithm is stored only as its name, and the signing certificate only as its
 * encoded bytes. A missing algorithm or certificate leaves those destination fields unchanged.
 */
package de.drariren.csl.validation.dataExtractor;

import de.drariren.csl.core.impl.BaseSignature;
import de.drariren.csl.validate.svp.SignatureValidationResult;

import java.security.cert.CertificateEncodingException;

/**
 * Copies the generic signature data: id, signing time, signature algorithm and signing certificate.
 */
public class DefaultContentSignatureDataExtractor<S extends BaseSignature, D extends SignatureValidationResult>
  implements DataExtractor<S, D>
{

  @Override
  public void extractData(S source, D destination)
  {
    destination.setSignatureID(source.getID());
    destination.setSigningTime(source.getSigningTime());
    if (source.getSignatureAlgorithm() != null)
    {
      destination.setSignatureAlgorithm(source.getSignatureAlgorithm().getName());
    }
    if (source.getSigningCertificate() != null)
    {
      try
      {
        destination.setSigningCertificate(source.getSigningCertificate().getEncoded());
      }
      catch (CertificateEncodingException e)
      {
        // A certificate that cannot be encoded is recorded as null instead of failing, so the
        // fields copied before it still stand.
        destination.setSigningCertificate(null);
      }
    }
  }
}
