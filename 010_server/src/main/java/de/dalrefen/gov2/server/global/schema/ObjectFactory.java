package de.dalrefen.gov2.server.global.schema;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the
 * de.dalrefen.gov2.server.global.schema package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups.  Factory
 * methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package:
     * de.dalrefen.gov2.server.global.schema
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link GlobalServerConfiguration }
     *
     */
    public GlobalServerConfiguration createGlobalServerConfiguration() {
        // @XmlRegistry lets a JAXB context built from this package name find this class, and it
        // learns the bound types from these return types. Each method returns an empty instance:
        // object fields null, int fields 0, lists created on first access.
        return new GlobalServerConfiguration();
    }

    /**
     * Create an instance of {@link GlobalServerConfiguration.JobList }
     *
     */
    public GlobalServerConfiguration.JobList createGlobalServerConfigurationJobList() {
        return new GlobalServerConfiguration.JobList();
    }

    /**
     * Create an instance of {@link GlobalServerConfiguration.WebAdmin }
     *
     */
    public GlobalServerConfiguration.WebAdmin createGlobalServerConfigurationWebAdmin() {
        return new GlobalServerConfiguration.WebAdmin();
    }

    /**
     * Create an instance of {@link GlobalServerConfiguration.JobView }
     *
     */
    public GlobalServerConfiguration.JobView createGlobalServerConfigurationJobView() {
        return new GlobalServerConfiguration.JobView();
    }

    /**
     * Create an instance of {@link GlobalServerConfiguration.EMail }
     *
     */
    public GlobalServerConfiguration.EMail createGlobalServerConfigurationEMail() {
        return new GlobalServerConfiguration.EMail();
    }

    /**
     * Create an instance of {@link GlobalServerConfiguration.CertificateCheck }
     *
     */
    public GlobalServerConfiguration.CertificateCheck createGlobalServerConfigurationCertificateCheck() {
        return new GlobalServerConfiguration.CertificateCheck();
    }

    /**
     * Create an instance of {@link GlobalServerConfiguration.Connections }
     *
     */
    public GlobalServerConfiguration.Connections createGlobalServerConfigurationConnections() {
        return new GlobalServerConfiguration.Connections();
    }

    /**
     * Create an instance of {@link Property }
     *
     */
    public Property createProperty() {
        return new Property();
    }

    /**
     * Create an instance of {@link ProxyType }
     *
     */
    public ProxyType createProxyType() {
        // ProxyType is the only named schema type here. A fresh instance still reports Timeout 60
        // and LDAPTunnel false, because its getters substitute those values for null.
        return new ProxyType();
    }

    /**
     * Create an instance of
     * {@link GlobalServerConfiguration.JobList.Job }
     *
     */
    public GlobalServerConfiguration.JobList.Job createGlobalServerConfigurationJobListJob() {
        // Job is nested two levels deep, which is why its method name joins both enclosing class
        // names.
        return new GlobalServerConfiguration.JobList.Job();
    }

}
