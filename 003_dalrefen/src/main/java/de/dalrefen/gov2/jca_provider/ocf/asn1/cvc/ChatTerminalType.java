/*
 * Describes the terminal types a CHAT can target, each with a display text, a byte count and an
 * OID. ChatOption filters its rights by these constants.
 */
package de.dalrefen.gov2.jca_provider.ocf.asn1.cvc;

import de.dalrefen.common.asn1.OID;
import de.dalrefen.common.asn1.cvc.AuthenticationTerminals;

enum ChatTerminalType {

	/**
	 * NONE has no bytes and a null OID, so getOid returns null for it.
	 */
	NONE("none", 0, null),
	
	AUTHENTICATION_TERMINAL("Authentication Terminal", 5, AuthenticationTerminals.OID_AUTHENTICATION_TERMINALS);
	
	private String description = null;
	private int    byteMatrixCount = -1;
	private OID    oid = null;
	
	ChatTerminalType(String adescription, int abyteMatrixCount, OID aoid) {
		this.description = adescription;
		this.byteMatrixCount = abyteMatrixCount;
		this.oid = aoid;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the byteMatrixCount
	 */
	public int getByteMatrixCount() {
		return byteMatrixCount;
	}

	/**
	 * @return the oid
	 */
	public OID getOid() {
		return oid;
	}
}
