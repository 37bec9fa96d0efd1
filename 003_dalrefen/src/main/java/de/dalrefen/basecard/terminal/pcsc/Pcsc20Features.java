/*
 * Holds what a card reader reports in answer to the PC/SC get-features request. The constructor
 * splits the reply into 6-byte entries, turns each entry into an ASN1 element, stores it in the
 * field for its feature code and records that code in featureList. A field keeps its default
 * element when the reader does not report that feature, so its getter returns either the reader's
 * entry or the default (null if building the default failed). isFeatureSupported reads
 * featureList, and the recommendation methods combine its answers to choose between start/finish
 * and direct PIN verification or modification. PACE capabilities are not parsed here; they are
 * attached afterwards through the setter.
 */
package de.dalrefen.basecard.terminal.pcsc;

import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.StringRepresentable;
import de.dalrefen.common.asn1.ASN1;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * PCSC 2.0 (CCID) 6.1 (Get Features) implementation class, parsing the
 * returned feature list.
 */
public class Pcsc20Features implements Pcsc20Constants, StringRepresentable {
    /**
     * Declared ahead of the shared instances below: creating them runs the field initialisers, and
     * createASN1 logs through LOG on failure, so LOG must already be set by then.
     */
    private static final Log LOG = LogFactory.getLog(Pcsc20Features.class);
    /**
     * Not filled by parsing; stays null until setPaceCapabilities is called.
     */
    private PaceCapabilities paceCapabilities = null;

    public static final int FEATURE_NOT_SUPPORTED = 0x00;

    /**
     * Built with the protected constructor, so it has no reader entries: featureList is empty,
     * featureHexString is null and each getter returns its default element. This one instance is
     * handed to every caller of createEmptyPCSC20Features, so a setPaceCapabilities call on it is
     * seen by every holder.
     */
    public final static Pcsc20Features EMPTY_FEATURES = new Pcsc20Features();
    /**
     * Separate instances with the same empty content as EMPTY_FEATURES; code can tell the three
     * cases apart only by comparing references.
     */
    public final static Pcsc20Features NO_FEATURES_CREATED = new Pcsc20Features();
    public final static Pcsc20Features NO_FEATURES_CREATED_WHEN_CARD_INSERTED = new Pcsc20Features();

    /**
     * Feature codes in the order the reader reported them. Only codes handled by the switch in
     * initASN1s are added, and a code reported twice appears twice.
     */
    private final List<Integer> featureList = new ArrayList<>();

    /**
     * Returns null instead of throwing when the bytes cannot be parsed, so a default field below
     * may be null; the failure is only logged at debug level.
     */
    static private ASN1 createASN1(final byte[] bytes) {
        ASN1 result = null;
        try {
            result = new ASN1(bytes);
        } catch (IOException e) {
            LOG.debug("failed creating ASN.1", e);
        }
        return result;
    }

    /**
     * Default built from the bytes 0x01, 0x00; it stays in place unless initASN1s finds a reader
     * entry tagged 0x01. Each default below follows the same pattern, and its first byte equals
     * the switch case that replaces it.
     */
    private ASN1 verifyPINStart = createASN1(new byte[] {
            0x01, 0x00
    });

    private ASN1 verifyPINFinish = createASN1(new byte[] {
            0x02, 0x00
    });

    private ASN1 modifyPINStart = createASN1(new byte[] {
            0x03, 0x00
    });

    private ASN1 modifyPINFinish = createASN1(new byte[] {
            0x04, 0x00
    });

    private ASN1 getKeyPressed = createASN1(new byte[] {
            0x05, 0x00
    });

    private ASN1 verifyPINDirect = createASN1(new byte[] {
            0x06, 0x00
    });

    private ASN1 modifyPINDirect = createASN1(new byte[] {
            0x07, 0x00
    });

    private ASN1 mctReaderDirect = createASN1(new byte[] {
            0x08, 0x00
    });

    private ASN1 mctUniversal = createASN1(new byte[] {
            0x09, 0x00
    });

    private ASN1 ifdPINProperties = createASN1(new byte[] {
            0x0A, 0x00
    });

    private ASN1 abort = createASN1(new byte[] {
            0x0B, 0x00
    });

