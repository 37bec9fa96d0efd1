/*
 * Collects certificate, OCSP-response and CRL attachments under an integer index and drops null
 * entries as they come in. The first constructor filters the given collections in place and copies
 * what remains into fresh collections. The second constructor first does the same with another
 * instance's collections, then merges new attachments and skips any whose encoding is empty or
 * already held. getEncodedValue supplies the byte encoding used as the comparison key for that
 * merge. The getters return the internal collections themselves, so callers can change the data
 * held here.
 */
package de.drariren.csl.jades.util;

import de.drariren.csl.uom.validate.commons.SignatureValidationDataAttachment;

import java.security.cert.CRL;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.bouncycastle.cert.ocsp.OCSPResp;

/**
 * Holds certificates, OCSP responses and CRLs which have been included to etsiU-elements of timestamp tokens.
 */
public class TimestampValidationData {

  /**
   * Stored as given and only read back through getEtsiUIndex; nothing here checks its range.
   */
  private int etsiUIndex;
  /**
   * A set, unlike the two lists, so attachments that are equal by their own equals collapse into
   * one. Duplicates by encoding are only detected for entries merged through the second
   * constructor.
   */
  private Set<SignatureValidationDataAttachment<X509Certificate>> certificates = new HashSet<>();
  private List<SignatureValidationDataAttachment<OCSPResp>> ocspResponses = new ArrayList<>();
  private List<SignatureValidationDataAttachment<CRL>> crls = new ArrayList<>();

  public TimestampValidationData(
      int etsiUIndex,
      Set<SignatureValidationDataAttachment<X509Certificate>> certificates,
      List<SignatureValidationDataAttachment<OCSPResp>> ocspResponses,
      List<SignatureValidationDataAttachment<CRL>> crls) {

    this.etsiUIndex = etsiUIndex;
    addNonNullAttachments(certificates, ocspResponses, crls);
  }

  /**
   * The new instance's collections start as copies of toBeExtended's, so later additions here
   * leave toBeExtended's collections unchanged, though both hold the same attachment objects.
   * toBeExtended must not be null.
   */
  public TimestampValidationData(
      int etsiUIndex,
      TimestampValidationData toBeExtended,
      Set<SignatureValidationDataAttachment<X509Certificate>> newCerts,
      List<SignatureValidationDataAttachment<OCSPResp>> newOcsps,
      List<SignatureValidationDataAttachment<CRL>> newCrls) {

    this(
        etsiUIndex,
        toBeExtended.getCertificates(),
        toBeExtended.getOcspResponses(),
        toBeExtended.getCrls());

    // A null argument skips that category. A non-null argument is itself modified by the merge
    // helper, which removes the rejected entries from it.
    if (newCerts != null) addNewNonNullCertAttachments(newCerts);
    if (newOcsps != null) addNewNonNullOcspAttachments(newOcsps);
    if (newCrls != null) addNewNonNullCrlAttachments(newCrls);
  }

  private void addNonNullCertAttachments(Set<SignatureValidationDataAttachment<X509Certificate>> certificates) {
    if (certificates != null) {
      Iterator<SignatureValidationDataAttachment<X509Certificate>> certIt = certificates.iterator();
      while (certIt.hasNext()) {
        SignatureValidationDataAttachment<X509Certificate> nextCert = certIt.next();
        // Removal goes through the iterator of the caller's collection, so the argument loses its
        // null entries and must be modifiable if it holds any.
        if (nextCert == null || nextCert.getValue() == null) certIt.remove();
      }
      certificates.stream().forEach(this.certificates::add);
    }
  }

  private void addNonNullOcspAttachments(List<SignatureValidationDataAttachment<OCSPResp>> ocspResponses) {
    if (ocspResponses != null) {
      Iterator<SignatureValidationDataAttachment<OCSPResp>> ocspIt = ocspResponses.iterator();
      while (ocspIt.hasNext()) {
        SignatureValidationDataAttachment<OCSPResp> nextOcsp = ocspIt.next();
        if (nextOcsp == null || nextOcsp.getValue() == null) {
          ocspIt.remove();
        }
      }
      ocspResponses.stream().forEach(this.ocspResponses::add);
    }
  }

  private void addNonNullCrlAttachments(List<SignatureValidationDataAttachment<CRL>> crls) {
    if (crls != null) {
      Iterator<SignatureValidationDataAttachment<CRL>> crlIt = crls.iterator();
      while (crlIt.hasNext()) {
        SignatureValidationDataAttachment<CRL> nextCrl = crlIt.next();
        if (nextCrl == null || nextCrl.getValue() == null) {
          crlIt.remove();
        }
      }
      crls.stream().forEach(this.crls::add);
    }
  }

  private void addNonNullAttachments(
      Set<SignatureValidationDataAttachment<X509Certificate>> certificates,
      List<SignatureValidationDataAttachment<OCSPResp>> ocspResponses,
      List<SignatureValidationDataAttachment<CRL>> crls) {

    addNonNullCertAttachments(certificates);
    addNonNullOcspAttachments(ocspResponses);
    addNonNullCrlAttachments(crls);
  }

