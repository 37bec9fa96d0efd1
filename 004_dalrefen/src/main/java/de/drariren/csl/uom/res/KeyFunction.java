package de.drariren.csl.uom.res;

/**
 * What a key may be used for.
 */
public enum KeyFunction
{
  SIGN,
  AUTHENTICATE
}
