/*
 * Gathers Windows smart-card constants in one interface: protocol flags, power actions, driver
 * control codes, reader attribute IDs, T=0/T=1 framing sizes, card states and reader capability
 * and type flags. Control codes and attribute IDs are not literals; they are computed by the
 * nested Functions helpers when the interface is initialized, so those fields are not compile-time
 * constants. They are therefore not inlined into callers and cannot be used as switch case labels.
 */
package de.dalrefen.jni.system.os.windows;

public interface WinSmCrd
{
    /**
     * Length of the ATR string (in bytes) including the TS byte (not about the end of the ATR)
     */
    int SCARD_ATR_LENGTH = 33;
    
    int SCARD_PROTOCOL_UNDEFINED = 0x0000;
    int SCARD_PROTOCOL_T0 = 0x0001;
    int SCARD_PROTOCOL_T1 = 0x0002;
    int SCARD_PROTOCOL_RAW = 0x10000;
    /**
     * Equals SCARD_PROTOCOL_T0 | SCARD_PROTOCOL_T1 (1 | 2 = 3), so a mask test against it matches
     * either protocol.
     */
    int SCARD_PROTOCOL_TX = 0x0003;
    /**
     * As a Java int this is Integer.MIN_VALUE (only the sign bit set), so it reads as negative;
     * compare with == or a bit mask, not with < or >.
     */
    int SCARD_PROTOCOL_DEFAULT = 0x80000000;
    /**
     * Shares the value 0 with SCARD_PROTOCOL_UNDEFINED, so the two cannot be told apart from a
     * returned value.
     */
    int SCARD_PROTOCOL_OPTIMAL = 0x0000;

    int SCARD_POWER_DOWN = 0;
    int SCARD_COLD_RESET = 1;
    int SCARD_WARM_RESET = 2;
    
    /**
     * Each code comes from scardControlCode with a function number; the numbers run from 1 to 16,
     * and 13 is not used.
     */
    int IOCTL_SMARTCARD_POWER           = Functions.scardControlCode(1);
    int IOCTL_SMARTCARD_GET_ATTRIBUTE   = Functions.scardControlCode(2);
    int IOCTL_SMARTCARD_SET_ATTRIBUTE   = Functions.scardControlCode(3);
    int IOCTL_SMARTCARD_CONFISCATE      = Functions.scardControlCode(4);
    int IOCTL_SMARTCARD_TRANSMIT        = Functions.scardControlCode(5);
    int IOCTL_SMARTCARD_EJECT           = Functions.scardControlCode(6);
    int IOCTL_SMARTCARD_SWALLOW         = Functions.scardControlCode(7);
    @Deprecated
    int IOCTL_SMARTCARD_READ            = Functions.scardControlCode(8);
    @Deprecated
    int IOCTL_SMARTCARD_WRITE           = Functions.scardControlCode(9);
    int IOCTL_SMARTCARD_IS_PRESENT      = Functions.scardControlCode(10);
    int IOCTL_SMARTCARD_IS_ABSENT       = Functions.scardControlCode(11);
    int IOCTL_SMARTCARD_SET_PROTOCOL    = Functions.scardControlCode(12);
    int IOCTL_SMARTCARD_GET_STATE       = Functions.scardControlCode(14);
    int IOCTL_SMARTCARD_GET_LAST_ERROR  = Functions.scardControlCode(15);
    int IOCTL_SMARTCARD_GET_PERF_CNTR   = Functions.scardControlCode(16);

    int MAXIMUM_ATTR_STRING_LENGTH = 32;

    int MAXIMUM_SMARTCARD_READERS =  10;

    int SCARD_CLASS_VENDOR_INFO      =  1;
    int SCARD_CLASS_COMMUNICATIONS   =  2;
    int SCARD_CLASS_PROTOCOL         =  3;
    int SCARD_CLASS_POWER_MGMT       =  4;
    int SCARD_CLASS_SECURITY         =  5;
    int SCARD_CLASS_MECHANICAL       =  6;
    int SCARD_CLASS_VENDOR_DEFINED   =  7;
    int SCARD_CLASS_IFD_PROTOCOL     =  8;
    int SCARD_CLASS_ICC_STATE        =  9;
    /**
     * These two class numbers match the raw 32766 and 32767 passed below, but the attribute lines
     * use the literals, so editing these constants does not change any attribute ID.
     */
    int SCARD_CLASS_PERF             = 32766;
    int SCARD_CLASS_SYSTEM           = 32767;

