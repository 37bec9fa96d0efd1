/*
 * Turns PIN verify or modify parameters into filled PIN verify or PIN modify structures, each
 * holding timeouts, PIN format and block layout, entry conditions, display messages and the
 * command APDU bytes. The public entry point rejects null, then runs check, which first calls the
 * subclass hook checkSpecific and then the generic verify or modify checks; their boolean result
 * picks a padded or a variable-length builder. Each builder builds or takes the command bytes and
 * passes a long positional argument list to buildPinVerifyStructureInt or
 * buildPinModifyStructureInt, which copy every value into a new structure. The handler keeps no
 * state, so calls need no order.
 */
package de.dalrefen.basecard.terminal.pcsc.handler.impl;

import de.dalrefen.basecard.common.pin.PinModifyParameters;
import de.dalrefen.basecard.common.pin.PinVerifyParameters;
import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.basecard.terminal.pcsc.handler.Pcsc20PinStructureHandler;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.AbstractPinStructure;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.PinModifyStructure;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.PinVerifyStructure;
import de.dalrefen.common.ArrayUtil;
import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.system.LanguageEnum;

/**
 * Basic implementation of handlers for data structures used in {@link AbstractPcsc20CardChannel }.
 *
 */
public abstract class AbstractPcsc20PinStructureHandler implements Pcsc20PinStructureHandler {

    /**
     * Package-private, so only classes in this package can extend this handler, such as the
     * general fallback subclass.
     */
    AbstractPcsc20PinStructureHandler() {
    }

    /**
     * Returns true when the parameters ask for a padded, fixed-length PIN block and pass the
     * length checks, and false for variable-length input; any rejection surfaces as
     * IllegalArgumentException.
     */
    private boolean check(PinVerifyParameters params) throws IllegalArgumentException {
        // The subclass check runs before the generic checks, so terminal-specific rejections win
        // even when the generic checks would pass.
        this.checkSpecific(params);
        if (params instanceof PinModifyParameters) {
            // The modify check also needs the minimum length and the initial PIN, which exist only
            // on PinModifyParameters, hence the cast inside the instanceof branch.
            return checkModify(params.getEncoder(), params.getBlockLength(), params.getPadByte(), params.encodePinLength(),
                    params.getMinPinLength(), params.getMaxPinLength(), ((PinModifyParameters) params).getInitPin());
        } else {
            return checkVerify(params.getEncoder(), params.getBlockLength(), params.getPadByte(), params.encodePinLength(),
                    params.getMaxPinLength());
        }
    }

    /**
     * do any further, terminal specific parameter checks
     *
     * @param params type-converted params argument of
     * {@link #buildPinOperationStructure(de.dalrefen.basecard.common.pin.PinVerifyParameters) }
     * @throws IllegalArgumentException
     */
    abstract void checkSpecific(PinVerifyParameters params) throws IllegalArgumentException;

    /**
     * builds a pin operation structure with filled commandAPDU and messages, plus other parameters, based on the provided parameters
     *
     * @param params
     * @return the fully filled pin operation structure
     * @throws IllegalArgumentException if the given params would produce illegal buffers
     */
    @Override
    public final AbstractPinStructure buildPinOperationStructure(PinVerifyParameters params) throws IllegalArgumentException {
        // Without this guard a null would reach check and be dereferenced there, instead of
        // failing with a clear IllegalArgumentException.
        if (params == null) {
            throw new IllegalArgumentException("null params not permitted");
        } else {
            // The parameter type picks the kind of structure, verify or modify; the result of
            // check then picks the padded or variable-length layout within that kind.
            if (params instanceof PinModifyParameters) {
                if (check(params)) {
                    return buildPinModifyStructurePaddedInt((PinModifyParameters) params);
                } else {
                    return buildPinModifyStructureEmptyInt((PinModifyParameters) params);
                }
            } else {
                if (check(params)) {
                    return buildPinVerifyStructurePaddedInt(params);
                } else {
                    return buildPinVerifyStructureEmptyInt(params);
                }
            }
        }
    }

