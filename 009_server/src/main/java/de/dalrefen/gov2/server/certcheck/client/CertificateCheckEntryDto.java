package de.dalrefen.gov2.server.certcheck.client;

import java.io.Serializable;

/**
 * One registered certificate; passed between the components and the registry as a whole.
 */
public class CertificateCheckEntryDto implements Serializable {

	private static final long serialVersionUID = 1L;
}
