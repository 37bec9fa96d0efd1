package de.drariren.csl.uom.validate.commons;

/**
 * Major result, from best to worst.
 */
public enum MajorTotalResult
{
  TOTAL_PASSED, NOT_VALIDATED, INDETERMINATE, TOTAL_FAILED
}