    private ASN1 setSPEMessage = createASN1(new byte[] {
            0x0C, 0x00
    });

    private ASN1 verifyPINDirectAppId = createASN1(new byte[] {
            0x0D, 0x00
    });

    private ASN1 modifyPINDirectAppId = createASN1(new byte[] {
            0x0E, 0x00
    });

    private ASN1 writeDisplay = createASN1(new byte[] {
            0x0F, 0x00
    });

    private ASN1 getKey = createASN1(new byte[] {
            0x10, 0x00
    });

    private ASN1 ifdDisplayProperties = createASN1(new byte[] {
            0x11, 0x00
    });

    private ASN1 tlvProperties = createASN1(new byte[] {
            0x12, 0x00
    });

    private ASN1 ccidEscCommand = createASN1(new byte[] {
            0x13, 0x00
    });

    /**
     * This field is replaced both by a well-formed entry tagged 0x20 and by any entry that ASN1
     * cannot parse, because of the fallback in initASN1s.
     */
    private ASN1 executePACE = createASN1(new byte[] {
            0x20, 0x00
    });

    public ASN1 getVerifyPINStart() {
        return verifyPINStart;
    }

    public ASN1 getVerifyPINFinish() {
        return verifyPINFinish;
    }

    public ASN1 getModifyPINStart() {
        return modifyPINStart;
    }

    public ASN1 getModifyPINFinish() {
        return modifyPINFinish;
    }

    public ASN1 getGetKeyPressed() {
        return getKeyPressed;
    }

    public ASN1 getVerifyPINDirect() {
        return verifyPINDirect;
    }

    public ASN1 getModifyPINDirect() {
        return modifyPINDirect;
    }

    public ASN1 getMctReaderDirect() {
        return mctReaderDirect;
    }

    public ASN1 getMctUniversal() {
        return mctUniversal;
    }

    public ASN1 getIFDPINProperties() {
        return ifdPINProperties;
    }

    public ASN1 getSetSPEMessage() {
        return setSPEMessage;
    }

    public ASN1 getVerifyPINDirectAppId() {
        return verifyPINDirectAppId;
    }

    public ASN1 getModifyPINDirectAppId() {
        return modifyPINDirectAppId;
    }

    public ASN1 getWriteDisplay() {
        return writeDisplay;
    }

    public ASN1 getGetKey() {
        return getKey;
    }

    public ASN1 getIfdDisplayProperties() {
        return ifdDisplayProperties;
    }

    public ASN1 getExecutePACE() {
        return executePACE;
    }

    public ASN1 getAbort() {
        return abort;
    }

    /**
     * Leaves every field at its default. It is used for the shared empty instances and is also
     * open to subclasses.
     */
    protected Pcsc20Features() {
    }

    /**
     * featuresBytes is the raw get-features reply. Entries are parsed at once, so the object is
     * complete when the constructor returns.
     */
    public Pcsc20Features(final byte[] featuresBytes) {
        initASN1s(featuresBytes);
    }

    /**
     * Hex form of the whole reply, kept even when its length rules out parsing. Its null
     * initialiser runs before the constructor body, so the value set by initASN1s is not
     * overwritten despite where this declaration sits.
     */
    private String featureHexString = null;

