/*
 * Status type for keypads that adds nothing to SimpleFUStatus.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd;

public interface KeyPadStatus extends SimpleFUStatus {
}
