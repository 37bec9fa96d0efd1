package de.dalrefen.gov2.jca_provider.ocf.cards.util;

import de.dalrefen.common.ByteUtil;

import java.util.Arrays;

/**
 * Utility to match byte arrays with constant byte arrays directly or by
 * providing a bit mask for significant bits that must be provided by the 
 * provided byte arrays bytes. The match is done on equality of the byte arrays 
 * required to do the match and the registered constant values.
 */
public class ByteMatcher {
    
    /**
     * All rows have the same length, which the constructor fixes.
     */
    private byte[][] matches = null;
    private byte[] significantBitsMask = null;
    /**
     * Common row length, always greater than 0 once construction succeeds. Input of any other
     * length never matches.
     */
    private int length = 0;
    
    /**
     * Creates the instance of registered values and for matching directly. 
     * 
     * @param matches Array of constant byte array value registered for the match. 
     *      The specified array must not be <code>null</code> nor an empty array and
     *      must contain at least on entry, that must not <code>null</code>.
     * @throws IllegalArgumentException Thrown if the specified array of registered 
     *      constant byte array values did not match the documented 
     *      requirements.
     */
    public ByteMatcher(byte[] matches) throws IllegalArgumentException {
        // A null argument becomes a one-row table whose only row is null, which the main
        // constructor rejects.
        this(new byte[][] { matches }, null);
    }

    /**
     * Creates the instance of registered values and for matching directly. 
     * 
     * @param matches Array of constant byte arrays registered for the match. 
     *      The specified array must not be <code>null</code> nor an empty array and
     *      must contain at least on entry, that must not <code>null</code>.
     * @throws IllegalArgumentException Thrown if the specified array of registered 
     *      constant byte array values did not match the documented 
     *      requirements.
     */
    public ByteMatcher(byte[][] matches) throws IllegalArgumentException {
        this(matches, null);
    }

    /**
     * Creates the instance of registered values and for match of significant bits. 
     * Significant bits are detected alignment with a mask for significant bytes.  
     * The specified values must already be bitwise and with provided bit mask for 
     * significant bits, while other values will be bitwise AND with the significant 
     * bits mask, that therefore must have the same length than these values. 
     * 
     * @param matches Array of constant byte array values registered for the match. 
     *      The specified array must not be <code>null</code> nor an empty array and
     *      must contain at least on entry, that must not <code>null</code>.
     * @param significantBitsMask Bit mask for the significant positions on logical 
     *      true in the bit pattern to be matched. Only the significant bytes need 
     *      to match to the given constants while the other byte bits may take any 
     *      values. If that argument is not <code>null</code> it must have the same 
     *      length than the rows of the <code>matches</code> array.
     * @throws IllegalArgumentException Thrown if the specified array of registered 
     *      constant byte array values did not match the documented 
     *      requirements.
     */
    public ByteMatcher(byte[] matches, byte[] significantBitsMask) throws IllegalArgumentException {
        this(new byte[][] { matches }, significantBitsMask);
    }

    /**
     * Creates the instance of registered values and for match of significant bits. 
     * Significant bits are detected alignment with a mask for significant bytes. 
     * The specified values must already be bitwise and with provided bit mask for 
     * significant bits, while other values will be bitwise AND with the significant 
     * bits mask, that therefore must have the same length than these values. 
     * 
     * @param matches Array of constant byte arrays registered for the match. 
     *      The specified array must not be <code>null</code> nor an empty array and
     *      must contain at least on entry, that must not <code>null</code>.
     * @param significantBitsMask Bit mask for the significant positions on logical 
     *      true in the bit patterns to be matched. Only the significant bytes need 
     *      to match to the given constants while the other byte bits may take any 
     *      values. If that argument is not <code>null</code> it must have the same 
     *      length than the rows of the <code>matches</code> array.
     * @throws IllegalArgumentException Thrown if the specified array of registered 
     *      constant byte array values did not match the documented 
     *      requirements.
     */
    public ByteMatcher(byte[][] matches, byte[] significantBitsMask) throws IllegalArgumentException {
        // Rules are checked in this order: the table is not null or empty, and the mask is not
        // empty if given. Every row is non-null, non-empty and of one length, and the mask length
        // equals that length.
        if (matches == null) {
            throw new IllegalArgumentException("matches not permitted as null");
        }
        if (matches.length == 0) {
            throw new IllegalArgumentException("matches not permitted as empty array");
        }
        if (significantBitsMask != null && significantBitsMask.length == 0) {
            throw new IllegalArgumentException("when specified empty mask for significant bits not permitted as empty array");
        }
        length = 0;
        for (int i = 0; i < matches.length; i++) {
            if (matches[i] == null) {
                throw new IllegalArgumentException("null entry in matches not permitted");
            }
            if (matches[i].length == 0) {
                throw new IllegalArgumentException("empty entry in matches not permitted");
            }
            // The first row sets the length every later row must have. Rows of 4, 4 and 3 bytes
            // fail at the third.
            if (length == 0) {
                length = matches[i].length;
            }
            if (length != matches[i].length) {
                throw new IllegalArgumentException("entries with different length in matches not permitted");
            }
        }
        // OK, all requirements for matches are fulfilled
        this.matches = matches;
        // A 3-byte mask against 4-byte rows is rejected even though the rows themselves passed.
        if (significantBitsMask != null && significantBitsMask.length != length) {
            throw new IllegalArgumentException("significant bit mask with different length as entries of " + 
                    " matches not permitted");
        }
        // Reduce the registered bytes to their significant bits if a bit 
        // filter mask is specified.
        if (significantBitsMask != null) {
            // Registered rows are masked once here, so match() only has to mask the incoming
            // bytes.
            for (int i = 0; i < matches.length; i++) {
                ByteUtil.and(matches[i], significantBitsMask);
            }
        }
        // Final case: All requirements for mask have been fulfilled
        this.significantBitsMask = significantBitsMask;
    }
    
    /**
     * Returns true if bytes equals at least one registered row, after masking when a mask is set.
     * Null, or a length other than the row length, gives false without masking.
     */
    public boolean match(byte[] bytes) {
        boolean result = false;
        if (bytes == null || length != bytes.length) {
            return result;
        }
        // search is a copy, so masking leaves the caller's array unchanged.
        byte[] search = ByteUtil.copy(bytes);
        // Reduce the given bytes to their significant bits if a bit filter mask is specified.
        if (significantBitsMask != null) {
            ByteUtil.and(search, significantBitsMask);
        }
        // Stops at the first equal row. The order of the rows never changes the result.
        for (int i = 0; i < matches.length; i++) {
            if (Arrays.equals(search, matches[i])) {
                result = true;
                break;
            }
        }
        return result;
    }
}