    private void initASN1s(final byte[] featuresBytes) {
        featureHexString = HexUtil.hexify(featuresBytes);
        /*
         * the features come as 6-byte entries; each entry is parsed as ASN.1
         * and, if that fails, taken as PACE feature with the value following
         * the first two bytes
         */
        if (featuresBytes != null && featuresBytes.length > 0 && featuresBytes.length % 6 == 0) {
            // Example: a 12-byte reply gives count 2, with entries at offsets 0 and 6. A 10-byte
            // reply fails the length check above, leaving featureList empty and every field at its
            // default.
            final int count = featuresBytes.length / 6;
            for (int i = 0; i < count; i++) {
                // A fresh 6-byte array for each entry, so no two elements are built from the same
                // buffer.
                final byte[] trc = new byte[6];
                System.arraycopy(featuresBytes, i * 6, trc, 0, trc.length);
                ASN1 asn = null;
                // Any exception, not only IOException, leads to the fallback, so an entry that
                // ASN1 rejects is still kept, always under tag 0x20.
                try {
                    asn = new ASN1(trc);
                } catch (Exception e) {
                    asn = new ASN1(0x20, ByteUtil.subbytes(trc, 2));
                }
                // Each known tag overwrites its field and is appended to featureList. A repeated
                // tag keeps the last entry but lists the code twice. Any other tag falls to
                // default and is dropped without being recorded.
                switch (asn.getTag().intValue()) {
                    case 0x01:
                        verifyPINStart = asn;
                        featureList.add(0x01);
                        break;
                    case 0x02:
                        verifyPINFinish = asn;
                        featureList.add(0x02);
                        break;
                    case 0x03:
                        modifyPINStart = asn;
                        featureList.add(0x03);
                        break;
                    case 0x04:
                        modifyPINFinish = asn;
                        featureList.add(0x04);
                        break;
                    case 0x05:
                        getKeyPressed = asn;
                        featureList.add(0x05);
                        break;
                    case 0x06:
                        verifyPINDirect = asn;
                        featureList.add(0x06);
                        break;
                    case 0x07:
                        modifyPINDirect = asn;
                        featureList.add(0x07);
                        break;
                    case 0x08:
                        mctReaderDirect = asn;
                        featureList.add(0x08);
                        break;
                    case 0x09:
                        mctUniversal = asn;
                        featureList.add(0x09);
                        break;
                    case 0x0A:
                        ifdPINProperties = asn;
                        featureList.add(0x0A);
                        break;
                    case 0x0B:
                        abort = asn;
                        featureList.add(0x0B);
                        break;
                    case 0x0C:
                        setSPEMessage = asn;
                        featureList.add(0x0C);
                        break;
                    case 0x0D:
                        verifyPINDirectAppId = asn;
                        featureList.add(0x0D);
                        break;
                    case 0x0E:
                        modifyPINDirectAppId = asn;
                        featureList.add(0x0E);
                        break;
                    case 0x0F:
                        writeDisplay = asn;
                        featureList.add(0x0F);
                        break;
                    case 0x10:
                        getKey = asn;
                        featureList.add(0x10);
                        break;
                    case 0x11:
                        ifdDisplayProperties = asn;
                        featureList.add(0x11);
                        break;
                    case 0x12:
                        tlvProperties = asn;
                        featureList.add(0x12);
                        break;
                    case 0x13:
                        ccidEscCommand = asn;
                        featureList.add(0x13);
                        break;

                    case 0x20:
                        executePACE = asn;
                        featureList.add(0x20);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public String toString() {
        // Starts with Object's class name and hash, then adds one line per feature showing the hex
        // of its value, or " - " when there is no value.
        return super.toString() + "\n"
                + "verifyPINStart        : " + toString(verifyPINStart) + "\n"
                + "verifyPINFinish       : " + toString(verifyPINFinish) + "\n"
                + "modifyPINStart        : " + toString(modifyPINStart) + "\n"
                + "modifyPINFinish       : " + toString(modifyPINFinish) + "\n"
                + "getKeyPressed         : " + toString(getKeyPressed) + "\n"
                + "verifyPINDirect       : " + toString(verifyPINDirect) + "\n"
                + "modifyPINDirect       : " + toString(modifyPINDirect) + "\n"
                + "mctReaderDirect       : " + toString(mctReaderDirect) + "\n"
                + "mctUniversal          : " + toString(mctUniversal) + "\n"
                + "ifdPINProperties      : " + toString(ifdPINProperties) + "\n"
                + "abort                 : " + toString(abort) + "\n"
                + "setSPEMessage         : " + toString(setSPEMessage) + "\n"
                + "verifyPINDirectAppId  : " + toString(verifyPINDirectAppId) + "\n"
                + "modifyPINDirectAppId  : " + toString(modifyPINDirectAppId) + "\n"
                + "writeDisplay          : " + toString(writeDisplay) + "\n"
                + "getKey                : " + toString(getKey) + "\n"
                + "ifdDisplayProperties  : " + toString(ifdDisplayProperties) + "\n"
                + "tlvProperties         : " + toString(tlvProperties) + "\n"
                + "ccidEscCommand        : " + toString(ccidEscCommand) + "\n"
                + "executePACE           : " + toString(executePACE);
    }

    /**
     * A null element, a null value and a zero-length value all print " - ".
     */
    private static String toString(final ASN1 asn1) {
        return asn1 != null && asn1.getValue() != null && asn1.getValue().length > 0 ? HexUtil.hexify(asn1.getValue()) : " - ";
    }

    /**
     * Returns the shared EMPTY_FEATURES rather than a new object.
     */
    public static Pcsc20Features createEmptyPCSC20Features() {
        return EMPTY_FEATURES;
    }

    /**
     * Builds a new list on each call. An os.name containing "win" yields two request codes in this
     * order; any other system gets only the second of them.
     */
    public static List<Integer> getCM_IOCTL_GET_FEATURE_REQUEST() {
        final List<Integer> result = new ArrayList<>();
        final String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            result.add(Integer.valueOf(3224864));
            result.add(Integer.valueOf(1107299656));
            LOG.debug("using feature request code for windows and pcsc-lite/linux");
        } else { 
            result.add(Integer.valueOf(1107299656));
            LOG.debug("using only feature request code for pcsc-lite/linux");
        }
        LOG.debug("used request codes: " + result);
        return result;
    }

    /**
     * featureCode is boxed, and List.contains compares by equals, so a plain int such as 0x06
     * matches the Integer stored by the switch.
     */
    public boolean isFeatureSupported(final int featureCode) {
        return featureList.contains(featureCode);
    }

    /**
     * Read-only view of the live list. Only initASN1s adds to that list, so its content does not
     * change after construction.
     */
    public List<Integer> getFeatureList() {
        return Collections.unmodifiableList(featureList);
    }

    /**
     * Hex of the constructor input; null for the shared empty instances.
     */
    public String getFeatureHexString() {
        return featureHexString;
    }

    public PaceCapabilities getPaceCapabilities() {
        return paceCapabilities;
    }

    public void setPaceCapabilities(final PaceCapabilities cap) {
        this.paceCapabilities = cap;
    }

    public ASN1 getGetTLVProperties() {
        return tlvProperties;
    }

    public ASN1 getCcidEscCommand() {
        return ccidEscCommand;
    }

    /**
     * Can be true only when verify is false. Example: codes {0x03, 0x07} give true because 0x04 is
     * missing, while {0x03, 0x04, 0x07} give false.
     */
    public boolean isModifyDirectRecommended(final boolean verify) {
        // direct modify is recommended when start/finish are not both supported but modify direct is
        return (!verify && (!isFeatureSupported(0x03) || !isFeatureSupported(0x04)) && isFeatureSupported(0x07));
    }

    /**
     * Mirror of the modify check, for verify true: codes {0x06} give true, while {0x01, 0x02,
     * 0x06} give false.
     */
    public boolean isVerifyDirectRecommended(final boolean verify) {
        // direct verify is recommended when start/finish are not both supported but verify direct is
        return (verify && (!isFeatureSupported(0x01) || !isFeatureSupported(0x02)) && isFeatureSupported(0x06));
    }

    /**
     * For a given verify value at most one of the two recommendation checks can be true, so each
     * pair of calls below asks whether direct mode suits this operation. Direct mode is chosen
     * outright when feature 0x08 is absent. When 0x08 is present, it is chosen only on Windows and
     * only for matching terminal names. terminalName is read only in that second branch, so it may
     * be null whenever that branch is not reached.
     */
    public boolean usePCSCVerifyModifyDirect(final String terminalName, final boolean verify) {
        boolean useDirect = false;

        if ((isVerifyDirectRecommended(verify) || isModifyDirectRecommended(verify)) && !isFeatureSupported(0x08)) {
            useDirect = true;
        } else if (System.getProperty("os.name").toLowerCase().contains("windows") && (isVerifyDirectRecommended(verify) || isModifyDirectRecommended(verify)) && isFeatureSupported(0x08)) {
            // on Windows with MCT reader direct support, only this terminal uses direct verify/modify
            final String tname = terminalName.toLowerCase();
            // All three substrings must appear, compared after lower-casing the name.
            if (tname.contains("kobil") && tname.contains("kaan") && tname.contains("advanced")) {
                useDirect = true;
            }
        }
        return useDirect;
    }

}