    /**
     * builds a modify structure, with filled commandAPDU and messages.
     *
     * leaves the padByte empty, assuming non-padded (variable length) input!
     *
     * @param timeout1
     * @param timeout2
     * @param language
     * @return the fully filled structure for NPA specific PIN modifications
     * @throws IllegalArgumentException
     */
    @Override
    public final PinModifyStructure buildPinModifyStructureNPA(final int timeout1, final int timeout2, final LanguageEnum language)
            throws IllegalArgumentException {
        // The encoder is fixed below, so language is the only input that must be checked here; the
        // timeouts pass through unchecked.
        AssertUtil.notNull(language, "language enum");

        // Only the fixed four header bytes are sent; no length byte or PIN block is appended,
        // which matches the block size and both insertion offsets of 0 below.
        byte[] cmd = HexUtil.parse("002C0203");

        // Positional mapping: system units 1, PIN position 0, justification 0, format type from
        // the T50 encoder, no length bits, block size 0, length units 0, length position 0, old
        // and new insertion offsets 0, min and max length both 6. The current PIN is not
        // requested, the new PIN is confirmed, only the validation-key condition is on, and
        // messages 0, 1, 2 are used.
        return buildPinModifyStructureInt(
                PinEncoder.ENCODER_T50,
                timeout1,
                timeout2,
                1,
                0,
                0,
                PinEncoder.ENCODER_T50.getCCIDID(),
                0,
                0,
                0,
                0,
                0,
                0,
                6, /* min pin length */
                6, /* max pin length */
                false,
                true,
                false,
                false,
                true,
                language,
                new int[]{0, 1, 2},
                cmd /* cmd bytes - NPA specific PIN modify command */
        );
    }

    /**
     * Padding applies only when a pad byte is given and blockLength is neither -1 nor 0; otherwise
     * false is returned with no length validation, and the variable-length builder is used.
     */
    private static final boolean checkVerify(
            PinEncoder encoder,
            Integer blockLength,
            Byte padByte,
            boolean encodePinLength,
            int maxPinLength)
            throws IllegalArgumentException {

        boolean usePadding = false;

        if (padByte != null && blockLength != -1 && blockLength != 0) {
            usePadding = true;
            checkLengthParams(encoder, blockLength, padByte, encodePinLength);
            // The maximum PIN length is passed as the requested length, so the longest allowed PIN
            // must fit the block. Example: BCD, length encoded, max 12, needs (12+1)/2+1 = 7
            // bytes, so a block of 8 passes.
            checkRequestedPinLength(encoder, blockLength, encodePinLength, maxPinLength);
        }
        return usePadding;
    }

    /**
     * Same padding decision as checkVerify, with an extra bound on the initial PIN; that bound is
     * applied only in the padded case.
     */
    private static final boolean checkModify(
            PinEncoder encoder,
            Integer blockLength,
            Byte padByte,
            boolean encodePinLength,
            int minPinLength,
            int maxPinLength,
            byte[] initPin)
            throws IllegalArgumentException {

        boolean usePadding = false;

        if (padByte != null && blockLength != -1 && blockLength != 0) {
            usePadding = true;
            checkLengthParams(encoder, blockLength, padByte, encodePinLength);
            checkRequestedPinLength(encoder, blockLength, encodePinLength, maxPinLength);
            // A null initial PIN is allowed here; the builders then make the user enter the
            // current PIN on the terminal.
            if (initPin != null) {
                // The initial PIN must lie within [minPinLength, maxPinLength]; for example, with
                // min 4 and max 8, a 9-byte initial PIN fails here.
                if (initPin.length > maxPinLength) {
                    throw new IllegalArgumentException("initial pin longer than maximum pin length");
                } else {
                    if (initPin.length < minPinLength) {
                        throw new IllegalArgumentException("initial pin shorter than minimum pin length");
                    }
                }
            }
        }
        return usePadding;
    }

