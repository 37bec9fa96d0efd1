/*
 * Turns the "tstTokens" list of a JAdES timestamp header into TimestampedObjects. The instance is
 * configured through its setters and then used through processTimestampMap, which must come last.
 * Each token's base64 "val" is decoded and parsed by TSPParser. Every resulting timestamp then
 * gets the signature content from digestGetter, an optional time attribute in the signature's SVP
 * attributes, and the certificates, OCSP responses and CRLs of one TimestampValidationData entry
 * chosen by its etsiU index. The collected timestamps are handed to signatureTimestampSetter.
 */
package de.drariren.csl.jades.util;

import de.dalrefen.ci.BSource;
import de.dalrefen.ci.asn1.ParseException;
import de.dalrefen.ci.asn1.tsp.SignatureTimeStampToken;
import de.drariren.csl.jades.JAdESSignature;
import de.drariren.csl.jades.json.JsonWebSignatureHelper;
import de.drariren.csl.uom.StreamProvider;
import de.drariren.csl.uom.core.AlgorithmServiceFacade;
import de.drariren.csl.uom.validate.commons.SignatureValidationDataAttachment;
import de.drariren.csl.uom.validate.commons.Timestamp;
import de.drariren.csl.validate.svp.ObjectFactory;
import de.drariren.csl.validate.svp.SignatureAttributesType;
import de.drariren.csl.validate.svp.TimeAttributeType;
import de.drariren.csl.validation.tsp.TSPParser;
import de.drariren.csl.validation.tsp.TimestampedObject;

import jakarta.xml.bind.JAXBElement;

