/*
 * Validates the JWS and JAdES header parameters of a signature as one validation criterion. verify
 * runs ten independent checks, each reading only from the signature and yielding an OK result or
 * an INDETERMINATE or TOTAL_FAILED result with a message code. It folds nine of these single
 * results into one aggregate, merges that with the per-reference thumbprint results, and stores
 * the outcome as the JWS headers check of the validation result. The class keeps no per-call
 * fields, only a static logger and a fixed list of reference header names. The crit check runs
 * three helper predicates in a fixed order, and the first one that fails decides its message code.
 */
package de.drariren.csl.jades.criteria;

import de.dalrefen.algorithm_identifier.DigestAlgorithm;
import de.drariren.csl.jades.JAdESCertificateReference;
import de.drariren.csl.jades.JAdESSignature;
import de.drariren.csl.jades.JAdESSignaturePolicyId;
import de.drariren.csl.jades.JAdESSignaturePolicyStore;
import de.drariren.csl.jades.json.EtsiUHeaderParams;
import de.drariren.csl.jades.json.JsonWebSignatureHelper;
import de.drariren.csl.jades.util.DigestUtil;
import de.drariren.csl.svp.SVPFactory;
import de.drariren.csl.uom.jcebase.X509CertificateImpl;
import de.drariren.csl.uom.validate.commons.CertificateReference;
import de.drariren.csl.uom.validate.commons.CumulatedValidationResult;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.uom.validate.commons.MinorResult;
import de.drariren.csl.uom.validate.commons.ResultAggregator;
import de.drariren.csl.utils.SignalAggregateUtil;
import de.drariren.csl.validate.svp.JAdESSignatureValidationResult;
import de.drariren.csl.validate.svp.ValidationResult;
import de.drariren.csl.validation.context.SignatureValidationContext;
import de.drariren.csl.validation.criteria.AbstractValidationCriterion;

import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for checking the JAdES specific headers.
 */
