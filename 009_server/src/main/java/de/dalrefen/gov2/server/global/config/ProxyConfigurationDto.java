/*
 * Holds the default proxy settings in mutable form. The constructor reads them from a ProxyType,
 * toJaxB builds a fresh ProxyType from them, and diff reports each field that differs from another
 * copy as ConfigurationLogEntry items. The string setters turn null into an empty string, which
 * keeps all four string fields non-null, and equals relies on that. A clone can be edited and then
 * compared with the original through diff or equals.
 */
package de.dalrefen.gov2.server.global.config;

import de.dalrefen.gov2.server.ConfigurationLogEntry;
import de.dalrefen.gov2.server.DiffHelper;
import de.dalrefen.gov2.server.global.schema.ProxyType;

import java.util.List;
import java.util.Objects;

/**
 * Editable copy of a proxy setting (&lt;DefaultProxy&gt;), converted to and from its JAXB type.
 */
public class ProxyConfigurationDto implements Cloneable {

	private String proxyHost = "";
	private int proxyPort;
	private String username = "";
	private String password = "";
	private String nonProxyHosts = "";
	private boolean LDAPTunnel;
	/**
	 * The default of 60 is kept only when the constructor gets no ProxyType; a given ProxyType
	 * always overwrites it.
	 */
	private int timeout = 60;

	public ProxyConfigurationDto() {
	}

	/**
	 * A missing proxy element keeps the defaults.
	 */
	public ProxyConfigurationDto(final ProxyType jaxb) {
		if (jaxb == null) {
			return;
		}
		// The values go through the setters rather than straight into the fields, which is what
		// turns null strings from the JAXB object into "".
		setProxyHost(jaxb.getProxyHost());
		// A missing port maps to 0, the same value a default instance has.
		setProxyPort(jaxb.getProxyPort() == null ? 0 : jaxb.getProxyPort());
		setUsername(jaxb.getUsername());
		setPassword(jaxb.getPassword());
		setNonProxyHosts(jaxb.getNonProxyHosts());
		setLDAPTunnel(jaxb.isLDAPTunnel());
		setTimeout(jaxb.getTimeout());
	}

	@Override
	public Object clone() {
		try {
			// A field-by-field copy is enough because every field is a primitive or an immutable
			// String, so the copy shares no mutable state with this object. The catch is
			// unreachable while the class implements Cloneable.
			return super.clone();
		} catch (final CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public ProxyType toJaxB() {
		final ProxyType jaxb = new ProxyType();
		jaxb.setProxyHost(proxyHost);
		jaxb.setProxyPort(proxyPort);
		jaxb.setUsername(username);
		jaxb.setPassword(password);
		jaxb.setNonProxyHosts(nonProxyHosts);
		jaxb.setLDAPTunnel(LDAPTunnel);
		jaxb.setTimeout(timeout);
		return jaxb;
	}

	public List<ConfigurationLogEntry> diff(final ProxyConfigurationDto dto) {
		final DiffHelper diffHelper = new DiffHelper("server.config.defaultProxy");
		// Fields are compared only when DiffHelper.topLevelObjectsGiven accepts the two objects.
		// Each addChange gets the argument's value first and this object's value second, under the
		// prefix server.config.defaultProxy.
		if (diffHelper.topLevelObjectsGiven(dto, this)) {
			diffHelper.addChange(dto.getProxyHost(), proxyHost, "proxyHost");
			diffHelper.addChange(dto.getProxyPort(), proxyPort, "proxyPort");
			diffHelper.addChange(dto.getUsername(), username, "username");
			diffHelper.addChange(dto.getPassword(), password, "password");
			diffHelper.addChange(dto.getNonProxyHosts(), nonProxyHosts, "nonProxyHosts");
			diffHelper.addChange(dto.isLDAPTunnel(), LDAPTunnel, "LDAPTunnel");
			diffHelper.addChange(dto.getTimeout(), timeout, "timeout");
		}
		return diffHelper.getResult();
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(final String proxyHost) {
		this.proxyHost = proxyHost == null ? "" : proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(final int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(final String username) {
		this.username = username == null ? "" : username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(final String password) {
		this.password = password == null ? "" : password;
	}

	public String getNonProxyHosts() {
		return nonProxyHosts;
	}

	public void setNonProxyHosts(final String nonProxyHosts) {
		this.nonProxyHosts = nonProxyHosts == null ? "" : nonProxyHosts;
	}

	public boolean isLDAPTunnel() {
		return LDAPTunnel;
	}

	public void setLDAPTunnel(final boolean lDAPTunnel) {
		LDAPTunnel = lDAPTunnel;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(final int timeout) {
		this.timeout = timeout;
	}

	@Override
	public int hashCode() {
		// Hashes the same seven fields that equals compares, which keeps the two consistent.
		return Objects.hash(proxyHost, proxyPort, username, password, nonProxyHosts, LDAPTunnel, timeout);
	}

	@Override
	public boolean equals(final Object obj) {
		// instanceof also rejects null, and it lets a subclass instance compare equal.
		if (!(obj instanceof ProxyConfigurationDto)) {
			return false;
		}
		final ProxyConfigurationDto o = (ProxyConfigurationDto) obj;
		// Calling equals directly on the strings cannot meet null, because the setters never store
		// null.
		return proxyHost.equals(o.proxyHost) && proxyPort == o.proxyPort && username.equals(o.username)
				&& password.equals(o.password) && nonProxyHosts.equals(o.nonProxyHosts)
				&& LDAPTunnel == o.LDAPTunnel && timeout == o.timeout;
	}
}
