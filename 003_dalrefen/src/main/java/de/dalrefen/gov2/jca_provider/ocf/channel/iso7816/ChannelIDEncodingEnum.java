package de.dalrefen.gov2.jca_provider.ocf.channel.iso7816;

import de.dalrefen.common.HexUtil;

/**
 * encode number to safe channel usage within APDU according to ISO/IEC 7816-4
 * defined byte patterns
 * 
 */
public enum ChannelIDEncodingEnum implements ChannelIDEncodingConstants {

    /** mask for channel ID encoding using first free 2-bits of first interindustry APDU CLA byte */
    FIRST_INTERINDUSTRY(ClaEncodingEnum.FIRST_INTERINDUSTRY,
            MINIMUM_CHANNEL_ID_FIRST_INTERINDUSTRY,
            MAXIMUM_CHANNEL_ID_FIRST_INTERINDUSTRY,
            CHANNEL_ID_MASK_FIRST_INTERINDUSTRY,
            CHANNEL_ID_MASK_COMPLEMENT_FIRST_INTERINDUSTRY),
            /** use further interindustry encoded CLA byte and use low 4-bit mask 00001111 */
            FURTHER_INTERINDUSTRY(ClaEncodingEnum.FURTHER_INTERINDUSTRY,
                    MINIMUM_CHANNEL_ID_FURTHER_INTERINDUSTRY,
                    MAXIMUM_CHANNEL_ID_FURTHER_INTERINDUSTRY,
                    CHANNEL_ID_MASK_FURTHER_INTERINDUSTRY,
                    CHANNEL_ID_MASK_COMPLEMENT_FURTHER_INTERINDUSTRY);

    /**
     * These defaults are always overwritten by the constructor.
     */
    private ClaEncodingEnum claEncoding = null;

    private int minimum = -1;

    private int maximum = -1;

    private byte idMask = -1;

    private byte idMaskComplement = -1;

    ChannelIDEncodingEnum(final ClaEncodingEnum claEncoding,
            final int minimum, final int maximum, final byte idMask,
            final byte idMaskComplement) {
        this.claEncoding = claEncoding;
        this.maximum = maximum;
        this.minimum = minimum;
        this.idMask = idMask;
        this.idMaskComplement = idMaskComplement;
    }

    /**
     * gets minimum of range for minimum logical channel ID, where
     * ISO/IEC 7816-4 CLA byte channel encoding is possible
     * 
     * @return minimum integer, not negative
     */
    public int getMinimum() {
        return this.minimum;
    }

    /**
     * gets maximum of range for maximum logical channel ID, where
     * ISO/IEC 7816-4 CLA byte channel encoding is possible
     * 
     * @return maximum integer, not negative
     */
    public int getMaximum() {
        return this.maximum;
    }

    /**
     * gets bit mask to be used to merge bits of channel ID into CLA byte,
     * affected CLA bits, depend also on getIdMaskComplement
     * 
     * @return bit mask for channel ID
     */
    public byte getIdMask() {
        return this.idMask;
    }

    /**
     * gets bit mask to be used to get unchanged bits from CLA byte, so these are
     * preserved during CLA byte assembling
     * 
     * @return byte bit mask describing non channel relevant bits of CLA byte
     */
    public byte getIdMaskComplement() {
        return this.idMaskComplement;
    }

    /**
     * get encoding used for given logical channel ID value
     * 
     * @param id
     *            numerical value of the logical channel ID
     * @return encoding which is capable of encoding the given channel
     *         ID, if none can be found, null will be returned
     */
    public static ChannelIDEncodingEnum getEncoding(final int id) {
        // The first constant whose range contains id wins. The ranges 0..3 and 4..19 do not
        // overlap, so declaration order does not change the result.
        for (final ChannelIDEncodingEnum encoding : ChannelIDEncodingEnum
                .values()) {
            // For example, id 2 gives FIRST_INTERINDUSTRY and id 5 gives FURTHER_INTERINDUSTRY.
            if (encoding.getMinimum() <= id && id <= encoding.getMaximum()) {
                // encoding capable of encoding id
                return encoding;
            }
        }
        // Reached for negative ids and ids above 19.
        return null;
    }

    /**
     * get encoding used for given encoded CLA byte
     * 
     * @param cla
     *            value of the CLA byte
     * @return encoding which is capable of decoding the given CLA byte, shall
     *         not be null for a known and valid CLA byte
     */
    public static ChannelIDEncodingEnum getEncoding(final byte cla) {
        // Returns null when the CLA pattern matches no known class encoding.
        final ClaEncodingEnum claEncoding = ClaEncodingEnum.getEncoding(cla);
        if (claEncoding == null) {
            return null;
        }
        ChannelIDEncodingEnum result = null;
        for (final ChannelIDEncodingEnum encoding : ChannelIDEncodingEnum
                .values()) {
            if (encoding.getClaEncoding() == claEncoding) {
                result = encoding;
                break;
            }
        }
        return result;
    }

    /**
     * gets CLA byte value to be used to reference logical channel, use default
     * channel value to express un-used state of card channel
     * 
     * @param channelID
     *            value of the logical channel
     * @return byte pattern to be used in CLA byte
     * @throws IllegalArgumentException
     *             if given logical channel value does not match with the given
     *             encoding, can be tested with {@link #getEncoding(int)}
     *             method, and result must be equal to called encoding enum
     */
    public byte getClaByte(final int channelID) throws IllegalArgumentException {
        // Rejects ids outside this constant's own range; for example,
        // FIRST_INTERINDUSTRY.getClaByte(4) throws.
        if (getEncoding(channelID) != this) {
            throw new IllegalArgumentException(
                    "channel ID can not be used with this encoding");
        }

        int channelIDTmp = channelID;
        // The channel is stored as an offset from the range minimum. Id 5 in the further range
        // becomes 1, while ids 0..3 stay as they are.
        channelIDTmp -= getMinimum();

        // The offset always fits the ID mask: 3 - 0 = 3 fits 0x03, and 19 - 4 = 15 fits 0x0F, so
        // it does not touch the class encoding bits.
        return (byte) (getClaEncoding().getEncodingValue() | channelIDTmp);
    }

    /**
     * get the real logical channel ID from a CLA byte
     * 
     * @param cla
     *            the CLA byte used
     * @return real logical channel ID
     * @throws IllegalArgumentException
     *             occurs if CLA byte is not a well know CLA byte in a way to
     *             allow to detect used logical channel encoding
     */
    public static int getChannelID(final byte cla)
            throws IllegalArgumentException {
        final ChannelIDEncodingEnum encoding = ChannelIDEncodingEnum
                .getEncoding(cla);
        if (encoding == null) {
            throw new IllegalArgumentException(
                    "no encoding available that supports given CLA byte: "
                            + cla);
        }
        // Inverse of getClaByte. Only the mask bits are read and the minimum is added back, so
        // further-range offset 1 gives channel 5.
        return (cla & encoding.idMask) + encoding.minimum;
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        result.append(super.toString());
        result.append("(ClaEncoding: ");
        result.append(this.claEncoding);
        result.append(", mask for ID: ");
        result.append(HexUtil.hexify(this.idMask));
        result.append(", complement mask: ");
        result.append(HexUtil.hexify(this.idMaskComplement));
        result.append(", Minimum: ");
        result.append(this.minimum);
        result.append(", Maximum: ");
        result.append(this.maximum);
        result.append(")");
        return result.toString();
    }

    /**
     * get APDU CLA byte encoding used
     * 
     * @return used encoding instance, not null
     */
    public ClaEncodingEnum getClaEncoding() {
        return this.claEncoding;
    }

}