public class JAdESHeadersCheck
    extends AbstractValidationCriterion<JAdESSignature, JAdESSignatureValidationResult, SignatureValidationContext>
{

  /**
   * Used where a failure is swallowed and turned into a result: the kid decoding fallback and the
   * policy hash comparison.
   */
  private static final Logger LOG = LoggerFactory.getLogger(JAdESHeadersCheck.class);

  /**
   * Header names inside the unsigned etsiU parameters whose presence is tested, through
   * containsNot, when an rfsTst or sigRTst parameter appears.
   */
  private static final List<String> REFS_NAMES = Arrays.asList("xRefs", "axRefs", "rRefs", "arRefs");

  /**
   * Checks the jades headers and add the results to result.
   */
  @Override
  public void verify(JAdESSignature signature,
          JAdESSignatureValidationResult result,
          SignatureValidationContext context)
  {
    // Each check returns its own result and none reads another's outcome, so these calls can be
    // reordered without changing what is aggregated.
    ValidationResult contentTypeResult = checkContentTypeHeaders(signature);
    ValidationResult signingCertificateResult = checkSigningCertificateHeaders(signature);
    ValidationResult sha1ThumbprintResult = checkSha1CertificateThumbprintHeader(signature);
    ValidationResult claimedSigningTimeResult = checkClaimedSigningTimeHeaders(signature);
    ValidationResult keyIdResult = checkKeyIdHeaders(signature);
    ValidationResult critResult = checkCritHeader(signature);
    ValidationResult sigPIdResult = checkSigPIdHeader(signature);
    ValidationResult rfsTstResult = checkRfsTstHeader(signature);
    ValidationResult sigRTstResult = checkSigRTstHeader(signature);
    CumulatedValidationResult certificateThumbprintResults = checkCertificateThumbprintHeaders(signature);
    // The nine single results are first aggregated into one cumulated result. That result is then
    // combined with the already cumulated per-reference thumbprint results, so each certificate
    // reference keeps its own entry.
    CumulatedValidationResult jwsHeadersCheck = SignalAggregateUtil.aggregateCumulated(true,
                                                                                       SignalAggregateUtil.aggregate(contentTypeResult,
                                                                                                                     signingCertificateResult,
                                                                                                                     sha1ThumbprintResult,
                                                                                                                     claimedSigningTimeResult,
                                                                                                                     keyIdResult,
                                                                                                                     critResult,
                                                                                                                     sigPIdResult,
                                                                                                                     rfsTstResult,
                                                                                                                     sigRTstResult),
                                                                                       certificateThumbprintResults);

    // The cumulated outcome is converted by SVPFactory before it is stored, and it replaces
    // whatever JWS headers check the result held before.
    result.setJWSHeadersCheck(SVPFactory.create(jwsHeadersCheck));
  }

  /**
   * Check that there isn't a "Content Type" Header parameter together with a detached contents Header parameter
   * 
   * @param signature signature to be checked
   * @return the result of the check
   */
  private ValidationResult checkContentTypeHeaders(JAdESSignature signature)
  {
    String jwsContentTypeHeader = signature.getJwsContentTypeHeader();
    boolean noContentType = jwsContentTypeHeader == null;

    Map<String, Object> jwsDetachedContentsHeader = signature.getJwsDetachedContentsHeader();
    boolean noDetachedContentsHeader = jwsDetachedContentsHeader == null;

    // Either header alone is accepted; only both present together gives INDETERMINATE. For
    // example, a cty value alongside a detached-contents map fails, while a cty with no
    // detached-contents map passes.
    if (noContentType || noDetachedContentsHeader)
    {
      return SVPFactory.createResultOk();
    }
    return SVPFactory.create(MajorTotalResult.INDETERMINATE, "jades_header_info_content_type");
  }

  /**
   * Check if there is a "Key Id" Header parameter
   * 
   * @param signature signature to be checked
   * @return the result of the check
   */
  private ValidationResult checkKeyIdHeaders(JAdESSignature signature)
  {
    // Without a kid in the protected headers the check passes at once; the comparison applies only
    // when kid is present.
    if (signature.getJwsProtectedHeaders().containsKey("kid"))
    {
      byte[] sigCertIssuerSerial = DigestUtil.getIssuerSerialBytes(signature.getSigningCertificate());
      if (sigCertIssuerSerial == null)
      {
        // An issuer-serial that cannot be computed is replaced by an empty array, so the byte
        // comparison below works on arrays rather than null.
        sigCertIssuerSerial = new byte[0];
      }
      // Stays empty when both decodings fail, and that empty array is what gets compared with the
      // issuer-serial bytes.
      byte[] kidContentDecoded = new byte[0];
      String kidContent = signature.getJwsProtectedHeaders().get("kid").toString();
      try
      {
        // The URL-safe alphabet is tried first. A value containing '+' or '/' makes the URL
        // decoder throw, and the standard decoder is then tried as a fallback.
        kidContentDecoded = Base64.getUrlDecoder().decode(kidContent);
      }
      catch (IllegalArgumentException e)
      {
        try
        {
          kidContentDecoded = Base64.getDecoder().decode(kidContent);
        }
        catch (IllegalArgumentException b64normalDecodingEx)
        {
          // Both exceptions are logged, but the check does not abort; it continues with the empty
          // decoded array.
          LOG.error("Failed to decode Key Id Header value using base64url decoding algorithm.", e);
          LOG.error("Failed to decode Key Id Header value using standard base64 decoding algorithm.", b64normalDecodingEx);
        }
      }
      // Exact byte-for-byte equality between the decoded kid and the issuer-serial bytes from
      // DigestUtil is required; any difference gives INDETERMINATE.
      if (!org.bouncycastle.util.Arrays.areEqual(sigCertIssuerSerial, kidContentDecoded))
      {
        return SVPFactory.create(MajorTotalResult.INDETERMINATE, "jades_header_info_key_id");
      }
    }
    return SVPFactory.createResultOk();
  }

  /**
   * Checks if there is a "SHA1 Certificate Thumbprint" Header parameter
   * 
   * @param signature signature to be checked
   * @return the check result
   */
  private ValidationResult checkSha1CertificateThumbprintHeader(JAdESSignature signature)
  {
    String jwsSha1ThumbprintHeader = signature.getJwsSha1ThumbprintHeader();
    // Any value in the SHA-1 thumbprint header gives INDETERMINATE; its content is never
    // inspected.
    if (jwsSha1ThumbprintHeader == null)
    {
      return SVPFactory.createResultOk();
    }
    return SVPFactory.create(MajorTotalResult.INDETERMINATE, "jades_header_signing_certificate_thumbprint_sha_1");
  }

  /**
   * Produces one result per JAdES certificate reference, checking the algorithm, the algorithm and
   * header pairing, and the digest against the signing certificate.
   */
  private CumulatedValidationResult checkCertificateThumbprintHeaders(JAdESSignature signature)
  {
    List<CertificateReference> sigCertRefs = signature.getSigningCertificateReferences();
    if (sigCertRefs == null || sigCertRefs.isEmpty())
    {
      // With no references at all, a single OK result is wrapped so that the caller always
      // receives a cumulated result.
      return SignalAggregateUtil.aggregate(Collections.singletonList(SVPFactory.createResultOk()));
    }

    List<ValidationResult> results = new ArrayList<>();
    X509CertificateImpl signingCertificate = signature.getSigningCertificate();
    for (CertificateReference certRef : sigCertRefs)
    {
      // References that are not JAdES references are skipped and add no entry to the results.
      if (!(certRef instanceof JAdESCertificateReference))
      {
        continue;
      }

      JAdESCertificateReference jadesCertRef = (JAdESCertificateReference)certRef;
      DigestAlgorithm digestAlgorithm = jadesCertRef.getDigestAlgorithm();
      // A null algorithm marks a digest algorithm that could not be recognised; the raw name, or
      // "unknown" if it is null or empty, goes into the message.
      if (digestAlgorithm == null)
      {
        String unknownAlgoName = jadesCertRef.getUnknownAlgoName();
        if (unknownAlgoName == null || unknownAlgoName.isEmpty())
        {
          unknownAlgoName = "unknown";
        }
        results.add(SVPFactory.create(MajorTotalResult.INDETERMINATE,
                                      MinorResult.FORMAT_FAILURE,
                                      SVPFactory.createMessageCode("jades_header_info_unknown_algo", unknownAlgoName)));
        continue;
      }

      String headerParamSource = jadesCertRef.getHeaderParamSource();
      // Rejected only when both conditions hold, so SHA-256 from any other header source still
      // goes on to the digest comparison.
      if ("SHA-256".equals(digestAlgorithm.getJCAName()) && "x5t#o".equals(headerParamSource))
      {
        // SHA-256 is not allowed for "x5t#o"
        results.add(SVPFactory.create(MajorTotalResult.INDETERMINATE, "jades_header_info_cert_digest_forbidden_algo"));
        continue;
      }

      // The reference itself decides whether it matches the signing certificate; on a mismatch the
      // header source name is reported so the failing header can be told apart.
      boolean hashesMatch = certRef.isReferenced(signingCertificate);
      if (hashesMatch)
      {
        results.add(SVPFactory.createResultOk());
      }
      else
      {
        results.add(SVPFactory.create(MajorTotalResult.INDETERMINATE,
                                      MinorResult.FORMAT_FAILURE,
                                      SVPFactory.createMessageCode("jades_header_info_cert_digest_wrong",
                                                                   headerParamSource)));
      }
    }
    return SignalAggregateUtil.aggregate(results);
  }

  /**
   * Checks if there is any of those Header parameter "x5t#S256", "x5c", "sigX5ts", "x5t#o"
   *
   * @param signature signature to be checked
   * @return the result of the check
   */
  private ValidationResult checkSigningCertificateHeaders(JAdESSignature signature)
  {
    // At least one of the four certificate-identifying headers must be in the protected header;
    // only when all four are missing is the result INDETERMINATE.
    if (!signature.getJwsProtectedHeaders().containsKey("x5t#S256")
        && !signature.getJwsProtectedHeaders().containsKey("x5c")
        && !signature.getJwsProtectedHeaders().containsKey("sigX5ts")
        && !signature.getJwsProtectedHeaders().containsKey("x5t#o"))
    {
      return SVPFactory.create(MajorTotalResult.INDETERMINATE, "jades_header_info_signing_certificate");
    }
    return SVPFactory.createResultOk();
  }

  /**
   * Checks if all critical headers are known and declared in protected header.
   * 
   * @param signature signature to be checked
   * @return check result
   */
  private ValidationResult checkCritHeader(JAdESSignature signature)
  {
    // The unknown-name check gets its own message code, while both later failures share one code,
    // so the message alone does not show which of the two failed.
    if (!areAllCriticalHeadersKnown(signature))
    {
      return SVPFactory.create(MajorTotalResult.INDETERMINATE, "jades_header_info_crit_header_unknown");
    }
    if (!isCritHeaderValueSubsetOfProtectedHeaders(signature))
    {
      return SVPFactory.create(MajorTotalResult.INDETERMINATE, "jades_header_info_crit_header");
    }
    if (!areAllCriticalHeadersDeclaredCorrectly(signature))
    {
      return SVPFactory.create(MajorTotalResult.INDETERMINATE, "jades_header_info_crit_header");
    }
    return SVPFactory.createResultOk();
  }

  /**
   * Check if there is a "claimed signing time" Header parameter
   * 
   * @param signature signature to be checked
   * @return the result of the check
   */
  private ValidationResult checkClaimedSigningTimeHeaders(JAdESSignature signature)
  {
    // A missing signing time is itself INDETERMINATE, unlike most other absent headers here, which
    // pass.
    if (signature.getJwsSigningTimeHeader() == null)
    {
      return SVPFactory.create(MajorTotalResult.INDETERMINATE, "jades_header_info_signing_time_missing");
    }
    // Check format "yyyy-MM-dd'T'hh:mm:ssX"
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ssX");
    // Only a ParseException is caught and turned into the format result; a successful parse
    // discards the parsed value.
    try
    {
      dateFormat.parse(signature.getJwsSigningTimeHeader());
    }
    catch (ParseException e)
    {
      return SVPFactory.create(MajorTotalResult.INDETERMINATE, "jades_header_info_signing_time_format");
    }
    return SVPFactory.createResultOk();
  }

  /**
   * Checks signature policy id header
   *
   * @param signature signature to be checked
   * @return result
   */
  private ValidationResult checkSigPIdHeader(JAdESSignature signature)
  {
    // No policy id means there is nothing to verify, so the check passes.
    JAdESSignaturePolicyId signaturePolicyId = signature.getSignaturePolicyId();
    if (signaturePolicyId == null)
    {
      return SVPFactory.createResultOk();
    }
    String jwsAlgo = signaturePolicyId.getSignaturePolicyDigestAlgorithm();
    byte[] digVal = signaturePolicyId.getSignaturePolicyDigestValue();
    // Without both a digest algorithm and a digest value there is nothing to compare, so the check
    // passes without touching the policy store.
    if (jwsAlgo == null || digVal == null)
    {
      return SVPFactory.createResultOk();
    }

    // The policy store supplies the bytes to hash; without it, or without bytes in it, the result
    // is INDETERMINATE rather than a failure.
    JAdESSignaturePolicyStore signaturePolicyStore = signature.getSignaturePolicyStore();
    if (signaturePolicyStore == null)
    {
      return SVPFactory.create(MajorTotalResult.INDETERMINATE, "jades_header_info_sigpid_policy_store_missing");
    }

    byte[] policy = signaturePolicyStore.getSignaturePolicyBytes();
    if (policy == null)
    {
      return SVPFactory.create(MajorTotalResult.INDETERMINATE, "jades_header_info_sigpid_policy_store_empty");
    }

    // Translates the JWS algorithm name into a JCA name. An unmapped name is TOTAL_FAILED here,
    // whereas an unknown thumbprint algorithm is only INDETERMINATE.
    String algorithm = JsonWebSignatureHelper.mapJWSAlgoToJCA(jwsAlgo);
    if (algorithm == null)
    {
      return SVPFactory.create(MajorTotalResult.TOTAL_FAILED,
                               MinorResult.FORMAT_FAILURE,
                               SVPFactory.createMessageCode("jades_header_info_unknown_algo", jwsAlgo));
    }

    // The stored policy bytes are hashed with the mapped algorithm and compared with the declared
    // digest; a hashing error also ends up here as a mismatch.
    if (!doHashesMatch(digVal, algorithm, policy))
    {
      return SVPFactory.create(MajorTotalResult.TOTAL_FAILED, "jades_header_info_sigpid_hash_mismatch");
    }

    return SVPFactory.createResultOk();
  }

  private ValidationResult checkRfsTstHeader(JAdESSignature signature)
  {
    return checkRefsPresence(signature, "rfsTst");
  }

  private ValidationResult checkSigRTstHeader(JAdESSignature signature)
  {
    return checkRefsPresence(signature, "sigRTst");
  }

  /**
   * Shared by the rfsTst and sigRTst checks, which differ only in the header name passed in.
   */
  private ValidationResult checkRefsPresence(JAdESSignature signature, String headerName)
  {
    EtsiUHeaderParams etsiUHeaderParams = signature.getEtsiUHeaderParams();
    // A signature without unsigned etsiU parameters passes both checks.
    if (etsiUHeaderParams == null || etsiUHeaderParams.isEmpty())
    {
      return SVPFactory.createResultOk();
    }
    // INDETERMINATE only when the named header is present and containsNot reports the reference
    // names as absent; the header name is put into the message.
    if (etsiUHeaderParams.contains(headerName) && etsiUHeaderParams.containsNot(REFS_NAMES))
    {
      return SVPFactory.create(MajorTotalResult.INDETERMINATE,
                               MinorResult.FORMAT_FAILURE,
                               SVPFactory.createMessageCode("jades_header_info_reftst_content_missing", headerName));
    }
    return SVPFactory.createResultOk();
  }

  /**
   * The digest is requested from the "BC" provider. Any exception, such as an unknown algorithm or
   * an unregistered provider, is logged and yields false, which the caller reports as a hash
   * mismatch.
   */
  private boolean doHashesMatch(byte[] compareTo, String hashAlgo, byte[] toBeHashed)
  {
    try
    {
      MessageDigest md = MessageDigest.getInstance(hashAlgo, "BC");
      // isEqual compares both the length and the content, so a declared digest of the wrong length
      // never matches.
      return MessageDigest.isEqual(compareTo, md.digest(toBeHashed));
    }
    catch (Exception e)
    {
      LOG.error("Cannot compare hashes", e);
    }
    return false;
  }

  /**
   * Checks that all critical headers are known
   * 
   * @param signature signature to be checked
   * @return true if all critical headers are known, false - otherwise
   */
  private boolean areAllCriticalHeadersKnown(JAdESSignature signature)
  {
    List<String> jwsCritHeader = signature.getJwsCritHeader();
    // With no crit list, no name can be unknown.
    if (jwsCritHeader == null)
    {
      return true;
    }
    for (String crit : jwsCritHeader)
    {
      // Every listed name must be accepted by isCrit; the first name that is rejected ends the
      // loop with false.
      if (!JsonWebSignatureHelper.isCrit(crit))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Checks that every protected header which has to be critical is listed in the critical header.
   * 
   * @param signature signature to be checked
   * @return true if all such headers are listed as critical, false - otherwise
   */
  private boolean areAllCriticalHeadersDeclaredCorrectly(JAdESSignature signature)
  {
    List<String> jwsCritHeader = signature.getJwsCritHeader();
    // Checks the reverse direction: any protected header name that isCrit accepts must also appear
    // in the crit list. A null crit list fails as soon as one such header exists.
    Set<String> headers = signature.getJwsProtectedHeaders().keySet();
    for (String headerParam : headers)
    {
      if (JsonWebSignatureHelper.isCrit(headerParam)
          && (jwsCritHeader == null || !jwsCritHeader.contains(headerParam)))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Checks that critical headers are in protected header set.
   *
   * @param signature signature to be checked
   * @return true if critical headers are in protected header set, false - otherwise
   */
  private boolean isCritHeaderValueSubsetOfProtectedHeaders(JAdESSignature signature)
  {
    List<String> jwsCritHeader = signature.getJwsCritHeader();
    Set<String> headers = signature.getJwsProtectedHeaders().keySet();
    // Each crit name must be a key of the protected header; a null crit list passes. For example,
    // a crit list of ["x5t#o"] with protected keys {"x5c"} returns false.
    return jwsCritHeader == null || headers.containsAll(jwsCritHeader);
  }

}
