/*
 * Builds transport settings, plain or tracing HTTP clients, and the JNDI environment for LDAP
 * connections from proxy settings. Hosts that bypass the proxy come in as a ";"-separated string,
 * a list or varargs, and end up as a list in TransportFactoryConfiguration. The tracing overloads
 * create TracingApacheHttpClient with a keepSpan flag; it defaults to false, so each request gets
 * a fresh span ID. The ProxyConfiguration overloads also pass the proxy to
 * LDAPSocketFactory.configure, so building an HTTP client also changes the LDAP socket setup that
 * getLDAPEnv relies on.
 */
package de.drariren.csl.transport;

import de.drariren.csl.uom.configuration.ProxyConfiguration;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransportFactoryInitializer
{


    /**
     * JNDI environment keys: the first names the socket factory class JNDI instantiates, and the
     * two timeout keys take milliseconds as strings.
     */
    private static final String SOCKET_FACTORY_PROPERTY = "java.naming.ldap.factory.socket";
    private static final String CONNECT_TIMEOUT_PROPERTY = "com.sun.jndi.ldap.connect.timeout";
    private static final String READ_TIMEOUT_PROPERTY = "com.sun.jndi.ldap.read.timeout";

    private static final Logger LOG = LoggerFactory.getLogger(TransportFactoryInitializer.class);

    /**
     * Only static factory methods are offered, so instances are never needed.
     */
    private TransportFactoryInitializer()
    {
        // do nothing
    }

    /**
     * TODO why we do, that we initialise the Factory (in one case with an IP Address?)
     */
    public static TransportFactoryConfiguration initializeTransportConfiguration(String proxyHost, Integer proxyPort,
        String proxyUser, String proxyPassword, String byPassedHostsString)
    {
        // A null string leaves the bypass list empty; "a;b" gives [a, b], while "a;;b" keeps an
        // empty entry between them.
        List<String> noProxyHosts = new ArrayList<>();
        if (null != byPassedHostsString)
        {
            for (String host : byPassedHostsString.split(";"))
            {
                noProxyHosts.add(host);
            }
        }
        // intValue() requires proxyPort to be non-null.
        return new TransportFactoryConfiguration(proxyHost, proxyPort.intValue(), proxyUser, proxyPassword,
            noProxyHosts);
    }

    /**
     * TODO why we do, that we initialise the Factory (in one case with an IP Address?)
     */
    public static TransportFactoryConfiguration initializeTransportConfiguration(String proxyHost, Integer proxyPort,
        String proxyUser, String proxyPassword, List<String> bypassedHosts)
    {
        // The list is joined with ";" and split again by the string overload, so [a, b] becomes
        // "a;b" and then [a, b]; a null list gives an empty bypass list.
        return initializeTransportConfiguration(proxyHost, proxyPort, proxyUser, proxyPassword,
            createBypassedHostsString(bypassedHosts));
    }

    /**
     * TODO why we do, that we initialise the Factory (in one case with an IP Address?)
     */
    public static TransportFactoryConfiguration initializeTransportConfiguration(String proxyHost, Integer proxyPort,
        String proxyUser, String proxyPassword, String... bypassedHosts)
    {
        // Zero varargs give a null string and therefore an empty bypass list.
        String byPassedHostsString = createBypassedHostsString(bypassedHosts);
        return initializeTransportConfiguration(proxyHost, proxyPort, proxyUser, proxyPassword, byPassedHostsString);
    }

    /**
     * Returns null for a null list, but "" for an empty list, which the string overload splits
     * into one empty host entry.
     */
    private static String createBypassedHostsString(List<String> bypassedHosts)
    {
        String byPassedHostsString = null;
        if (null != bypassedHosts)
        {
            StringBuilder sb = new StringBuilder();
            // The flag puts ";" only between entries, so [a, b, c] becomes "a;b;c" with no leading
            // separator.
            boolean first = true;
            for (String bph : bypassedHosts)
            {
                if (first)
                {
                    first = false;
                }
                else
                {
                    sb.append(";");
                }
                sb.append(bph);
            }
            byPassedHostsString = sb.toString();
        }
        return byPassedHostsString;
    }

    private static String createBypassedHostsString(String... bypassedHosts)
    {
        String byPassedHostsString = null;
        // Unlike the list version, an empty array returns null rather than "".
        if (null != bypassedHosts && bypassedHosts.length > 0)
        {
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (String bph : bypassedHosts)
            {
                if (first)
                {
                    first = false;
                }
                else
                {
                    sb.append(";");
                }
                sb.append(bph);
            }
            byPassedHostsString = sb.toString();
        }
        return byPassedHostsString;
    }

    /**
     * TODO why we do, that we initialise the Factory (in one case with an IP Address?)
     */
    public static HttpClient initialiseTransportFactory(String proxyHost, Integer proxyPort, String proxyUser,
        String proxyPassword, String byPassedHostsString)
    {
        // No null check here, so byPassedHostsString must be non-null.
        List<String> noProxyHosts = new ArrayList<>();
        for (String host : byPassedHostsString.split(";"))
        {
            noProxyHosts.add(host);
        }
        return new ApacheHttpClient(
            new TransportFactoryConfiguration(proxyHost, proxyPort.intValue(), proxyUser, proxyPassword, noProxyHosts));
    }

    /**
     * TODO why we do, that we initialise the Factory (in one case with an IP Address?)
     */
    public static HttpClient initialiseTransportFactory(String proxyHost, Integer proxyPort, String proxyUser,
        String proxyPassword, List<String> byPassedHosts)
    {
        // The caller's list is handed to the configuration without being split or joined.
        return new ApacheHttpClient(
            new TransportFactoryConfiguration(proxyHost, proxyPort.intValue(), proxyUser, proxyPassword, byPassedHosts));
    }

    /**
     * TODO why we do, that we initialise the Factory (in one case with an IP Address?)
     */
    public static HttpClient initialiseTransportFactory(String proxyHost, Integer proxyPort, String proxyUser,
        String proxyPassword, String... byPassedHosts)
    {
        List<String> noProxyHosts = new ArrayList<>();
        // The varargs array must be non-null; each element becomes one bypass host.
        for (String host : byPassedHosts)
        {
            noProxyHosts.add(host);
        }
        return new ApacheHttpClient(
            new TransportFactoryConfiguration(proxyHost, proxyPort.intValue(), proxyUser, proxyPassword, noProxyHosts));
    }

    public static HttpClient initialiseTransportFactory(ProxyConfiguration proxyConfig)
    {
        // Uses a default of 15 connections per host.
        return initialiseTransportFactory(proxyConfig, 15);
    }

    public static HttpClient initialiseTransportFactory(ProxyConfiguration proxyConfig, int maxConnectionsPerHost)
    {
        TransportFactoryConfiguration conf;
        // Without a proxy configuration, the default TransportFactoryConfiguration is used, still
        // with the given connection limit.
        if (proxyConfig != null)
        {
            conf = new TransportFactoryConfiguration(proxyConfig.getProxyHost(), proxyConfig.getProxyPort(),
                proxyConfig.getUsername(), proxyConfig.getPassword(), proxyConfig.getProxyExceptions());
        }
        else
        {
            conf = new TransportFactoryConfiguration();
        }
        conf.setMaxConnectionsPerHost(maxConnectionsPerHost);
        // The LDAP socket factory is configured as a side effect of building the HTTP client, with
        // the same proxy settings, even when proxyConfig is null.
        LDAPSocketFactory.configure(proxyConfig);
        return new ApacheHttpClient(conf);
    }

    public static HttpClient initialiseTracingTransportFactory(String proxyHost, Integer proxyPort, String proxyUser,
        String proxyPassword, String byPassedHostsString)
    {
        // keepSpan false makes TracingApacheHttpClient generate a new span ID for every request
        // instead of reusing the one restored from TraceContext.
        return initialiseTracingTransportFactory(proxyHost, proxyPort, proxyUser, proxyPassword, byPassedHostsString,
            false);
    }

    public static HttpClient initialiseTracingTransportFactory(String proxyHost, Integer proxyPort, String proxyUser,
        String proxyPassword, List<String> byPassedHosts)
    {
        return initialiseTracingTransportFactory(proxyHost, proxyPort, proxyUser, proxyPassword, byPassedHosts, false);
    }

    public static HttpClient initialiseTracingTransportFactory(String proxyHost, Integer proxyPort, String proxyUser,
        String proxyPassword, String... byPassedHosts)
    {
        // The flag comes first in this overload because Java only allows varargs as the last
        // parameter.
        return initialiseTracingTransportFactory(false, proxyHost, proxyPort, proxyUser, proxyPassword, byPassedHosts);
    }

    public static HttpClient initialiseTracingTransportFactory(ProxyConfiguration proxyConfig)
    {
        return initialiseTracingTransportFactory(proxyConfig, false);
    }

    public static HttpClient initialiseTracingTransportFactory(ProxyConfiguration proxyConfig,
        int maxConnectionsPerHost)
    {
        return initialiseTracingTransportFactory(proxyConfig, maxConnectionsPerHost, false);
    }

    public static HttpClient initialiseTracingTransportFactory(String proxyHost, Integer proxyPort, String proxyUser,
        String proxyPassword, String byPassedHostsString, boolean keepSpan)
    {
        List<String> noProxyHosts = new ArrayList<>();
        // As in the non-tracing string overload, the string must be non-null and is split on ";".
        for (String host : byPassedHostsString.split(";"))
        {
            noProxyHosts.add(host);
        }
        // The TracingApacheHttpClient constructor writes keepSpan into this configuration, which
        // addTraceHeaders reads for every request.
        return new TracingApacheHttpClient(
            new TransportFactoryConfiguration(proxyHost, proxyPort.intValue(), proxyUser, proxyPassword, noProxyHosts),
            keepSpan);
    }

    public static HttpClient initialiseTracingTransportFactory(String proxyHost, Integer proxyPort, String proxyUser,
        String proxyPassword, List<String> byPassedHosts, boolean keepSpan)
    {
        return new TracingApacheHttpClient(
            new TransportFactoryConfiguration(proxyHost, proxyPort.intValue(), proxyUser, proxyPassword, byPassedHosts),
            keepSpan);
    }

    /**
     * Each varargs entry becomes one bypass host; the array must be non-null.
     */
    public static HttpClient initialiseTracingTransportFactory(boolean keepSpan, String proxyHost, Integer proxyPort,
        String proxyUser, String proxyPassword, String... byPassedHosts)
    {
        List<String> noProxyHosts = new ArrayList<>();
        for (String host : byPassedHosts)
        {
            noProxyHosts.add(host);
        }
        return new TracingApacheHttpClient(
            new TransportFactoryConfiguration(proxyHost, proxyPort.intValue(), proxyUser, proxyPassword, noProxyHosts),
            keepSpan);
    }

    public static HttpClient initialiseTracingTransportFactory(ProxyConfiguration proxyConfig, boolean keepSpan)
    {
        // Same default of 15 connections per host as the non-tracing overload.
        return initialiseTracingTransportFactory(proxyConfig, 15, keepSpan);
    }

    public static HttpClient initialiseTracingTransportFactory(ProxyConfiguration proxyConfig,
        int maxConnectionsPerHost, boolean keepSpan)
    {
        TransportFactoryConfiguration conf;
        if (proxyConfig != null)
        {
            conf = new TransportFactoryConfiguration(proxyConfig.getProxyHost(), proxyConfig.getProxyPort(),
                proxyConfig.getUsername(), proxyConfig.getPassword(), proxyConfig.getProxyExceptions());
        }
        else
        {
            conf = new TransportFactoryConfiguration();
        }
        conf.setMaxConnectionsPerHost(maxConnectionsPerHost);
        // Same LDAP side effect as the non-tracing overload; the client itself only gets conf and
        // keepSpan.
        LDAPSocketFactory.configure(proxyConfig);
        return new TracingApacheHttpClient(conf, keepSpan);
    }

    public static Hashtable<String, String> getLDAPEnv(ProxyConfiguration proxyConfig)
    {
        Hashtable<String, String> env = new Hashtable<>();
        // With the tunnel, JNDI opens LDAP sockets through LDAPSocketFactory by class name, so its
        // proxy settings must be configured before the connection is created.
        if (LDAPSocketFactory.useLDAPTunnel(proxyConfig))
        {
            LOG.info("Configuring LDAP for using LDAPSocketFactory");
            env.put(SOCKET_FACTORY_PROPERTY, LDAPSocketFactory.class.getName());
            LDAPSocketFactory.configure(proxyConfig);
        }
        else
        {
            LOG.info("Configuring LDAP for using default socket factory");
            // Without the tunnel, connection waits are limited to 2000 ms and reads to 3000 ms;
            // the tunnel branch sets no timeouts here.
            env.put(READ_TIMEOUT_PROPERTY, "3000");
            env.put(CONNECT_TIMEOUT_PROPERTY, "2000");
        }
        return env;
    }
}
