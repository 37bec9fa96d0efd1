package de.drariren.csl.validation;

/**
 * Gives the tests of other packages the XAdES signatures of {@link XAdESValidationTest}.
 */
public final class XAdESValidationTestAccess
{

  private XAdESValidationTestAccess()
  {
  }

  public static synchronized TestPki pki() throws Exception
  {
    if (XAdESValidationTest.pki == null)
    {
      XAdESValidationTest.setUp();
    }
    return XAdESValidationTest.pki;
  }

  /**
   * @return a detached signature over a file named data.txt in the same folder
   */
  public static byte[] detached(String data) throws Exception
  {
    pki();
    return XAdESValidationTest.sign(XAdESValidationTest.Kind.DETACHED, data);
  }
}
