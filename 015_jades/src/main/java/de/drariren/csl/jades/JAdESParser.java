/*
 * Turns serialized JAdES text into a JAdESDocument: the whole signature stream is read as UTF-8,
 * then compact, flattened JSON and general JSON serialization are tried in that order, each only
 * while no signature has been found. Each signature found goes through createJAdESSignature, which
 * stores headers, payload, signature value and signing input, digests the signing input, resolves
 * the algorithm, then parses the unprotected etsiU parameters, archive timestamps first, and
 * finally the protected header parameters. Archive timestamp tokens are decoded, parsed with
 * TSPParser and given their timestamped content from ArchiveTimestampMessageImprintHelper.
 */
package de.drariren.csl.jades;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.dalrefen.algorithm_identifier.AlgorithmService;
import de.dalrefen.ci.BSource;
import de.dalrefen.ci.Run;
import de.dalrefen.ci.asn1.ParseException;
import de.drariren.csl.jades.headerparams.CertificateChainParser;
import de.drariren.csl.jades.headerparams.CertificateChainURLParser;
import de.drariren.csl.jades.headerparams.ClaimedSigningTimeParser;
import de.drariren.csl.jades.headerparams.CommitmentTypeIndicationParser;
import de.drariren.csl.jades.headerparams.ContentTimestampParser;
import de.drariren.csl.jades.headerparams.CounterSignatureParser;
import de.drariren.csl.jades.headerparams.RefsTimestampParser;
import de.drariren.csl.jades.headerparams.SigValSigTstAndRefsTimestampParser;
import de.drariren.csl.jades.headerparams.SignaturePolicyIdParser;
import de.drariren.csl.jades.headerparams.SignaturePolicyStoreParser;
import de.drariren.csl.jades.headerparams.SignatureProductionPlaceParser;
import de.drariren.csl.jades.headerparams.SignatureTimestampParser;
import de.drariren.csl.jades.headerparams.SignerAttributesParser;
import de.drariren.csl.jades.headerparams.TimestampValidationDataParser;
import de.drariren.csl.jades.headerparams.X509CertificateAnyDigestListParser;
import de.drariren.csl.jades.headerparams.X509CertificateNonSHA256DigestParser;
import de.drariren.csl.jades.headerparams.X509CertificateSHA256DigestParser;
import de.drariren.csl.jades.headerparams.lta.CertificateRefsParser;
import de.drariren.csl.jades.headerparams.lta.CertificatesParser;
import de.drariren.csl.jades.headerparams.lta.RevocationRefsParser;
import de.drariren.csl.jades.headerparams.lta.RevocationValuesParser;
import de.drariren.csl.jades.json.EtsiUConformityException;
import de.drariren.csl.jades.json.EtsiUHeaderParamElement;
import de.drariren.csl.jades.json.EtsiUHeaderParams;
import de.drariren.csl.jades.json.JsonWebSignature;
import de.drariren.csl.jades.json.JsonWebSignatureHelper;
import de.drariren.csl.jades.util.Base64Util;
import de.drariren.csl.jades.util.JAdESLongTermValidationDataUtil;
import de.drariren.csl.uom.CoreException;
import de.drariren.csl.uom.SignedData;
import de.drariren.csl.uom.core.AlgorithmServiceFacade;
import de.drariren.csl.uom.docs.ByteArrayDocument;
import de.drariren.csl.uom.impl.ByteArrayStreamProvider;
import de.drariren.csl.utils.AbstractDocumentParser;
import de.drariren.csl.validate.svp.ObjectFactory;
import de.drariren.csl.validation.tsp.ArchiveTimestamp;
import de.drariren.csl.validation.tsp.TSPParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads resources from serialized JAdES signatures into a
 * {@link ObjectToValidate} data structure and isolates signatures.
 */
public class JAdESParser extends AbstractDocumentParser<JAdESDocument>
{

  private static final Logger LOG = LoggerFactory.getLogger(JAdESParser.class);

  // Using SHA-3 512 for message digest
  private static final String MESSAGE_DIGEST_ALGO_NAME = "SHA3-512";

