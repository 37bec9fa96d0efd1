/*
 * Declares the single call that validates one already parsed object under a given policy.
 */
package de.drariren.csl.validation;

import de.drariren.csl.validate.svp.ObjectValidationResult;
import de.drariren.csl.validation.policy.ValidationPolicyType;

/**
 * Validates one parsed object.
 */
public interface ObjectValidator
{

  ObjectValidationResult validate(ValidationPolicyType policy);
}
