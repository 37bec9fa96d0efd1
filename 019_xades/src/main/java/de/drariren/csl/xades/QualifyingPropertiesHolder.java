package de.drariren.csl.xades;

import org.etsi.uri._01903.v1_3.QualifyingPropertiesReferenceType;
import org.etsi.uri._01903.v1_3.QualifyingPropertiesType;
import org.w3._2000._09.xmldsig.ObjectType;

/**
 * Pairs parsed qualifying properties with the ds:Object that embeds them. When they were reached
 * through a QualifyingPropertiesReference, that reference is kept too. All fields are set only by
 * the constructors.
 */
public class QualifyingPropertiesHolder {

  /**
   * the qualifying properties
   */
  private QualifyingPropertiesType properties;

  /**
   * the container where the QP is embedded
   */
  private ObjectType container;

  /**
   * maybe the way to the qp
   */
  private QualifyingPropertiesReferenceType reference;


  /**
   * Constructor
   *
   * @param properties the QP
   * @param objectType the parent
   */
  public QualifyingPropertiesHolder(QualifyingPropertiesType properties, ObjectType objectType) {
    // The reference stays null with this constructor, so getReference() returns null.
    this.properties = properties;
    this.container = objectType;
  }


  /**
   * @param properties the QP
   * @param objectType the parent
   * @param reference a way to the qp
   */
  public QualifyingPropertiesHolder(QualifyingPropertiesType properties,
                                    ObjectType objectType,
                                    QualifyingPropertiesReferenceType reference) {
    this.properties = properties;
    this.container = objectType;
    this.reference = reference;
  }

  /**
   * @return the container
   */
  public ObjectType getContainer() {
    return container;
  }

  /**
   * @return the properties
   */
  public QualifyingPropertiesType getProperties() {
    return properties;
  }

  /**
   * @return the reference
   */
  public QualifyingPropertiesReferenceType getReference() {
    return reference;
  }
}
