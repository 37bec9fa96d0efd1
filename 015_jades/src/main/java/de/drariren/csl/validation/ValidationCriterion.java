package de.drariren.csl.validation;

/**
 * A check of a signature whose outcome goes into the signature's result.
 */
public interface ValidationCriterion<S, R, C>
{

  boolean isApplicable(S signature, R result, C context);

  boolean preconditionsFulfilled(S signature, R result);

  void verify(S signature, R result, C context);
}
