/*
 * Mutable ObjectToValidate holding a name, the signatures and the included documents. Both lists
 * start empty and are never null, because the setters replace null with an empty list.
 */
package de.drariren.csl.core.impl;

import de.drariren.csl.uom.Document;
import de.drariren.csl.uom.validate.commons.ObjectToValidate;
import de.drariren.csl.uom.validate.commons.Signature;

import java.util.ArrayList;
import java.util.List;

/**
 * Object to validate with a name, its signatures and its included files.
 */
public class BaseObjectToValidate<S extends Signature> implements ObjectToValidate<S>
{

  private String name;

  private List<S> signatures = new ArrayList<>();

  private List<Document> includedFilesToValidate = new ArrayList<>();

  @Override
  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  @Override
  public List<S> getSignatures()
  {
    // Returns the live list, so changes the caller makes show in this object.
    return signatures;
  }

  public void setSignatures(List<? extends S> signatures)
  {
    // Copying lets a list of a subtype of S be stored as List<S> and detaches it from the
    // argument.
    this.signatures = signatures == null ? new ArrayList<>() : new ArrayList<>(signatures);
  }

  @Override
  public List<Document> getIncludedFilesToValidate()
  {
    return includedFilesToValidate;
  }

  public void setIncludedFilesToValidate(List<? extends Document> includedFilesToValidate)
  {
    this.includedFilesToValidate = includedFilesToValidate == null ? new ArrayList<>()
      : new ArrayList<>(includedFilesToValidate);
  }
}
