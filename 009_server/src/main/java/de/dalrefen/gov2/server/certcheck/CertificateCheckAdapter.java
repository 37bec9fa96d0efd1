/*
 * Implements the certificate-check interface by forwarding every call, with its arguments
 * unchanged, to a local session bean that the constructor looks up once through the service
 * locator. The adapter keeps no state besides that bean reference, so all results and side effects
 * come from the bean.
 */
package de.dalrefen.gov2.server.certcheck;

import de.dalrefen.gov2.server.ServiceLocator;
import de.dalrefen.gov2.server.certcheck.client.CertCheckBeanLocal;
import de.dalrefen.gov2.server.certcheck.client.CertificateCheckEntryDto;
import de.dalrefen.gov2.server.certcheck.client.CertificateCheckI;

import java.util.ArrayList;

import javax.naming.NamingException;

public class CertificateCheckAdapter implements CertificateCheckI {

    /**
     * Assigned only in the constructor and read by every method below, which all delegate to it
     * directly.
     */
    CertCheckBeanLocal ejbCertCheck;

    /**
     * The lookup uses a fixed global JNDI name and runs once per adapter; a naming failure escapes
     * the constructor as NamingException, so callers must handle it when creating the adapter.
     */
    public CertificateCheckAdapter() throws NamingException {
        ServiceLocator locator = ServiceLocator
                .getInstance("default", null);

        ejbCertCheck =
                locator.getEJB3Local(
                        "java:global/05_GovServerCommon/DatabaseStore/"
                                + "CertCheckBean",
                                CertCheckBeanLocal.class);



    }

    @Override
    public void addCertificateList(ArrayList<CertificateCheckEntryDto> checkedCertificateList) {
        ejbCertCheck.addCertificateList(checkedCertificateList);
    }


    @Override
    public void replaceCertificateList(ArrayList<CertificateCheckEntryDto> checkedCertificateList, String componenteName ) {
        ejbCertCheck.replaceCertificateList(checkedCertificateList, componenteName);
    }


    @Override
    public ArrayList<CertificateCheckEntryDto> getCheckedCertificates() {
        return ejbCertCheck.getCheckedCertificates();
    }


    @Override
    public void resetCertificateList() {
        ejbCertCheck.resetCertificateList();
    }

    @Override
    public void resetCertificateList(String componentName) {
        ejbCertCheck.resetCertificateList(componentName);
    }

    @Override
    public ArrayList<CertificateCheckEntryDto> checkExpirationCertificates(int daysTblAlert) {
        return ejbCertCheck.checkExpirationCertificates(daysTblAlert);
    }

}
