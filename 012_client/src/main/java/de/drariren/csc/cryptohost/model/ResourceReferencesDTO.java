/*
 * Jackson target for the list of key references, in which each entry is built as a
 * PrivateKeyResourceReferenceImpl.
 */
package de.drariren.csc.cryptohost.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.drariren.csl.uom.res.ResourceReference;
import de.drariren.csl.uom.res.impl.PrivateKeyResourceReferenceImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The key resources a sign service lists (GET resourceRefs).
 */
public class ResourceReferencesDTO
{
  /**
   * Jackson cannot create the interface ResourceReference, so contentAs names the concrete class.
   * The list starts empty, but a JSON null passed to the setter replaces it with null.
   */
  @JsonDeserialize(contentAs = PrivateKeyResourceReferenceImpl.class)
  private List<ResourceReference> resourceReferences = new ArrayList<>();

  public List<ResourceReference> getResourceReferences()
  {
    return resourceReferences;
  }

  public void setResourceReferences(List<ResourceReference> resourceReferences)
  {
    this.resourceReferences = resourceReferences;
  }
}
