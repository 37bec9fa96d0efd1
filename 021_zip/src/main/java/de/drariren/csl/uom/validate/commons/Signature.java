package de.drariren.csl.uom.validate.commons;

/**
 * A signature found in an object to validate.
 */
public interface Signature
{
}
