/*
 * Two flags of a validation policy: EN conformity and required AdES baseline conformity. Both are
 * false until their setters are called, since Java boolean fields default to false.
 */
package de.drariren.csl.validation.policy;

/**
 * Validation policy: which format definitions a signature must meet.
 */
public class ValidationPolicyType
{

  private boolean enConformity;

  private boolean adesBaselineConformityRequired;

  public boolean isENConformity()
  {
    return enConformity;
  }

  public void setENConformity(boolean enConformity)
  {
    this.enConformity = enConformity;
  }

  public boolean isAdesBaselineConformityRequired()
  {
    return adesBaselineConformityRequired;
  }

  public void setAdesBaselineConformityRequired(boolean adesBaselineConformityRequired)
  {
    this.adesBaselineConformityRequired = adesBaselineConformityRequired;
  }
}
