package de.drariren.csl.uom.validate.commons;

/**
 * Aggregates results into a cumulated one.
 */
public interface ResultAggregator
{

  CumulatedValidationResult getCumulatedResult();
}
