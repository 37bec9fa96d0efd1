package de.drariren.csl.uom.validate.commons;

/**
 * A signature the parsers fill.
 */
public interface WritableSignature extends Signature
{
}