    /**
     * builds a verify structure for padded pin blocks, with filled commandAPDU and messages.
     *
     * @param params transfer object, including some additional parameters
     * @return fully filled structure
     * @throws IllegalArgumentException if encoder or language is missing
     */
    /* default */ PinVerifyStructure buildPinVerifyStructurePaddedInt(final PinVerifyParameters params)
            throws IllegalArgumentException {
        final PinEncoder encoder = params.getEncoder();
        final boolean encodePinLength;

        // The encoder and language are checked here too, because package code can call these
        // builders directly without going through buildPinOperationStructure.
        if (encoder == null || params.getLanguage() == null) {
            throw new IllegalArgumentException("null not permitted!");
        }

        encodePinLength = params.encodePinLength();

        byte[] commandToPerform;

        // A non-empty template replaces the generated command bytes completely; the block settings
        // below still describe the layout the terminal will fill.
        if (ArrayUtil.isNullOrEmpty(params.getTemplate())) {
            // The null initial PIN and modify flag false build a header, a length byte and one
            // encoded block of blockLength bytes.
            commandToPerform = buildPinCommandBytes(
                    encoder,
                    params.getPinID(),
                    /* block length: */ params.getBlockLength(),
                    /* padbyte: */ params.getPadByte(),
                    encodePinLength,
                    /* modify: */ false,
                    null);
        } else {
            commandToPerform = params.getTemplate();
        }

        // When the length is encoded, the PIN starts at position 1, after the length byte, and
        // takes 4 length bits at position 4. Example: blockLength 8 with length encoding gives PIN
        // position 1 and block byte size 8 - 1 = 7; without length encoding it gives position 0
        // and size 8. Only the validation key ends entry, and message 0 is shown.
        return buildPinVerifyStructureInt(
                encoder,
                params.getFirstTimeout(),
                params.getSecondTimeout(),
                1,
                encodePinLength ? 1 : 0,
                0,
                encoder.getCCIDID(),
                encodePinLength ? 4 : 0,
                /* byte size of pin block: */ params.getBlockLength() - (encodePinLength ? 1 : 0),
                0,
                encodePinLength ? 4 : 0,
                params.getMinPinLength(),
                params.getMaxPinLength(),
                false,
                false,
                true,
                params.getLanguage(),
                new int[]{0},
                commandToPerform
        );
    }

    /**
     * builds a verify structure for non-padded pins, with filled commandAPDU and messages.
     *
     * @param params transfer object, including some additional parameters
     * @return fully filled structure
     * @throws IllegalArgumentException if encoder or language is missing
     */
    /* default */ PinVerifyStructure buildPinVerifyStructureEmptyInt(final PinVerifyParameters params)
            throws IllegalArgumentException {
        final PinEncoder encoder = params.getEncoder();
        final boolean encodePinLength;

        if (encoder == null || params.getLanguage() == null) {
            throw new IllegalArgumentException("null not permitted!");
        }

        encodePinLength = params.encodePinLength();

        byte[] commandToPerform;

        // Without a template, only the header is sent, with a trailing 0x00 when the parameters
        // report CCID use; the terminal supplies the PIN data.
        if (ArrayUtil.isNullOrEmpty(params.getTemplate())) {
            commandToPerform = buildPinVerifyCommandBytes(
                    params.getPinID(),
                    params.usesCCID());
        } else {
            commandToPerform = params.getTemplate();
        }

        // The block byte size is 0 because the PIN length varies. The length position is 12 when
        // the length is encoded, where the padded layout uses 4.
        return buildPinVerifyStructureInt(
                /* encoder: */ params.getEncoder(),
                params.getFirstTimeout(),
                params.getSecondTimeout(),
                1,
                encodePinLength ? 1 : 0,
                0,
                params.getEncoder().getCCIDID(),
                encodePinLength ? 4 : 0,
                /* block length: */ 0,
                0,
                encodePinLength ? 12 : 0,
                params.getMinPinLength(),
                params.getMaxPinLength(),
                false,
                false,
                true,
                params.getLanguage(),
                new int[]{0},
                commandToPerform
        );
    }