  /**
   * Returns null when none of the three serializations yields a signature, while an exception
   * raised while building a signature propagates instead of falling through to the next format.
   */
  @Override
  public JAdESDocument loadDocument(SignedData sda) throws IOException, GeneralSecurityException, CoreException,
    EtsiUConformityException
  {
    String json = parseSignedData(sda);
    return parseJAdESSignature(sda.getSignature().getName(), json);
  }

  private JAdESDocument parseJAdESSignature(String name, String json) throws IOException, GeneralSecurityException,
    CoreException, EtsiUConformityException
  {
    List<JAdESSignature> signatures = new ArrayList<>();

    // Compact is tried first; getTokenParts rejects any text starting with a brace, so JSON input
    // moves on to the next attempt with nothing added.
    parseCompactSerialization(signatures, json);

    if (signatures.isEmpty())
    {
      // Only reached with an empty list, so a signature found by one format is never added again
      // by another.
      parseJSONFlattenSerialization(signatures, json);
    }

    if (signatures.isEmpty())
    {
      parseJSONSerialization(signatures, json);
    }

    if (signatures.isEmpty())
    {
      // The caller gets null rather than an empty document.
      return null;
    }

    JAdESDocument jAdESDocument = new JAdESDocument();
    jAdESDocument.setName(name);
    jAdESDocument.setSignatures(signatures);
    return jAdESDocument;
  }

  private void parseJSONFlattenSerialization(List<JAdESSignature> signatures, String jws) throws IOException,
    GeneralSecurityException, CoreException, EtsiUConformityException
  {
    // {"payload": ..., "protected": ..., "header": {...}, "signature": ...}
    JsonWebSignature signature = JsonWebSignatureHelper.fromJSON(jws, JsonWebSignature.class);
    // A flattened JSON is accepted only with both a payload and a signature value; otherwise
    // nothing is added and the general form is tried.
    if (signature.getPayload() != null && signature.getSignature() != null)
    {
      byte[] jwsSignedContent = JsonWebSignature.getSignatureInput(signature.getProtectedHeaders(),
        signature.getPayload());
      // Unlike the compact form, the unprotected header map is passed on, so etsiU parameters can
      // be found.
      JAdESSignature jAdESSignature = createJAdESSignature(signature, signature.getSignature(),
        signature.getDecodedProtectedHeader(), signature.getDecodedSignatureValue(), jwsSignedContent,
        signature.getHeader());
      signatures.add(jAdESSignature);
    }
  }

  private void parseJSONSerialization(List<JAdESSignature> signatures, String jws) throws IOException,
    GeneralSecurityException, CoreException, EtsiUConformityException
  {
    // {"payload": ..., "signatures": [{"protected": ..., "header": {...}, "signature": ...}, {...}]}
    JsonWebSignature signature = JsonWebSignatureHelper.fromJSON(jws, JsonWebSignature.class);
    if (signature.getPayload() != null && signature.getSignatures() != null)
    {
      for (JsonWebSignature s : signature.getSignatures())
      {
        // Each entry has its own protected header but shares the top-level payload, so each
        // signing input differs only in its header part.
        byte[] jwsSignedContent = JsonWebSignature.getSignatureInput(s.getProtectedHeaders(), signature.getPayload());
        // Entries carry no payload of their own, and both createJAdESSignature and the archive
        // timestamp imprint read the payload from the entry, so it is copied in first.
        s.setPayload(signature.getPayload());
        signatures.add(createJAdESSignature(s, s.getSignature(), s.getDecodedProtectedHeader(),
          s.getDecodedSignatureValue(), jwsSignedContent, s.getHeader()));
      }
    }
  }

  private void parseCompactSerialization(List<JAdESSignature> signatures, String jws) throws IOException,
    GeneralSecurityException, CoreException, EtsiUConformityException
  {
    // Compact Serialization Format - JWS Compact Serialization
    // BASE64URL(UTF8(JWS Protected Header)) || ’.’ || BASE64URL(JWS Payload) || ’.’ || BASE64URL(JWS Signature)
    String[] parts = getTokenParts(jws);

    if (parts == null)
    {
      // no compact JWS given, which is fine
      return;
    }

    // Parts are trimmed so whitespace around the token, such as a trailing newline in the file,
    // does not end up in the header, payload or signature.
    JsonWebSignature signature = new JsonWebSignature();
    signature.setProtectedHeaders(parts[0].trim());
    signature.setPayload(parts[1].trim());
    signature.setSignature(parts[2].trim());

    byte[] jwsSignedContent = JsonWebSignature.getSignatureInput(signature.getProtectedHeaders(),
      signature.getPayload());
    // Compact serialization has no unprotected header, so null is passed as the unprotected header
    // map.
    JAdESSignature jAdESSignature = createJAdESSignature(signature, signature.getSignature(),
      signature.getDecodedProtectedHeader(), signature.getDecodedSignatureValue(), jwsSignedContent, null);
    signatures.add(jAdESSignature);
  }

