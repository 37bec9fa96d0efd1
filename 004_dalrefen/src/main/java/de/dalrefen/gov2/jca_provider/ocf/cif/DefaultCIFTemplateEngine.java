/*
 * Turns ISO 24727 CIF descriptions into lists of OpenCard command APDUs for a few card operations:
 * selecting an application by AID, selecting an EF by file id or path, reading an EF in chunks,
 * generating a signature with a key, and verifying a PIN. Callers get the one shared instance from
 * getDefault, and it has no instance fields. Each create method first matches purpose and phase.
 * It then takes identifiers from the CIF objects; for keys and PINs, these come from the DOM
 * elements of the DID marker via CIFCard helpers. It returns null for every combination it does
 * not handle. The private helpers build the MSE, PSO and VERIFY APDUs, some through APDUCommands
 * and some byte by byte.
 */
package de.dalrefen.gov2.jca_provider.ocf.cif;

import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.common.AssertUtil;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUConstants;
import de.dalrefen.gov2.jca_provider.ocf.cards.ISO247273TemplateEngine;
import de.dalrefen.gov2.jca_provider.ocf.cards.iso24737.ApplicationPurpose;
import de.dalrefen.gov2.jca_provider.ocf.cards.iso24737.CardPurpose;
import de.dalrefen.gov2.jca_provider.ocf.cards.iso24737.FilePurpose;
import de.dalrefen.gov2.jca_provider.ocf.cards.iso24737.KeyPurpose;
import de.dalrefen.gov2.jca_provider.ocf.cards.iso24737.Phase;
import de.dalrefen.gov2.jca_provider.ocf.cards.iso24737.PinPurpose;
import de.dalrefen.gov2.jca_provider.ocf.cards.iso24737.Purpose;
import de.dalrefen.gov2.jca_provider.ocf.model.CardObject;

import iso.std.iso_iec._24727.tech.schema.AlgorithmInfoType;
import iso.std.iso_iec._24727.tech.schema.CardApplicationType;
import iso.std.iso_iec._24727.tech.schema.CardInfoType;
import iso.std.iso_iec._24727.tech.schema.CryptoKeyInfoType;
import iso.std.iso_iec._24727.tech.schema.DIDInfoType;
import iso.std.iso_iec._24727.tech.schema.DIDScopeType;
import iso.std.iso_iec._24727.tech.schema.DataSetInfoType;
import iso.std.iso_iec._24727.tech.schema.KeyRefType;
import iso.std.iso_iec._24727.tech.schema.PasswordAttributesType;
import iso.std.iso_iec._24727.tech.schema.PasswordTypeType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import opencard.core.terminal.CommandAPDU;

import org.w3c.dom.Element;

/**
 * Template Engine using the CIF format. This Template Engine creates default
 * command sequences for the following purposes: selecting an application via
 * its AID, selecting and reading files, generating signatures with a key and
 * verifying a PIN.
 * 
 */