    /**
     * builds a modify structure for padded pin blocks, with filled commandAPDU and messages.
     *
     * @param params transfer object, including some additional parameters
     * @return fully filled structure
     * @throws IllegalArgumentException if encoder or language is missing
     */
    /* default */ PinModifyStructure buildPinModifyStructurePaddedInt(final PinModifyParameters params)
            throws IllegalArgumentException {
        final PinEncoder encoder = params.getEncoder();
        final boolean encodePinLength;
        final byte[] initPin;

        if (encoder == null || params.getLanguage() == null) {
            throw new IllegalArgumentException("null not permitted!");
        }

        initPin = params.getInitPin();

        // A non-positive block length falls back to the initial PIN length, and to 0 when there is
        // no initial PIN. Example: block length 0 with a 6-byte initial PIN gives 6.
        int blockLengthInt = params.getBlockLength() > 0
                ? params.getBlockLength()
                // may be 0 -> use length of initial pin
                : initPin != null && initPin.length > 0 ? initPin.length : 0;

        encodePinLength = params.encodePinLength();

        byte[] commandToPerform;

        if (ArrayUtil.isNullOrEmpty(params.getTemplate())) {
            // The modify flag true makes the command hold two blocks: the encoded initial PIN (or
            // null) first, then a placeholder block for the new PIN.
            commandToPerform = buildPinCommandBytes(
                    encoder,
                    params.getPinID(),
                    /* block length: */ blockLengthInt,
                    params.getPadByte(),
                    encodePinLength,
                    true,
                    initPin);
        } else {
            commandToPerform = params.getTemplate();
        }

        // The new PIN goes in right after the first block, so its insertion offset equals
        // blockLengthInt. Example: block 8 with length encoding gives block byte size 7 and new
        // offset 8. With a non-empty initial PIN, the current PIN is not requested and the message
        // order becomes 1, 2, 0 instead of 0, 1, 2.
        return buildPinModifyStructureInt(
                encoder,
                params.getFirstTimeout(),
                params.getSecondTimeout(),
                1,
                encodePinLength ? 1 : 0,
                0,
                encoder.getCCIDID(),
                encodePinLength ? 4 : 0,
                /* block len: */ blockLengthInt - (encodePinLength ? 1 : 0),
                0,
                encodePinLength ? 4 : 0,
                0,
                /* insertion offset new pin: */ blockLengthInt,
                params.getMinPinLength(),
                params.getMaxPinLength(),
                initPin == null /* MUST enter old pin, if no init pin was received */,
                true /* MUST enter new pin twice... */,
                false,
                false,
                true,
                params.getLanguage(),
                initPin != null && initPin.length > 0
                ? new int[]{1, 2, 0}
                : new int[]{0, 1, 2},
                commandToPerform
        );
    }

    /**
     * builds a modify structure for non-padded pins, with filled commandAPDU and messages.
     *
     * @param params transfer object, including some additional parameters
     * @return fully filled structure
     * @throws IllegalArgumentException if encoder or language is missing
     */
    /* default */ PinModifyStructure buildPinModifyStructureEmptyInt(final PinModifyParameters params) throws IllegalArgumentException {
        final PinEncoder encoder = params.getEncoder();
        final boolean encodePinLength;

        if (encoder == null || params.getLanguage() == null) {
            throw new IllegalArgumentException("null not permitted!");
        }

        encodePinLength = params.encodePinLength();

        byte[] commandToPerform;

        // Like the variable-length verify case, only the header (plus 0x00 under CCID) is sent, so
        // both insertion offsets and the block size are 0.
        if (ArrayUtil.isNullOrEmpty(params.getTemplate())) {
            commandToPerform = buildPinModifyCommandBytes(
                    params.getPinID(),
                    params.usesCCID());
        } else {
            commandToPerform = params.getTemplate();
        }

        // Unlike the padded modify builder, the message order stays 0, 1, 2 whether or not an
        // initial PIN is present; only the request for the current PIN depends on it.
        return buildPinModifyStructureInt(
                params.getEncoder(),
                params.getFirstTimeout(),
                params.getSecondTimeout(),
                1,
                encodePinLength ? 1 : 0,
                0,
                params.getEncoder().getCCIDID(),
                encodePinLength ? 4 : 0,
                /* old block length: */ 0,
                0,
                encodePinLength ? 4 : 0,
                0,
                0,
                params.getMinPinLength(),
                params.getMaxPinLength(),
                params.getInitPin() == null /* MUST enter old pin, if no init pin was received */,
                true /* MUST enter new pin twice... */,
                false,
                false,
                true,
                params.getLanguage(),
                new int[]{0, 1, 2},
                commandToPerform
        );
    }

