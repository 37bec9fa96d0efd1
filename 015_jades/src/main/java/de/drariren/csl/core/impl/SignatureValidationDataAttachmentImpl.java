/*
 * Immutable attachment holding one value, compared by that value.
 */
package de.drariren.csl.core.impl;

import de.drariren.csl.uom.validate.commons.SignatureValidationDataAttachment;

import java.util.Objects;

/**
 * Validation data attached to a signature.
 */
public class SignatureValidationDataAttachmentImpl<T> implements SignatureValidationDataAttachment<T>
{

  private final T value;

  public SignatureValidationDataAttachmentImpl(T value)
  {
    this.value = value;
  }

  @Override
  public T getValue()
  {
    return value;
  }

  @Override
  public boolean equals(Object o)
  {
    // Any SignatureValidationDataAttachment with an equal value counts as equal, whatever its
    // class; two null values are equal too.
    return o instanceof SignatureValidationDataAttachment
      && Objects.equals(value, ((SignatureValidationDataAttachment<?>)o).getValue());
  }

  @Override
  public int hashCode()
  {
    // Objects.hashCode gives 0 for a null value, which keeps it in line with equals.
    return Objects.hashCode(value);
  }
}
