package de.dalrefen.jni.system.os.windows.pcsc;

/**
 * Error values that can be returned by the PDK API using the Winerror.h constants
 */
interface Error
{
    // Global Constants:

    /**
     * No error was encountered
     */
    int SCARD_S_SUCCESS = 0;

    /**
     * An internal consistency check failed.
     */
    int SCARD_F_INTERNAL_ERROR = 0x80100001;

    /**
     * The action was canceled by an SCardCancel request.
     */
    int SCARD_E_CANCELLED = 0x80100002;

    /**
     * The supplied handle was invalid.
     */
    int SCARD_E_INVALID_HANDLE = 0x80100003;

    /**
     * One or more of the supplied parameters could not be properly interpreted.
     */
    int SCARD_E_INVALID_PARAMETER = 0x80100004;

    /**
     * Registry startup information is missing or invalid.
     */
    int SCARD_E_INVALID_TARGET = 0x80100005;

    /**
     * Not enough memory available to complete this command.
     */
    int SCARD_E_NO_MEMORY = 0x80100006;

    /**
     * An internal consistency timer has expired.
     */
    int SCARD_F_WAITED_TOO_LONG = 0x80100007;

    /**
     * The data buffer to receive returned data is too small for the returned data.
     */
    int SCARD_E_INSUFFICIENT_BUFFER = 0x80100008;

    /**
     * The specified reader name is not recognized.
     */
    int SCARD_E_UNKNOWN_READER = 0x80100009;

    /**
     * The user-specified timeout value has expired.
     */
    int SCARD_E_TIMEOUT = 0x8010000A;

    /**
     * The smart card cannot be accessed because of other connections outstanding.
     */
    int SCARD_E_SHARING_VIOLATION = 0x8010000B;

    /**
     * The operation requires a smart card, but no smart card is currently in the device.
     */
    int SCARD_E_NO_SMARTCARD = 0x8010000C;

    /**
     * The specified smart card name is not recognized
     */
    int SCARD_E_UNKNOWN_CARD = 0x8010000D;

    /**
     * The system could not dispose of the media in the requested manner.
     */
    int SCARD_E_CANT_DISPOSE = 0x8010000E;

    /**
     * The requested protocols are incompatible with the protocol currently
     * in use with the smart card.
     */
    int SCARD_E_PROTO_MISMATCH = 0x8010000F;

    /**
     * The reader or smart card is not ready to accept commands.
     */
    int SCARD_E_NOT_READY = 0x80100010;

    /**
     * One or more of the supplied parameters values could not be properly interpreted.
     */
    int SCARD_E_INVALID_VALUE = 0x80100011;

    /**
     * The action was canceled by the system, presumably to log off or shut down.
     */
    int SCARD_E_SYSTEM_CANCELLED = 0x80100012;

    /**
     * An internal communications error has been detected.
     */
    int SCARD_F_COMM_ERROR = 0x80100013;

    /**
     * An internal error has been detected, but the source is unknown.
     */
    int SCARD_F_UNKNOWN_ERROR = 0x80100014;

    /**
     * An ATR obtained from the registry is not a valid ATR string.
     */
    int SCARD_E_INVALID_ATR = 0x80100015;

    /**
     * An attempt was made to end a non-existent transaction.
     */
    int SCARD_E_NOT_TRANSACTED = 0x80100016;

    /**
     * The specified reader is not currently available for use.
     */
    int SCARD_E_READER_UNAVAILABLE = 0x80100017;

    /**
     * The PC/SC service is shutting down.
     */
    int SCARD_P_SHUTDOWN = 0x80100018;

    /**
     * The buffer for returned protocol control information (PCI) is not large enough.
     */
    int SCARD_E_PCI_TOO_SMALL = 0x80100019;

    /**
     * The reader driver does not meet minimal requirements for support.
     */
    int SCARD_E_READER_UNSUPPORTED = 0x8010001A;

    /**
     * The reader driver did not produce a unique reader name.
     */
    int SCARD_E_DUPLICATE_READER = 0x8010001B;

    /**
     * The smart card does not meet minimal requirements for support.
     */
    int SCARD_E_CARD_UNSUPPORTED = 0x8010001C;

    /**
     * The Smart card resource manager is not running.
     */
    int SCARD_E_NO_SERVICE = 0x8010001D;

    /**
     * The Smart card resource manager has shut down.
     */
    int SCARD_E_SERVICE_STOPPED = 0x8010001E;