    /* default */ static final byte[] buildPinModifyCommandBytes(
            final byte pinID,
            final boolean usesCCID) {
        // The header has the layout class, instruction 0x24, P1 0x00, and the PIN reference as P2;
        // under CCID a fifth 0x00 byte is appended.
        if (usesCCID) {
            return new byte[]{
                (byte) 0x00,
                (byte) 0x24,
                (byte) 0x00,
                pinID,
                (byte) 0x00
            };
        } else {
            return new byte[]{
                (byte) 0x00,
                (byte) 0x24,
                (byte) 0x00,
                pinID};
        }
    }

    /* default */ static final byte[] buildPinVerifyCommandBytes(
            final byte pinID,
            final boolean usesCCID) {
        // Same layout as the modify header but with instruction 0x20; the CCID flag likewise adds
        // a trailing 0x00.
        if (usesCCID) {
            return new byte[]{
                (byte) 0x00,
                (byte) 0x20,
                (byte) 0x00,
                pinID,
                (byte) 0x00
            };
        } else {
            return new byte[]{
                (byte) 0x00,
                (byte) 0x20,
                (byte) 0x00,
                pinID};
        }
    }

    /* default */ static final byte[] buildPinCommandBytes(
            final PinEncoder encoder,
            final byte pinID,
            final int blockLength,
            final byte padByte,
            final boolean encodePinLength,
            final boolean modify,
            final byte[] initPin) throws IllegalArgumentException {

        // Validates the initial PIN before any allocation, so a verify call that carries an
        // initial PIN, or a PIN of bad length, never produces bytes.
        checkInitPin(encoder, blockLength, encodePinLength, modify, initPin);

        final byte[] commandBytes;
        // Built with CCID false, so the header is always 4 bytes, and the data length byte follows
        // directly at index 4.
        final byte[] header = modify
                ? buildPinModifyCommandBytes(pinID, false)
                : buildPinVerifyCommandBytes(pinID, false);

        // Size is header + 1 length byte + one block, or two blocks when modifying. Example:
        // modify with block 8 gives 4 + 1 + 16 = 21 bytes.
        commandBytes = new byte[header.length + 1/* data length*/ + blockLength * (modify ? 2 : 1)/* block data, optionally (modify) another block*/];
        System.arraycopy(header, 0, commandBytes, 0, header.length);
        // The length byte counts only the data after it: 21 - 4 - 1 = 16 in the example above.
        commandBytes[header.length] = (byte) (commandBytes.length - header.length - 1);
        // The first block holds the encoded initial PIN; initPin is null for verify and for a
        // modify without an initial PIN.
        byte[] firstPin = encoder.encode(
                initPin,
                blockLength,
                padByte,
                encodePinLength);
        // Copies only firstPin.length bytes, so an encoder result longer than the remaining space
        // would make arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(firstPin, 0, commandBytes, header.length + 1, firstPin.length);
        if (modify) {
            // The second block is encoded from null and starts at header + 1 + blockLength, the
            // same place given as the new-PIN insertion offset.
            byte[] secondPin = encoder.encode(
                    null,
                    blockLength,
                    padByte,
                    encodePinLength);
            System.arraycopy(secondPin, 0, commandBytes, header.length + 1 + blockLength, secondPin.length);
        }

        return commandBytes;
    }

