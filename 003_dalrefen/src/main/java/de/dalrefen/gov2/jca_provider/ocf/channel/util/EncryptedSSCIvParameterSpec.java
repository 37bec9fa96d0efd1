/*
 * Adds a getter for a second IvParameterSpec to an SSC IV spec; CipherUtil's MAC methods still
 * increase its SSC before reading the IV.
 */
package de.dalrefen.gov2.jca_provider.ocf.channel.util;

import javax.crypto.spec.IvParameterSpec;

public interface EncryptedSSCIvParameterSpec extends SSCIvParameterSpec {

    IvParameterSpec getEncryptedIV();

}
