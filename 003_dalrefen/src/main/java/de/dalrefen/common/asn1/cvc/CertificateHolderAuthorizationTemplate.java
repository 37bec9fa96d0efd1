package de.dalrefen.common.asn1.cvc;

import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.common.asn1.AbstractASN1Encoder;
import de.dalrefen.common.asn1.OID;

import java.io.IOException;

/**
 * Certificate holder authorization template (CHAT, tag 7F4C): the terminal type OID (06) and
 * the access matrix (53), whose two most significant bits give the role and whose other bits
 * the rights.
 */
public class CertificateHolderAuthorizationTemplate extends AbstractASN1Encoder implements EIDConstants {

	private static final byte TAG_OID = 0x06;

	private static final byte TAG_MATRIX = 0x53;

	private OID terminalType;

	private byte[] matrix;

	public CertificateHolderAuthorizationTemplate() {
		super();
	}

	public static CertificateHolderAuthorizationTemplate createFromOIDAndChatMatrix(final OID terminalType, final byte[] matrix) {
		if (terminalType == null || matrix == null || matrix.length == 0) {
			throw new IllegalArgumentException("terminal type and access matrix not permitted as null or empty");
		}
		final ASN1 chat = new ASN1(TAG_CHAT, ByteUtil.combine(terminalType.getEncoded(), new ASN1(TAG_MATRIX, matrix).getEncoded()));
		final CertificateHolderAuthorizationTemplate result = new CertificateHolderAuthorizationTemplate();
		result.decode(chat);
		return result;
	}

	public ASN1 decode(final byte[] encoded) throws IOException {
		return decode(new ASN1(encoded));
	}

	/**
	 * Takes over the given CHAT.
	 *
	 * @throws IllegalArgumentException if it is no CHAT with terminal type and access matrix
	 */
	@Override
	public ASN1 decode(final ASN1 encoded) {
		if (encoded == null) {
			return null;
		}
		copy(encoded);
		return this;
	}

	@Override
	protected void update() {
		super.update();
		if (getDTag().intValue() != TAG_CHAT) {
			throw new IllegalArgumentException("no CHAT: tag " + getDTag().toString(16));
		}
		try {
			final ASN1[] oid = getChildElementsByDTagBytes(new byte[] { TAG_OID });
			final ASN1[] m = getChildElementsByDTagBytes(new byte[] { TAG_MATRIX });
			if (oid.length != 1 || m.length != 1 || m[0].getValue().length == 0) {
				throw new IllegalArgumentException("CHAT needs one terminal type and one access matrix");
			}
			terminalType = new OID(oid[0].getEncoded());
			matrix = m[0].getValue().clone();
		} catch (final IOException e) {
			throw new IllegalArgumentException("no valid CHAT: " + e.getMessage(), e);
		}
	}

	public AccessRoleAndRights getAccessRoleAndRights() {
		if (terminalType == null) {
			throw new IllegalStateException("CHAT not decoded");
		}
		return new AccessRoleAndRights(terminalType, matrix);
	}

	/**
	 * Role and rights of a CHAT.
	 */
	public static final class AccessRoleAndRights {

		private final OID terminalType;

		private final byte[] matrix;

		AccessRoleAndRights(final OID terminalType, final byte[] matrix) {
			this.terminalType = terminalType;
			this.matrix = matrix;
		}

		/**
		 * True if the CHAT is of the role's terminal type and has its role bits.
		 */
		public boolean isRole(final AccessRole role) {
			return terminalType.equals(role.getTerminalType()) && ((matrix[0] >> 6) & 0x03) == role.getRoleBits();
		}

		/**
		 * True if the CHAT is of the right's terminal type and has its bit set.
		 */
		public boolean existsRight(final AccessRight right) {
			final int bit = right.getBitIndex();
			final int index = matrix.length - 1 - bit / 8;
			return terminalType.equals(right.getTerminalType()) && index >= 0 && (matrix[index] & (1 << (bit % 8))) != 0;
		}
	}
}
