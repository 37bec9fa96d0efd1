/*
 * Models a JWS in JSON serialization, with Jackson field bindings. Payload, protected header and
 * signature are base64url strings, the unprotected header is a map, and a list holds nested
 * signatures for the general form. The class also defines the header and member names used across
 * the JAdES code, from the RFC 7515 ones to the members of the etsiU unsigned header. Decoding
 * helpers turn the protected header into a map and the signature into bytes. getSignatureInput
 * builds the bytes that a JWS signature covers.
 */
package de.drariren.csl.jades.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

public class JsonWebSignature
{

  //JWS RFC7515
  public static final String JADES_HEADER_PARAMETER_NAME_SIGNATURE_ALGORITHM = "alg";
  public static final String JADES_HEADER_PARAMETER_NAME_KEY_ID = "kid";
  public static final String JADES_HEADER_PARAMETER_NAME_CERTIFICATE_CHAIN_URL = "x5u";
  public static final String JADES_HEADER_PARAMETER_NAME_CERTIFICATE_CHAIN = "x5c";
  public static final String JADES_HEADER_PARAMETER_NAME_SHA1_X509_DIGEST = "x5t";
  public static final String JADES_HEADER_PARAMETER_NAME_SHA256_X509_DIGEST = "x5t#S256";
  public static final String JADES_HEADER_PARAMETER_NAME_CONTENT_TYPE = "cty";
  public static final String JADES_HEADER_PARAMETER_NAME_CRIT = "crit";

  //JAdES header parameters
  public static final String JADES_HEADER_PARAMETER_NAME_BASE64 = "b64";
  public static final String JADES_HEADER_PARAMETER_NAME_DETACHED_CONTENT = "sigD";
  public static final String JADES_HEADER_PARAMETER_NAME_SIGNING_TIME = "sigT";
  public static final String JADES_HEADER_PARAMETER_NAME_SIGNATURE_PRODUCTION_PLACE = "sigPl";
  public static final String JADES_HEADER_PARAMETER_NAME_SIGNER_ATTRIBUTES = "srAts";
  public static final String JADES_HEADER_PARAMETER_NAME_OTHER_X509_DIGESTS = "sigX5ts";
  public static final String JADES_HEADER_PARAMETER_NAME_OTHER_X509_DIGEST = "x5t#o";
  public static final String JADES_HEADER_PARAMETER_NAME_COMMITMENT_TYPE_INDICATION = "srCms";
  public static final String JADES_HEADER_PARAMETER_NAME_CONTENT_TIMESTAMPS = "adoTst";

  //JAdES signature policy identifier
  public static final String JADES_HEADER_PARAMETER_NAME_SIGPID = "sigPId";

  //JAdES unsigned header etsiU and its members
  public static final String JADES_ETSI_U_HEADER_PARAMETER_NAME = "etsiU";
  public static final String JADES_ETSI_U_MEMBER_CERTIFICATE_VALUES = "xVals";
  public static final String JADES_ETSI_U_MEMBER_CERTIFICATE_REFERENCES = "xRefs";
  public static final String JADES_ETSI_U_MEMBER_REVOCATION_VALUES = "rVals";
  public static final String JADES_ETSI_U_MEMBER_REVOCATION_REFERENCES = "rRefs";
  public static final String JADES_ETSI_U_MEMBER_ATTR_REVOCATION_VALUES = "arVals";
  public static final String JADES_ETSI_U_MEMBER_ATTR_REVOCATION_REFERENCES = "arRefs";
  public static final String JADES_ETSI_U_MEMBER_ATTR_CERTIFICATE_REFERENCES = "axRefs";
  public static final String JADES_ETSI_U_MEMBER_ATTR_CERTIFICATE_VALUES = "axVals";
  public static final String JADES_ETSI_U_MEMBER_SIGNATURE_TIMESTAMP_TOKEN = "sigTst";
  public static final String JADES_ETSI_U_MEMBER_REFERENCES_TIMESTAMPS = "rfsTst";
  public static final String JADES_ETSI_U_MEMBER_ARCHIVE_TIMESTAMP_TOKEN = "arcTst";
  public static final String JADES_ETSI_U_MEMBER_COUNTER_SIGNATURE = "cSig";
  public static final String JADES_ETSI_U_MEMBER_SIG_VAL_SIGTST_AND_REFERENCES_TIMESTAMPS = "sigRTst";
  public static final String JADES_ETSI_U_MEMBER_SIGNATURE_POLICY_STORE = "sigPSt";
  public static final String JADES_ETSI_U_MEMBER_TSTVD = "tstVD";

