package de.drariren.csl.uom.validate.commons;

import de.drariren.csl.uom.StreamProvider;

/**
 * A time-stamp whose time-stamped content is given after parsing.
 */
public interface WritableTimestamp<S extends WritableSignature> extends Timestamp, WritableSignature
{

  void setTimestampedContent(StreamProvider content);
}