    /**
     * An unexpected card error has occurred.
     */
    int SCARD_E_UNEXPECTED = 0x8010001F;

    /**
     * No Primary Provider can be found for the smart card.
     */
    int SCARD_E_ICC_INSTALLATION = 0x80100020;

    /**
     * The requested order of object creation is not supported.
     */
    int SCARD_E_ICC_CREATEORDER = 0x80100021;

    /**
     * Error codes from 0x80100001 to 0x80100031 are consecutive. Each must equal the native value
     * it names, or a returned code will not match its constant.
     */
    int SCARD_E_UNSUPPORTED_FEATURE = 0x80100022;

    /**
     * No directory was specified for installation of reader or service components.
     */
    int SCARD_E_DIR_NOT_FOUND = 0x80100023;

    /**
     * No file was specified for installation of reader or service components.
     */
    int SCARD_E_FILE_NOT_FOUND = 0x80100024;

    /**
     * A specified directory does not exist.
     */
    int SCARD_E_NO_DIR = 0x80100025;

    /**
     * The specified file does not exist.
     */
    int SCARD_E_NO_FILE = 0x80100026;

    /**
     * The caller does not have sufficient permissions to complete the operation.
     */
    int SCARD_E_NO_ACCESS = 0x80100027;

    /**
     * The number of writes has exceeded its limit.
     */
    int SCARD_E_WRITE_TOO_MANY = 0x80100028;

    int SCARD_E_BAD_SEEK = 0x80100029;

    /**
     * An invalid CHV was specified
     */
    int SCARD_E_INVALID_CHV = 0x8010002A;

    /**
     * An unrecognized error code was returned from a layered component.
     */
    int SCARD_E_UNKNOWN_RES_MNG = 0x8010002B;

    int SCARD_E_NO_SUCH_CERTIFICATE = 0x8010002C;

    /**
     * The requested certificate is not available.
     */
    int SCARD_E_CERTIFICATE_UNAVAILABLE = 0x8010002D;

    /**
     * No smart card reader is available.
     */
    int SCARD_E_NO_READERS_AVAILABLE = 0x8010002E;


    int SCARD_E_COMM_DATA_LOST = 0x8010002F;

    int SCARD_E_NO_KEY_CONTAINER = 0x80100030;

    /**
     * The smart card resource manager is too busy to complete this operation.
     */
    int SCARD_E_SERVER_TOO_BUSY = 0x80100031;

    // Warning codes
    int SCARD_W_UNSUPPORTED_CARD = 0x80100065;
    /**
     * Warning codes start at 0x80100065, leaving a gap after the last error code 0x80100031. Like
     * the errors they carry the sign bit, so a negative return value alone does not separate
     * warnings from errors.
     */
    int SCARD_W_UNRESPONSIVE_CARD = 0x80100066;
    int SCARD_W_UNPOWERED_CARD = 0x80100067;
    int SCARD_W_RESET_CARD = 0x80100068;
    int SCARD_W_REMOVED_CARD = 0x80100069;

    /**
     * WRONG_CHV and CHV_BLOCKED are warnings distinct from SCARD_E_INVALID_CHV at 0x8010002A. Keep
     * them separate when mapping results.
     */
    int SCARD_W_SECURITY_VIOLATION = 0x8010006A;
    int SCARD_W_WRONG_CHV =  0x8010006B;
    int SCARD_W_CHV_BLOCKED =  0x8010006C;
    int SCARD_W_EOF = 0x8010006D;
    int SCARD_W_CANCELLED_BY_USER = 0x8010006E;

    /**
     * These continue the warning sequence without gaps, from 0x8010006F to 0x80100072.
     */
    int SCARD_W_CARD_NOT_AUTHENTICATED = 0x8010006F;
    int SCARD_W_CACHE_ITEM_NOT_FOUND = 0x80100070;
    int SCARD_W_CACHE_ITEM_STALE = 0x80100071;
    int SCARD_W_CACHE_ITEM_TOO_BIG = 0x80100072;

    /**
     * Every constant except SCARD_S_SUCCESS is negative as a Java int, because hex literals above
     * 0x7FFFFFFF wrap. Compare codes with ==, and show them with Integer.toHexString rather than
     * as signed decimals. Redeclaring toString obliges no implementer, since Object supplies it.
     */
    String toString();
}
