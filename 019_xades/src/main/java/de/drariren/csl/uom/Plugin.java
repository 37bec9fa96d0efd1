package de.drariren.csl.uom;

/**
 * A plugin of the core.
 */
public interface Plugin
{

  /**
   * Identities of the plugins.
   */
  enum PluginID
  {
    VALIDATE_CADES, VALIDATE_XADES, VALIDATE_JADES, VALIDATE_SMIME, VALIDATE_ZIP, VALIDATE_TSP, RAW_SIGN;

    public String getID()
    {
      return name();
    }
  }

  String getID();
}
