package de.dalrefen.gov2.server.global.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java-Klasse für ProxyType complex type.
 *
 * <p>
 * Das folgende Schemafragment gibt den erwarteten Content an, der in dieser
 * Klasse enthalten ist.
 *
 * <pre>
 * &lt;complexType name="ProxyType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="ProxyHost" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *       &lt;attribute name="ProxyPort" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="Username" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *       &lt;attribute name="NonProxyHosts" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *       &lt;attribute name="Password" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *       &lt;attribute name="LDAPTunnel" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="Timeout" type="{http://www.w3.org/2001/XMLSchema}int" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProxyType")
public class ProxyType {

    /**
     * All attributes are optional and held in wrapper or String fields, so an absent attribute
     * stays null. Only LDAPTunnel and Timeout have a fallback in their getters.
     */
    @XmlAttribute(name = "ProxyHost")
    protected String proxyHost;
    /**
     * No default port is applied. This is null when ProxyPort is absent, so callers must check
     * before unboxing.
     */
    @XmlAttribute(name = "ProxyPort")
    protected Integer proxyPort;
    @XmlAttribute(name = "Username")
    protected String username;
    /**
     * Kept as one unparsed string. No separator or pattern syntax is defined here.
     */
    @XmlAttribute(name = "NonProxyHosts")
    protected String nonProxyHosts;
    @XmlAttribute(name = "Password")
    protected String password;
    @XmlAttribute(name = "LDAPTunnel")
    protected Boolean ldapTunnel;
    @XmlAttribute(name = "Timeout")
    protected Integer timeout;

    /**
     * Ruft den Wert der proxyHost-Eigenschaft ab.
     *
     * @return possible object is {@link String }
     *
     */
    public String getProxyHost() {
        return proxyHost;
    }

    /**
     * Legt den Wert der proxyHost-Eigenschaft fest.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setProxyHost(String value) {
        this.proxyHost = value;
    }

    /**
     * Ruft den Wert der proxyPort-Eigenschaft ab.
     *
     * @return possible object is {@link Integer }
     *
     */
    public Integer getProxyPort() {
        return proxyPort;
    }

    /**
     * Legt den Wert der proxyPort-Eigenschaft fest.
     *
     * @param value allowed object is {@link Integer }
     *
     */
    public void setProxyPort(Integer value) {
        this.proxyPort = value;
    }

    /**
     * Ruft den Wert der username-Eigenschaft ab.
     *
     * @return possible object is {@link String }
     *
     */
    public String getUsername() {
        return username;
    }

    /**
     * Legt den Wert der username-Eigenschaft fest.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setUsername(String value) {
        this.username = value;
    }

    /**
     * Ruft den Wert der nonProxyHosts-Eigenschaft ab.
     *
     * @return possible object is {@link String }
     *
     */
    public String getNonProxyHosts() {
        return nonProxyHosts;
    }

    /**
     * Legt den Wert der nonProxyHosts-Eigenschaft fest.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setNonProxyHosts(String value) {
        this.nonProxyHosts = value;
    }

    /**
     * Ruft den Wert der password-Eigenschaft ab.
     *
     * @return possible object is {@link String }
     *
     */
    public String getPassword() {
        return password;
    }

    /**
     * Legt den Wert der password-Eigenschaft fest.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setPassword(String value) {
        this.password = value;
    }

    /**
     * Ruft den Wert der ldapTunnel-Eigenschaft ab.
     *
     * @return possible object is {@link Boolean }
     *
     */
    public boolean isLDAPTunnel() {
        // An absent LDAPTunnel reads as false. The setter takes Boolean, so setLDAPTunnel(null)
        // restores the false reading and leaves the attribute out on marshal.
        if (ldapTunnel == null) {
            return false;
        } else {
            return ldapTunnel;
        }
    }

    /**
     * Legt den Wert der ldapTunnel-Eigenschaft fest.
     *
     * @param value allowed object is {@link Boolean }
     *
     */
    public void setLDAPTunnel(Boolean value) {
        this.ldapTunnel = value;
    }

    /**
     * Ruft den Wert der timeout-Eigenschaft ab.
     *
     * @return possible object is {@link Integer }
     *
     */
    public int getTimeout() {
        // An absent Timeout reads as 60. setTimeout(null) brings 60 back and drops the attribute
        // when written. An explicit 0 is returned as 0.
        if (timeout == null) {
            return 60;
        } else {
            return timeout;
        }
    }

    /**
     * Legt den Wert der timeout-Eigenschaft fest.
     *
     * @param value allowed object is {@link Integer }
     *
     */
    public void setTimeout(Integer value) {
        this.timeout = value;
    }

}
