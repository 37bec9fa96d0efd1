/*
 * Base for criteria that validate a nested signature, such as a time-stamp or counter signature,
 * by handing it to another plugin's validateSignature and returning that result as TR.
 */
package de.drariren.csl.validation.criteria;

import de.drariren.csl.validation.AbstractDocumentPlugin;
import de.drariren.csl.validation.context.SignatureValidationContext;

/**
 * Criterion that validates embedded signatures (time-stamps, counter signatures) with another plugin.
 */
public abstract class RecursiveValidationCriterion<S, R, TS, TR, C extends SignatureValidationContext>
  extends AbstractValidationCriterion<S, R, C>
{

  @SuppressWarnings({"unchecked", "rawtypes"})
  protected TR recursiveCall(TS signature, AbstractDocumentPlugin plugin, C context)
  {
    // The plugin is raw, so the arguments are cast to its base types. The cast to TR is unchecked,
    // so a wrong TR fails only where the caller uses the value.
    return (TR)plugin.validateSignature((de.drariren.csl.uom.validate.commons.Signature)signature,
                                        (SignatureValidationContext)context);
  }
}