  /**
   * Marks every new entry that is null, encodes to an empty array, or encodes to the same bytes as
   * a held certificate, then adds the rest. For example, with held certificate C and input {null,
   * C2, D}, where C2 encodes like C, only D is added.
   */
  private void addNewNonNullCertAttachments(Set<SignatureValidationDataAttachment<X509Certificate>> certsToAdd) {

    Set<SignatureValidationDataAttachment<X509Certificate>> removeList = new HashSet<>();

    for (SignatureValidationDataAttachment<X509Certificate> newAttachment : certsToAdd) {

      if (newAttachment == null) {
        removeList.add(newAttachment);
        continue;
      }
      // An empty encoding stands for a null value, an encoding failure or an unsupported type, so
      // such entries are never merged.
      byte[] newEnc = getEncodedValue(newAttachment);
      if (newEnc.length == 0) {
        removeList.add(newAttachment);
        continue;
      }

      // New entries are compared only with held entries, not with each other. The loop continues
      // after a match, but adding the same entry to removeList again has no effect.
      for (SignatureValidationDataAttachment<X509Certificate> existingAttachment : certificates) {

        byte[] existingEnc = getEncodedValue(existingAttachment);
        if (Arrays.equals(existingEnc, newEnc)) removeList.add(newAttachment);
      }
    }
    // Strips the marked entries from the caller's collection, then adds the survivors to the
    // field.
    certsToAdd.removeAll(removeList);
    certsToAdd.stream().forEach(certificates::add);
  }

  private void addNewNonNullOcspAttachments(List<SignatureValidationDataAttachment<OCSPResp>> ocspsToAdd) {

    Set<SignatureValidationDataAttachment<OCSPResp>> removeList = new HashSet<>();

    for (SignatureValidationDataAttachment<OCSPResp> newAttachment : ocspsToAdd) {

      if (newAttachment == null) {
        removeList.add(newAttachment);
        continue;
      }
      byte[] newEnc = getEncodedValue(newAttachment);
      if (newEnc.length == 0) {
        removeList.add(newAttachment);
        continue;
      }

      for (SignatureValidationDataAttachment<OCSPResp> existingAttachment : ocspResponses) {

        byte[] existingEnc = getEncodedValue(existingAttachment);
        if (Arrays.equals(existingEnc, newEnc)) removeList.add(newAttachment);
      }
    }
    ocspsToAdd.removeAll(removeList);
    ocspsToAdd.stream().forEach(ocspResponses::add);
  }

  private void addNewNonNullCrlAttachments(List<SignatureValidationDataAttachment<CRL>> crlsToAdd) {

    Set<SignatureValidationDataAttachment<CRL>> removeList = new HashSet<>();

    for (SignatureValidationDataAttachment<CRL> newAttachment : crlsToAdd) {

      if (newAttachment == null) {
        removeList.add(newAttachment);
        continue;
      }
      // A CRL that is not an X509CRL encodes to an empty array and is dropped here, while the
      // first constructor's filter keeps it.
      byte[] newEnc = getEncodedValue(newAttachment);
      if (newEnc.length == 0) {
        removeList.add(newAttachment);
        continue;
      }

      for (SignatureValidationDataAttachment<CRL> existingAttachment : crls) {

        byte[] existingEnc = getEncodedValue(existingAttachment);
        if (Arrays.equals(existingEnc, newEnc)) removeList.add(newAttachment);
      }
    }
    crlsToAdd.removeAll(removeList);
    crlsToAdd.stream().forEach(crls::add);
  }

  /**
   * Returns the encoded bytes of the wrapped value. An empty array is the single signal for
   * anything unusable: a null attachment, a null value, an exception from getEncoded, or a type
   * other than X509Certificate, OCSPResp or X509CRL.
   */
  private <A, SVDA extends SignatureValidationDataAttachment<A>> byte[] getEncodedValue(SVDA svda) {

    if (svda == null) return new byte[0];

    A value = svda.getValue();

    if (value == null) return new byte[0];

    try {

      if (value instanceof X509Certificate) return ((X509Certificate) value).getEncoded();

      if (value instanceof OCSPResp) return ((OCSPResp) value).getEncoded();

      if (value instanceof X509CRL) return ((X509CRL) value).getEncoded();
    } catch (Exception e) {
      return new byte[0];
    }

    return new byte[0];
  }

  public int getEtsiUIndex() {
    return etsiUIndex;
  }

  /**
   * Returns the live set, not a copy. The second constructor reads the collections of the instance
   * being extended through these getters.
   */
  public Set<SignatureValidationDataAttachment<X509Certificate>> getCertificates() {
    return certificates;
  }

  public List<SignatureValidationDataAttachment<OCSPResp>> getOcspResponses() {
    return ocspResponses;
  }

  public List<SignatureValidationDataAttachment<CRL>> getCrls() {
    return crls;
  }
}
