package de.drariren.csl.uom.sign;

/**
 * How a signature and its content are placed.
 */
public enum SignatureType
{
  ENVELOPING, ENVELOPED, DETACHED
}
