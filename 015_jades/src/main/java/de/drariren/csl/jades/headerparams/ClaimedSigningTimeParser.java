/*
 * Handles the "sigT" signed header parameter as one link in a chain of header parsers. When the
 * name is "sigT" and the value is a String, it parses the value as a date with a zone offset,
 * stores it on the signature as the claimed signing time, and appends a signed signing-time
 * attribute to the signature's SVP attributes. A value that fails to parse is recorded on the
 * signature as a total-failed parse error instead. Any other parameter goes to nextParser, or is
 * only logged at trace level when there is none.
 */
package de.drariren.csl.jades.headerparams;

import de.drariren.csl.jades.JAdESSignature;
import de.drariren.csl.svp.SVPFactory;
import de.drariren.csl.uom.validate.DateType;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.validate.svp.AttributeBaseType;
import de.drariren.csl.validate.svp.ObjectFactory;
import de.drariren.csl.validate.svp.SignatureAttributesType;
import de.drariren.csl.validate.svp.TimeAttributeType;
import de.drariren.csl.validate.svp.TypedDate;

import jakarta.xml.bind.JAXBElement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parser for reading the Signing Time (SigT)
 * 
 */
public class ClaimedSigningTimeParser extends SignedHeaderParameterParser
{

  private static final Logger logger = LoggerFactory.getLogger(ClaimedSigningTimeParser.class);

  /**
   * Constructor of the claimed signing time parser
   * 
   * @param svpFactory Factory object for SVP
   */
  public ClaimedSigningTimeParser(ObjectFactory svpFactory)
  {
    super(svpFactory);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void parseHeaderParameter(String parameterName, Object parameterValue, JAdESSignature jadesSignature)
  {
    // A "sigT" value that is not a String is not reported as an error; it falls through to the
    // next parser like an unknown parameter.
    if ("sigT".equals(parameterName) && parameterValue instanceof String)
    {
      TypedDate typedDate = new TypedDate();
      typedDate.setType(DateType.CLAIMED_SIGNING_TIME);

      String sigT = (String)parameterValue;

      // The pattern needs a zone after the seconds, so "2020-01-01T12:00:00Z" parses, while a
      // value without a zone, or with fractional seconds such as ":00.5Z", raises ParseException.
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
      try
      {
        Date sigTDate = dateFormat.parse(sigT);
        typedDate.setDate(sigTDate);
        // The signing time is only set after a successful parse, so on failure the signature gets
        // no signing time and no SVP attribute.
        jadesSignature.setSigningTime(typedDate);

        addToSvp(jadesSignature, sigTDate);
      }
      catch (ParseException e)
      {
        jadesSignature.setParseError(SVPFactory.create(MajorTotalResult.TOTAL_FAILED,
                                                       "jades_header_info_signing_time_format"));
      }
    }
    else if (nextParser != null)
    {
      nextParser.parseHeaderParameter(parameterName, parameterValue, jadesSignature);
    }
    else
    {
      logger.trace("Header parameter of JAdESSignature not processable. [parameterName={}]", parameterName);
    }
  }

  /**
   * Adds the extracted signing time to the SVP
   * 
   * @param jadesSignature JAdESSignature
   * @param sigTDate Signing time extracted from sigT parameter
   */
  private void addToSvp(JAdESSignature jadesSignature, Date sigTDate)
  {
    TimeAttributeType signingTime = new TimeAttributeType();
    // Marked as signed because sigT is read from the signed header.
    signingTime.setSigned(true);
    signingTime.setTime(sigTDate);

    // The attributes object is created on first use and shared with other parsers, which append to
    // the same list, so existing entries are kept.
    SignatureAttributesType signatureAttributes = jadesSignature.getSignatureAttributes();
    if (signatureAttributes == null)
    {
      signatureAttributes = svpFactory.createSignatureAttributesType();
      jadesSignature.setSignatureAttributes(signatureAttributes);
    }
    List<JAXBElement<? extends AttributeBaseType>> signatureAttributesList = signatureAttributes.getSigningTimeOrSigningCertificateOrDataObjectFormat();
    // The attribute is appended rather than replaced, so each "sigT" parameter handled adds one
    // more signing-time entry.
    signatureAttributesList.add(svpFactory.createSignatureAttributesTypeSigningTime(signingTime));
  }

}
