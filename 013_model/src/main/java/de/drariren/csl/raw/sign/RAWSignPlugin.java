package de.drariren.csl.raw.sign;

/**
 * Raw signing: a digest in, the bare signature value out. Sign requests name it through its policy.
 */
public class RAWSignPlugin
{
  /**
   * The sign policies of raw signing.
   */
  public enum Policy
  {
    RAW("urn:de:drariren:csl:sign:policy:raw");

    private final String id;

    Policy(String id)
    {
      this.id = id;
    }

    /**
     * @return the policy URI
     */
    public String getId()
    {
      return id;
    }
  }

  /**
   * policy of raw signing
   */
  public static final Policy POLICY = Policy.RAW;
}
