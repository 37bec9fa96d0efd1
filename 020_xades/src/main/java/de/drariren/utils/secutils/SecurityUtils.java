/*
 * Configures a DocumentBuilderFactory so that the parsers it creates reject DOCTYPE declarations
 * and do not load or expand external entities or XIncludes.
 */
package de.drariren.utils.secutils;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Security settings of XML parsers.
 */
public final class SecurityUtils
{

  private SecurityUtils()
  {
  }

  /**
   * Forbids DOCTYPE declarations and external entities.
   */
  public static void protectFactoryAgainstXXE(DocumentBuilderFactory factory) throws ParserConfigurationException
  {
    // setFeature throws ParserConfigurationException when the factory cannot support a feature, so
    // such a parser makes this method throw. The settings apply to builders created afterwards, so
    // call this before newDocumentBuilder.
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    factory.setXIncludeAware(false);
    factory.setExpandEntityReferences(false);
  }
}
