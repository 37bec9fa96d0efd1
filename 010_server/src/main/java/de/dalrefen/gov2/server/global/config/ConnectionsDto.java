/*
 * Holds the default proxy settings of the global server connections and converts them from and to
 * the JAXB Connections element. Cloning copies the nested ProxyConfigurationDto deeply, while
 * hashCode, equals and diff rely on that nested DTO's own methods. The field starts as a new
 * ProxyConfigurationDto, but the setter accepts null; clone, toJaxB, hashCode and equals handle a
 * null, and diff does not.
 */
package de.dalrefen.gov2.server.global.config;

import de.dalrefen.gov2.server.ConfigurationLogEntry;
import de.dalrefen.gov2.server.global.schema.GlobalServerConfiguration;

import java.util.List;

public class ConnectionsDto implements Cloneable {

    private ProxyConfigurationDto defaultProxyConfigurationDTO = new ProxyConfigurationDto();

    public ConnectionsDto() {
    }

    public ConnectionsDto(final GlobalServerConfiguration.Connections jaxb) {
        // A null element keeps the freshly created default proxy DTO.
        if (jaxb == null) {
            return;
        }
        setDefaultProxyConfigurationDTO(new ProxyConfigurationDto(jaxb.getDefaultProxy()));
    }

    @Override
    public Object clone() {
        ConnectionsDto config = null;
        try {
            config = (ConnectionsDto) super.clone();
        } catch (CloneNotSupportedException e) {
            // this will never happen, just in case
            config = new ConnectionsDto();
        }

        // super.clone shares the proxy reference, so it is replaced by a clone to keep changes
        // made on the copy away from this object.
        if (getDefaultProxyConfigurationDTO() != null) {
            config.setDefaultProxyConfigurationDTO((ProxyConfigurationDto) getDefaultProxyConfigurationDTO().clone());
        }
        return config;
    }

    public ProxyConfigurationDto getDefaultProxyConfigurationDTO() {
        return defaultProxyConfigurationDTO;
    }

    public void setDefaultProxyConfigurationDTO(final ProxyConfigurationDto proxyDTO) {
        defaultProxyConfigurationDTO = proxyDTO;
    }

    public GlobalServerConfiguration.Connections toJaxB() {
        GlobalServerConfiguration.Connections jaxb = new GlobalServerConfiguration.Connections();
        // With no proxy DTO the element is returned with its defaultProxy left unset.
        if (getDefaultProxyConfigurationDTO() != null) {
            jaxb.setDefaultProxy(getDefaultProxyConfigurationDTO().toJaxB());
        }
        return jaxb;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((defaultProxyConfigurationDTO == null) ? 0 : defaultProxyConfigurationDTO.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ConnectionsDto other = (ConnectionsDto) obj;
        if (defaultProxyConfigurationDTO == null) {
            if (other.defaultProxyConfigurationDTO != null) {
                return false;
            }
        } else if (!defaultProxyConfigurationDTO.equals(other.defaultProxyConfigurationDTO)) {
            return false;
        }
        return true;
    }

    public List<ConfigurationLogEntry> diff(final ConnectionsDto _dto) {
        // Requires a non-null argument and a non-null proxy on this object; the argument's proxy
        // is passed as the other side of the proxy diff.
        return this.getDefaultProxyConfigurationDTO().diff(_dto.getDefaultProxyConfigurationDTO());
    }

}
