/*
 * Recognises an OCSP response by the digest of its encoding. The responder name and production
 * time are kept alongside and returned by getters, but matching in isReferenced uses only the
 * digest algorithm and value.
 */
package de.drariren.csl.validation;

import de.dalrefen.algorithm_identifier.DigestAlgorithm;
import de.drariren.csl.uom.validate.commons.OCSPReference;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.ocsp.OCSPResp;

/**
 * Reference to an OCSP response by digest, responder and production time.
 */
public class OCSPReferenceImpl implements OCSPReference
{

  private final DigestAlgorithm digestAlgorithm;

  private final byte[] digestValue;

  private final X500Name responder;

  private final Date producedAt;

  public OCSPReferenceImpl(DigestAlgorithm digestAlgorithm, byte[] digestValue, X500Name responder, Date producedAt)
  {
    this.digestAlgorithm = digestAlgorithm;
    this.digestValue = digestValue;
    this.responder = responder;
    this.producedAt = producedAt;
  }

  public X500Name getResponder()
  {
    return responder;
  }

  public Date getProducedAt()
  {
    return producedAt;
  }

  @Override
  public boolean isReferenced(OCSPResp response)
  {
    // A null response, algorithm or expected digest gives false, so references without a digest
    // never match.
    if (response == null || digestAlgorithm == null || digestValue == null)
    {
      return false;
    }
    try
    {
      // Hashes the full encoded OCSPResp with the default JCA provider and compares it with the
      // stored value; differing lengths give false.
      return MessageDigest.isEqual(digestValue,
                                   MessageDigest.getInstance(digestAlgorithm.getJCAName()).digest(response.getEncoded()));
    }
    catch (NoSuchAlgorithmException | IOException e)
    {
      // An unknown digest algorithm or an encoding failure is reported as no match.
      return false;
    }
  }
}
