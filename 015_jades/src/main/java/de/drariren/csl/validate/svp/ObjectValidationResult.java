/*
 * Result for one validated object: its type id, name, total result, extra results, one result per
 * signature, and results for the objects it contains, so reports form a tree.
 */
package de.drariren.csl.validate.svp;

import lombok.Getter;
import lombok.Setter;

/**
 * Report model: ObjectValidationResult.
 */
@Getter
@Setter
public class ObjectValidationResult implements java.io.Serializable
{

  private String objectTypeID;

  private String objectName;

  private ValidationResult totalResult;

  private java.util.List<ValidationResult> additonalValidationResult = new java.util.ArrayList<>();

  private java.util.List<SignatureValidationResult> signatureValidationResult = new java.util.ArrayList<>();

  private java.util.List<ObjectValidationResult> includedObjectValidationResult = new java.util.ArrayList<>();

}
