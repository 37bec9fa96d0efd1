package de.drariren.csl.uom.validate;

/**
 * Kind of a date in the report.
 */
public enum DateType
{
  CLAIMED_SIGNING_TIME, TIMESTAMP_GENERATION_TIME
}
