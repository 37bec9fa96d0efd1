/*
 * Holds the certificate escalation day count of the global server configuration and converts it
 * from and to the JAXB CertificateCheck element. Besides cloning and value equality, diff compares
 * it with another instance and returns the change entries built by DiffHelper.
 */
package de.dalrefen.gov2.server.global.config;

import de.dalrefen.gov2.server.ConfigurationLogEntry;
import de.dalrefen.gov2.server.DiffHelper;
import de.dalrefen.gov2.server.global.schema.GlobalServerConfiguration;

import java.util.List;

public class CertificateCheckDto implements Cloneable {

    /**
     * @category AttributeDescription
     * @name The amount of days some certificates expired to use this in checks
     * @key Attribute_CertificateCheck_certescalationdays
     */
    private int certEscalationDays = 100;

    public CertificateCheckDto() {
    }

    public CertificateCheckDto(final GlobalServerConfiguration.CertificateCheck jaxb) {
        // A null element keeps the default of 100 days.
        if (jaxb == null) {
            return;
        }
        setCertEscalationDays(jaxb.getCertEscalationDays());
    }

    @Override
    public Object clone() {
        CertificateCheckDto config = null;
        try {
            // super.clone already copies the field; the setter call below matters for the fallback
            // instance, which would otherwise keep 100.
            config = (CertificateCheckDto) super.clone();
        } catch (CloneNotSupportedException e) {
            // this will never happen, just in case
            config = new CertificateCheckDto();
        }

        config.setCertEscalationDays(getCertEscalationDays());

        return config;
    }

    public int getCertEscalationDays() {
        return certEscalationDays;
    }

    public void setCertEscalationDays(final int certEscalationDays) {
        this.certEscalationDays = certEscalationDays;
    }

    public GlobalServerConfiguration.CertificateCheck toJaxB() {
        GlobalServerConfiguration.CertificateCheck jaxb = new GlobalServerConfiguration.CertificateCheck();
        // Building a DTO from this element again yields an equal DTO, since the single field makes
        // the full round trip.
        jaxb.setCertEscalationDays(getCertEscalationDays());
        return jaxb;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // With the default value the hash is 31 * 1 + 100 = 131.
        result = prime * result + certEscalationDays;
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
        // Comparing classes instead of using instanceof means a subclass instance never equals an
        // instance of this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CertificateCheckDto other = (CertificateCheckDto) obj;
        if (certEscalationDays != other.certEscalationDays) {
            return false;
        }
        return true;
    }

    public List<ConfigurationLogEntry> diff(final CertificateCheckDto _dto) {
        final DiffHelper diffHelper = new DiffHelper("server.config");
        // Changes are recorded only when topLevelObjectsGiven accepts both objects; the argument's
        // value goes first and this object's value second.
        if (diffHelper.topLevelObjectsGiven(_dto, this)) {
            diffHelper.addChange(_dto.getCertEscalationDays(), certEscalationDays, "certEscalationDays");
        }
        return diffHelper.getResult();
    }

}
