/*
 * Checked exception that carries only a message; parseEtsiUHeader throws it when the etsiU
 * elements mix their forms.
 */
package de.drariren.csl.jades.json;

public class EtsiUConformityException extends Exception
{

  private static final long serialVersionUID = 5850308675175375686L;

  public EtsiUConformityException(String msg)
  {
    super(msg);
  }
}
