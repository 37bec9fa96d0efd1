/*
 * Credentials whose user name and password are both zero-length strings; LDAPSocketFactory
 * registers them when the proxy has no user name.
 */
package de.drariren.csl.transport;

import java.security.Principal;

import org.apache.http.auth.BasicUserPrincipal;
import org.apache.http.auth.Credentials;

public class EmptyCredentials implements Credentials
{

  @Override
  public Principal getUserPrincipal()
  {
    return new BasicUserPrincipal("");
  }

  @Override
  public String getPassword()
  {
    return "";
  }

}
