/*
 * Extends document validation to the objects nested in a container. After the base content
 * validation, each contained object gets a validator from the subclass, and its result is appended
 * to the container's result. Subclasses decide through getDocumentValidatorForContainedDocument
 * which validator handles each contained object.
 */
package de.drariren.csl.validation;

import de.drariren.csl.core.impl.BaseContainerObjectToValidate;
import de.drariren.csl.uom.validate.commons.ObjectToValidate;
import de.drariren.csl.uom.validate.commons.Signature;
import de.drariren.csl.validate.svp.ObjectValidationResult;
import de.drariren.csl.validate.svp.SignatureValidationResult;
import de.drariren.csl.validation.context.SignatureValidationContext;
import de.drariren.csl.validation.policy.ValidationPolicyType;

/**
 * Plugin of a container format whose contained objects are validated by the plugin of their format.
 */
public abstract class AbstractContainerDocumentPlugin<D extends ObjectToValidate<S>, S extends Signature, R extends ObjectValidationResult, SR extends SignatureValidationResult, C extends SignatureValidationContext>
  extends AbstractDocumentPlugin<D, S, R, SR, C>
{

  protected AbstractContainerDocumentPlugin(Class<S> signatureClass, Class<C> contextClass)
  {
    super(signatureClass, contextClass);
  }

  /**
   * @return the validator of an object contained in the container
   */
  public abstract ObjectValidator getDocumentValidatorForContainedDocument(ObjectToValidate<?> content,
                                                                           IncludedFileValidator includedFileValidator);

  @Override
  protected void validateContent(D doc, R result, IncludedFileValidator includedFileValidator,
                                 ValidationPolicyType policy)
  {
    // The container's own content is validated before any contained object.
    super.validateContent(doc, result, includedFileValidator, policy);
    // Only a BaseContainerObjectToValidate has contained objects; other documents, or a null list,
    // get just the base validation.
    if (doc instanceof BaseContainerObjectToValidate && ((BaseContainerObjectToValidate<?, ?>)doc).getContainedObjectsToValidate() != null)
    {
      for (ObjectToValidate<?> content : ((BaseContainerObjectToValidate<?, ?>)doc).getContainedObjectsToValidate())
      {
        // Each contained object is validated with the same policy and included-file validator as
        // the container, and the results are added in list order.
        result.getIncludedObjectValidationResult()
          .add(getDocumentValidatorForContainedDocument(content, includedFileValidator).validate(policy));
      }
    }
  }
}
