/*
 * Constants for talking to PC/SC readers with PIN pads: key codes a reader may report, control
 * codes, attribute selectors and the numeric tags of reader features.
 */
package de.dalrefen.basecard.terminal.pcsc;

public interface Pcsc20Constants {
    public static final byte VALID_KEY = 0x2B;
    public static final byte CANCEL_KEY = 0x1B;
    public static final byte BSPACE = 0x08;
    public static final byte OK_KEY = 0x0D;
    public static final byte NO_KEY = 0x00;
    public static final byte ERROR = 0x40;
    public static final byte ALLC_KEY = 0x0A; // new line
    
    
    public static final int CM_IOCTL_GET_FEATURE_REQUEST_WINDOWS = (0x00313520);
    public static final int CM_IOCTL_GET_FEATURE_REQUEST_PCSC_LITE = (0x42000D48);
    /**
     * The shifts combine as 0x310000 | 0 | 0x8, so the value is 0x310008.
     */
    public static final int CM_IOCTL_SMARTCARD_GET_ATTRIBUTE = (0x31 << 16 | 0 << 14 | 2 << 2);
    
    /**
     * Each selector is four bytes written as space-separated hex text, so a caller must parse it
     * into bytes before sending it.
     */
    public static final String GET_ATTRIBUTE_SCARD_ATTR_VENDOR_NAME = "00 01 01 00";
    public static final String GET_ATTRIBUTE_SCARD_ATTR_VENDOR_IFD_TYPE = "01 01 01 00";
    public static final String GET_ATTRIBUTE_SCARD_ATTR_VENDOR_IFD_VERSION = "02 01 01 00";
    
    /**
     * The feature tags run from 1 to 19 without gaps, and the only tag outside that run is 32.
     */
    public static final int FEATURE_VERIFY_PIN_START = 1;
    public static final int FEATURE_VERIFY_PIN_FINISH = 2;

    public static final int FEATURE_MODIFY_PIN_START = 3;
    public static final int FEATURE_MODIFY_PIN_FINISH = 4;

    public static final int FEATURE_GET_KEY_PRESSED = 5;

    public static final int FEATURE_VERIFY_PIN_DIRECT = 6;
    public static final int FEATURE_MODIFY_PIN_DIRECT = 7;

    public static final int FEATURE_MCT_READERDIRECT = 8;
    public static final int FEATURE_MCT_UNIVERSAL = 9;

    public static final int FEATURE_IFD_PIN_PROPERTIES = 10;

    public static final int FEATURE_ABORT = 11;

    public static final int FEATURE_SET_SPE_MESSAGE = 12;

    public static final int FEATURE_VERIFY_PIN_DIRECT_APP_ID = 13;
    public static final int FEATURE_MODIFY_PIN_DIRECT_APP_ID = 14;
    public static final int FEATURE_WRITE_DISPLAY = 15;
    public static final int FEATURE_GET_KEY = 16;
    public static final int FEATURE_IFD_DISPLAY_PROPERTIES = 17;
    public static final int FEATURE_TLV_PROPERTIES = 18;
    public static final int FEATURE_CCID_ESC_COMMAND = 19;
    
    public static final int FEATURE_EXECUTE_PACE = 32; // 0x20
    
    /**
     * Redeclaring toString puts no extra duty on implementors, because every object already
     * inherits one from Object.
     */
    @Override
    public String toString();
}
