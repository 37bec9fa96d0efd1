package de.drariren.csl.uom.configuration;

import java.util.List;

/**
 * Settings of an HTTP proxy: address, credentials, the hosts reached without it, and whether LDAP
 * connections are tunnelled through it too.
 */
public interface ProxyConfiguration
{
  String getProxyHost();

  int getProxyPort();

  String getUsername();

  String getPassword();

  List<String> getProxyExceptions();

  boolean isLDAPProxy();
}
