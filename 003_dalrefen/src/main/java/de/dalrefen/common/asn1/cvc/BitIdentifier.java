package de.dalrefen.common.asn1.cvc;

/**
 * A named bit of a bit field; bit index 0 is the least significant bit of the last byte.
 */
public interface BitIdentifier {

	int getBitIndex();
}
