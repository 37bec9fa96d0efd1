package de.drariren.csl.jades.headerparams;

import de.drariren.csl.jades.JAdESSignature;
import de.drariren.csl.validate.svp.ObjectFactory;

/**
 * Base of a chain of parsers for signed header parameters. Each parser handles only its own
 * parameter name and hands everything else to nextParser.
 */
public abstract class SignedHeaderParameterParser {

  protected final ObjectFactory svpFactory;

  protected SignedHeaderParameterParser nextParser;

  public SignedHeaderParameterParser(ObjectFactory svpFactory) {
    this.svpFactory = svpFactory;
  }

  /**
   * Appends a next parser to this instance.
   */
  public final SignedHeaderParameterParser append(SignedHeaderParameterParser nextParser) {
    // Replaces any earlier next parser. It returns the appended parser so calls chain as
    // a.append(b).append(c).
    this.nextParser = nextParser;
    return nextParser;
  }

  /**
   * Parses information from given parameter and saves it on
   * given JAdESSignature.
   *
   * @param parameterName name of the parameter entry
   * @param parameterValue value of the parameter entry
   * @param jadesSignature the current jades signature
   */
  public abstract void parseHeaderParameter(String parameterName,
                                            Object parameterValue,
                                            JAdESSignature jadesSignature);

}
