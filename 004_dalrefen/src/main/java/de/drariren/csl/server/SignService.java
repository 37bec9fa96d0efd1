package de.drariren.csl.server;

/**
 * The configured remote sign service.
 */
public class SignService
{
  private final String url;

  public SignService(String url)
  {
    this.url = url;
  }

  /**
   * @return the base URL of the sign service REST interface
   */
  public String getUrl()
  {
    return url;
  }

  @Override
  public String toString()
  {
    return "SignService " + url;
  }
}
