package de.drariren.csl.validation.tsp;

import de.drariren.csl.uom.validate.commons.WritableSignature;
import de.drariren.csl.uom.validate.commons.WritableTimestamp;

/**
 * Creates the time-stamp objects a parser fills.
 */
@FunctionalInterface
public interface TimestampFactory<T extends WritableTimestamp<S>, S extends WritableSignature>
{

  T createNewTimestamp();
}