    /**
     * Class 1 shifted into the high 16 bits and OR-ed with the tag: (1 << 16) | 0x0100 =
     * 0x00010100.
     */
    int SCARD_ATTR_VENDOR_NAME        = Functions.scardAttrValue(1 , 0x0100);
    int SCARD_ATTR_VENDOR_IFD_TYPE    = Functions.scardAttrValue(1 , 0x0101);
    int SCARD_ATTR_VENDOR_IFD_VERSION = Functions.scardAttrValue(1 , 0x0102);

    int SCARD_ATTR_VENDOR_IFD_SERIAL_NO   = Functions.scardAttrValue(1 , 0x0103);
    int SCARD_ATTR_CHANNEL_ID             = Functions.scardAttrValue(2 , 0x0110);
    int SCARD_ATTR_PROTOCOL_TYPES         = Functions.scardAttrValue(3 , 0x0120);
    /**
     * Same class and tag as SCARD_ATTR_PROTOCOL_TYPES, so both fields hold the same ID.
     */
    @Deprecated
    int SCARD_ATTR_ASYNC_PROTOCOL_TYPES   = Functions.scardAttrValue(3 , 0x0120);
    int SCARD_ATTR_DEFAULT_CLK            = Functions.scardAttrValue(3 , 0x0121);
    int SCARD_ATTR_MAX_CLK                = Functions.scardAttrValue(3 , 0x0122);
    int SCARD_ATTR_DEFAULT_DATA_RATE      = Functions.scardAttrValue(3 , 0x0123);
    int SCARD_ATTR_MAX_DATA_RATE          = Functions.scardAttrValue(3 , 0x0124);
    int SCARD_ATTR_MAX_IFSD               = Functions.scardAttrValue(3 , 0x0125);
    @Deprecated
    int SCARD_ATTR_SYNC_PROTOCOL_TYPES    = Functions.scardAttrValue(3 , 0x0126);
    int SCARD_ATTR_POWER_MGMT_SUPPORT     = Functions.scardAttrValue(4 , 0x0131);
    int SCARD_ATTR_USER_TO_CARD_AUTH_DEVICE = Functions.scardAttrValue(5 , 0x0140);
    int SCARD_ATTR_USER_AUTH_INPUT_DEVICE   = Functions.scardAttrValue(5 , 0x0142);
    int SCARD_ATTR_CHARACTERISTICS          = Functions.scardAttrValue(6 , 0x0150);

    int SCARD_ATTR_CURRENT_PROTOCOL_TYPE = Functions.scardAttrValue(8 , 0x0201);
    int SCARD_ATTR_CURRENT_CLK           = Functions.scardAttrValue(8 , 0x0202);
    int SCARD_ATTR_CURRENT_F             = Functions.scardAttrValue(8 , 0x0203);
    int SCARD_ATTR_CURRENT_D             = Functions.scardAttrValue(8 , 0x0204);
    int SCARD_ATTR_CURRENT_N             = Functions.scardAttrValue(8 , 0x0205);
    int SCARD_ATTR_CURRENT_W             = Functions.scardAttrValue(8 , 0x0206);
    int SCARD_ATTR_CURRENT_IFSC          = Functions.scardAttrValue(8 , 0x0207);
    int SCARD_ATTR_CURRENT_IFSD          = Functions.scardAttrValue(8 , 0x0208);
    int SCARD_ATTR_CURRENT_BWT           = Functions.scardAttrValue(8 , 0x0209);
    int SCARD_ATTR_CURRENT_CWT           = Functions.scardAttrValue(8 , 0x020a);
    int SCARD_ATTR_CURRENT_EBC_ENCODING  = Functions.scardAttrValue(8 , 0x020b);
    int SCARD_ATTR_EXTENDED_BWT          = Functions.scardAttrValue(8 , 0x020c);

    int SCARD_ATTR_ICC_PRESENCE          = Functions.scardAttrValue(9 , 0x0300);
    int SCARD_ATTR_ICC_INTERFACE_STATUS  = Functions.scardAttrValue(9 , 0x0301);
    int SCARD_ATTR_CURRENT_IO_STATE      = Functions.scardAttrValue(9 , 0x0302);
    int SCARD_ATTR_ATR_STRING            = Functions.scardAttrValue(9 , 0x0303);
    int SCARD_ATTR_ICC_TYPE_PER_ATR      = Functions.scardAttrValue(9 , 0x0304);

    /**
     * Vendor-defined class 7 gives IDs such as (7 << 16) | 0xa000 = 0x0007A000.
     */
    int SCARD_ATTR_ESC_RESET             = Functions.scardAttrValue(7, 0xa000);
    int SCARD_ATTR_ESC_CANCEL            = Functions.scardAttrValue(7, 0xa003);
    int SCARD_ATTR_ESC_AUTHREQUEST       = Functions.scardAttrValue(7, 0xa005);
    int SCARD_ATTR_MAXINPUT              = Functions.scardAttrValue(7, 0xa007);

