package de.drariren.csl.xades;

import de.drariren.csl.validation.context.SignatureValidationContext;
import de.drariren.csl.validation.policy.ValidationPolicyType;

/**
 * Context object to share data between XAdES plugins.
 */
public class XAdESValidationContext extends SignatureValidationContext {

  /**
   * Format definition that has to be checked in related signature.
   */
  private XAdESDefinition formatDefinitionToCheck = XAdESDefinition.TS_103_171;

  /**
   * Constructor
   *
   * @param policy the policy to check for
   */
  public XAdESValidationContext(ValidationPolicyType policy) {
    // The format is TS_103_171 until set. XAdESPlugin.createContext replaces it only when a policy
    // is given.
    super(policy);
  }

  /**
   * @return the formatDefinitionToCheck
   */
  public XAdESDefinition getFormatDefinitionToCheck() {
    return formatDefinitionToCheck;
  }

  /**
   * @param formatDefinitionToCheck the formatDefinitionToCheck to set
   */
  public void setFormatDefinitionToCheck(XAdESDefinition formatDefinitionToCheck) {
    this.formatDefinitionToCheck = formatDefinitionToCheck;
  }

  @Override
  public void copyValuesFrom(SignatureValidationContext context) {
    super.copyValuesFrom(context);
    // Copying from a non-XAdES context copies only the base values and keeps this context's
    // format.
    if (context instanceof XAdESValidationContext) {
      XAdESValidationContext xadesContext = (XAdESValidationContext) context;
      this.formatDefinitionToCheck = xadesContext.formatDefinitionToCheck;
    }
  }
}
