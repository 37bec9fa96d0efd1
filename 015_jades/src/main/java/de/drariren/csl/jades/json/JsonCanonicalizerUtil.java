/*
 * Produces JSON whose object members are sorted by name, by passing data through a mapper whose
 * node factory backs every object node with a TreeMap. Map inputs are first written to a string
 * and then read back as a tree; string inputs are read directly. The tree is returned as it is,
 * printed with toString, or converted back to a map.
 */
package de.drariren.csl.jades.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;
import java.util.Map;

public class JsonCanonicalizerUtil
{

  /**
   * Mapper whose node factory sorts object members, so that JACKSON produces a canonicalized JSON structure.
   */
  private ObjectMapper sortingMapper = JsonMapper.builder()
                                                 .nodeFactory(new SortingJsonNodeFactory())
                                                 .build();

  public String canonicalizeJsonMapAsString(Map<String, Object> jsonMap) throws JsonProcessingException
  {
    JsonNode canonicalizedJsonNode = canonicalizeJsonMapAsNode(jsonMap);
    return canonicalizedJsonNode.toString();
  }

  public Map<String, Object> canonicalizeJsonMapAsMap(Map<String, Object> jsonMap) throws JsonProcessingException
  {
    JsonNode canonicalizedJsonMapAsNode = canonicalizeJsonMapAsNode(jsonMap);
    return sortingMapper.convertValue(canonicalizedJsonMapAsNode, new TypeReference<Map<String, Object>>()
    {
    });
  }

  public JsonNode canonicalizeJsonMapAsNode(Map<String, Object> jsonMap) throws JsonProcessingException
  {
    // The round trip through text is what makes the sorting factory build the tree. For example, a
    // map written as {"b":1,"a":2} reads back as a tree that prints {"a":2,"b":1}.
    return sortingMapper.readTree(sortingMapper.writeValueAsString(jsonMap));
  }

  public String canonicalizeJsonStringAsString(String jsonString) throws IOException
  {
    JsonNode readTree = canonicalizeJsonStringAsNode(jsonString);
    return readTree.toString();
  }

  public Map<String, Object> canonicalizeJsonStringAsMap(String jsonString) throws IOException
  {
    JsonNode node = canonicalizeJsonStringAsNode(jsonString);
    // Conversion walks the tree's members in their sorted order when filling the map.
    return sortingMapper.convertValue(node, new TypeReference<Map<String, Object>>()
    {
    });
  }

  public JsonNode canonicalizeJsonStringAsNode(String jsonString) throws IOException
  {
    // Invalid JSON text propagates from readTree as an IOException.
    return sortingMapper.readTree(jsonString);
  }

}
