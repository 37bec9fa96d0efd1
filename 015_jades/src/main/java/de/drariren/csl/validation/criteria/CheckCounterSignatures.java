/*
 * Validates each counter signature of an AdES signature with the plugin that fits that counter
 * signature's own class. All of their outcomes are combined into one counter-signatures check on
 * the parent result. isApplicable returns true only for a non-null, non-empty counter-signature
 * list. verify builds a fresh context for each counter signature, seeds it from the parent
 * context, recurses, and keeps each single result next to the combined check.
 */
package de.drariren.csl.validation.criteria;

import de.drariren.csl.ades.AdESSignature;
import de.drariren.csl.core.impl.CumulatedValidationResultImpl;
import de.drariren.csl.svp.SVPFactory;
import de.drariren.csl.utils.SignalAggregateUtil;
import de.drariren.csl.validate.svp.SignatureValidationResult;
import de.drariren.csl.validation.AbstractDocumentPlugin;
import de.drariren.csl.validation.context.SignatureValidationContext;

/**
 * Validates the counter signatures with the plugin of their signature type.
 */
public class CheckCounterSignatures
  extends RecursiveValidationCriterion<AdESSignature, SignatureValidationResult, AdESSignature, SignatureValidationResult, SignatureValidationContext>
{

  @Override
  public boolean isApplicable(AdESSignature signature, SignatureValidationResult result,
                              SignatureValidationContext context)
  {
    return signature.getCounterSignatures() != null && !signature.getCounterSignatures().isEmpty();
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public void verify(AdESSignature signature, SignatureValidationResult result, SignatureValidationContext context)
  {
    CumulatedValidationResultImpl vr = new CumulatedValidationResultImpl();
    for (AdESSignature counterSignature : signature.getCounterSignatures())
    {
      // The plugin is chosen for each counter signature, so a counter signature of a more specific
      // class than its parent is handled by that class's own plugin.
      AbstractDocumentPlugin plugin = context.getConfiguration().getPluginForSignature(counterSignature);
      SignatureValidationContext csContext = plugin.createContext(counterSignature, context.getPolicy());
      // copyValuesFrom runs after createContext, so values from the parent context are applied on
      // top of the newly created one that only knows the policy.
      csContext.copyValuesFrom(context);
      SignatureValidationResult csResult = recursiveCall(counterSignature, plugin, csContext);
      result.getCounterSignatureValidationResults().add(csResult);
      // vr collects every counter signature's outcome; only after the loop is it turned into the
      // single check stored on the parent result.
      SignalAggregateUtil.aggregateCumulated(true, vr, csResult);
    }
    result.setCounterSignaturesCheck(SVPFactory.create(vr));
  }
}