  private JAdESSignature createJAdESSignature(JsonWebSignature jsonWebSignature,
                                              String signatureValue,
                                              Map<String, Object> jwsProtectedHeaders,
                                              byte[] jwsSignatureValue,
                                              byte[] jwsSignedContent,
                                              Map<String, Object> jwsUnprotectedHeaders)
    throws IOException, GeneralSecurityException, CoreException, EtsiUConformityException
  {
    JAdESSignature signature = new JAdESSignature();
    signature.setJwsProtectedHeaders(jwsProtectedHeaders);
    // The unprotected headers are set before the etsiU parameters are parsed from this same
    // signature two lines below.
    signature.setJwsUnprotectedHeaders(jwsUnprotectedHeaders);
    signature.setJwsPayload(jsonWebSignature.getPayload().getBytes(StandardCharsets.UTF_8));
    signature.setSignatureValue(jwsSignatureValue);
    signature.setSignedContent(new ByteArrayDocument(jwsSignedContent));
    signature.setEtsiUHeaderParams(JsonWebSignatureHelper.parseEtsiUHeader(signature));

    // The signing input is digested and the algorithm resolved before the headers are parsed; the
    // unsigned header is processed before the protected one.
    setMessageDigest(signature, jwsSignedContent);
    processSignatureAlgorithm(signature);
    processUnsignedHeader(signature, jsonWebSignature);
    processProtectedHeader(signature);

    // Pretty print signature JSON
    if (LOG.isDebugEnabled())
    {
      ObjectMapper mapper = new ObjectMapper();
      Map<String, Object> jws = new HashMap<>();
      jws.put("protected", signature.getJwsProtectedHeaders());
      jws.put("signature", signatureValue);
      // The payload is a byte array here, which Jackson writes as a Base64 string in the log
      // output.
      jws.put("payload", signature.getJwsPayload());
      if (signature.getJwsUnprotectedHeaders() != null)
      {
        // The etsiU entries are parsed again for the log, in place of the raw unprotected header
        // map.
        jws.put("header", JsonWebSignatureHelper.parseEtsiUHeader(signature));
      }
      LOG.debug("{}{}", System.lineSeparator(), mapper.writerWithDefaultPrettyPrinter().writeValueAsString(jws));
    }

    return signature;
  }

  private void setMessageDigest(JAdESSignature signature, byte[] jwsSignedContent)
  {
    try
    {
      // SHA3-512 yields a 64-byte digest, taken over the signing input rather than the payload
      // alone.
      signature.setMessageDigestValue(MessageDigest.getInstance(MESSAGE_DIGEST_ALGO_NAME).digest(jwsSignedContent));
    }
    catch (NoSuchAlgorithmException e)
    {
      // The failure is only logged, so parsing goes on and the digest stays unset.
      LOG.warn("Cannot create JAdES message digest using {}", MESSAGE_DIGEST_ALGO_NAME);
    }
  }

  private void processProtectedHeader(JAdESSignature signature) throws CertificateException, CoreException
  {
    ObjectFactory svpFactory = new ObjectFactory();
    SignatureProductionPlaceParser protectedHeaderParameterParser = new SignatureProductionPlaceParser(svpFactory);
    // The parsers are linked through append, and each protected header entry is handed to the head
    // of this chain, the production-place parser.
    protectedHeaderParameterParser.append(new CommitmentTypeIndicationParser(svpFactory))
      .append(new SignerAttributesParser(svpFactory))
      .append(new ContentTimestampParser(svpFactory))
      .append(new CertificateChainURLParser(svpFactory))
      .append(new SignaturePolicyIdParser(svpFactory))
      .append(new CertificateChainParser(svpFactory))
      .append(new X509CertificateAnyDigestListParser(svpFactory))
      .append(new X509CertificateNonSHA256DigestParser(svpFactory))
      .append(new X509CertificateSHA256DigestParser(svpFactory))
      .append(new ClaimedSigningTimeParser(svpFactory));

    Map<String, Object> jwsProtectedHeaders = signature.getJwsProtectedHeaders();
    // A signature without decoded protected headers skips this step with no error.
    if (jwsProtectedHeaders != null)
    {
      for (Map.Entry<String, Object> headerParameter : jwsProtectedHeaders.entrySet())
      {
        protectedHeaderParameterParser.parseHeaderParameter(headerParameter.getKey(), headerParameter.getValue(),
          signature);
      }
    }
  }

