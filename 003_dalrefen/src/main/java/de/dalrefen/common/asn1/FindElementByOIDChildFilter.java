/*
 * Matches an element when any of its parsed children equals the OID given to the constructor; it
 * serves as the selector of filter-based ASN1Path steps.
 */
package de.dalrefen.common.asn1;

import de.dalrefen.common.Filter;

import java.io.IOException;

/**
 * Accepts the elements that have an OBJECT IDENTIFIER child with the given OID.
 */
public class FindElementByOIDChildFilter implements Filter<ASN1> {

	private final OID oid;

	public FindElementByOIDChildFilter(final String oid) {
		this.oid = new OID(oid);
	}

	@Override
	public boolean accept(final ASN1 object) {
		if (object == null) {
			return false;
		}
		try {
			for (final ASN1 child : object.getChildElementList()) {
				// ASN1.equals compares only tag bytes and value, so a plain child with tag 06 and
				// the same value matches.
				if (oid.equals(child)) {
					return true;
				}
			}
		} catch (final IOException e) {
			return false;
		}
		return false;
	}

	@Override
	public Class<ASN1> getFilterClass() {
		return ASN1.class;
	}
}
