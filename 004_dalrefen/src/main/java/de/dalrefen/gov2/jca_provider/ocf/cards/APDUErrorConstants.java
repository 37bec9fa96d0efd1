/*
 * Names two-byte card status words as int constants, compared as whole values against a response's
 * status word. GDCardHelper's analyzer, for example, treats any response whose sw() differs from
 * NO_ERROR as a failure.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards;

/**
 * Interface with error constants.
 */
public interface APDUErrorConstants {

    /**
     * UNDEFINED and CANCELLED_BY_USER are both zero, so a zero status cannot tell them apart, and
     * a switch may list only one of them as a case label.
     */
    public static final int UNDEFINED = 0x0000;
    public static final int NO_ERROR = 0x9000;

    public static final int CANCELLED_BY_USER = 0x0000;
    public static final int END_OF_FILE = 0x6282;
    public static final int FCI_NO_ISO7816_4 = 0x6284;
    public static final int WRONG_PASSWORD = 0x6300;
    public static final int INPUT_TIMEOUT = 0x6400;
    public static final int INPUT_CANCELLED = 0x6401;
    public static final int PASSWORDS_DIFFER = 0x6402;
    public static final int PASSWORD_OUTOF_RANGE = 0x6403;
    public static final int PASSWORD_OUTOF_RANGE2 = 0x6404;
    public static final int CARD_EJECTED_AND_REINSERTED = 0x64A2;
    public static final int EEPROM_CELL_DEFECT = 0x6581;
    public static final int SECURITY_ENVIRONMENT = 0x6600;
    /**
     * These three names share 0x6700, so they match the same status word and are interchangeable
     * in comparisons.
     */
    public static final int DATAFIELD_OVERFLOW = 0x6700;
    public static final int COMMAND_LC_DATA_LE_INCORRECT = 0x6700;
    public static final int WRONG_LENGTH = 0x6700;
    public static final int NO_BINARY_FILE = 0x6981;
    /**
     * Two names share 0x6982 here. The same holds for 0x6985 (NO_PARENT_FILE and
     * NOT_YET_INITIALIZED) and for 0x6984 (DIRECTORY_OR_PASSWORD_LOCKED_OR_NOT_ALLOWED and
     * NOT_YET_INITIALIZED_CARDS50). A matched value therefore does not say which name applies.
     */
    public static final int ACCESS_DENIED = 0x6982; // ACL
    public static final int SECURITY_STATUS_NOT_SATISFIED = 0x6982; // ACL
    public static final int PASSWORD_COUNTER_EXPIRED = 0x6983;
    public static final int PASSWORD_COUNTER_EXPIRED2 = 0x63C0;
    public static final int DIRECTORY_OR_PASSWORD_LOCKED_OR_NOT_ALLOWED = 0x6984;
    public static final int NO_PARENT_FILE = 0x6985;
    public static final int NOT_YET_INITIALIZED = 0x6985;
    /**
     * Both transport PIN states are exact values, so a status word that differs in any bit matches
     * neither of them.
     */
    public static final int TRANSPORT_STATE_PIN_EMPTY = 0x62C7; //tranportPIN is empty
    public static final int TRANSPORT_STATE_PIN_SET = 0x62C1; //tranportPIN available
    public static final int NOT_YET_INITIALIZED_CARDS50 = 0x6984;
    public static final int STARCOS_TRANSPORT_PIN_STATE = 0x62C5;
    public static final int NO_CURRENT_DIRECTORY_SELECTED = 0x6986;
    public static final int DATAFIELD_EXPECTED = 0x6987;
    public static final int INVALID_SM_OBJECTS = 0x6988;
    public static final int COMMAND_NOT_ALLOWED = 0x69F0; //command not allowed
    public static final int INVALID_DATAFIELD = 0x6A80;
    public static final int ALGORITHM_ID = 0x6A81;
    public static final int FILE_NOT_FOUND = 0x6A82;
    public static final int RECORD_NOT_FOUND = 0x6A83;
    public static final int INVALID_PARAMETER = 0x6A86;
    public static final int LC_INCONSISTANT = 0x6A87;
    public static final int PASSWORD_NOT_FOUND = 0x6A88;
    public static final int ILLEGAL_OFFSET = 0x6B00;
    public static final int UNSUPPORTED_CLA = 0x6E00;
    public static final int UNKNOWN_ERROR = 0x6F00;

    public static final int CANT_DISPLAY = 0x6410;

    public static final int INVALID_P1P2 = 0x6A00;

    public static final int UNSUPPORTED_INS = 0x6D00;
}
