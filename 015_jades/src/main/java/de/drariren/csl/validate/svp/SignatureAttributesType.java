/*
 * Holds every signature attribute in one list of named JAXB elements; the element name set by
 * ObjectFactory tells which attribute an entry is.
 */
package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: SignatureAttributesType.
 */
@Getter
@Setter
public class SignatureAttributesType implements java.io.Serializable
{

  private java.util.List<jakarta.xml.bind.JAXBElement<? extends AttributeBaseType>> signingTimeOrSigningCertificateOrDataObjectFormat = new java.util.ArrayList<>();

}
