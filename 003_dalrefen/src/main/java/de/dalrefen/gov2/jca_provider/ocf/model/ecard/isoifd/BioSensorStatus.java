/*
 * Status type for biometric sensors that adds nothing to SimpleFUStatus.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd;

public interface BioSensorStatus extends SimpleFUStatus {
}
