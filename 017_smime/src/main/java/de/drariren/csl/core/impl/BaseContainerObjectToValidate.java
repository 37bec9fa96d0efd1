package de.drariren.csl.core.impl;

import de.drariren.csl.uom.validate.commons.ObjectToValidate;
import de.drariren.csl.uom.validate.commons.Signature;

import java.util.ArrayList;
import java.util.List;

/**
 * Object to validate that contains other objects, validated by the plugin of their format.
 */
public class BaseContainerObjectToValidate<D extends ObjectToValidate<?>, S extends Signature>
  extends BaseObjectToValidate<S>
{

  private List<D> containedObjectsToValidate = new ArrayList<>();

  public List<D> getContainedObjectsToValidate()
  {
    return containedObjectsToValidate;
  }

  public void setContainedObjectsToValidate(List<D> containedObjectsToValidate)
  {
    this.containedObjectsToValidate = containedObjectsToValidate;
  }
}
