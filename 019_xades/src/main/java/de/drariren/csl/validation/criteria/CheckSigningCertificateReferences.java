/*
 * Checks that the signature's signing certificate matches one of its signing-certificate
 * references, and records the outcome in the result's signingCertificateReferencesCheck. The check
 * applies only when the signature carries at least one reference. Its precondition needs a known
 * signing certificate, and verify relies on both of these holding.
 */
package de.drariren.csl.validation.criteria;

import de.drariren.csl.ades.AdESSignature;
import de.drariren.csl.svp.SVPFactory;
import de.drariren.csl.uom.validate.commons.CertificateReference;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.uom.validate.commons.MinorResult;
import de.drariren.csl.validate.svp.SignatureValidationResult;
import de.drariren.csl.validation.context.SignatureValidationContext;

import java.util.List;

/**
 * Checks that the signing certificate is among the signing certificate references of the signature.
 */
public class CheckSigningCertificateReferences
  extends AbstractValidationCriterion<AdESSignature, SignatureValidationResult, SignatureValidationContext>
{

  @Override
  public boolean isApplicable(AdESSignature signature, SignatureValidationResult result,
                              SignatureValidationContext context)
  {
    List<CertificateReference> refs = signature.getSigningCertificateReferences();
    // A null list and an empty list both make the criterion inapplicable, so signatures without
    // references are not failed by it.
    return refs != null && !refs.isEmpty();
  }

  @Override
  public boolean preconditionsFulfilled(AdESSignature signature, SignatureValidationResult result)
  {
    return signature.getSigningCertificate() != null;
  }

  @Override
  public void verify(AdESSignature signature, SignatureValidationResult result, SignatureValidationContext context)
  {
    // The first matching reference ends the loop. With three references of which the second
    // matches, the result is set to OK after two comparisons, and the third is never examined.
    for (CertificateReference ref : signature.getSigningCertificateReferences())
    {
      if (ref.isReferenced(signature.getSigningCertificate()))
      {
        result.setSigningCertificateReferencesCheck(SVPFactory.createResultOk());
        return;
      }
    }
    // Reached only when no reference matches; the failure is marked as a format failure with the
    // message key below.
    result.setSigningCertificateReferencesCheck(SVPFactory.create(MajorTotalResult.TOTAL_FAILED,
                                                                  MinorResult.FORMAT_FAILURE,
                                                                  "signing_certificate_not_referenced"));
  }
}
