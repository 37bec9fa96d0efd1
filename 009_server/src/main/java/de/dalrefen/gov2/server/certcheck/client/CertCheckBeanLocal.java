package de.dalrefen.gov2.server.certcheck.client;

import javax.ejb.Local;

/**
 * Local EJB view of the certificate registry.
 */
@Local
public interface CertCheckBeanLocal extends CertificateCheckI {
}
