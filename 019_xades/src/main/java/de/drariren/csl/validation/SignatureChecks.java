/*
 * Runs the built-in cryptographic checks of a BaseSignature and writes their results into a
 * SignatureValidationResult. check runs them in a fixed order: it sets the format check from the
 * parse error, verifies the signature value over the signed content, compares each content part's
 * digest, then walks the signing certificate's chain at a reference time. That time is the
 * time-stamp's generation time for a time-stamp and the current time otherwise. collectChecks is
 * used by AbstractDocumentPlugin afterwards to gather every check result of a filled result
 * reflectively. The trust list comes from the context's configuration.
 */
package de.drariren.csl.validation;

import de.drariren.csl.core.impl.BaseSignature;
import de.drariren.csl.core.impl.BaseSignedContentPart;
import de.drariren.csl.svp.SVPFactory;
import de.drariren.csl.uom.jcebase.X509CertificateImpl;
import de.drariren.csl.uom.validate.PublicKeyCertificateValidationResult;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.uom.validate.commons.MinorResult;
import de.drariren.csl.uom.validate.commons.SignatureValidationDataAttachment;
import de.drariren.csl.uom.validate.commons.Timestamp;
import de.drariren.csl.utils.CryptoProviderUtil;
import de.drariren.csl.validate.svp.SignatureValidationResult;
import de.drariren.csl.validate.svp.ValidationResult;
import de.drariren.csl.validation.context.SignatureValidationContext;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.KeyPurposeId;

/**
 * The cryptographic checks of a signature: signature value, digests of the signed content parts and the
 * chain of the signing certificate up to a trusted certificate of the configuration; a time-stamp's signing
 * certificate must be one for time-stamping.
 */
final class SignatureChecks
{

  /**
   * Caps the chain walk at 16 certificates, so a chain that loops, such as two CAs naming each
   * other as issuer, still ends.
   */
  private static final int MAX_CHAIN_LENGTH = 16;

  private SignatureChecks()
  {
  }

  static void check(BaseSignature signature, SignatureValidationResult result, SignatureValidationContext context)
  {
    // The format check is set only when parsing reported an error; otherwise it keeps whatever the
    // result already held.
    if (signature.getParseError() != null)
    {
      result.setFormatCheck(signature.getParseError());
    }
    // The signature-value and content checks run even after a parse error, so missing parts show
    // up as their own INDETERMINATE entries.
    result.setSignatureValueCheck(checkSignatureValue(signature));
    result.setSignedContentCheck(checkContentParts(signature));
    // Certificates of a time-stamp are checked at its generation time, so a certificate that has
    // expired since then still passes. A time-stamp without a generation time falls back to now.
    Date time = signature instanceof Timestamp && ((Timestamp)signature).getGenerationTime() != null
      ? ((Timestamp)signature).getGenerationTime() : new Date();
    checkSigningCertificate(signature, result, context, time);
  }

  private static ValidationResult checkSignatureValue(BaseSignature signature)
  {
    X509CertificateImpl cert = signature.getSigningCertificate();
    // Without a signing certificate there is no key to verify with, so the result is INDETERMINATE
    // instead of failed.
    if (cert == null)
    {
      return SVPFactory.create(MajorTotalResult.INDETERMINATE, MinorResult.GENERIC, "signing_certificate_not_found");
    }
    // A missing algorithm, value or signed content is a format problem and gives INDETERMINATE,
    // not a cryptographic failure.
    if (signature.getSignatureAlgorithm() == null || signature.getSignatureValue() == null
        || signature.getSignedContent() == null)
    {
      return SVPFactory.create(MajorTotalResult.INDETERMINATE, MinorResult.FORMAT_FAILURE,
                               "signature_algorithm_or_value_missing");
    }
    // The signed content is streamed in 8 KiB chunks, so large documents are never held in memory
    // whole.
    try (InputStream in = signature.getSignedContent().getInputStream())
    {
      // The algorithm's JCA name is resolved against the BouncyCastle provider, which
      // getProviderName registers if needed.
      java.security.Signature verifier = java.security.Signature.getInstance(signature.getSignatureAlgorithm()
        .getJCAName(), CryptoProviderUtil.getProviderName());
      verifier.initVerify(cert.getPublicKey());
      byte[] buf = new byte[8192];
      for (int n = in.read(buf); n >= 0; n = in.read(buf))
      {
        verifier.update(buf, 0, n);
      }
      // The value may be rewritten to DER first; see signatureValueForJCA.
      if (verifier.verify(signatureValueForJCA(signature)))
      {
        return SVPFactory.createResultOk();
      }
      return SVPFactory.create(MajorTotalResult.TOTAL_FAILED, MinorResult.SIG_CRYPTO_FAILURE, "signature_value_invalid");
    }
    catch (GeneralSecurityException | IOException e)
    {
      // Unknown algorithms, unusable keys, malformed values and read errors are all reported as a
      // failed signature value, with the exception message as parameter.
      return SVPFactory.create(MajorTotalResult.TOTAL_FAILED, MinorResult.SIG_CRYPTO_FAILURE,
                               SVPFactory.createMessageCode("signature_value_invalid", e.getMessage()));
    }
  }

