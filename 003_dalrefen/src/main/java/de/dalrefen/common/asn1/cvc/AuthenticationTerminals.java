package de.dalrefen.common.asn1.cvc;

import de.dalrefen.common.asn1.OID;

/**
 * Authentication terminals (BSI TR-03110): terminal type OID and access rights of the 5-byte
 * access matrix.
 */
public final class AuthenticationTerminals {

	public static final OID OID_AUTHENTICATION_TERMINALS = new OID("0.4.0.127.0.7.3.1.2.2");

	private AuthenticationTerminals() {
	}

	public enum AccessRightEnum implements AccessRight {
		PIN_MANAGEMENT(5);

		private final int bitIndex;

		AccessRightEnum(final int bitIndex) {
			this.bitIndex = bitIndex;
		}

		@Override
		public int getBitIndex() {
			return bitIndex;
		}

		@Override
		public OID getTerminalType() {
			return OID_AUTHENTICATION_TERMINALS;
		}
	}
}