public class DefaultCIFTemplateEngine implements
        ISO247273TemplateEngine<CardInfoType, CardApplicationType, DataSetInfoType, DIDInfoType, DIDInfoType, CardObject<?>>,
        APDUConstants {
    /**
     * Tokens that may appear in the whitespace-separated SignatureGenerationInfo text of a key's
     * crypto marker; each recognised token adds exactly one APDU in createKeyTemplate, and any
     * other token is skipped.
     */
    private static final String SIGNATURE_GENERATION_CMD_MSE_HASH = "MSE_HASH";
    private static final String SIGNATURE_GENERATION_CMD_PSO_HASH = "PSO_HASH";
    private static final String SIGNATURE_GENERATION_CMD_MSE_KEY_DS = "MSE_KEY_DS";
    private static final String SIGNATURE_GENERATION_CMD_PSO_CDS = "PSO_CDS";
    /**
     * Created lazily by getDefault and kept for the life of the class.
     */
    private static DefaultCIFTemplateEngine defaultTemplateEngineSingleton = null;

    private DefaultCIFTemplateEngine() { // To deny instantiation:
    }

    /**
     * Returns the singleton instance of this class.
     * 
     * @return The singleton instance of this class.
     */
    public static synchronized ISO247273TemplateEngine<CardInfoType, CardApplicationType, DataSetInfoType, DIDInfoType, DIDInfoType, CardObject<?>> getDefault() {
        // The method is synchronized, so two threads cannot both see null here and create two
        // instances.
        if (defaultTemplateEngineSingleton == null) {
            defaultTemplateEngineSingleton = new DefaultCIFTemplateEngine();
        }
        return defaultTemplateEngineSingleton;
    }

    // ------------------------------------------------------------------

    @Override
    public List<CommandAPDU> createApplicationTemplate(final ApplicationPurpose purpose, final Phase phase,
            final CardApplicationType application, final Object parameters) throws IllegalArgumentException {
        AssertUtil.notNull(purpose, "purpose");
        AssertUtil.notNull(phase, "phase");
        AssertUtil.notNull(application, "application");

        // Selection of applications by AID
        if ((purpose == ApplicationPurpose.SELECT) && (phase == Phase.EXECUTE_OPERATION)) {
            // AID required, parameters ignored
            final List<CommandAPDU> cmdList = new ArrayList<CommandAPDU>();
            // Exactly one SELECT is built, with the AID as the command data and "select by file
            // name" as P1; the parameters argument is not read.
            cmdList.add(APDUCommands.createSelectCommand(SELECT_P1_VIA_FILENAME, SELECT_P2_NONE_REPLY, application.getApplicationIdentifier(), GENERAL_LC_UNUSED));
            return cmdList;
        }

        // no other phases/purposes supported by this implementation.
        return null;
    }

    /**
     * Always null, whatever the arguments; no null checks are made here, unlike the other create
     * methods.
     */
    @Override
    public List<CommandAPDU> createCardTemplate(final CardPurpose purpose, final Phase phase, final CardInfoType card,
            final Object parameters) throws IllegalArgumentException {
        return null; // no fixed sequences defined for Card class.
    }

    /**
     * Only SELECT with EXECUTE_OPERATION, READ with PREPARE_OPERATION and READ with
     * EXECUTE_OPERATION produce commands. A SELECT whose EF id is null falls through the READ
     * checks and ends with null.
     */
    @Override
    public List<CommandAPDU> createFileTemplate(final FilePurpose purpose, final Phase phase,
            final DataSetInfoType file, final Object parameters) throws IllegalArgumentException {

        // The file itself is only required for SELECT; the READ cases never touch it, so it may be
        // null there.
        AssertUtil.notNull(purpose, "purpose");
        AssertUtil.notNull(phase, "phase");

        // Selection of EF
        if (purpose == FilePurpose.SELECT && phase == Phase.EXECUTE_OPERATION) {
            // file.DataSetPath required, parameters ignored
            AssertUtil.notNull(file, "data set info");
            // The data set path is dereferenced without a check, so a file without a path fails
            // here with a NullPointerException.
            final byte[] efid = file.getDataSetPath().getEfIdOrPath();
            if (efid != null) {
                final List<CommandAPDU> cmdList = new ArrayList<CommandAPDU>();
                // A two-byte value is taken as a single file identifier and selected as a child of
                // the current DF.
                if (efid.length == 2) { // Normal EF
                    cmdList.add(APDUCommands.createSelectCommand(SELECT_P1_CHILD_FILE, SELECT_P2_NONE_REPLY, efid, GENERAL_LC_UNUSED));
                } else {
                    // Paths must be longer than two bytes and have an even length, i.e. whole
                    // two-byte file ids; a one-byte or odd-length value such as three bytes
                    // returns null.
                    if ((efid.length > 2) && (efid.length % 2 == 0)) {
                        // A leading 3F00 is dropped before the absolute-path select, e.g.
                        // {3F,00,DF,01,EF,02} is sent as {DF,01,EF,02}; any other first id is sent
                        // whole as a relative path.
                        if ((efid[0] == 0x3F) && (efid[1] == 0x00)) {
                            // MF-relative path
                            cmdList.add(APDUCommands.createSelectCommand(SELECT_P1_VIA_PATH_ABSOLUTE, SELECT_P2_NONE_REPLY, Arrays.copyOfRange(efid, 2, efid.length), GENERAL_LC_UNUSED));
                        } else {
                            // DF-relative path
                            cmdList.add(APDUCommands.createSelectCommand(SELECT_P1_VIA_PATH_RELATIVE, SELECT_P2_NONE_REPLY, efid, GENERAL_LC_UNUSED));
                        }
                    } else {
                        // A malformed path yields null, not an exception, so callers see it just
                        // like an unsupported purpose.
                        return null; // illegal EF path
                    }
                }
                return cmdList;
            }
        }

        // Reading binary data from an EF

        // Preparing for read EF
        if (purpose == FilePurpose.READ) {
            if (phase == Phase.PREPARE_OPERATION) {
                // no file.DataSetPath required, parameters ignored
                final List<CommandAPDU> cmdList = new ArrayList<CommandAPDU>();
                // A fixed read of 10 bytes at offset 0, independent of the file and the
                // parameters.
                cmdList.add(APDUCommands.createReadBinaryCommand(0, 10));
                return cmdList;
            }

            // Each READ BINARY asks for at most 0xF0 (240) bytes.
            if (phase == Phase.EXECUTE_OPERATION) {
                // no file.DataSetPath required,
                // parameters are: file offset (int), amount of bytes (int)
                final int MAXIMUM_CHUNK_SIZE = 0xF0;
                // Parameters must be an Integer[]; any other type fails this cast with a
                // ClassCastException, and a null element fails when it is unboxed.
                final Integer[] params = (Integer[]) parameters;
                if ((params != null) && (params.length == 2)) {
                    final int offset = params[0];
                    final int readLength = params[1];

                    final List<CommandAPDU> cmdList = new ArrayList<CommandAPDU>();
                    // Example: offset 100 and length 500 give reads (100, 240), (340, 240) and
                    // (580, 20). A length of zero or less gives an empty list, not null.
                    for (int currentRead = 0; currentRead < readLength;) {
                        final int chunkSize = Math.min(readLength - currentRead, MAXIMUM_CHUNK_SIZE);
                        final CommandAPDU cmd = APDUCommands.createReadBinaryCommand(offset + currentRead, chunkSize);
                        cmdList.add(cmd);
                        currentRead += chunkSize;
                    }
                    return cmdList;
                } else {
                    throw new IllegalArgumentException("required data not available");
                }
            }
        }

        // no other purposes supported by this implementation.
        return null;
    }

    /**
     * Only SIGNATURE with EXECUTE_OPERATION is handled. The SignatureGenerationInfo text decides
     * which APDUs are built and in which order; key and algorithm references come from the crypto
     * marker's elements.
     */
    @Override
    public List<CommandAPDU> createKeyTemplate(final KeyPurpose purpose, final Phase phase, final DIDInfoType key,
            final Object parameters) throws IllegalArgumentException {
        AssertUtil.notNull(purpose, "purpose");
        AssertUtil.notNull(phase, "phase");
        AssertUtil.notNull(key, "DID info");

        // Signature generation
        if (purpose == KeyPurpose.SIGNATURE && phase == Phase.EXECUTE_OPERATION) {
            // differential indentity required, hash as byte[] (parameters)
            // expected
            List<Element> elements = null;
            String signatureGeneration = null;
            try {
                // Any null along this getter chain, including a missing SignatureGenerationInfo
                // node or one without a text child, ends in the NullPointerException handler and
                // is turned into an IllegalArgumentException.
                elements = key.getDifferentialIdentity().getDIDMarker().getCryptoMarker().getAny();
                signatureGeneration = CIFCard.getNode(elements, new String[] {"iso:SignatureGenerationInfo"})
                        .getFirstChild().getNodeValue();
            } catch (final NullPointerException e) {
                throw new IllegalArgumentException("required data not available", e);
            }
            // Uses the default StringTokenizer delimiters (space, tab, newline, carriage return,
            // form feed); e.g. "MSE_KEY_DS PSO_CDS" yields two tokens.
            final StringTokenizer st = new StringTokenizer(signatureGeneration);
            final CryptoKeyInfoType ckit = CIFCard.findInElements(elements, CryptoKeyInfoType.class);
            if (ckit == null) {
                throw new IllegalArgumentException("required data not available");
            }
            byte[] keyID = null;
            try {
                // A missing KeyRef object becomes an IllegalArgumentException, but a null
                // reference value is let through here. It only matters if MSE_KEY_DS is requested,
                // where createMSEKeyDS rejects it.
                keyID = ckit.getKeyRef().getKeyRef();
            } catch (final NullPointerException e) {
                throw new IllegalArgumentException("required data not available", e);
            }
            if (keyID != null) {
                if (keyID.length == 1) {
                    // For a one-byte reference in LOCAL scope, bit 0x80 is set, e.g. 0x02 becomes
                    // 0x82; multi-byte references are used unchanged.
                    if (key.getDifferentialIdentity().getDIDScope() == DIDScopeType.LOCAL) {
                        keyID[0] |= 0x80;
                    }
                }
            }
            // May be null; only MSE_HASH and MSE_KEY_DS need it, and each throws if its algorithm
            // reference is missing.
            final AlgorithmInfoType ait = CIFCard.findInElements(elements, AlgorithmInfoType.class);

            final List<String> requestedCommandList = new ArrayList<String>();
            while (st.hasMoreTokens()) {
                requestedCommandList.add(st.nextToken());
            }

            // Create the necessary command sequence

            final List<CommandAPDU> cmdList = new ArrayList<CommandAPDU>();
            // Parameters are expected to be the hash as byte[]; a null value passes this cast and
            // is only rejected by the helper for PSO_HASH.
            final byte[] data = (byte[]) parameters;
            // APDUs come out in token order, so a repeated token gives a repeated APDU.
            for (final String nextCommand : requestedCommandList) {
                if (nextCommand.equals(SIGNATURE_GENERATION_CMD_MSE_HASH)) {
                    final byte[] hashAlgRef = (ait == null) ? null : ait.getHashAlgRef();
                    if (hashAlgRef == null) {
                        throw new IllegalArgumentException("required data not available");
                    }
                    cmdList.add(createMSEHash(hashAlgRef));
                } else if (nextCommand.equals(SIGNATURE_GENERATION_CMD_PSO_HASH)) {
                    cmdList.add(createPSOHash(data));
                } else if (nextCommand.equals(SIGNATURE_GENERATION_CMD_MSE_KEY_DS)) {
                    // Extract signature algorithm
                    final byte[] cardAlgRef = (ait == null) ? null : ait.getCardAlgRef();
                    if (cardAlgRef == null) {
                        throw new IllegalArgumentException("required data not available");
                    }
                    cmdList.add(createMSEKeyDS(keyID, cardAlgRef));
                } else if (nextCommand.equals(SIGNATURE_GENERATION_CMD_PSO_CDS)) {
                    // if SIGNATURE_GENERATION_CMD_PSO_HASH, then data=null
                    if (requestedCommandList.contains(SIGNATURE_GENERATION_CMD_PSO_HASH)) {
                        cmdList.add(createPSOCDS(null));
                    } else {
                        cmdList.add(createPSOCDS(data));
                    }
                }
            }
            // If the text has no recognised tokens, the result is an empty list, not null.
            return cmdList;
        }
        return null;
    }

    /**
     * Only VERIFY with EXECUTE_OPERATION is handled. The key reference, password type, flags and
     * padding come from the PIN compare marker's elements, and the PIN itself comes from the
     * parameters.
     */
    @Override
    public List<CommandAPDU> createPinTemplate(final PinPurpose purpose, final Phase phase, final DIDInfoType pin,
            final Object parameters) throws IllegalArgumentException {
        AssertUtil.notNull(purpose, "purpose");
        AssertUtil.notNull(phase, "phase");
        AssertUtil.notNull(pin, "DID info");

        // PIN verification
        if (purpose == PinPurpose.VERIFY && phase == Phase.EXECUTE_OPERATION) {
            List<Element> elements = null;
            try {
                // A null anywhere in this chain becomes an IllegalArgumentException, the same as
                // in createKeyTemplate.
                elements = pin.getDifferentialIdentity().getDIDMarker().getPinCompareMarker().getAny();
            } catch (final NullPointerException e) {
                throw new IllegalArgumentException("required data not available", e);
            }
            final KeyRefType krt = CIFCard.findInElements(elements, KeyRefType.class);
            if (krt == null) {
                throw new IllegalArgumentException("required data not available");
            }
            final byte[] keyRef = krt.getKeyRef();
            final PasswordAttributesType pat = CIFCard.findInElements(elements, PasswordAttributesType.class);
            if (pat == null) {
                throw new IllegalArgumentException("required data not available");
            }
            final PasswordTypeType pwdType = pat.getPwdType();
            // The encoder (the PIN coding format) is picked by CIFCard from the password type in
            // the CIF.
            final PinEncoder encoder = CIFCard.getEncoderFromPasswordType(pwdType);
            // The PIN must be passed as char[]; any other type fails this cast.
            final char[] pinValue = (char[]) parameters;
            byte[] encodedPin = null;
            // With the "needs-padding" flag, the PIN is encoded to the stored length. The pad byte
            // is the first byte of PadChar, or null when PadChar is absent.
            if (pat.getPwdFlags().contains("needs-padding")) {
                final byte[] padChars = pat.getPadChar();
                Byte padChar = null;
                if (padChars != null) {
                    padChar = padChars[0];
                }
                final int padLength = pat.getStoredLength().intValue();
                encodedPin = encoder.encode(pinValue, padLength, padChar);
            } else {
                encodedPin = encoder.encode(pinValue);
            }
            // Only a one-byte key reference produces a command; for other lengths, control falls
            // through and the method returns null. With LOCAL scope, 0x01 becomes 0x81 and is sent
            // as P2.
            if (keyRef.length == 1) {
                if (pin.getDifferentialIdentity().getDIDScope() == DIDScopeType.LOCAL) {
                    keyRef[0] |= 0x80;
                }
                final List<CommandAPDU> cmdList = new ArrayList<CommandAPDU>();
                cmdList.add(createVerifyPin(keyRef[0], encodedPin));
                return cmdList;
            }
        }

        // no other purposes supported by this implementation.
        return null;
    }

    /**
     * Always null, whatever the arguments.
     */
    @Override
    public List<CommandAPDU> createObjectTemplate(final Purpose purpose, final Phase phase,
            final CardObject<?> object, final Object parameters) throws IllegalArgumentException {
        return null; // no fixed sequences defined for Object class.
    }

    // -----------------------------------------------------------------
    // Private Methods
    // -----------------------------------------------------------------

    /**
     * Creates a MANAGE SECURITY ENVIRONMENT (MSE) command APDU specifying the
     * hash algorithm for computing a hash value. Return value is null in case
     * of standard IOExceptions.
     * 
     * @param hashAlg
     *            The hash algorithm.
     * @return The command APDU for hash algorithm setting, null on error.
     * @see ISO 7816-8
     */
    private static CommandAPDU createMSEHash(final byte[] hashAlg) throws IllegalArgumentException {
        // The data is a single TLV with tag 0x80: e.g. reference {0x10} gives 80 01 10. The length
        // byte keeps only the low 8 bits of the array length.
        AssertUtil.notNullOrEmpty(hashAlg, "hash algorithm");
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(0x80);
        data.write(hashAlg.length);
        // The catch exists because OutputStream.write(byte[]) declares IOException.
        try {
            data.write(hashAlg);
        } catch (final IOException e) {
            return null;
        }
        return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_HASH_ALGORITHM, data.toByteArray());
    }

    /**
     * Creates a command APDU sending the hash value to the card.
     * 
     * @param data
     *            The hash data.
     * @return The command APDU for hash transfer.
     * @see ISO 7816-8
     */
    private static CommandAPDU createPSOHash(final byte[] data) throws IllegalArgumentException {
        // A raw case-3 APDU is built here, not through APDUCommands. Header 00 2A 90 A0, then Lc,
        // then the hash wrapped in tag 0x90. Example: a 32-byte hash gives 00 2A 90 A0 22 90 20
        // plus the hash, 39 bytes in all.
        AssertUtil.notNullOrEmpty(data, "hash data");
        final byte[] buffer = new byte[7 + data.length];
        buffer[0] = (byte) 0x00;
        buffer[1] = (byte) 0x2A;
        buffer[2] = (byte) 0x90;
        buffer[3] = (byte) 0xA0;
        // Lc counts the tag and length bytes as well, so the hash must be at most 253 bytes for Lc
        // to fit in one byte.
        buffer[4] = (byte) (data.length + 2);
        buffer[5] = (byte) 0x90;
        buffer[6] = (byte) data.length;
        System.arraycopy(data, 0, buffer, 7, data.length);
        return new CommandAPDU(buffer);
    }

    /**
     * Creates a MANAGE SECURITY ENVIRONMENT (MSE) command APDU specifying the
     * key and the algorithm for computing a digital signature. Return value is
     * null in case of standard IOExceptions.
     * 
     * @param keyID
     *            The key reference.
     * @param keyAlg
     *            The signature algorithm.
     * @return The command APDU for key and algorithm setting, null on error.
     * @see ISO 7816-8
     */
    private static CommandAPDU createMSEKeyDS(final byte[] keyID, final byte[] keyAlg) throws IllegalArgumentException {
        // The data is two TLVs, key reference under tag 0x84 then algorithm under tag 0x80. E.g.
        // key {0x82} and algorithm {0x11} give 84 01 82 80 01 11.
        AssertUtil.notNullOrEmpty(keyID, "key ID");
        AssertUtil.notNullOrEmpty(keyAlg, "key algorithm");
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(0x84);
        data.write(keyID.length);
        try {
            data.write(keyID);
            data.write(0x80);
            data.write(keyAlg.length);
            data.write(keyAlg);
            return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data.toByteArray());
        } catch (final IOException e) {
            return null;
        }

    }

    /**
     * Creates a PERFORM SECURITY OPERATION command APDU computing a digital
     * signature, optionally sending the data to be signed.
     * 
     * @param data
     *            The data to be signed, may be null.
     * @return The command APDU for signature computation.
     * @see ISO 7816-8
     */
    private static CommandAPDU createPSOCDS(final byte[] data) {
        // The buffer holds header 00 2A 9E 9A, an optional Lc plus data, and always a trailing Le.
        // With no data it is 5 bytes; with 20 bytes of data it is 26: header, 0x14, the data, then
        // 00.
        final byte[] buffer = new byte[5 + (data == null ? 0 : (1 + data.length))];
        buffer[0] = (byte) 0x00;
        buffer[1] = (byte) 0x2A;
        buffer[2] = (byte) 0x9E;
        buffer[3] = (byte) 0x9A;
        if (data != null) {
            buffer[4] = (byte) data.length;
            System.arraycopy(data, 0, buffer, 5, data.length);
        }
        // The last byte is Le 00, which under ISO 7816-4 asks for the full response, i.e. the
        // signature. Without data, this same byte is the fifth byte of the command.
        buffer[buffer.length - 1] = 0;
        return new CommandAPDU(buffer);
    }

    /**
     * Builds VERIFY as 00 20 00 with the reference as P2, then Lc and the encoded PIN, with no Le.
     * E.g. reference 0x81 and a 6-byte PIN give 00 20 00 81 06 plus the PIN, 11 bytes; a null PIN
     * gives a bare 4-byte command.
     */
    private static CommandAPDU createVerifyPin(final byte pinID, final byte[] pinValue) {
        final byte[] commandBytes = new byte[4 + (pinValue == null ? 0 : (1 + pinValue.length))];
        int index = 0;
        commandBytes[index++] = 0;
        commandBytes[index++] = 0x20;
        commandBytes[index++] = 0;
        commandBytes[index++] = pinID;
        if (pinValue != null) {
            // Lc is a single byte, so only its low 8 bits describe the PIN length.
            commandBytes[index++] = (byte) pinValue.length;
            System.arraycopy(pinValue, 0, commandBytes, index, pinValue.length);
        }
        final CommandAPDU command = new CommandAPDU(commandBytes);
        return command;
    }

}
