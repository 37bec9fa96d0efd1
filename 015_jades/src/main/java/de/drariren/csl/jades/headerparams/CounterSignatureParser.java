/*
 * Handles the unsigned cSig header parameter of a JAdES signature and passes every other parameter
 * name to the next parser in the chain. A cSig value is processed twice, in a fixed order. First,
 * the parent's signature value is spliced in as the counter signature's payload, the injected
 * JAdESParser parses the result, and the signatures it finds are stored on the parent. Then a
 * SHA-256 reference over the cSig bytes as received is appended to the parent's signature
 * attributes as an unsigned counter signature attribute. A parsing failure only drops the nested
 * signatures; the attribute is still added.
 */
package de.drariren.csl.jades.headerparams;

import de.drariren.csl.jades.JAdESDocument;
import de.drariren.csl.jades.JAdESParser;
import de.drariren.csl.jades.JAdESSignature;
import de.drariren.csl.jades.json.EtsiUConformityException;
import de.drariren.csl.jades.json.EtsiUHeaderParamElement;
import de.drariren.csl.jades.util.Base64Util;
import de.drariren.csl.jades.util.DigestUtil;
import de.drariren.csl.uom.CoreException;
import de.drariren.csl.uom.core.impl.SimpleSignedData;
import de.drariren.csl.uom.docs.ByteArrayDocument;
import de.drariren.csl.validate.svp.AttributeBaseType;
import de.drariren.csl.validate.svp.CounterSignatureType;
import de.drariren.csl.validate.svp.ObjectFactory;
import de.drariren.csl.validate.svp.SignatureAttributesType;
import de.drariren.csl.validate.svp.SignatureReferenceType;

