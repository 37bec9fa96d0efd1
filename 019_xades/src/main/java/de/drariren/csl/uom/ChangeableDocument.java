package de.drariren.csl.uom;

/**
 * A document whose reference resolver can be set.
 */
public interface ChangeableDocument extends Document
{

  void setReferenceResolver(ReferenceResolver referenceResolver);
}
