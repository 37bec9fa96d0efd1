/*
 * Folds many results into one. add keeps the major and minor of the result that comes latest in
 * MajorTotalResult's declared order, and collects the messages of every result other than
 * TOTAL_PASSED. With nothing added, getMajor reports TOTAL_PASSED and getMinor returns null.
 */
package de.drariren.csl.core.impl;

import de.drariren.csl.uom.validate.commons.CumulatedValidationResult;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.uom.validate.commons.MinorResult;
import de.drariren.csl.validate.svp.ValidationMessageCode;

import java.util.ArrayList;
import java.util.List;

/**
 * The worst of the results added so far; NOT_VALIDATED counts only when nothing else was added.
 */
public class CumulatedValidationResultImpl implements CumulatedValidationResult
{

  private MajorTotalResult major;

  private MinorResult minor;

  private final List<ValidationMessageCode> messages = new ArrayList<>();

  /**
   * Adds one result.
   */
  public void add(MajorTotalResult pMajor, MinorResult pMinor, List<? extends ValidationMessageCode> pMessages)
  {
    // A null major drops the whole call, messages included.
    if (pMajor == null)
    {
      return;
    }
    // Example: with NOT_VALIDATED stored, an incoming TOTAL_PASSED replaces it; with TOTAL_PASSED
    // stored, an incoming NOT_VALIDATED is ignored. An equal major keeps the first minor.
    if (major == null || (pMajor != MajorTotalResult.NOT_VALIDATED
                          && (major == MajorTotalResult.NOT_VALIDATED || pMajor.compareTo(major) > 0)))
    {
      major = pMajor;
      minor = pMinor;
    }
    // Messages of a NOT_VALIDATED result are kept even when its major is ignored.
    if (pMessages != null && pMajor != MajorTotalResult.TOTAL_PASSED)
    {
      messages.addAll(pMessages);
    }
  }

  @Override
  public MajorTotalResult getMajor()
  {
    return major == null ? MajorTotalResult.TOTAL_PASSED : major;
  }

  @Override
  public MinorResult getMinor()
  {
    return minor;
  }

  @Override
  public List<ValidationMessageCode> getMessages()
  {
    return messages;
  }
}
