package de.drariren.csl.jades.headerparams;

import de.drariren.csl.jades.JAdESSignature;
import de.drariren.csl.jades.json.EtsiUHeaderParamElement;
import de.drariren.csl.validate.svp.ObjectFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Base of a chain of parsers for etsiU elements. Each parser handles only its own parameter name
 * and hands everything else to nextParser.
 */
public abstract class UnsignedHeaderParameterParser {

  protected final ObjectFactory svpFactory;

  protected UnsignedHeaderParameterParser nextParser;

  public UnsignedHeaderParameterParser(ObjectFactory svpFactory) {
    this.svpFactory = svpFactory;
  }

  /**
   * Appends a next parser to this instance.
   */
  public final UnsignedHeaderParameterParser append(UnsignedHeaderParameterParser nextParser) {
    // Replaces any earlier next parser. It returns the appended parser so calls chain as
    // a.append(b).append(c).
    this.nextParser = nextParser;
    return nextParser;
  }

  /**
   * Parses information from given parameter and saves it on
   * given JAdESSignature.
   *
   * @param parameterElement the etsiU header element
   * @param jadesSignature the current jades signature
   */
  public abstract void parseHeaderParameter(EtsiUHeaderParamElement parameterElement, JAdESSignature jadesSignature);

  /**
   * Extracts parameter map from the given parameter element and returns the first entry (name + value).
   *
   * @param parameterElement the etsiU header element
   * @return a name and value pair
   */
  public Map.Entry<String, Object> getParameterNameAndValue(EtsiUHeaderParamElement parameterElement) {
    Map<String, Object> parameterMap = parameterElement.getParameterMap();
    // On null the callers return at once, so such an element never reaches the next parser.
    if (parameterMap == null || parameterMap.isEmpty()) {
      return null;
    }
    Set<Map.Entry<String, Object>> parameterMapEntrySet = parameterMap.entrySet();
    Iterator<Map.Entry<String, Object>> parameterMapIterator = parameterMapEntrySet.iterator();
    // Only the first entry is used. With several entries, which one is first depends on the map's
    // iteration order.
    return parameterMapIterator.next();
  }

}