  private void processUnsignedHeader(JAdESSignature signature, JsonWebSignature jws)
    throws CoreException, EtsiUConformityException
  {
    ObjectFactory svpFactory = new ObjectFactory();
    // Archive timestamps are collected before any other unsigned parameter is parsed.
    processArchiveTimestamps(signature, jws);
    Base64Util base64Util = new Base64Util();
    // Unlike the other parsers in the chain, the counter-signature parser receives this parser
    // instance and a Base64 helper.
    CounterSignatureParser unsignedHeaderParameterParser = new CounterSignatureParser(svpFactory, this, base64Util);
    unsignedHeaderParameterParser.append(new CertificatesParser(svpFactory))
      .append(new RevocationValuesParser(svpFactory))
      .append(new CertificateRefsParser(svpFactory))
      .append(new RevocationRefsParser(svpFactory))
      .append(new RefsTimestampParser(svpFactory))
      .append(new SigValSigTstAndRefsTimestampParser(svpFactory))
      .append(new SignatureTimestampParser(svpFactory))
      .append(new SignaturePolicyStoreParser(svpFactory));

    EtsiUHeaderParams etsiUHeaders = signature.getEtsiUHeaderParams();
    if (etsiUHeaders != null && !etsiUHeaders.isEmpty())
    {
      TimestampValidationDataParser timestampValidationDataParser = new TimestampValidationDataParser(svpFactory);
      for (EtsiUHeaderParamElement etsiUHeader : etsiUHeaders)
      {
        Map<String, Object> parameterMap = etsiUHeader.getParameterMap();
        // First pass takes only entries holding tstVD, so all timestamp validation data is handled
        // before any other entry, whatever their order in etsiU.
        if (parameterMap != null && parameterMap.containsKey("tstVD"))
        {
          timestampValidationDataParser.parseHeaderParameter(etsiUHeader, signature);
        }
      }
      for (EtsiUHeaderParamElement etsiUHeader : etsiUHeaders)
      {
        Map<String, Object> parameterMap = etsiUHeader.getParameterMap();
        // Second pass sends every entry without tstVD, arcTst entries included, to the chain;
        // entries with a null parameter map are skipped in both passes.
        if (parameterMap != null && !parameterMap.containsKey("tstVD"))
        {
          unsignedHeaderParameterParser.parseHeaderParameter(etsiUHeader, signature);
        }
      }
    }
  }

  private void processArchiveTimestamps(JAdESSignature signature, JsonWebSignature jws)
    throws CoreException, EtsiUConformityException
  {
    List<ArchiveTimestamp> timestamps = new ArrayList<>();
    // The etsiU entries are parsed from the signature again here rather than read from the value
    // already stored on it.
    EtsiUHeaderParams etsiUHeaders = JsonWebSignatureHelper.parseEtsiUHeader(signature);
    if (etsiUHeaders != null && !etsiUHeaders.isEmpty())
    {
      for (EtsiUHeaderParamElement etsiUHeader : etsiUHeaders)
      {
        Map<String, Object> parameterMap = etsiUHeader.getParameterMap();
        if (parameterMap == null || !parameterMap.containsKey("arcTst"))
        {
          continue;
        }
        Map<String, Object> arcTst = JsonWebSignatureHelper
          .parseJsonAsMap(parameterMap.get("arcTst"));
        // An arcTst value without tstTokens adds no timestamps.
        if (!arcTst.containsKey("tstTokens"))
        {
          continue;
        }
        List<Object> tstTokens = JsonWebSignatureHelper.parseJsonAsObjectList(arcTst
          .get("tstTokens"));
        for (Object tstTokenObject : tstTokens)
        {
          Map<String, Object> tstToken = JsonWebSignatureHelper.parseJsonAsMap(tstTokenObject);
          // The tstVD map comes from the first etsiU entry named tstVD, so every token of every
          // arcTst entry gets the same validation data.
          List<JAdESArchiveTimestamp> timestampToken = parseArchiveTimestampToken(signature.getJwsProtectedHeaders(),
            tstToken.get("val"),
            jws,
            JsonWebSignatureHelper.parseJsonAsMap(etsiUHeaders
              .getFirstParamMapByName("tstVD")));
          timestamps.addAll(timestampToken);
        }

        // The same growing list is set after each arcTst entry, so after the loop the signature
        // holds the tokens of all entries; when no entry has arcTst the setter is never called.
        signature.setArchiveTimestamps(timestamps);
      }
    }
  }

