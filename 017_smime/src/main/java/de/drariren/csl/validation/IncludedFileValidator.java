package de.drariren.csl.validation;

import de.drariren.csl.uom.Document;
import de.drariren.csl.validate.svp.ObjectValidationResult;
import de.drariren.csl.validation.policy.ValidationPolicyType;

/**
 * Validates a file held in another object with whichever plugin fits it.
 */
public interface IncludedFileValidator
{

  ObjectValidationResult validateIncludedFile(Document document, ValidationPolicyType policy);
}
