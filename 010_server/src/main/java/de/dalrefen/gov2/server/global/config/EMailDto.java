/*
 * Holds the e-mail notification settings of the global server configuration: administrator and
 * sender addresses, SMTP server and port, and the user name and password for the SMTP login. It
 * converts from and to the JAXB EMail element, copies itself in clone, compares by value over all
 * six fields, and lists per-field changes against another instance through DiffHelper. Three
 * setters guard their fields. A null SMTP server, a null sender address and a port of zero or less
 * are ignored, so these fields are never null or non-positive; they start as localhost, a fixed
 * sender address and 25. The other three setters accept null.
 */
package de.dalrefen.gov2.server.global.config;

import de.dalrefen.gov2.server.ConfigurationLogEntry;
import de.dalrefen.gov2.server.DiffHelper;
import de.dalrefen.gov2.server.global.schema.GlobalServerConfiguration;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EMailDto implements Cloneable {

    private static final Log LOG = LogFactory.getLog(EMailDto.class);

    /**
     * @category AttributeDescription
     * @name The administrator e-mail address for the server notification service.
     * @key Attribute_EMail_administratoraddress
     */
    private String administratorAddress;

    /**
     * @category AttributeDescription
     * @name The SMTP mail server to be used. This is the server that sends the notification mails of the server.
     * @key Attribute_EMail_defaultSMTPServer
     */
    private String defaultSMTPServer = "localhost";

    /**
     * @category AttributeDescription
     * @name The password to be used for the authentication with smtp server
     * @key Attribute_EMail_password
     */
    private String password;

    /**
     * @category AttributeDescription
     * @name The username to be used for the authentication with smtp server
     * @key Attribute_EMail_username
     */
    private String username;

    /**
     * @category AttributeDescription
     * @name The sender mail address
     * @key Attribute_EMail_senderAddress
     */
    private String senderAddress = "noreply@mailer.example";

    /**
     * @category AttributeDescription
     * @name the port where used for smtp server
     * @key Attribute_EMail_port
     */
    private int port = 25;

    public EMailDto() {
    }

    /**
     * A null element leaves every field at its default.
     */
    public EMailDto(final GlobalServerConfiguration.EMail jaxb) {
        if (jaxb == null) {
            return;
        }
        setAdministratorAddress(jaxb.getAdministratorAddress());
        // A server or sender address missing from the element keeps the current default, because
        // those setters skip null.
        setDefaultSMTPServer(jaxb.getDefaultSMTPServer());
        setPassword(jaxb.getPassword());
        setUsername(jaxb.getUsername());
        setSenderAddress(jaxb.getSenderAddress());
        // The element's port is a nullable wrapper; checking it before unboxing avoids a
        // NullPointerException and keeps 25 when the port is absent. A value of 0 or less is also
        // dropped by setPort.
        if (jaxb.getPort() != null) {
            setPort(jaxb.getPort());
        }
    }

    /**
     * Copies all six fields, the password included, and always sets a port because the int field
     * is boxed.
     */
    public GlobalServerConfiguration.EMail toJaxB() {
        GlobalServerConfiguration.EMail jaxb = new GlobalServerConfiguration.EMail();

        jaxb.setAdministratorAddress(getAdministratorAddress());
        jaxb.setDefaultSMTPServer(getDefaultSMTPServer());
        jaxb.setSenderAddress(getSenderAddress());
        jaxb.setUsername(getUsername());
        jaxb.setPassword(getPassword());
        jaxb.setPort(getPort());
        return jaxb;

    }

    @Override
    public Object clone() {
        EMailDto config = null;
        try {
            // super.clone already copies every field; the setter calls below fill the fallback
            // instance. Because the guarded fields never hold null or a port below 1, no value is
            // lost to the setter checks.
            config = (EMailDto) super.clone();

        } catch (CloneNotSupportedException e) {
            // this will never happen, just in case
            config = new EMailDto();
        }
        config.setAdministratorAddress(getAdministratorAddress());
        config.setDefaultSMTPServer(getDefaultSMTPServer());
        config.setPassword(getPassword());
        config.setSenderAddress(getSenderAddress());
        config.setUsername(getUsername());
        config.setPort(getPort());

        return config;
    }

    public String getDefaultSMTPServer() {
        return defaultSMTPServer;
    }

    public void setDefaultSMTPServer(final String defaultSMTPServer) {
        // Ignoring null keeps whatever server was set before, initially localhost.
        if (defaultSMTPServer != null) {
            this.defaultSMTPServer = defaultSMTPServer;
        }
    }

    public String getAdministratorAddress() {
        return administratorAddress;
    }

    public void setAdministratorAddress(final String administratorAddress) {
        this.administratorAddress = administratorAddress;
    }

    public List<ConfigurationLogEntry> diff(final EMailDto _dto) {
        final DiffHelper diffHelper = new DiffHelper("server.config");
        // Entries are made only when topLevelObjectsGiven accepts both objects. For each of the
        // six fields, the argument's value is passed first, then this object's value, then the
        // field name.
        if (diffHelper.topLevelObjectsGiven(_dto, this)) {
            diffHelper.addChange(_dto.getAdministratorAddress(), administratorAddress, "administratorAddress");
            diffHelper.addChange(_dto.getDefaultSMTPServer(), defaultSMTPServer, "defaultSMTPServer");
            diffHelper.addChange(_dto.getPassword(), password, "password");
            diffHelper.addChange(_dto.getUsername(), username, "username");
            diffHelper.addChange(_dto.getSenderAddress(), senderAddress, "senderAddress");
            diffHelper.addChange(_dto.getPort(), port, "port");
        }
        return diffHelper.getResult();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // All six fields feed the hash, with null strings counting as 0, matching the fields that
        // equals compares, so equal objects hash alike.
        result = prime * result + ((administratorAddress == null) ? 0 : administratorAddress.hashCode());
        result = prime * result + ((defaultSMTPServer == null) ? 0 : defaultSMTPServer.hashCode());
        result = prime * result + ((password == null) ? 0 : password.hashCode());
        result = prime * result + ((username == null) ? 0 : username.hashCode());
        result = prime * result + port;
        result = prime * result + ((senderAddress == null) ? 0 : senderAddress.hashCode());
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
        final EMailDto other = (EMailDto) obj;
        // Each string field is compared null-safely: two nulls match, and a null against a value
        // does not.
        if (administratorAddress == null) {
            if (other.administratorAddress != null) {
                return false;
            }
        } else if (!administratorAddress.equals(other.administratorAddress)) {
            return false;
        }
        if (defaultSMTPServer == null) {
            if (other.defaultSMTPServer != null) {
                return false;
            }
        } else if (!defaultSMTPServer.equals(other.defaultSMTPServer)) {
            return false;
        }
        if (password == null) {
            if (other.password != null) {
                return false;
            }
        } else if (!password.equals(other.password)) {
            return false;
        }
        if (senderAddress == null) {
            if (other.senderAddress != null) {
                return false;
            }
        } else if (!senderAddress.equals(other.senderAddress)) {
            return false;
        }
        if (username == null) {
            if (other.username != null) {
                return false;
            }
        } else if (!username.equals(other.username)) {
            return false;
        }
        // other.getPort() returns the same field that direct access would.
        if (port != other.getPort()) {
            return false;
        }
        return true;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The password is held and passed on as given; null is accepted.
     */
    public void setPassword(final String password) {
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public String getSenderAddress() {
        return senderAddress;
    }

    public void setSenderAddress(final String _senderAddress) {
        // Same null guard as for the SMTP server: the sender address keeps its previous value.
        if (_senderAddress != null) {
            this.senderAddress = _senderAddress;
        }
    }

    public int getPort() {
        return port;
    }

    public void setPort(final int _port) {
        // Example: setPort(0) or setPort(-1) leaves the port at 25, while setPort(587) changes it.
        if (_port > 0) {
            this.port = _port;
        }
    }

}
