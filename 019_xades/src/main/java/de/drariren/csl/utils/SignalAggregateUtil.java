/*
 * Merges report ValidationResult objects, cumulated results and signature results into one
 * CumulatedValidationResultImpl by passing each one's major result, minor result and messages to
 * its add method. aggregate always starts from a fresh instance. aggregateCumulated can extend an
 * existing target, and it can leave messages out. The merging rule itself belongs to add.
 */
package de.drariren.csl.utils;

import de.drariren.csl.core.impl.CumulatedValidationResultImpl;
import de.drariren.csl.uom.validate.commons.CumulatedValidationResult;
import de.drariren.csl.validate.svp.SignatureValidationResult;
import de.drariren.csl.validate.svp.ValidationMessageCode;
import de.drariren.csl.validate.svp.ValidationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Aggregates results: the worst major result wins.
 */
public final class SignalAggregateUtil
{

  private SignalAggregateUtil()
  {
  }

  /**
   * The varargs form only wraps the array as a list; a null element is skipped there like any
   * other null.
   */
  public static CumulatedValidationResult aggregate(ValidationResult... results)
  {
    return aggregate(Arrays.asList(results));
  }

  public static CumulatedValidationResult aggregate(List<ValidationResult> results)
  {
    CumulatedValidationResultImpl res = new CumulatedValidationResultImpl();
    for (ValidationResult r : results)
    {
      // Null entries are skipped, so callers can pass checks that were never set, such as a
      // signed-content check that came back null.
      if (r != null)
      {
        res.add(r.getMajor(), r.getMinor(), r.getMessages());
      }
    }
    return res;
  }

  /**
   * Adds the results (ValidationResult, CumulatedValidationResult or the total of a
   * SignatureValidationResult) to the target and returns it.
   *
   * @param withMessages whether the messages of the results are taken over
   */
  public static CumulatedValidationResult aggregateCumulated(boolean withMessages, CumulatedValidationResult target,
                                                             Object... results)
  {
    // An existing CumulatedValidationResultImpl target is changed in place and returned. Any other
    // target, including null, is first copied into a new instance with its messages, so a null
    // target yields a fresh result.
    CumulatedValidationResultImpl res = target instanceof CumulatedValidationResultImpl
      ? (CumulatedValidationResultImpl)target : copy(target);
    for (Object o : results)
    {
      // A signature result is replaced by its total result, which the next two branches then
      // handle by its type. Objects of any other type, and nulls, add nothing.
      if (o instanceof SignatureValidationResult)
      {
        o = ((SignatureValidationResult)o).getTotalResult();
      }
      if (o instanceof ValidationResult)
      {
        ValidationResult r = (ValidationResult)o;
        res.add(r.getMajor(), r.getMinor(), withMessages ? r.getMessages() : null);
      }
      else if (o instanceof CumulatedValidationResult)
      {
        CumulatedValidationResult c = (CumulatedValidationResult)o;
        // Cumulated messages go through messages(c), so only the report message codes among them
        // are carried over.
        res.add(c.getMajor(), c.getMinor(), withMessages ? messages(c) : null);
      }
    }
    return res;
  }

  /**
   * With a null argument this returns an empty instance, which is how aggregateCumulated(…, null,
   * …) gets a fresh result.
   */
  private static CumulatedValidationResultImpl copy(CumulatedValidationResult c)
  {
    CumulatedValidationResultImpl res = new CumulatedValidationResultImpl();
    if (c != null)
    {
      res.add(c.getMajor(), c.getMinor(), messages(c));
    }
    return res;
  }

  /**
   * Keeps only the entries of c.getMessages() that are report ValidationMessageCode objects and
   * drops every other kind. An empty message collection gives an empty list.
   */
  private static List<ValidationMessageCode> messages(CumulatedValidationResult c)
  {
    List<ValidationMessageCode> list = new ArrayList<>();
    for (Object m : c.getMessages())
    {
      if (m instanceof ValidationMessageCode)
      {
        list.add((ValidationMessageCode)m);
      }
    }
    return list;
  }
}
