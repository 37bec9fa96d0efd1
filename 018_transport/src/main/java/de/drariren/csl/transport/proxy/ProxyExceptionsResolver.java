package de.drariren.csl.transport.proxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Decides from the bypass list whether a host is reached through the proxy. An entry is a host name or
 * address, may use "*" as wildcard ("*.example.org", "10.*") and may start with "." for a domain.
 */
public class ProxyExceptionsResolver
{
  private final List<Pattern> exceptions = new ArrayList<>();

  public void addProxyExceptions(List<String> proxyExceptions)
  {
    for (String entry : proxyExceptions)
    {
      if (entry == null)
      {
        continue;
      }
      String e = entry.trim().toLowerCase(Locale.ROOT);
      if (e.isEmpty())
      {
        continue;
      }
      if (e.startsWith("."))
      {
        e = "*" + e;
      }
      exceptions.add(Pattern.compile(Arrays.stream(e.split("\\*", -1)).map(Pattern::quote)
          .collect(Collectors.joining(".*"))));
    }
  }

  /**
   * @param host the target host
   * @return false if the host is on the bypass list
   */
  public boolean isProxyRequired(String host)
  {
    String h = host.toLowerCase(Locale.ROOT);
    for (Pattern p : exceptions)
    {
      if (p.matcher(h).matches())
      {
        return false;
      }
    }
    return true;
  }
}
