/*
 * Holds the state that the checks of one signature share: a validation policy fixed at
 * construction, plus a configuration and certificate path references set later. copyValuesFrom
 * lets a child context, such as one for an embedded time-stamp, inherit the parent's policy and
 * configuration.
 */
package de.drariren.csl.validation.context;

import de.drariren.csl.uom.validate.commons.CertificateReference;
import de.drariren.csl.validation.Configuration;
import de.drariren.csl.validation.policy.ValidationPolicyType;

import java.util.List;

/**
 * Data the checks of one signature share.
 */
public class SignatureValidationContext
{

  private ValidationPolicyType policy;

  private Configuration configuration;

  /**
   * Null until setCertificatePathReferences is called; the setter keeps the given list itself, so
   * later changes to that list show here.
   */
  private List<CertificateReference> certificatePathReferences;

  public SignatureValidationContext(ValidationPolicyType policy)
  {
    this.policy = policy;
  }

  public ValidationPolicyType getPolicy()
  {
    return policy;
  }

  public Configuration getConfiguration()
  {
    return configuration;
  }

  public void setConfiguration(Configuration configuration)
  {
    this.configuration = configuration;
  }

  public List<CertificateReference> getCertificatePathReferences()
  {
    return certificatePathReferences;
  }

  public void setCertificatePathReferences(List<CertificateReference> certificatePathReferences)
  {
    this.certificatePathReferences = certificatePathReferences;
  }

  /**
   * Takes the policy and configuration of a parent context.
   */
  public void copyValuesFrom(SignatureValidationContext context)
  {
    // The certificate path references are left as they are, so a fresh child keeps a null list.
    policy = context.policy;
    configuration = context.configuration;
  }
}
