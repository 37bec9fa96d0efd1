/*
 * Fixes the terminal type OID of signature terminals and lists their roles and rights as enums.
 * Each enum constant reports that same OID, so a CHAT of another terminal type never matches them.
 */
package de.dalrefen.common.asn1.cvc;

import de.dalrefen.common.asn1.OID;

/**
 * Signature terminals (BSI TR-03110): terminal type OID, roles and access rights of the 1-byte
 * access matrix.
 */
public final class SignatureTerminals {

	public static final OID OID_SIGNATURE_TERMINALS = new OID("0.4.0.127.0.7.3.1.2.3");

	private SignatureTerminals() {
	}

	public static String getOIDString() {
		return OID_SIGNATURE_TERMINALS.getOIDString();
	}

	/**
	 * AccessRoleAndRights.isRole compares these values with the top two bits of the first matrix
	 * byte, so CVCA (3) needs 0xC0 set there and SIGNATURE_TERMINAL (0) needs both of those bits
	 * clear.
	 */
	public enum AccessRoleEnum implements AccessRole {
		CVCA(3), DV_ACCREDITATION_BODY(2), DV_CERTIFICATION_SERVICE_PROVIDER(1), SIGNATURE_TERMINAL(0);

		private final int roleBits;

		AccessRoleEnum(final int roleBits) {
			this.roleBits = roleBits;
		}

		@Override
		public int getRoleBits() {
			return roleBits;
		}

		@Override
		public OID getTerminalType() {
			return OID_SIGNATURE_TERMINALS;
		}
	}

	/**
	 * Bit index 0 is the least significant bit of the last byte, so on a 1-byte matrix the
	 * qualified signature right (bit 1) tests mask 0x02 of matrix[0].
	 */
	public enum AccessRightEnum implements AccessRight {
		ESIGN_GENERATE_ELECTRONIC_SIGNATURE(0), ESIGN_GENERATE_QUALIFIED_ELECTRONIC_SIGNATURE(1);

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
			return OID_SIGNATURE_TERMINALS;
		}
	}
}
