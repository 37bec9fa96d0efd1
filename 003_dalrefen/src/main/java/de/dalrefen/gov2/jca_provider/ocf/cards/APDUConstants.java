/*
 * Constants for building smart-card command APDUs: application identifiers and one file identifier
 * as spaced hex strings, class bytes, instruction codes, and P1, P2 and tag values grouped by
 * command. Being an interface, all its fields are implicitly public static final.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards;

public interface APDUConstants {
	/**
	 * Ends in a space, so it can be joined directly in front of another spaced hex AID;
	 * AID_CIA_CARDOS54 begins with these same five bytes.
	 */
	public static final String AID_CIA_STARCOS_PREFIX = "E8 28 BD 08 0F ";
	public static final String AID_SIGG = "D2 76 00 00 66 01";
	public static final String AID_ESIGN = "A0 00 00 01 67 45 53 49 47 4e";
	public static final String AID_CIA = "A0 00 00 02 45 53 69 67 6E";
	public static final String AID_CIA_CARDOS54 = "E8 28 BD 08 0F A0 00 00 01 67 45 53 49 47 4E";
	public static final String AID_PKCS15 = "a0 00 00 00 63 50 4b 43 53 2d 31 35";
	public static final String FID_EFGDO = "2f 02";

	public static final byte CMD_CLA_MASK_ISO_PROPRIETARY = (byte) 0x80;
	public static final byte CMD_CLA_TERMINAL = (byte) 0x20;
	public static final byte CMD_CLA_STANDARD = (byte) 0x00;

	public static final byte TAG_DISPLAY = (byte) 0x50;
	public static final byte TAG_CMD2PERFORM = (byte) 0x52;
	public static final byte CMD_INS_PERFORM_VERIFICATION = (byte) 0x18;
	public static final byte CMD_INS_MODIFY_VERIFICATION = (byte) 0x19;
	/**
	 * CardHelper writes its SELECT and READ RECORD commands as hex literals beginning 00a4 and
	 * 00b2, which match these instruction values.
	 */
	public static final byte CMD_INS_SELECT = (byte) 0xA4;
	public static final byte CMD_INS_READ_BINARY = (byte) 0xB0;
	public static final byte CMD_INS_READ_DATA = (byte) 0xB1;
	public static final byte CMD_INS_READ_RECORD = (byte) 0xB2;
	public static final byte CMD_INS_VERIFY_PASSWORD = (byte) 0x20;
	public static final byte CMD_INS_CHANGE_PASSWORD = (byte) 0x24;
	public static final byte CMD_INS_ASK_RANDOM = (byte) 0x84;
	public static final byte CMD_INS_INTERNAL_AUTHENTICATE = (byte) 0x88;
	public static final byte CMD_INS_MANAGE_SECURITY_ENVIRONMENT = (byte) 0x22;
	public static final byte CMD_INS_PERFORM_SECURITY_OPERATION = (byte) 0x2A;

	/**
	 * GENERAL_LC_UNUSED is 1024 and GENERAL_READ_FULLY is 2048, both above the 0..255 range of a
	 * one-byte length field, while GENERAL_LC_MAX is 0.
	 */
	public static final int GENERAL_LC_UNUSED = 0x400;
	public static final int GENERAL_LC_MAX = 0;
	public static final int GENERAL_READ_FULLY = 0x800;
	public static final int GENERAL_PIN_INPUT_TIMEOUT = 60;

	public static final byte SELECT_P1_MASTER_FILE = (byte) 0x00;
	public static final byte SELECT_P1_CHILD_DIRECTORY = (byte) 0x01;
	public static final byte SELECT_P1_CHILD_FILE = (byte) 0x02;
	public static final byte SELECT_P1_PARENT_DIRECTORY = (byte) 0x03;
	/**
	 * CardHelper selects an application with P1 04 and P2 0C (SELECT_P2_NONE_REPLY), and then
	 * selects a file with P1 02, the SELECT_P1_CHILD_FILE value.
	 */
	public static final byte SELECT_P1_VIA_FILENAME = (byte) 0x04;
	public static final byte SELECT_P1_VIA_PATH_ABSOLUTE = (byte) 0x08;
	public static final byte SELECT_P1_VIA_PATH_RELATIVE = (byte) 0x09;

	public static final byte SELECT_P2_FILE_CONTROL_INFORMATION = (byte) 0x00;
	public static final byte SELECT_P2_FILE_CONTROL_PARAMETER = (byte) 0x04;
	public static final byte SELECT_P2_FILE_MANAGEMENT_DATA = (byte) 0x08;
	public static final byte SELECT_P2_NONE_REPLY = (byte) 0x0C;

	public static final byte READ_RECORD_P2_FIRST_RECORD = (byte) 0x00;
	public static final byte READ_RECORD_P2_LAST_RECORD = (byte) 0x01;
	public static final byte READ_RECORD_P2_PREV_RECORD = (byte) 0x02;
	public static final byte READ_RECORD_P2_NEXT_RECORD = (byte) 0x03;
	/**
	 * CardHelper reads key records with P2 04, so P1 carries the record number itself.
	 */
	public static final byte READ_RECORD_P2_ABS_INDEX = (byte) 0x04;

	public static final byte PSO_P1_CALCULATE_CRYPTO_CHECKSUM = (byte) 0x8E;
	public static final byte PSO_P1_VERIFY_CRYPTO_CHECKSUM = (byte) 0x00;
	public static final byte PSO_P1_ENCRYPT_TLV = (byte) 0x84;
	public static final byte PSO_P1_ENCRYPT_PADDING_AND_TEXT = (byte) 0x86;
	public static final byte PSO_P1_DECRYPT = (byte) 0x80;
	public static final byte PSO_P1_SIGN_HASH = (byte) 0x9E;
	/**
	 * PSO_P2_PASS_TEXT, PSO_P2_PASS_UNCRYPTED_DATA and PSO_P1_DECRYPT all equal 0x80, so comparing
	 * a byte by value cannot tell which of them was meant.
	 */
	public static final byte PSO_P2_PASS_TEXT = (byte) 0x80;
	public static final byte PSO_P2_PASS_VERIFICATION_TEMPLATE = (byte) 0xA2;
	public static final byte PSO_P2_PASS_UNCRYPTED_DATA = (byte) 0x80;
	public static final byte PSO_P2_PASS_ENCRYPTED_TLV = (byte) 0x84;
	public static final byte PSO_P2_PASS_ENCRYPTED_TEXT = (byte) 0x86;
	public static final byte PSO_P2_PASS_HASHVALUE = (byte) 0x9A;

	/**
	 * P1 picks the MANAGE SECURITY ENVIRONMENT operation and P2 the control reference template
	 * that the following data objects fill.
	 */
	public static final byte MSE_P1_RESET = (byte) 0xF3;
	public static final byte MSE_P1_SECURE_MESSAGING_TO_CARD = (byte) 0x11;
	public static final byte MSE_P1_SECURE_MESSAGING_TO_HOST = (byte) 0x21;
	public static final byte MSE_P1_COMPUTE_DIGITAL_SIGNATURE = (byte) 0x41;
	public static final byte MSE_P1_PERFORM_SECURITY_OPERATION = (byte) 0xC1;

	public static final byte MSE_P2_AUTHENTICATION = (byte) 0xA4;
	public static final byte MSE_P2_HASH_ALGORITHM = (byte) 0xAA;
	public static final byte MSE_P2_MESSAGE_AUTHENTIFICATION_CODE = (byte) 0xB4;
	public static final byte MSE_P2_COMPUTE_DIGITAL_SIGNATURE = (byte) 0xB6;
	public static final byte MSE_P2_ENCRYPTION_OPERATION = (byte) 0xB8;

	/**
	 * Tag bytes placed in front of the key identifier and the algorithm identifier data objects in
	 * the MSE data field.
	 */
	public static final byte MSE_TAG84_SECRET_KEY_ID = (byte) 0x84;
	public static final byte MSE_TAG80_ALGORITHM_ID = (byte) 0x80;
	/**
	 * Mode values use only the low two bits and algorithm values are multiples of four, so one of
	 * each can be joined by OR without overlap: DES3 | CBC gives 0x0C | 0x01 = 0x0D.
	 */
	public static final byte MSE_TAG80_ALGORITHM_ID_ECB = (byte) 0x00;
	public static final byte MSE_TAG80_ALGORITHM_ID_CBC = (byte) 0x01;
	public static final byte MSE_TAG80_ALGORITHM_ID_IDEA = (byte) 0x04;
	public static final byte MSE_TAG80_ALGORITHM_ID_DES = (byte) 0x08;
	public static final byte MSE_TAG80_ALGORITHM_ID_DES3 = (byte) 0x0C;
	public static final byte MSE_TAG80_ALGORITHM_ID_RSA = (byte) 0x10;

	public static final byte PADDING_TYP_PKCS1 = (byte) 0x81;
}
