package de.dalrefen.common.asn1.cvc;

/**
 * Constants of the eID application (BSI TR-03110) for its implementing classes.
 */
public interface EIDConstants {

	/** Tag of a card verifiable certificate. */
	int TAG_CV_CERTIFICATE = 0x7F21;

	/** Tag of a certificate holder authorization template. */
	int TAG_CHAT = 0x7F4C;
}
