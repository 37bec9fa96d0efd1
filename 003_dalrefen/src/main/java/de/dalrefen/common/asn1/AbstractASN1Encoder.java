package de.dalrefen.common.asn1;

import java.io.IOException;

/**
 * Base of typed ASN.1 elements that decode themselves from a plain element.
 */
public abstract class AbstractASN1Encoder extends ASN1 implements ASN1Encoder {

	protected AbstractASN1Encoder() {
		super();
	}

	protected AbstractASN1Encoder(final byte[] encoded) throws IOException {
		super(encoded);
	}
}
