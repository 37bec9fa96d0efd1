/*
 * Enumerates the reader TLV properties and gives each its tag, length and description, read by
 * reflection from TLVConstants when the enum is initialised. parse turns a raw block of TLV
 * properties into a map from property to its ASN1 element, using getByTag to match each child's
 * first tag byte to a constant.
 */
package de.dalrefen.basecard.terminal.pcsc;

import de.dalrefen.common.ArrayUtil;
import de.dalrefen.common.asn1.ASN1;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Reader TLV properties; tag, length and description are looked up by name
 * in {@link TLVConstants}.
 */
public enum TLVProperty implements TLVConstants {

    RFU,
    DISPLAY_LAYOUT,
    ENTRY_VALIDATION_CONDITION,
    SECOND_TIMEOUT,
    DISPLAY_MAX_CHARACTERS_PER_LINE,
    DISPLAY_MAX_LINES,
    PINPAD_MIN_PIN_SIZE,
    PINPAD_MAX_PIN_SIZE,
    FIRMWARE_ID,
    PPDU_SUPPORT;

    private static final Logger LOG = Logger.getLogger(TLVProperty.class);

    private byte tag = 0;
    private int length = 0;
    private String description = null;

    /**
     * Each lookup uses the constant's own name, bare for the tag and prefixed for length and
     * description. A missing field, wrong type or access failure is rethrown as
     * IllegalArgumentException, which aborts initialisation of the whole enum.
     */
    TLVProperty() {
        try {
            tag = (Byte) TLVConstants.class.getField("" + this.name()).get(null);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (final Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        try {
            length = (Integer) TLVConstants.class.getField(TLVConstants.PREFIX_LENGTH + this.name()).get(null);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (final Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        try {
            description = (String) TLVConstants.class.getField(TLVConstants.PREFIX_DESCRIPTION + this.name()).get(null);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (final Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public byte getTag() {
        return tag;
    }

    public int getLength() {
        return length;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // The tag prints as a signed decimal byte, e.g. 0x09 prints as 9.
        return super.toString() + "(" + "tag: " + tag + ", "
                + "length: " + length + ", "
                + "description: " + description
                + ")";
    }

    /**
     * Linear scan over values() that returns the first constant with this tag, or null when none
     * matches; for example, a tag of 0x0A gives null.
     */
    public static TLVProperty getByTag(final byte tag) {
        TLVProperty result = null;
        for (final TLVProperty p : values()) {
            if (p.getTag() == tag) {
                result = p;
                break;
            }
        }
        return result;
    }

    /**
     * Never returns null: null or empty input gives an empty map. Otherwise the bytes become the
     * value of an element tagged 0x10, so the TLV entries inside them can be read as its children.
     */
    public static Map<TLVProperty, ASN1> parse(final byte[] bytes) {
        final Map<TLVProperty, ASN1> result = new HashMap<>();
        if (!ArrayUtil.isNullOrEmpty(bytes)) {
            final ASN1 asn1 = new ASN1((byte) 0x10, bytes);
            try {
                final List<ASN1> childList = asn1.getChildElementList();
                for (final ASN1 child : childList) {
                    // An unknown tag maps to the null key, which HashMap accepts, so only the last
                    // unknown child is kept; a repeated known tag likewise keeps only its last
                    // child.
                    result.put(getByTag(child.getDTagBytes()[0]), child);
                }
            } catch (Exception e) {
                // A parse failure is only logged, and any entries put before it remain in the
                // result.
                LOG.debug("getting child element list failed", e);
            }
        }
        return result;
    }
}
