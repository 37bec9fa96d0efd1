/*
 * Mutable bean for an identifier with a description and document references.
 */
package de.drariren.csl.jades;

import java.util.ArrayList;
import java.util.List;

/**
 * An object identifier of a JAdES header (id, description and document references).
 */
public class JAdESOID
{

  private String id;

  private String desc;

  /**
   * Starts empty; setDocRefs stores the given list itself, null included, and getDocRefs returns
   * it uncopied.
   */
  private List<String> docRefs = new ArrayList<>();

  public String getId()
  {
    return id;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  public String getDesc()
  {
    return desc;
  }

  public void setDesc(String desc)
  {
    this.desc = desc;
  }

  public List<String> getDocRefs()
  {
    return docRefs;
  }

  public void setDocRefs(List<String> docRefs)
  {
    this.docRefs = docRefs;
  }
}
