/*
 * Node factory whose object nodes store their members in a TreeMap, so every object built through
 * it keeps its keys in ascending order.
 */
package de.drariren.csl.jades.json;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.TreeMap;

public class SortingJsonNodeFactory extends JsonNodeFactory
{

  private static final long serialVersionUID = 1678283806835771663L;

  public ObjectNode objectNode()
  {
    return new ObjectNode(this, new TreeMap<>());
  }
}
