/*
 * Recognises a CRL by the digest of its DER encoding, using a stored algorithm and expected value.
 */
package de.drariren.csl.validation;

import de.dalrefen.algorithm_identifier.DigestAlgorithm;
import de.drariren.csl.uom.validate.commons.CRLReference;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;

/**
 * Reference to a CRL by digest.
 */
public class CRLReferenceImpl implements CRLReference
{

  private final DigestAlgorithm digestAlgorithm;

  private final byte[] digestValue;

  public CRLReferenceImpl(DigestAlgorithm digestAlgorithm, byte[] digestValue)
  {
    this.digestAlgorithm = digestAlgorithm;
    this.digestValue = digestValue;
  }

  public DigestAlgorithm getDigestAlgorithm()
  {
    return digestAlgorithm;
  }

  public byte[] getDigestValue()
  {
    return digestValue;
  }

  @Override
  public boolean isReferenced(CRL crl)
  {
    // Only X509CRL can be encoded for digesting; a missing algorithm or expected value also means
    // no match.
    if (!(crl instanceof X509CRL) || digestAlgorithm == null || digestValue == null)
    {
      return false;
    }
    try
    {
      // The digest is taken with the default JCA provider under the algorithm's JCA name.
      // MessageDigest.isEqual returns false when the lengths differ.
      return MessageDigest.isEqual(digestValue,
                                   MessageDigest.getInstance(digestAlgorithm.getJCAName()).digest(((X509CRL)crl).getEncoded()));
    }
    catch (NoSuchAlgorithmException | CRLException e)
    {
      // An unknown algorithm or an unencodable CRL counts as not referenced instead of propagating
      // an error.
      return false;
    }
  }
}