  public static final String JADES_MEMBER_NAME_DIG_ALG = "digAlg";
  public static final String JADES_MEMBER_NAME_DIG_VAL = "digVal";
  public static final String JADES_MEMBER_NAME_X509_CERTIFICATE = "x509Cert";
  public static final String JADES_MEMBER_NAME_VALUE = "val";
  public static final String JADES_MEMBER_NAME_REVOCATION_CRL_VALUES = "crlVals";
  public static final String JADES_MEMBER_NAME_REVOCATION_OCSP_VALUES = "ocspVals";
  public static final String JADES_MEMBER_NAME_REVOCATION_CRL_REFERENCES = "crlRefs";
  public static final String JADES_MEMBER_NAME_REVOCATION_OCSP_REFERENCE_ID = "ocspId";
  public static final String JADES_MEMBER_NAME_REVOCATION_OCSP_REFERENCE_PRODUCEDAT = "producedAt";
  public static final String JADES_MEMBER_NAME_REVOCATION_OCSP_REFERENCE_RESPONDERID = "responderId";
  public static final String JADES_MEMBER_NAME_REVOCATION_OCSP_REFERENCE_RESPONDERID_BYNAME = "byName";
  public static final String JADES_MEMBER_NAME_REVOCATION_OCSP_REFERENCE_RESPONDERID_BYKEY = "byKey";
  public static final String JADES_MEMBER_NAME_REVOCATION_OCSP_REFERENCES = "ocspRefs";
  public static final String JADES_MEMBER_NAME_REVOCATION_OTHER_VALUES = "otherVals";
  public static final String JADES_MEMBER_NAME_TIMESTAMP_TOKENS = "tstTokens";

  @JsonProperty("payload")
  private String payload;

  /**
   * Kept in its encoded form because the signature input is built from this exact text.
   */
  @JsonProperty("protected")
  private String protectedHeaders;

  @JsonProperty("signature")
  private String signature;

  /**
   * Unprotected header, which RFC 7515 leaves outside the signature; parsed as a plain JSON
   * object.
   */
  @JsonProperty("header")
  private Map<String, Object> header;

  /**
   * Used in the general JSON serialization, where each entry carries its own protected header,
   * header and signature while the payload stays at the top level.
   */
  @JsonProperty("signatures")
  private List<JsonWebSignature> signatures;

  /**
   * Base64Url encoded payload
   * 
   * @return the payload
   */
  public String getPayload()
  {
    return payload;
  }

  /**
   * Base64Url encoded payload
   * 
   * @param payload the payload
   */
  public void setPayload(String payload)
  {
    this.payload = payload;
  }

  public String getProtectedHeaders()
  {
    return protectedHeaders;
  }

  public void setProtectedHeaders(String protectedHeaders)
  {
    this.protectedHeaders = protectedHeaders;
  }

  public String getSignature()
  {
    return signature;
  }

  public void setSignature(String signature)
  {
    this.signature = signature;
  }

  public Map<String, Object> getHeader()
  {
    return header;
  }

  public void setHeader(Map<String, Object> header)
  {
    this.header = header;
  }

  public List<JsonWebSignature> getSignatures()
  {
    return signatures;
  }

  public void setSignatures(List<JsonWebSignature> signatures)
  {
    this.signatures = signatures;
  }

  /**
   * If the JSON does not parse, parseJsonAsMap returns null. Invalid base64url makes the decoder
   * throw IllegalArgumentException instead.
   */
  public Map<String, Object> getDecodedProtectedHeader()
  {
    if (protectedHeaders == null)
    {
      return null;
    }
    return JsonWebSignatureHelper.parseJsonAsMap(Base64.getUrlDecoder().decode(protectedHeaders));
  }

  /**
   * A missing signature gives an empty array rather than null, so callers can test its length.
   */
  public byte[] getDecodedSignatureValue()
  {
    if (signature == null)
    {
      return new byte[0];
    }
    return Base64.getUrlDecoder().decode(signature);
  }

  /**
   * Joins the two encoded strings with a dot and takes the ASCII bytes, as RFC 7515 defines the
   * signing input. For example, "eyJ" and "e30" give the 7 bytes of "eyJ.e30".
   */
  public static byte[] getSignatureInput(String protectedHeaders, String payload)
  {
    return (protectedHeaders + "." + payload).getBytes(StandardCharsets.US_ASCII);
  }
}
