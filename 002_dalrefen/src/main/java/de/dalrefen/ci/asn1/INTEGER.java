/*
 * Wraps a BigInteger unchanged; getValueAsString gives its base-10 text.
 */
package de.dalrefen.ci.asn1;

import java.math.BigInteger;

/**
 * An ASN.1 INTEGER value.
 */
public class INTEGER {

	private final BigInteger value;

	public INTEGER(final BigInteger value) {
		this.value = value;
	}

	public BigInteger getValue() {
		return value;
	}

	/**
	 * Decimal form.
	 */
	public String getValueAsString() {
		// Throws NullPointerException if the object was built with null.
		return value.toString();
	}
}
