package de.drariren.csl.validation.criteria;

import de.drariren.csl.validation.ValidationCriterion;

/**
 * Criterion that applies always and has no preconditions unless a subclass says otherwise.
 */
public abstract class AbstractValidationCriterion<S, R, C> implements ValidationCriterion<S, R, C>
{

  @Override
  public boolean isApplicable(S signature, R result, C context)
  {
    return true;
  }

  @Override
  public boolean preconditionsFulfilled(S signature, R result)
  {
    return true;
  }
}
