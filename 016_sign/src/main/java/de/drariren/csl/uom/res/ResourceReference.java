package de.drariren.csl.uom.res;

/**
 * Reference to a resource held by a service.
 */
public interface ResourceReference
{
  String getId();
}
