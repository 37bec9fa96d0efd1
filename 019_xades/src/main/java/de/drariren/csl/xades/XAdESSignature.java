package de.drariren.csl.xades;

import de.drariren.csl.ades.AdESSignature;

import java.util.List;

import org.w3._2000._09.xmldsig.SignatureType;
import org.w3c.dom.Document;

/**
 * A XAdES signature.
 *
 */
public class XAdESSignature extends AdESSignature {

  /**
   * The JAXB xmldsig representation. It differs from signatureType below, which is the technical
   * type from uom.sign and is therefore fully qualified.
   */
  private SignatureType                 rawSignedData;
  private Document                      document;
  /**
   * Every list field is null until set, and the getters return the stored list itself. Callers
   * must handle null and share the same instance.
   */
  private List<QualifyingPropertiesHolder> rawQualifyingProperties;
  /**
   * Held apart from refsOnlyTimestamps because SigAndRefs time-stamps cover the signature value as
   * well as the references, while RefsOnly ones cover only the references.
   */
  private List<XAdESTimestamp>          sigAndRefsTimestamps;
  private List<XAdESTimestamp>          refsOnlyTimestamps;
  private de.drariren.csl.uom.sign.SignatureType signatureType;

  /**
   * This method returns the org.w3._2000._09.xmldsig.SignatureType representation.
   *
   * @return the raw signed Data
   */
  public SignatureType getRawSignedData() {
    return rawSignedData;
  }

  /**
   * @param rawSignedData the rawSignedData to set
   */
  public void setRawSignedData(SignatureType rawSignedData) {
    this.rawSignedData = rawSignedData;
  }

  /**
   * @return the rawQualifyingProperties
   */
  public List<QualifyingPropertiesHolder> getRawQualifyingProperties() {
    return rawQualifyingProperties;
  }

  /**
   * @param rawQualifyingProperties the rawQualifyingProperties to set
   */
  public void setRawQualifyingProperties(List<QualifyingPropertiesHolder> rawQualifyingProperties) {
    this.rawQualifyingProperties = rawQualifyingProperties;
  }


  /**
   * @return the sigAndRefsTimestamps
   */
  public List<XAdESTimestamp> getSigAndRefsTimestamps() {
    return sigAndRefsTimestamps;
  }


  /**
   * @param sigAndRefsTimestamps the sigAndRefsTimestamps to set
   */
  public void setSigAndRefsTimestamps(List<XAdESTimestamp> sigAndRefsTimestamps) {
    this.sigAndRefsTimestamps = sigAndRefsTimestamps;
  }


  /**
   * @return the refsOnlyTimestamps
   */
  public List<XAdESTimestamp> getRefsOnlyTimestamps() {
    return refsOnlyTimestamps;
  }


  /**
   * @param refsTimestamps the refsOnlyTimestamps to set
   */
  public void setRefsOnlyTimestamps(List<XAdESTimestamp> refsTimestamps) {
    this.refsOnlyTimestamps = refsTimestamps;
  }

  /**
   * @return the document
   */
  public Document getDocument() {
    return document;
  }

  /**
   * @param document the document to set
   */
  public void setDocument(Document document) {
    this.document = document;
  }

  /**
   * @return the signatureType
   */
  public de.drariren.csl.uom.sign.SignatureType getSignatureType() {
    return signatureType;
  }

  /**
   * Sets the technical signature type.
   *
   * @param signatureType the signatureType to set
   */
  public void setSignatureType(de.drariren.csl.uom.sign.SignatureType signatureType) {
    this.signatureType = signatureType;
  }
}