import jakarta.xml.bind.JAXBElement;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CounterSignatureParser extends UnsignedHeaderParameterParser
{

  private static final Logger logger = LoggerFactory.getLogger(CounterSignatureParser.class);

  private final JAdESParser jadesParser;

  private final Base64Util base64Util;

  /**
   * Created once per parser and reused for every cSig value; digest() resets it after each hash,
   * so no state carries over between calls.
   */
  private final MessageDigest sha256Digest;

  public CounterSignatureParser(ObjectFactory svpFactory, JAdESParser jadesParser, Base64Util base64Util)
  {
    super(svpFactory);
    this.jadesParser = jadesParser;
    this.base64Util = base64Util;
    try
    {
      // Every Java runtime must provide SHA-256, so the catch below only turns the checked
      // exception into an unchecked one.
      this.sha256Digest = MessageDigest.getInstance("SHA-256");
    }
    catch ( NoSuchAlgorithmException e )
    {
      throw new IllegalStateException("Failed to initialize SHA-256 MessageDigest object.", e);
    }
  }

  @Override
  public void parseHeaderParameter(EtsiUHeaderParamElement parameterElement, JAdESSignature jadesSignature)
  {
    Map.Entry<String, Object> parameterMapEntry = getParameterNameAndValue(parameterElement);
    // An element without a usable name/value pair is dropped here and is not handed to the next
    // parser.
    if ( parameterMapEntry == null )
    {
      return;
    }

    String parameterName = parameterMapEntry.getKey();
    Object parameterValue = parameterMapEntry.getValue();

    if ( "cSig".equals(parameterName) )
    {
      // Both steps get the same bytes, so the attribute's digest covers the cSig value as
      // received, not the payload-enhanced form built for parsing.
      byte[] jsonBytes = parameterValue.toString().getBytes(StandardCharsets.UTF_8);
      createCounterSignatureStructureForValidation(jadesSignature, jsonBytes);
      createSignatureAttribute(jadesSignature, jsonBytes);
    }
    else if ( nextParser != null )
    {
      nextParser.parseHeaderParameter(parameterElement, jadesSignature);
    }
    else
    {
      logger.trace("Header parameter of JAdESSignature not processable. [parameterName={}]", parameterName);
    }
  }

  private void createSignatureAttribute(JAdESSignature jadesSignature, byte[] counterSignatureBytes)
  {
    byte[] hashOverCounterSignature = sha256Digest.digest(counterSignatureBytes);

    SignatureReferenceType sigReference = svpFactory.createSignatureReferenceType();
    sigReference.setDigestValue(hashOverCounterSignature);
    sigReference.setDigestMethod(DigestUtil.getDigestAlgorithmForJcaName("SHA-256"));

    CounterSignatureType counterSignatureType = svpFactory.createCounterSignatureType();
    // Marked unsigned because cSig is an unsigned header parameter; each cSig adds its own
    // CounterSignatureType holding exactly one reference.
    counterSignatureType.setSigned(false);
    List<SignatureReferenceType> counterSignatureList = counterSignatureType.getCounterSignature();
    counterSignatureList.add(sigReference);

    SignatureAttributesType signatureAttributesObj = jadesSignature.getSignatureAttributes();
    // The attribute container is created on first use, so the first parser that adds an attribute
    // makes it and later parsers append to the same list.
    if ( signatureAttributesObj == null )
    {
      signatureAttributesObj = svpFactory.createSignatureAttributesType();
      jadesSignature.setSignatureAttributes(signatureAttributesObj);
    }

    JAXBElement<CounterSignatureType> counterSignatureElem = svpFactory.createSignatureAttributesTypeCounterSignature(counterSignatureType);
    List<JAXBElement<? extends AttributeBaseType>> sigAttrsList = signatureAttributesObj.getSigningTimeOrSigningCertificateOrDataObjectFormat();

    sigAttrsList.add(counterSignatureElem);
  }

  private void createCounterSignatureStructureForValidation(JAdESSignature jadesSignature,
                                                            byte[] counterSignatureBytes)
  {
    // cSig carries the counter signature without its payload, which is the parent's signature
    // value; splicing that value in makes a complete JWS that the parser can load.
    byte[] enhancedSignature = enhanceSignatureWithPayload(counterSignatureBytes, jadesSignature.getSignatureValue());
    ByteArrayDocument jadesDocument = new ByteArrayDocument(enhancedSignature);
    SimpleSignedData signedData = new SimpleSignedData(jadesDocument);

    try
    {
      JAdESDocument loadedJadesDocument = jadesParser.loadDocument(signedData);
      List<? extends JAdESSignature> counterSignatures = loadedJadesDocument.getSignatures();
      // Wrapped read-only so that callers cannot change the list stored on the parent.
      jadesSignature.setCounterSignatures(Collections.unmodifiableList(counterSignatures));
    }
    catch ( IOException | GeneralSecurityException | CoreException | EtsiUConformityException e )
    {
      // On failure the parent's counter signatures are left unchanged, and parseHeaderParameter
      // still calls createSignatureAttribute afterwards.
      logger.warn("Counter Signature Header Parameter (cSig) could not be processed. The counter signature will be ignored.", e);
    }
  }

  private byte[] enhanceSignatureWithPayload(byte[] counterSignatureBytes, byte[] signatureValue)
  {
    // Unpadded base64url, the JWS segment encoding; for example, bytes 01 02 03 give AQID. That
    // alphabet has no '$' or '\\', so the text can go into a replaceFirst replacement without
    // quoting.
    String b64UrlEncodedParentSignature = base64Util.encodeUrlSafeWithoutPadding(signatureValue);

    String counterSignatureValue = new String(counterSignatureBytes, StandardCharsets.UTF_8);
    String enhancedSignature;
    // Only the first match is replaced in either branch. A JSON value such as
    // {"protected":"p","signature":"s"} becomes
    // {"payload":"AQID","protected":"p","signature":"s"}. A compact value with an empty middle
    // segment, "p..s", becomes "p.AQID.s".
    if ( counterSignatureValue.contains("signature") ) // most likely a flattened/general JSON serialization
    {
      // insert payload information
      enhancedSignature = counterSignatureValue.replaceFirst("\\{",
                                                             "\\{\"payload\":\"" + b64UrlEncodedParentSignature
                                                              + "\",");
    }
    else // most likely a compact serialization
    {
      // attach signatureValue as payload
      enhancedSignature = counterSignatureValue.replaceFirst("\\.", "\\." + b64UrlEncodedParentSignature);
    }

    return enhancedSignature.getBytes(StandardCharsets.UTF_8);
  }
}