    /* default */ PinVerifyStructure buildPinVerifyStructureInt(
            final PinEncoder encoder,
            final int timeout1,
            final int timeout2,
            final int formatStringSystemUnits,
            final int formatStringPinPosition,
            final int formatStringJustification,
            final int formatStringFormatType,
            final int pinBlockBitSizePinLength,
            final int pinBlockByteSizePinBlock,
            final int pinLengthSystemUnits,
            final int pinLengthPosition,
            final int maxDigitMinimum,
            final int maxDigitMaximum,
            final boolean validationTimeout,
            final boolean validationMaximum,
            final boolean validationKey,
            final LanguageEnum language,
            final int[] messageIDs,
            final byte[] commandToPerform
    ) throws IllegalArgumentException {
        // Creates a fresh structure on each call and copies every argument into its matching
        // sub-structure; nothing is validated here beyond what those setters enforce.
        PinVerifyStructure pvs = new PinVerifyStructure();

        pvs.getFirstTimeout().setTimeout(timeout1);
        pvs.getSecondTimeout().setTimeout(timeout2);

        pvs.getFormatString().setSystemUnits(formatStringSystemUnits);
        pvs.getFormatString().setPinPosition(formatStringPinPosition);
        pvs.getFormatString().setJustification(formatStringJustification);
        pvs.getFormatString().setFormatType(formatStringFormatType);

        pvs.getPINBlockString().setBitSizeOfPINLength(pinBlockBitSizePinLength);
        pvs.getPINBlockString().setByteSizeOfPINBlock(pinBlockByteSizePinBlock);

        pvs.getPINLengthFormat().setSystemUnits(pinLengthSystemUnits);
        pvs.getPINLengthFormat().setPinLengthPosition(pinLengthPosition);

        // The encoder is passed along with each length limit, so its interpretation of the minimum
        // and maximum is left to PINMaxExtraDigit.
        pvs.getPINMaxExtraDigit().setMinimum(encoder, maxDigitMinimum);
        pvs.getPINMaxExtraDigit().setMaximum(encoder, maxDigitMaximum);

        pvs.getEntryValidationCondition().setTimeoutEnabled(validationTimeout);
        pvs.getEntryValidationCondition().setMaximumSizeReachedEnabled(validationMaximum);
        pvs.getEntryValidationCondition().setValidationKeyEnabled(validationKey);

        // Verify structures load the CCID default messages for the language and IDs, while the
        // modify builder calls setMessages.
        pvs.getMessages().useCCIDDefaultMessages(language, messageIDs);

        pvs.getCommandAPDU().setCommandAPDUBytes(commandToPerform);
        return pvs;
    }

    /* default */ PinModifyStructure buildPinModifyStructureInt(
            final PinEncoder encoder,
            final int timeout1,
            final int timeout2,
            final int formatStringSystemUnits,
            final int formatStringPinPosition,
            final int formatStringJustification,
            final int formatStringFormatType,
            final int pinBlockBitSizePinLength,
            final int pinBlockByteSizePinBlock,
            final int pinLengthSystemUnits,
            final int pinLengthPosition,
            final int insertionOffsetOld,
            final int insertionOffsetNew,
            final int maxDigitMinimum,
            final int maxDigitMaximum,
            final boolean confirmPinOld,
            final boolean confirmPinNew,
            final boolean validationTimeout,
            final boolean validationMaximum,
            final boolean validationKey,
            final LanguageEnum language,
            final int[] messageIDs,
            final byte[] commandToPerform
    ) throws IllegalArgumentException {
        // Same filling sequence as the verify variant, plus the two insertion offsets and the
        // confirm-PIN flags that only modify structures carry.
        PinModifyStructure pms = new PinModifyStructure();

        pms.getFirstTimeout().setTimeout(timeout1);
        pms.getSecondTimeout().setTimeout(timeout2);

        pms.getFormatString().setSystemUnits(formatStringSystemUnits);
        pms.getFormatString().setPinPosition(formatStringPinPosition);
        pms.getFormatString().setJustification(formatStringJustification);
        pms.getFormatString().setFormatType(formatStringFormatType);

        pms.getPINBlockString().setBitSizeOfPINLength(pinBlockBitSizePinLength);
        pms.getPINBlockString().setByteSizeOfPINBlock(pinBlockByteSizePinBlock);

        pms.getPINLengthFormat().setSystemUnits(pinLengthSystemUnits);
        pms.getPINLengthFormat().setPinLengthPosition(pinLengthPosition);

        // The offsets tell where the old and new PIN go inside the command data; the padded
        // builder uses 0 and blockLengthInt.
        pms.getInsertionOffsetOld().setOffset(insertionOffsetOld);
        pms.getInsertionOffsetNew().setOffset(insertionOffsetNew);

        pms.getPINMaxExtraDigit().setMinimum(encoder, maxDigitMinimum);
        pms.getPINMaxExtraDigit().setMaximum(encoder, maxDigitMaximum);

        // The first flag asks the user for the current PIN; the second asks for the new PIN to be
        // entered twice.
        pms.getConfirmPIN().setCurrentPINRequestedEnabled(confirmPinOld);
        pms.getConfirmPIN().setConfirmationRequestedEnabled(confirmPinNew);

        pms.getEntryValidationCondition().setTimeoutEnabled(validationTimeout);
        pms.getEntryValidationCondition().setMaximumSizeReachedEnabled(validationMaximum);
        pms.getEntryValidationCondition().setValidationKeyEnabled(validationKey);

        pms.getMessages().setMessages(language, messageIDs);

        pms.getCommandAPDU().setCommandAPDUBytes(commandToPerform);
        return pms;
    }

