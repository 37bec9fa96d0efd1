/*
 * Operations of the certificate registry: add entries, replace or clear them for one component or
 * for all, list every entry, and list those expiring within a number of days.
 */
package de.dalrefen.gov2.server.certcheck.client;

import java.util.ArrayList;

/**
 * Registry of the certificates the components use, for the expiry check.
 */
public interface CertificateCheckI {

	void addCertificateList(ArrayList<CertificateCheckEntryDto> checkedCertificateList);

	void replaceCertificateList(ArrayList<CertificateCheckEntryDto> checkedCertificateList, String componentName);

	ArrayList<CertificateCheckEntryDto> getCheckedCertificates();

	void resetCertificateList();

	void resetCertificateList(String componentName);

	ArrayList<CertificateCheckEntryDto> checkExpirationCertificates(int daysTblAlert);
}
