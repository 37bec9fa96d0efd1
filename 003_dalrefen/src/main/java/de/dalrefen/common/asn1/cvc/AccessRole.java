package de.dalrefen.common.asn1.cvc;

import de.dalrefen.common.asn1.OID;

/**
 * A role of a CHAT: the value of the two most significant bits of the access matrix, for one
 * terminal type.
 */
public interface AccessRole {

	OID getTerminalType();

	int getRoleBits();
}