    /**
     * The length ranges depend on the encoder: format 2 allows 4 to 12 digits and T50 allows 4 to
     * 255; other encoders have no range here. The length checks run before the modify check, so a
     * bad length is reported first, even on verify.
     */
    private static void checkInitPin(
            PinEncoder encoder,
            int blockLength,
            boolean encodePinLength,
            boolean modify,
            byte[] initPin)
            throws IllegalArgumentException {
        if (initPin != null) {
            if (encoder == PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK && (initPin.length < 4 || initPin.length > 12)) {
                throw new IllegalArgumentException("initial pin has incorrect length - allowed range [4..12]");
            }
            if (encoder == PinEncoder.ENCODER_T50 && (initPin.length < 4 || initPin.length > 255)) {
                throw new IllegalArgumentException("initial pin has incorrect length - allowed range [4..255]");
            }
            if (!modify) {
                throw new IllegalArgumentException("illegal combination of arguments: initial pin obsolete in verify command");
            }
            // The actual initial PIN length, rather than the maximum, must also fit the block.
            checkRequestedPinLength(encoder, blockLength, encodePinLength, initPin.length);
        }
    }

    /**
     * Works out the bytes the PIN needs and throws if this exceeds blockLength. Example: BCD, 7
     * digits, length encoded gives (7+1)/2 = 4, plus 1 = 5 bytes; T50 keeps one byte per digit, so
     * 7 digits with length encoded need 8.
     */
    private static void checkRequestedPinLength(
            PinEncoder encoder,
            int blockLength,
            boolean encodePinLength,
            int requestedPinLength)
            throws IllegalArgumentException {
        if (encoder == null) {
            throw new IllegalArgumentException("encoder must not be null");
        }
        int requiredBlockLength = requestedPinLength;
        // Integer division after the increment rounds up: 6 digits give 3 bytes and 7 digits give
        // 4.
        if (encoder == PinEncoder.ENCODER_BCD || encoder == PinEncoder.ENCODER_FORMAT_1_PIN_BLOCK
                || encoder == PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK) {
            // two digits per byte, rounded up
            ++requiredBlockLength;
            requiredBlockLength /= 2;
        }

        if (encodePinLength) {
            // add one byte for the encoded length of pin
            ++requiredBlockLength;
        }
        if (requiredBlockLength > blockLength) {
            throw new IllegalArgumentException("illegal combination of arguments: requested length of pin (with requested state of length encoding) requires more bytes than allocated in blockLength");
        }
    }

    /**
     * Checks rules that depend on the encoder. Format 1 and 2 blocks must be exactly 8 bytes,
     * format 2 must pad with 0xff, BCD needs at least 2 bytes, and T50 needs at least 4; each
     * minimum grows by one when the length is encoded.
     */
    private static void checkLengthParams(
            PinEncoder encoder,
            int blockLength,
            byte padByte,
            boolean encodePinLength)
            throws IllegalArgumentException {
        if (encoder == null) {
            throw new IllegalArgumentException("encoder must not be null");
        }
        // This check runs before the required-length check in checkVerify and checkModify, so a
        // wrong format block size is reported ahead of a PIN that is too long.
        if ((encoder == PinEncoder.ENCODER_FORMAT_1_PIN_BLOCK || encoder == PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK) && blockLength != 8) {
            throw new IllegalArgumentException("in format 1 and 2, a single pin block must always be 8 bytes long");
        }
        if (encoder == PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK && padByte != (byte) 0xff) {
            throw new IllegalArgumentException("illegal combination of arguments: in format 2, padding byte must always be 0xff");
        }
        if (encoder == PinEncoder.ENCODER_BCD && blockLength < (encodePinLength ? 3 : 2)) {
            throw new IllegalArgumentException("single block too short for BCD encoding");
        }
        if (encoder == PinEncoder.ENCODER_T50 && blockLength < (encodePinLength ? 5 : 4)) {
            throw new IllegalArgumentException("single block too short for string encoding");
        }
    }
}
