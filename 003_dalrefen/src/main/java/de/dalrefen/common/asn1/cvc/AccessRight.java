package de.dalrefen.common.asn1.cvc;

import de.dalrefen.common.asn1.OID;

/**
 * A right of a CHAT: one bit of the access matrix, for one terminal type.
 */
public interface AccessRight extends BitIdentifier {

	OID getTerminalType();
}