  private List<JAdESArchiveTimestamp> parseArchiveTimestampToken(Map<String, Object> jwsProtectedHeaders,
                                                                 Object token,
                                                                 JsonWebSignature jws,
                                                                 Map<String, Object> tstVD)
    throws CoreException
  {
    // The token value is standard Base64, not base64url. A token that is not valid Base64 is
    // dropped like one that fails ASN.1 parsing.
    byte[] decodedToken;
    try
    {
      decodedToken = Base64.getDecoder().decode(token.toString());
    }
    catch (IllegalArgumentException e)
    {
      return Collections.emptyList();
    }
    try
    {
      // The decoded bytes are parsed as an ASN.1 archive timestamp whose content is then handed to
      // TSPParser.
      de.dalrefen.ci.asn1.cms.ArchiveTimestamp ts =
        new de.dalrefen.ci.asn1.cms.ArchiveTimestamp(
          Run.create(new BSource(decodedToken)),
          1);
      TSPParser tspParser = new TSPParser(new AlgorithmServiceFacade());
      List<JAdESArchiveTimestamp> archiveTimestamps =
        tspParser.parse(ts.getContent(), null, JAdESArchiveTimestamp::new);
      // The content is built once per token and shared by every timestamp parsed from it; a sigD
      // header makes the helper throw CoreException, which is not caught here and ends the whole
      // parse.
      byte[] timestampedContent = ArchiveTimestampMessageImprintHelper.getTimestampedContent(jwsProtectedHeaders, jws);
      for (JAdESArchiveTimestamp archiveTimestamp : archiveTimestamps)
      {
        archiveTimestamp.setTimestampedContent(new ByteArrayStreamProvider(timestampedContent));
        // Certificates and revocation data from the shared tstVD map are attached to each
        // timestamp.
        JAdESLongTermValidationDataUtil.addAttachmentsFromTstVDContainer(archiveTimestamp, tstVD);
      }
      return archiveTimestamps;
    }
    catch (ParseException | IOException e)
    {
      // A token that fails ASN.1 parsing or reading, or whose timestamped content cannot be built,
      // is dropped, without a log message here, and contributes no timestamps.
      return Collections.emptyList();
    }
  }

  private void processSignatureAlgorithm(JAdESSignature signature)
  {
    String alg = signature.getJwsSignatureAlgorithmHeader();
    // The alg header value is mapped to a JCA name first, then to the algorithm object stored on
    // the signature.
    String algorithm = JsonWebSignatureHelper.mapJWSAlgoToJCA(alg);

    signature.setSignatureAlgorithm(AlgorithmService.getSignatureForName(algorithm));
  }

  private String[] getTokenParts(String jws)
  {
    if (jws.trim().startsWith("{"))
    {
      // JSON serialisation, whatever number of dots its values hold
      return null;
    }
    // split drops trailing empty strings, so "h.p." gives two parts and is rejected, while "h..s"
    // gives three parts with an empty payload.
    String[] parts = jws.split("\\.");
    if (parts == null || parts.length != 3)
    {
      return null;
    }
    return parts;
  }

  private String parseSignedData(SignedData sda) throws IOException
  {
    // The stream is closed by try-with-resources, and the whole signature is held in memory as one
    // string.
    try (InputStream signatureData = sda.getSignature().getInputStream())
    {
      return IOUtils.toString(signatureData, StandardCharsets.UTF_8);
    }
  }

}