  /**
   * ECDSA values of XML and JSON signatures are the plain concatenation r|s, JCA wants them DER encoded.
   */
  private static byte[] signatureValueForJCA(BaseSignature signature) throws IOException
  {
    byte[] value = signature.getSignatureValue();
    // The name is upper-cased with an English locale so the suffix test does not depend on the
    // default locale. Any algorithm not ending in WITHECDSA is passed through unchanged.
    if (!signature.getSignatureAlgorithm().getJCAName().toUpperCase(Locale.ENGLISH).endsWith("WITHECDSA"))
    {
      return value;
    }
    try
    {
      // A value that already parses as a two-element ASN.1 sequence is taken to be DER and left as
      // is; BouncyCastle throws IllegalArgumentException for input it cannot parse.
      if (ASN1Sequence.getInstance(value).size() == 2)
      {
        return value;
      }
    }
    catch (IllegalArgumentException e)
    {
      // not DER: plain r|s
    }
    // Splits the value into two equal halves. A 64-byte P-256 value gives r from bytes 0 to 31 and
    // s from bytes 32 to 63; with an odd length the second half is one byte longer.
    int half = value.length / 2;
    // BigInteger with signum 1 reads each half as unsigned, so a leading byte of 0x80 or higher
    // still gives a positive INTEGER in the DER sequence.
    return new DERSequence(new ASN1Encodable[] {
      new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(value, 0, half))),
      new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(value, half, value.length))) }).getEncoded();
  }

  private static ValidationResult checkContentParts(BaseSignature signature)
  {
    List<? extends BaseSignedContentPart> parts = signature.getSignedContentParts();
    // A signature without a list of content parts gets no signed-content check; a null result is
    // later skipped during aggregation.
    if (parts == null)
    {
      return null;
    }
    List<ValidationResult> results = new ArrayList<>();
    for (BaseSignedContentPart part : parts)
    {
      // The label in messages is the part's content name, else its document's name, else the empty
      // string.
      String name = part.getContentName() != null ? part.getContentName()
        : part.getDocument() != null && part.getDocument().getName() != null ? part.getDocument().getName() : "";
      // A digest the parser already calculated is preferred; the document is read only when none
      // is present.
      byte[] digest = part.getCalculatedDigest();
      try
      {
        if (digest == null && part.getDocument() != null && part.getDigestAlgorithm() != null)
        {
          digest = digest(part);
        }
      }
      catch (IOException | NoSuchAlgorithmException e)
      {
        // A read error or unknown algorithm is treated like unavailable content, giving
        // INDETERMINATE rather than a hash failure.
        digest = null;
      }
      // Both the calculated and the expected digest are needed for a comparison; if either is
      // missing the part counts as unavailable.
      if (digest == null || part.getDigest() == null)
      {
        results.add(SVPFactory.create(MajorTotalResult.INDETERMINATE, MinorResult.GENERIC,
                                      SVPFactory.createMessageCode("signed_content_not_available", name)));
      }
      else if (!MessageDigest.isEqual(digest, part.getDigest()))
      {
        // A part whose digests match adds no entry, so the list holds only problem entries, and an
        // empty list goes to aggregate when every part matches.
        results.add(SVPFactory.create(MajorTotalResult.TOTAL_FAILED, MinorResult.HASH_FAILURE,
                                      SVPFactory.createMessageCode("signed_content_digest_mismatch", name)));
      }
    }
    return SVPFactory.create(de.drariren.csl.utils.SignalAggregateUtil.aggregate(results));
  }

  /**
   * Streams the part's document through the part's digest algorithm in 8 KiB chunks, using the
   * default JCA provider.
   */
  private static byte[] digest(BaseSignedContentPart part) throws IOException, NoSuchAlgorithmException
  {
    MessageDigest md = MessageDigest.getInstance(part.getDigestAlgorithm().getJCAName());
    try (InputStream in = part.getDocument().getInputStream())
    {
      byte[] buf = new byte[8192];
      for (int n = in.read(buf); n >= 0; n = in.read(buf))
      {
        md.update(buf, 0, n);
      }
    }
    return md.digest();
  }

  private static void checkSigningCertificate(BaseSignature signature, SignatureValidationResult result,
                                              SignatureValidationContext context, Date time)
  {
    X509CertificateImpl cert = signature.getSigningCertificate();
    if (cert == null)
    {
      result.setSigningCertificateCheck(SVPFactory.create(MajorTotalResult.INDETERMINATE, MinorResult.GENERIC,
                                                          "signing_certificate_not_found"));
      return;
    }
    // With no configuration the trust list is empty, so no chain can be anchored and the result is
    // INDETERMINATE.
    List<X509Certificate> trusted = context.getConfiguration() == null ? new ArrayList<>()
      : context.getConfiguration().getTrustedCertificates();
    // Trusted certificates are placed ahead of the attached ones, so findIssuer tries them first
    // when several candidates match.
    List<X509Certificate> pool = new ArrayList<>(trusted);
    for (SignatureValidationDataAttachment<X509Certificate> a : signature.getAttachedCertificates())
    {
      pool.add(a.getValue());
    }
    List<ValidationResult> results = new ArrayList<>();
    PublicKeyCertificateValidationResult first = null;
    PublicKeyCertificateValidationResult last = null;
    // The walk starts at the wrapped JCA certificate of the signing certificate.
    X509Certificate current = (X509Certificate)cert.getWrappedCertificate();
    boolean anchored = false;
    // Each pass adds one node. The walk stops at a trusted certificate, at a certificate with no
    // issuer in the pool, at a self-issued certificate or after 16 nodes. For leaf, intermediate
    // and a trusted root it builds three linked nodes; the root is marked as trust anchor.
    for (int i = 0; current != null && i < MAX_CHAIN_LENGTH; i++)
    {
      PublicKeyCertificateValidationResult node = new PublicKeyCertificateValidationResult();
      // Pool certificates that are not already X509CertificateImpl are wrapped so each node holds
      // the same certificate type.
      node.setCert(current instanceof X509CertificateImpl ? (X509CertificateImpl)current
        : new X509CertificateImpl(current));
      // Every certificate in the chain, including the trust anchor, must be valid at the reference
      // time; each validity result joins the aggregate.
      node.setValidityCheck(checkValidity(current, time));
      results.add(node.getValidityCheck());
      // Nodes are linked from subject to issuer through signingCertificateValidationResult, so the
      // first node heads the chain in the result.
      if (first == null)
      {
        first = node;
      }
      else
      {
        last.setSigningCertificateValidationResult(node);
      }
      last = node;
      // Membership uses X509Certificate.equals, which compares encodings. A signing certificate
      // that is itself trusted gives a one-node chain.
      if (trusted.contains(current))
      {
        node.setTrustAnchor(true);
        anchored = true;
        break;
      }
      // An issuer is returned only after its key has verified the current certificate, which is
      // why the node's signature check is then set to OK.
      X509Certificate issuer = findIssuer(current, pool, trusted);
      if (issuer == null)
      {
        break;
      }
      node.setSignatureCheck(SVPFactory.createResultOk());
      // A certificate that issued itself ends the walk so the loop does not revisit it. If it were
      // trusted, the check above would already have stopped the walk.
      current = issuer.equals(current) ? null : issuer;
    }
    // Reaching no trusted certificate, whether by a missing issuer, a self-signed end or the
    // 16-node cap, adds an INDETERMINATE no-chain entry.
    if (!anchored)
    {
      results.add(SVPFactory.create(MajorTotalResult.INDETERMINATE, MinorResult.NO_CERTIFICATE_CHAIN_FOUND,
                                    "no_trusted_certificate_chain"));
    }
    // Time-stamp signing certificates must also carry the time-stamping extended key usage.
    if (signature instanceof Timestamp)
    {
      results.add(checkTimeStampingUsage((X509Certificate)cert.getWrappedCertificate()));
    }
    // The chain is stored even when it is not anchored, so the report shows how far it got.
    result.setSigningCertificateValidationResult(first);
    result.setSigningCertificateCheck(SVPFactory.create(de.drariren.csl.utils.SignalAggregateUtil.aggregate(results)));
  }

  private static ValidationResult checkValidity(X509Certificate cert, Date time)
  {
    try
    {
      cert.checkValidity(time);
      return SVPFactory.createResultOk();
    }
    catch (CertificateExpiredException | CertificateNotYetValidException e)
    {
      // Both expired and not-yet-valid certificates map to the CERTIFICATE_EXPIRED minor result,
      // with the reference time and subject name as parameters.
      return SVPFactory.create(MajorTotalResult.TOTAL_FAILED, MinorResult.CERTIFICATE_EXPIRED,
                               SVPFactory.createMessageCode("certificate_not_valid_at", time,
                                                            cert.getSubjectX500Principal().getName()));
    }
  }

  private static ValidationResult checkTimeStampingUsage(X509Certificate cert)
  {
    try
    {
      // Matches the id-kp-timeStamping OID string among the certificate's extended key usages.
      List<String> usages = cert.getExtendedKeyUsage();
      if (usages != null && usages.contains(KeyPurposeId.id_kp_timeStamping.getId()))
      {
        return SVPFactory.createResultOk();
      }
    }
    catch (CertificateParsingException e)
    {
      // no readable extended key usage
    }
    // A missing extension, one without time-stamping, or one that cannot be parsed all fail the
    // check.
    return SVPFactory.create(MajorTotalResult.TOTAL_FAILED, MinorResult.GENERIC,
                             SVPFactory.createMessageCode("certificate_not_for_timestamping",
                                                          cert.getSubjectX500Principal().getName()));
  }

  /**
   * @return the certificate of the pool that issued the given one: a CA certificate (basic constraints cA,
   *         or a trusted version 1 certificate, which cannot carry them; and keyCertSign where it has a key
   *         usage) of the issuer's name whose key verifies it
   */
  private static X509Certificate findIssuer(X509Certificate cert, List<X509Certificate> pool,
                                            List<X509Certificate> trusted)
  {
    // Candidates are tried in pool order and the first that passes every test is returned.
    for (X509Certificate candidate : pool)
    {
      boolean[] keyUsage = candidate.getKeyUsage();
      // The candidate's subject must equal the certificate's issuer. getBasicConstraints returns
      // -1 unless cA is set. Key usage bit 5 is keyCertSign, and the length test keeps a short
      // array from being indexed past its end.
      if (candidate.getSubjectX500Principal().equals(cert.getIssuerX500Principal())
          && (candidate.getBasicConstraints() >= 0 || candidate.getVersion() == 1 && trusted.contains(candidate))
          && (keyUsage == null || keyUsage.length > 5 && keyUsage[5]))
      {
        try
        {
          // A candidate whose key does not verify the signature is skipped, so a name match alone
          // never makes an issuer.
          cert.verify(candidate.getPublicKey());
          return candidate;
        }
        catch (GeneralSecurityException e)
        {
          // not this one
        }
      }
    }
    // Null tells the caller that the chain cannot be extended.
    return null;
  }

  /**
   * @return every check result of a signature result (getters giving a ValidationResult, and the totals
   *         of the lists of embedded signature results)
   */
  static List<Object> collectChecks(SignatureValidationResult result)
  {
    // Built for AbstractDocumentPlugin.validateSignature to aggregate; getters that return null
    // add null entries, which the aggregation skips.
    List<Object> checks = new ArrayList<>();
    // getMethods returns the public methods of the runtime class, so getters of subclasses such as
    // XAdES results are included.
    for (Method m : result.getClass().getMethods())
    {
      // Only parameterless getters are read. The total is left out so an earlier total cannot feed
      // back into the new one.
      if (m.getParameterCount() != 0 || !m.getName().startsWith("get") || "getTotalResult".equals(m.getName()))
      {
        continue;
      }
      try
      {
        // Any getter whose declared type is ValidationResult or a subclass counts as a check.
        if (ValidationResult.class.isAssignableFrom(m.getReturnType()))
        {
          checks.add(m.invoke(result));
        }
        else if (List.class.isAssignableFrom(m.getReturnType()))
        {
          // From list getters only SignatureValidationResult elements count, and each adds its
          // total; elements of other types are ignored.
          for (Object o : (List<?>)m.invoke(result))
          {
            if (o instanceof SignatureValidationResult)
            {
              checks.add(((SignatureValidationResult)o).getTotalResult());
            }
          }
        }
      }
      catch (ReflectiveOperationException e)
      {
        // Reflective failures on public getters surface as an unchecked exception instead of
        // leaving a check out silently.
        throw new IllegalStateException(e);
      }
    }
    return checks;
  }
}