    /**
     * 32767 << 16 = 0x7FFF0000, so this ID is 0x7FFF0001; any class below 0x8000 keeps the result
     * positive.
     */
    int SCARD_ATTR_DEVICE_UNIT               = Functions.scardAttrValue(32767 , 0x0001);
    int SCARD_ATTR_DEVICE_IN_USE             = Functions.scardAttrValue(32767 , 0x0002);
    int SCARD_ATTR_DEVICE_FRIENDLY_NAME_A    = Functions.scardAttrValue(32767 , 0x0003);
    int SCARD_ATTR_DEVICE_SYSTEM_NAME_A      = Functions.scardAttrValue(32767 , 0x0004);
    int SCARD_ATTR_DEVICE_FRIENDLY_NAME_W    = Functions.scardAttrValue(32767 , 0x0005);
    int SCARD_ATTR_DEVICE_SYSTEM_NAME_W      = Functions.scardAttrValue(32767 , 0x0006);

    int SCARD_ATTR_SUPRESS_T1_IFS_REQUEST    = Functions.scardAttrValue(32767 , 0x0007);

    /**
     * Class 32766 gives 0x7FFE0000 | 0x0001 = 0x7FFE0001.
     */
    int SCARD_ATTR_PERF_NUM_TRANSMISSIONS    = Functions.scardAttrValue(32766 , 0x0001);
    int SCARD_ATTR_PERF_BYTES_TRANSMITTED    = Functions.scardAttrValue(32766 , 0x0002);
    int SCARD_ATTR_PERF_TRANSMISSION_TIME    = Functions.scardAttrValue(32766 , 0x0003);

    int SCARD_T0_HEADER_LENGTH = 7;
    int SCARD_T0_CMD_LENGTH =  5;
    /**
     * With the 3-byte prologue, the largest information field and the 2-byte epilogue, a T=1 block
     * is at most 3 + 254 + 2 = 259 bytes.
     */
    int SCARD_T1_PROLOGUE_LENGTH = 3;
    int SCARD_T1_EPILOGUE_LENGTH = 2;
    int SCARD_T1_MAX_IFS = 254;

    int SCARD_UNKNOWN = 0;
    int SCARD_ABSENT = 1;
    int SCARD_PRESENT = 2;
    int SCARD_SWALLOWED = 3;
    int SCARD_POWERED = 4;
    int SCARD_NEGOTIABLE = 5;
    int SCARD_SPECIFIC = 6;

    /**
     * The capability flags and the type flags below reuse the values 1, 2 and 4, so a value means
     * something only together with the attribute it was read from.
     */
    int SCARD_READER_SWALLOWS = 0x00000001;
    int SCARD_READER_EJECTS = 0x00000002;
    int SCARD_READER_CONFISCATES = 0x00000004;
    int SCARD_READER_TYPE_SERIAL = 0x00000001;
    int SCARD_READER_TYPE_PARALELL = 0x00000002;
    int SCARD_READER_TYPE_KEYBOARD = 0x00000004;
    int SCARD_READER_TYPE_SCSI = 0x00000008;
    int SCARD_READER_TYPE_IDE = 0x00000010;
    int SCARD_READER_TYPE_USB = 0x00000020;
    int SCARD_READER_TYPE_PCMCIA = 0x00000040;
    /**
     * 0xF0 covers bits 4 to 7, which include the IDE, USB and PCMCIA values, so a mask test
     * against it also matches those types.
     */
    int SCARD_READER_TYPE_VENDOR = 0x000000F0;

    /**
     * Every object already has toString, so this declaration places no extra requirement on
     * implementers.
     */
    String toString();

    /**
     * Nested in an interface, this class is implicitly public and static; the private constructor
     * keeps it a holder of static helpers only.
     */
    static final class Functions implements WinIOCtl
    {   private Functions() {}

        /**
         * The class must fit in 15 bits for a non-negative result, and the tag in 16 bits, since
         * wider tag bits would overlap the class bits through the OR.
         */
        public static int scardAttrValue(int clazz, int tag) {
            return (clazz << 16) | tag;
        }

        /**
         * Only the function number varies; the device type is fixed at 49 and the last two
         * arguments are always 0.
         */
        public static int scardControlCode(int code) {
            // 49 is the smart card device type
            return WinIOCtl.Functions.controlCode(49, code, 0, 0);
        }
    }
    
}
