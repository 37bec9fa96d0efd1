package de.dalrefen.gov2.jca_provider.ocf.cards;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandAPDU;
import opencard.core.terminal.CommandAPDU;

/**
 * Factories for the ISO 7816-4 commands the card services share, and the texts for the status
 * words those commands answer with.
 */
public final class APDUCommands implements APDUConstants, APDUErrorConstants {

	private static final Log LOG = LogFactory.getLog(APDUCommands.class);

	private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands");

	private APDUCommands() {
	}

	/**
	 * MANAGE SECURITY ENVIRONMENT; without data when data is null.
	 */
	public static CommandAPDU createManageSecurityEnvironmentCommand(byte p1, byte p2, byte[] data) {
		if (data == null || data.length == 0) {
			return new GISOCommandAPDU(CMD_CLA_STANDARD, CMD_INS_MANAGE_SECURITY_ENVIRONMENT, p1, p2);
		}
		return new GISOCommandAPDU(CMD_CLA_STANDARD, CMD_INS_MANAGE_SECURITY_ENVIRONMENT, p1, p2, data);
	}

	/**
	 * SELECT; le GENERAL_LC_UNUSED (0x400) sends no Le.
	 */
	public static CommandAPDU createSelectCommand(int p1, int p2, byte[] id, int le) {
		Integer expected = (le == GENERAL_LC_UNUSED) ? null : Integer.valueOf(le);
		if (id == null || id.length == 0) {
			return new GISOCommandAPDU(CMD_CLA_STANDARD, CMD_INS_SELECT, (byte) p1, (byte) p2, expected);
		}
		return new GISOCommandAPDU(CMD_CLA_STANDARD, CMD_INS_SELECT, (byte) p1, (byte) p2, id, expected);
	}

	/**
	 * VERIFY without data: the card answers with the retries left (63Cx) or 9000.
	 */
	public static CommandAPDU createGetRetryCounterCommand(byte pinRef) {
		return new GISOCommandAPDU(CMD_CLA_STANDARD, CMD_INS_VERIFY_PASSWORD, (byte) 0x00, pinRef);
	}

	/**
	 * READ BINARY of the current file; length 0 reads up to 256 bytes.
	 */
	public static CommandAPDU createReadBinaryCommand(int offset, int length) {
		return new GISOCommandAPDU(CMD_CLA_STANDARD, CMD_INS_READ_BINARY, (byte) ((offset >> 8) & 0x7F), (byte) offset, Integer.valueOf(length));
	}

	/**
	 * READ RECORD of the current file by absolute record number.
	 */
	public static CommandAPDU createReadRecordCommand(int record) {
		return new GISOCommandAPDU(CMD_CLA_STANDARD, CMD_INS_READ_RECORD, (byte) record, READ_RECORD_P2_ABS_INDEX, Integer.valueOf(0));
	}

	/**
	 * MSE SET for deciphering with the given key reference.
	 */
	public static CommandAPDU createMSEforDecryption(byte[] keyID) {
		byte[] data = new byte[2 + keyID.length];
		data[0] = MSE_TAG84_SECRET_KEY_ID;
		data[1] = (byte) keyID.length;
		System.arraycopy(keyID, 0, data, 2, keyID.length);
		return createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_ENCRYPTION_OPERATION, data);
	}

	/**
	 * @return the X.509 certificate in the bytes (DER or PEM), or null when they hold none
	 */
	public static Certificate createCertificate(byte[] data) {
		return createCertificate(data, false);
	}

	/**
	 * @param quiet true logs a failure at debug level only (attribute certificates and other
	 *            objects that may not be X.509 certificates)
	 * @return the X.509 certificate in the bytes (DER or PEM), or null when they hold none
	 */
	public static Certificate createCertificate(byte[] data, boolean quiet) {
		if (data == null || data.length == 0) {
			return null;
		}
		try {
			byte[] der = data;
			String text = new String(data, StandardCharsets.ISO_8859_1);
			if (text.startsWith("-----BEGIN")) {
				String body = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
				der = Base64.getDecoder().decode(body);
			}
			return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
		} catch (Exception e) {
			if (quiet) {
				LOG.debug("no certificate: " + e.getMessage());
			} else {
				LOG.error("no certificate", e);
			}
			return null;
		}
	}

	public static String getVerifyErrorMsg(int sw) {
		if (sw == CANCELLED_BY_USER) {
			return text("verify.cancelled", sw);
		}
		if ((sw & 0xFFF0) == PASSWORD_COUNTER_EXPIRED2 && sw != PASSWORD_COUNTER_EXPIRED2) {
			return String.format(text("verify.retries", sw), Integer.valueOf(sw & 0x0F));
		}
		return command("verify", sw);
	}

	public static String getChangePasswordErrorMsg(int sw) {
		if ((sw & 0xFFF0) == PASSWORD_COUNTER_EXPIRED2 && sw != PASSWORD_COUNTER_EXPIRED2) {
			return String.format(text("verify.retries", sw), Integer.valueOf(sw & 0x0F));
		}
		return command("change", sw);
	}

	public static String getManageSecurityEnvironmentErrorMsg(int sw) {
		return command("mse", sw);
	}

	public static String getSelectErrorMsg(int sw) {
		return command("select", sw);
	}

	public static String getPerformSecurityOperationErrorMsg(int sw) {
		return command("pso", sw);
	}

	public static String getReadBinaryErrorMsg(int sw) {
		return command("read", sw);
	}

	/**
	 * @return the text for the status word, without naming a command
	 */
	public static String getLocalizedErrorMessage(int sw) {
		return text("sw." + hex(sw), sw);
	}

	/**
	 * The command's own text for the status word where it has one, else the general one.
	 */
	private static String command(String prefix, int sw) {
		try {
			return RESOURCES.getString(prefix + "." + hex(sw));
		} catch (MissingResourceException e) {
			return RESOURCES.getString(prefix) + ": " + getLocalizedErrorMessage(sw);
		}
	}

	private static String text(String key, int sw) {
		try {
			return RESOURCES.getString(key);
		} catch (MissingResourceException e) {
			return String.format(RESOURCES.getString("sw.unknown"), hex(sw));
		}
	}

	private static String hex(int sw) {
		return String.format("%04X", Integer.valueOf(sw & 0xFFFF));
	}
}