import java.security.cert.CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bouncycastle.cert.ocsp.OCSPResp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimestampParserUtil
{

  private static final Logger logger = LoggerFactory.getLogger(TimestampParserUtil.class);

  private ObjectFactory svpFactory;

  /**
   * Position of this timestamp header; addValidationData accepts validation data whose etsiU index
   * is at most this value plus one.
   */
  private int timestampIndex;

  /**
   * Zero or negative means no limit on the number of tokens.
   */
  private int maxTokenListSize;

  private Function<JAdESSignature, StreamProvider> digestGetter;

  private Consumer<List<? extends Timestamp>> signatureTimestampSetter;

  private Function<TimeAttributeType, JAXBElement<TimeAttributeType>> svpFactoryCreateMethod;

  private boolean isSignedHeaderParam;

  /**
   * When true, only the first validation data entry is considered, and only if its etsiU index is
   * 0.
   */
  private boolean onlyCheckIndex0ForTstVd;

  public void setSvpFactory(ObjectFactory svpFactory)
  {
    this.svpFactory = svpFactory;
  }

  public void setTimestampIndex(int timestampIndex)
  {
    this.timestampIndex = timestampIndex;
  }

  public void setMaxTokenListSize(int maxTokenListSize)
  {
    this.maxTokenListSize = maxTokenListSize;
  }

  public void setDigestGetter(Function<JAdESSignature, StreamProvider> digestGetter)
  {
    this.digestGetter = digestGetter;
  }

  public void setSignatureTimestampSetter(Consumer<List<? extends Timestamp>> signatureTimestampSetter)
  {
    this.signatureTimestampSetter = signatureTimestampSetter;
  }

  public void setSvpFactoryCreateMethod(Function<TimeAttributeType, JAXBElement<TimeAttributeType>> svpFactoryCreateMethod)
  {
    this.svpFactoryCreateMethod = svpFactoryCreateMethod;
  }

  public void setSignedHeaderParam(boolean isSignedHeaderParam)
  {
    this.isSignedHeaderParam = isSignedHeaderParam;
  }

  public void setOnlyCheckIndex0ForTstVd(boolean onlyCheckIndex0ForTstVd)
  {
    this.onlyCheckIndex0ForTstVd = onlyCheckIndex0ForTstVd;
  }

  @SuppressWarnings("unchecked")
  public void processTimestampMap(JAdESSignature jadesSignature, Map<String, Object> tstMapContent)
  {
    List<TimestampedObject> timestamps = new ArrayList<>();

    Object tokenListObj = tstMapContent.get("tstTokens");
    List<Object> tokenList = JsonWebSignatureHelper.parseJsonAsObjectList(tokenListObj);
    // Counts only map tokens that have a "val", including ones whose parsing later fails. Example:
    // with a limit of 1 and tokens [{}, {"val":A}, {"val":B}], A is processed and the loop stops
    // with a warning at B.
    int tstTokenCntr = 0;
    for (Object tstToken : tokenList)
    {
      if (isTokenListSizeLimitReached(tstTokenCntr, maxTokenListSize))
      {
        break;
      }
      if (tstToken instanceof Map)
      {
        Map<String, Object> tstTokenMap = JsonWebSignatureHelper.parseJsonAsMap(tstToken);
        if (tstTokenMap.containsKey("val"))
        {
          Object tstTokenVal = tstTokenMap.get("val");
          List<TimestampedObject> timestampTokens = parseTimestampToken(tstTokenVal, jadesSignature);

          timestamps.addAll(timestampTokens);
          tstTokenCntr++;
        }
      }
    }

    // Called even when no timestamp was parsed, with an empty list.
    if (signatureTimestampSetter != null)
    {
      signatureTimestampSetter.accept(timestamps);
    }

  }

  /**
   * The warning is logged at most once per call, because the caller breaks out of the loop on the
   * first true result.
   */
  private boolean isTokenListSizeLimitReached(int tstTokenCntr, int maxTokenListSize)
  {
    if (maxTokenListSize <= 0)
    {
      return false;
    }

    if (tstTokenCntr >= maxTokenListSize)
    {
      logger.warn("Shall include only {} timestamp(s), ignoring others", maxTokenListSize);
      return true;
    }

    return false;
  }

  private List<TimestampedObject> parseTimestampToken(Object token, JAdESSignature jadesSignature)
  {
    byte[] decodedToken;
    try
    {
      // Invalid base64 yields no timestamps and is not logged.
      decodedToken = Base64.getDecoder().decode(token.toString());
    }
    catch (IllegalArgumentException e)
    {
      return Collections.emptyList();
    }

    try
    {
      Map<String, Object> jwsProtectedHeaders = jadesSignature.getJwsProtectedHeaders();
      Object sigD = jwsProtectedHeaders.get("sigD");
      // Whenever the protected header has a "sigD" entry, tokens produce no timestamps at all.
      if (sigD != null)
      {
        return Collections.emptyList();
      }

      SignatureTimeStampToken signatureTimeStampToken = new SignatureTimeStampToken(new BSource(decodedToken));
      TSPParser tspParser = new TSPParser(new AlgorithmServiceFacade());

      List<TimestampedObject> timestampedObjects = tspParser.parse(signatureTimeStampToken.getSignedData(), null);

      for (TimestampedObject timestampedObject : timestampedObjects)
      {
        if (digestGetter != null)
        {
          // Every timestamped object from this token receives the same content supplied by
          // digestGetter.
          timestampedObject.setTimestampedContent(digestGetter.apply(jadesSignature));
        }

        if (svpFactoryCreateMethod != null)
        {
          addTimestampToSVP(jadesSignature, timestampedObject);
        }

        addValidationData(jadesSignature, timestampedObject);
      }

      return timestampedObjects;
    }
    catch (ParseException e)
    {
      // Only ParseException is turned into an empty result; other runtime exceptions reach the
      // caller.
      return Collections.emptyList();
    }
  }

  private void addTimestampToSVP(JAdESSignature jadesSignature, TimestampedObject timestampedObject)
  {
    SignatureAttributesType signatureAttributes = jadesSignature.getSignatureAttributes();
    if (signatureAttributes == null)
    {
      // svpFactory must be set when the signature has no attributes yet and svpFactoryCreateMethod
      // is set, or this call fails.
      signatureAttributes = svpFactory.createSignatureAttributesType();
      jadesSignature.setSignatureAttributes(signatureAttributes);
    }

    TimeAttributeType timeAttributeType = new TimeAttributeType();
    timeAttributeType.setSigned(isSignedHeaderParam);
    timeAttributeType.setTime(timestampedObject.getGenerationTime());

    // Adds one time attribute per timestamped object, carrying the generation time and the signed
    // flag.
    signatureAttributes.getSigningTimeOrSigningCertificateOrDataObjectFormat().add(svpFactoryCreateMethod.apply(timeAttributeType));
  }

  private void addValidationData(JAdESSignature jadesSignature, TimestampedObject timestampedObject)
  {
    List<TimestampValidationData> tstVDList = jadesSignature.getTimestampValidationDataList();
    if (tstVDList.isEmpty())
    {
      return;
    }

    if (!onlyCheckIndex0ForTstVd)
    {
      // search backwards for the last validation data not placed after the timestamp
      ListIterator<TimestampValidationData> tstVDIt = tstVDList.listIterator(tstVDList.size());
      // Example: with timestampIndex 2 the bound is 3; for etsiU indices [1, 3, 5] the backward
      // scan skips 5 and picks 3. It is the last entry in list order within the bound, and no data
      // is attached when every index exceeds it.
      int indexAfterTimestamp = timestampIndex + 1;

      while (tstVDIt.hasPrevious())
      {
        TimestampValidationData prevInList = tstVDIt.previous();
        if (prevInList.getEtsiUIndex() <= indexAfterTimestamp)
        {
          setTstValidationData(timestampedObject, prevInList);
          break;
        }
      }
    }
    else
    {
      TimestampValidationData firstTstVD = tstVDList.get(0);
      if (firstTstVD.getEtsiUIndex() == 0)
      {
        setTstValidationData(timestampedObject, firstTstVD);
      }
    }
  }

  /**
   * Null or empty collections are skipped, so values already on the timestamped object are kept
   * rather than cleared.
   */
  private void setTstValidationData(TimestampedObject timestampedObject, TimestampValidationData tstVD)
  {
    Set<SignatureValidationDataAttachment<X509Certificate>> certificates = tstVD.getCertificates();
    if (certificates != null && !certificates.isEmpty())
    {
      timestampedObject.setAttachedCertificates(certificates);
    }

    List<SignatureValidationDataAttachment<OCSPResp>> ocspResponses = tstVD.getOcspResponses();
    if (ocspResponses != null && !ocspResponses.isEmpty())
    {
      timestampedObject.setAttachedOCSPValues(ocspResponses);
    }

    List<SignatureValidationDataAttachment<CRL>> crls = tstVD.getCrls();
    if (crls != null && !crls.isEmpty())
    {
      timestampedObject.setAttachedCRLs(crls);
    }
  }
}
