package de.drariren.csl.jades.headerparams;

import de.drariren.csl.jades.JAdESSignature;
import de.drariren.csl.jades.json.JsonWebSignatureHelper;
import de.drariren.csl.validate.svp.AttributeBaseType;
import de.drariren.csl.validate.svp.CommitmentType;
import de.drariren.csl.validate.svp.CommitmentTypeIndicationType;
import de.drariren.csl.validate.svp.ObjectFactory;
import de.drariren.csl.validate.svp.SignatureAttributesType;

import jakarta.xml.bind.JAXBElement;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parser for reading the Commitment Type Indication (srCms)
 * 
 */
public class CommitmentTypeIndicationParser extends SignedHeaderParameterParser
{

  private static final Logger logger = LoggerFactory.getLogger(CommitmentTypeIndicationParser.class);

  // Map keys for parsing of srCms param
  private static final String MAP_KEY_COMM_ID = "commId";

  private static final String MAP_KEY_ID = "id";

  /**
   * Constructor of the CommitmentTypeIndicationParser
   * 
   * @param svpFactory Factory object for SVP
   */
  public CommitmentTypeIndicationParser(ObjectFactory svpFactory)
  {
    super(svpFactory);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void parseHeaderParameter(String parameterName, Object parameterValue, JAdESSignature jadesSignature)
  {
    if ("srCms".equals(parameterName))
    {
      List<Object> parameterValueList = JsonWebSignatureHelper.parseJsonAsObjectList(parameterValue);
      for (Object singleCommitmentObject : parameterValueList)
      {
        processSingleCommitment(jadesSignature, singleCommitmentObject);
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
   * Processes one single commitment from the commitment list
   * 
   * @param jadesSignature JAdESSignature
   * @param singleCommitmentObject The commitment JSON as Object
   */
  private void processSingleCommitment(JAdESSignature jadesSignature, Object singleCommitmentObject)
  {
    Map<String, Object> singleCommitmentMap = JsonWebSignatureHelper.parseJsonAsMap(singleCommitmentObject);
    if (singleCommitmentMap.containsKey(MAP_KEY_COMM_ID))
    {
      Object oidObject = singleCommitmentMap.get(MAP_KEY_COMM_ID);
      Map<String, Object> oidMap = JsonWebSignatureHelper.parseJsonAsMap(oidObject);
      Object idObject = oidMap.get(MAP_KEY_ID);
      if (idObject == null)
      {
        logger.warn("CommitmentTypeIndication header parameter (srCms) does not contain the required "
                    + "'id' parameter in 'commId'.");
        return;
      }
      String commitmentTypeIndicationId = idObject.toString();
      CommitmentType commitmentType = createCommitmentTypeFromId(commitmentTypeIndicationId);
      CommitmentTypeIndicationType svpCommitmentIndicationType = svpFactory.createCommitmentTypeIndicationType();
      svpCommitmentIndicationType.setSigned(Boolean.TRUE);
      svpCommitmentIndicationType.setCommitment(commitmentType);

      JAXBElement<? extends AttributeBaseType> commitmentTypeIndicationElem = svpFactory.createSignatureAttributesTypeCommitmentTypeIndication(svpCommitmentIndicationType);

      SignatureAttributesType signatureAttributes = jadesSignature.getSignatureAttributes();
      if (signatureAttributes == null)
      {
        signatureAttributes = svpFactory.createSignatureAttributesType();
        jadesSignature.setSignatureAttributes(signatureAttributes);
      }
      List<JAXBElement<? extends AttributeBaseType>> signatureAttributesList = signatureAttributes.getSigningTimeOrSigningCertificateOrDataObjectFormat();
      signatureAttributesList.add(commitmentTypeIndicationElem);
    }
    else
    {
      logger.warn("CommitmentTypeIndication header parameter (srCms) does not contain the required "
                  + "'commId' parameter.");
    }
  }

  /**
   * Takes the commitmentTypeIndicationID as input string and returns as output the corresponding
   * commitment type. If no commitment type was found, <i>null</i> will be returned.
   *
   * @param commitmentTypeIndicationId The string id of the commitment type
   * @return The commitment type
   */
  private CommitmentType createCommitmentTypeFromId(String commitmentTypeIndicationId)
  {
    CommitmentType commitmentType = createCommitmentTypeFromUri(commitmentTypeIndicationId);
    if (commitmentType == null)
    {
      commitmentType = createCommitmentTypeFromURN(commitmentTypeIndicationId);
    }
    return commitmentType;
  }

  /**
   * Creates a commitment type object if valid urn is found
   * 
   * @param commitmentTypeIndicationId The string id of the commitment type
   * @return The corresponding commitment type or <i>null</i> if no valid urn was found
   */
  private CommitmentType createCommitmentTypeFromURN(String commitmentTypeIndicationId)
  {
    String lowerCaseId = commitmentTypeIndicationId.toLowerCase(Locale.ENGLISH);
    CommitmentType commitmentType = null;
    switch (lowerCaseId)
    {
      case "urn:oid:1.2.840.113549.1.9.16.6.1":
        commitmentType = CommitmentType.PROOF_OF_ORIGIN;
        break;
      case "urn:oid:1.2.840.113549.1.9.16.6.2":
        commitmentType = CommitmentType.PROOF_OF_RECEIPT;
        break;
      case "urn:oid:1.2.840.113549.1.9.16.6.3":
        commitmentType = CommitmentType.PROOF_OF_DELIVERY;
        break;
      case "urn:oid:1.2.840.113549.1.9.16.6.4":
        commitmentType = CommitmentType.PROOF_OF_SENDER;
        break;
      case "urn:oid:1.2.840.113549.1.9.16.6.5":
        commitmentType = CommitmentType.PROOF_OF_APPROVAL;
        break;
      case "urn:oid:1.2.840.113549.1.9.16.6.6":
        commitmentType = CommitmentType.PROOF_OF_CREATION;
        break;
      default:
        break;
    }
    return commitmentType;
  }

  /**
   * Creates a commitment type object if valid id is found
   * 
   * @param commitmentTypeIndicationId The string id of the commitment type
   * @return The corresponding commitment type or <i>null</i> if no valid id was found
   */
  private CommitmentType createCommitmentTypeFromUri(String commitmentTypeIndicationId)
  {
    CommitmentType commitmentType = null;
    switch (commitmentTypeIndicationId)
    {
      case "http://uri.etsi.org/01903/v1.2.2#ProofOfOrigin":
        commitmentType = CommitmentType.PROOF_OF_ORIGIN;
        break;
      case "http://uri.etsi.org/01903/v1.2.2#ProofOfReceipt":
        commitmentType = CommitmentType.PROOF_OF_RECEIPT;
        break;
      case "http://uri.etsi.org/01903/v1.2.2#ProofOfDelivery":
        commitmentType = CommitmentType.PROOF_OF_DELIVERY;
        break;
      case "http://uri.etsi.org/01903/v1.2.2#ProofOfSender":
        commitmentType = CommitmentType.PROOF_OF_SENDER;
        break;
      case "http://uri.etsi.org/01903/v1.2.2#ProofOfApproval":
        commitmentType = CommitmentType.PROOF_OF_APPROVAL;
        break;
      case "http://uri.etsi.org/01903/v1.2.2#ProofOfCreation":
        commitmentType = CommitmentType.PROOF_OF_CREATION;
        break;
      default:
        break;
    }
    return commitmentType;
  }

}
