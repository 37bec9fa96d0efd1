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
 * Builds APDU command lists from CIF data for applications, files, keys and PINs. Each method
 * returns null for any purpose and phase it does not handle. The single shared instance comes from
 * getDefault.
 */
public class DefaultCIFTemplateEngine implements ISO247273TemplateEngine<
        CardInfoType,
        CardApplicationType,
        DataSetInfoType,
        DIDInfoType,
        DIDInfoType,
        CardObject<?>>,
        APDUConstants {

    private static final String SIGNATURE_GENERATION_CMD_MSE_HASH = "MSE_HASH";
    private static final String SIGNATURE_GENERATION_CMD_PSO_HASH = "PSO_HASH";
    private static final String SIGNATURE_GENERATION_CMD_MSE_KEY_DS = "MSE_KEY_DS";
    private static final String SIGNATURE_GENERATION_CMD_PSO_CDS = "PSO_CDS";

    private static DefaultCIFTemplateEngine defaultTemplateEngineSingleton = null;

    private DefaultCIFTemplateEngine() {
    }

    /**
     * Created lazily on the first call; synchronized so that concurrent first calls get the same
     * instance.
     */
    public static synchronized ISO247273TemplateEngine<CardInfoType, CardApplicationType, DataSetInfoType, DIDInfoType, DIDInfoType, CardObject<?>> getDefault() {
        if (defaultTemplateEngineSingleton == null) {
            defaultTemplateEngineSingleton = new DefaultCIFTemplateEngine();
        }
        return defaultTemplateEngineSingleton;
    }

    @Override
    public List<CommandAPDU> createApplicationTemplate(ApplicationPurpose purpose, Phase phase, CardApplicationType application, Object parameters) throws IllegalArgumentException {
        //check parameters
        AssertUtil.notNull(purpose, "purpose");
        AssertUtil.notNull(phase, "phase");
        AssertUtil.notNull(application, "application");

        // Only selection in the execute phase yields commands; every other combination gives null.
        if ((purpose == ApplicationPurpose.SELECT) && (phase == Phase.EXECUTE_OPERATION)) {
            List<CommandAPDU> cmdList = new ArrayList<CommandAPDU>();

            cmdList.add(APDUCommands.createSelectCommand(SELECT_P1_VIA_FILENAME, SELECT_P2_NONE_REPLY, application.getApplicationIdentifier(), GENERAL_LC_UNUSED));

            return cmdList;
        }
        return null;
    }

    @Override
    public List<CommandAPDU> createCardTemplate(CardPurpose purpose, Phase phase, CardInfoType card, Object parameters) throws IllegalArgumentException {
        // No card-level commands are defined; every call returns null.
        return null;
    }

    @Override
    public List<CommandAPDU> createFileTemplate(FilePurpose purpose, Phase phase, DataSetInfoType file, Object parameters) throws IllegalArgumentException {
        //check parameters
        AssertUtil.notNull(purpose, "purpose");
        AssertUtil.notNull(phase, "phase");

        if ((purpose == FilePurpose.SELECT) && (phase == Phase.EXECUTE_OPERATION)) {
            AssertUtil.notNull(file, "data set info");

            byte efid[] = file.getDataSetPath().getEfIdOrPath();
            if (efid != null) {
                List<CommandAPDU> cmdList = new ArrayList<CommandAPDU>();
                // Two bytes are selected as a file ID, and any even length above two as a path.
                // Odd or shorter lengths give null, as does a null ID.
                if (efid.length == 2) {
                    cmdList.add(APDUCommands.createSelectCommand(SELECT_P1_CHILD_FILE, SELECT_P2_NONE_REPLY, efid, GENERAL_LC_UNUSED));
                } else if ((efid.length > 2) && ((efid.length % 2) == 0)) {
                    // Paths starting with 3F 00 are taken as absolute; all others are taken as
                    // relative to the current DF.
                    if ((efid[0] == 0x3F) && (efid[1] == 0x0)) {
                        //absolute path from master file
                        cmdList.add(APDUCommands.createSelectCommand(SELECT_P1_VIA_PATH_ABSOLUTE, SELECT_P2_NONE_REPLY, Arrays.copyOfRange(efid, 2, efid.length), GENERAL_LC_UNUSED));
                    } else {
                        //path starts from current DF
                        cmdList.add(APDUCommands.createSelectCommand(SELECT_P1_VIA_PATH_RELATIVE, SELECT_P2_NONE_REPLY, efid, GENERAL_LC_UNUSED));
                    }
                } else {
                    //invalid length of EF ID or path
                    return null;
                }
                return cmdList;
            }

        } else if (purpose == FilePurpose.READ) {
            if (phase == Phase.PREPARE_OPERATION) {
                //add command to read the first bytes of the file
                List<CommandAPDU> cmdList = new ArrayList<CommandAPDU>();
                // The prepare phase reads only the first 10 bytes, starting at offset 0.
                cmdList.add(APDUCommands.createReadBinaryCommand(0, 10));

                return cmdList;

            } else if (phase == Phase.EXECUTE_OPERATION) {
                int MAXIMUM_CHUNK_SIZE = 240;

                //parameters need to be an integer array with offset and length to read
                Integer params[] = (Integer[]) parameters;
                // Besides the cast above, which throws ClassCastException for another type,
                // anything but an array of exactly two elements, offset then length, is rejected.
                if ((params != null) && (params.length == 2)) {
                    int offset = params[0];
                    int readLength = params[1];

                    List<CommandAPDU> cmdList = new ArrayList<CommandAPDU>();

                    int currentRead = 0;
                    // Splits the read into chunks of at most 240 bytes. Offset 100 with length 500
                    // gives reads at 100 (240 bytes), 340 (240 bytes) and 580 (20 bytes). A length
                    // of zero or less gives an empty list.
                    while (currentRead < readLength) {
                        int chunkSize = Math.min(readLength - currentRead, MAXIMUM_CHUNK_SIZE);
                        CommandAPDU cmd = APDUCommands.createReadBinaryCommand(offset + currentRead, chunkSize);
                        cmdList.add(cmd);

                        //increase counter
                        currentRead += chunkSize;
                    }

                    return cmdList;
                } else {
                    throw new IllegalArgumentException("required data not available");
                }

            }
        }
        return null;
    }

    @Override
    public List<CommandAPDU> createKeyTemplate(KeyPurpose purpose, Phase phase, DIDInfoType key, Object parameters) throws IllegalArgumentException {
        //check parameters
        AssertUtil.notNull(purpose, "purpose");
        AssertUtil.notNull(phase, "phase");
        AssertUtil.notNull(key, "DID info");

        // Only SIGNATURE in the execute phase builds commands; parameters then hold the data to be
        // signed as a byte array.
        if ((purpose == KeyPurpose.SIGNATURE) && (phase == Phase.EXECUTE_OPERATION)) {

            //check signature generation information
            List<Element> elements = null;
            String signatureGeneration = null;
            // A null anywhere along these chains ends in an IllegalArgumentException rather than a
            // NullPointerException.
            try {
                elements = key.getDifferentialIdentity()
                        .getDIDMarker().getCryptoMarker().getAny();

                signatureGeneration = CIFCard.getNode(elements, new String[]{"iso:SignatureGenerationInfo"})
                        .getFirstChild().getNodeValue();
            } catch (NullPointerException e) {
                throw new IllegalArgumentException("required data not available", e);
            }

            // Command names are separated by whitespace, the StringTokenizer default.
            StringTokenizer st = new StringTokenizer(signatureGeneration);

            CryptoKeyInfoType ckit = CIFCard.findInElements(elements, CryptoKeyInfoType.class);
            if (ckit == null) {
                throw new IllegalArgumentException("required data not available");
            }

            byte keyID[] = null;
            try {
                keyID = ckit.getKeyRef().getKeyRef();
            } catch (NullPointerException e) {
                throw new IllegalArgumentException("required data not available", e);
            }

            //valid parameters tested --> build command sequence
            if ((keyID) != null && (keyID.length == 1)) {
                //set keyID to actual identifier using scope attribute
                if (key.getDifferentialIdentity().getDIDScope() == DIDScopeType.LOCAL) {
                    keyID[0] |= (byte) 0x80;
                }
            }

            AlgorithmInfoType ait = CIFCard.findInElements(elements, AlgorithmInfoType.class);

            //create command array list
            List<String> requestedCommandList = new ArrayList<String>();
            while (st.hasMoreTokens()) {
                requestedCommandList.add(st.nextToken());
            }

            List<CommandAPDU> cmdList = new ArrayList<CommandAPDU>();

            //parameters are now given as data to be signed
            byte data[] = (byte[]) parameters;

            // Commands come out in token order, and unknown tokens add nothing. For example,
            // "MSE_KEY_DS MSE_HASH PSO_HASH PSO_CDS" yields four APDUs in that order, and the data
            // is sent only once, in PSO_HASH.
            for (String nextCommand : requestedCommandList) {
                //commands are proceeded in sequence --> check parameters for each command

                if (nextCommand.equals(SIGNATURE_GENERATION_CMD_MSE_HASH)) {
                    byte hashAlgRef[] = (ait == null) ? null : ait.getHashAlgRef();

                    if (hashAlgRef == null) {
                        throw new IllegalArgumentException("required data not available");
                    }

                    //generate MSE Hash command
                    cmdList.add(createMSEHash(hashAlgRef));

                } else if (nextCommand.equals(SIGNATURE_GENERATION_CMD_PSO_HASH)) {

                    //generate PSO Hash command
                    cmdList.add(createPSOHash(data));

                } else if (nextCommand.equals(SIGNATURE_GENERATION_CMD_MSE_KEY_DS)) {

                    byte cardAlgRef[] = (ait == null) ? null : ait.getCardAlgRef();

                    if (cardAlgRef == null) {
                        throw new IllegalArgumentException("required data not available");
                    }

                    //generate MSE Key DS command
                    cmdList.add(createMSEKeyDS(keyID, cardAlgRef));

                } else if (nextCommand.equals(SIGNATURE_GENERATION_CMD_PSO_CDS)) {
                    // The check covers the whole token list, so PSO_CDS carries no data even when
                    // PSO_HASH is listed after it.
                    if (requestedCommandList.contains(SIGNATURE_GENERATION_CMD_PSO_HASH)) {
                        //PSO Hash sets value of input data to return data --> must not be included
                        cmdList.add(createPSOCDS(null));
                    } else {
                        cmdList.add(createPSOCDS(data));
                    }
                }
            }

            return cmdList;
        }
        return null;
    }

    @Override
    public List<CommandAPDU> createPinTemplate(PinPurpose purpose, Phase phase, DIDInfoType pin, Object parameters) throws IllegalArgumentException {
        //check parameters
        AssertUtil.notNull(purpose, "purpose");
        AssertUtil.notNull(phase, "phase");
        AssertUtil.notNull(pin, "DID info");

        // Only VERIFY in the execute phase builds a command; parameters then hold the PIN as a
        // char array.
        if ((purpose == PinPurpose.VERIFY) && (phase == Phase.EXECUTE_OPERATION)) {

            //check pin parameters
            List<Element> elements = null;
            try {
                elements = pin.getDifferentialIdentity().getDIDMarker().getPinCompareMarker().getAny();
            } catch (NullPointerException e) {
                throw new IllegalArgumentException("required data not available", e);
            }

            KeyRefType krt = CIFCard.findInElements(elements, KeyRefType.class);
            if (krt == null) {
                throw new IllegalArgumentException("required data not available");
            }
            byte keyRef[] = krt.getKeyRef();

            PasswordAttributesType pat = CIFCard.findInElements(elements, PasswordAttributesType.class);

            if (pat == null) {
                throw new IllegalArgumentException("required data not available");
            }

            //get the correct encoder for the password type
            PasswordTypeType pwdType = pat.getPwdType();
            PinEncoder encoder = CIFCard.getEncoderFromPasswordType(pwdType);

            //parameters are now given as pin value
            char pinValue[] = (char[]) parameters;

            //encode pin
            byte encodedPin[] = null;
            // With the needs-padding flag the PIN is encoded to the stored length. Padding uses
            // the first pad byte, or null when no pad char is given.
            if (pat.getPwdFlags().contains("needs-padding")) {
                byte padChars[] = pat.getPadChar();
                Byte padChar = null;
                if (padChars != null) {
                    padChar = padChars[0];
                }

                int padLength = pat.getStoredLength().intValue();
                encodedPin = encoder.encode(pinValue, Integer.valueOf(padLength), padChar);
            } else {
                encodedPin = encoder.encode(pinValue);
            }

            //build VERIFY PIN command
            if (keyRef.length == 1) {
                if (pin.getDifferentialIdentity().getDIDScope() == DIDScopeType.LOCAL) {
                    keyRef[0] |= (byte) 0x80;
                }
                List<CommandAPDU> cmdList = new ArrayList<CommandAPDU>();
                cmdList.add(createVerifyPin(keyRef[0], encodedPin));

                return cmdList;
            }
        }

        return null;
    }

    @Override
    public List<CommandAPDU> createObjectTemplate(Purpose purpose, Phase phase, CardObject<?> cardObject, Object parameters) throws IllegalArgumentException {
        // No object-level commands are defined; every call returns null.
        return null;
    }

    /**
     * Method for creating MSE HASH command.
     *
     * @param hashAlg The ID of the hash algorithm (within the card application)
     * @return MSE HASH command with given parameters
     */
    private static CommandAPDU createMSEHash(byte[] hashAlg) throws IllegalArgumentException {
        AssertUtil.notNullOrEmpty(hashAlg, "hash algorithm");

        //build command data
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(-128);
        data.write(hashAlg.length);
        // The catch only satisfies the checked exception declared by OutputStream.write(byte[]).
        try {
            data.write(hashAlg);
        } catch (IOException e) {
            return null;
        }
        //build MSE hash command
        return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_HASH_ALGORITHM, data.toByteArray());
    }

    /**
     * Method for creating PSO Hash command.
     *
     * @param data The data to be hashed (need to be formatted depending on used scheme)
     * @return PSO Hash command with given data to be hashed
     */
    private static CommandAPDU createPSOHash(byte[] data) throws IllegalArgumentException {
        AssertUtil.notNullOrEmpty(data, "hash data");

        // Layout is the 4 header bytes, Lc, a tag byte, a length byte, then the data. 20 data
        // bytes give 27 bytes with Lc 22. The byte casts keep only the low eight bits, so both
        // lengths must fit one byte.
        byte[] buffer = new byte[7 + data.length];

        //CLA = 0x0
        buffer[0] = 0;
        buffer[1] = 42;
        buffer[2] = -112;
        buffer[3] = -96;
        buffer[4] = (byte) (data.length + 2); //Lc --> data + 2 bytes for tag and length
        buffer[5] = -112;
        buffer[6] = (byte) data.length; //length of data

        //set data to be hashed
        System.arraycopy(data, 0, buffer, 7, data.length);

        //build PSO Hash
        return new CommandAPDU(buffer);
    }

    /**
     * Method for creating MSE Key Domain Specific command.
     *
     * @param keyID  The key ID
     * @param keyAlg The key algorithm ID (within the card application)
     * @return MSE Key DS command with given key ID and key algorithm
     */
    private static CommandAPDU createMSEKeyDS(byte[] keyID, byte[] keyAlg) throws IllegalArgumentException {
        AssertUtil.notNullOrEmpty(keyID, "key ID");
        AssertUtil.notNullOrEmpty(keyAlg, "key algorithm");

        //build command data
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(-124);
        data.write(keyID.length);

        try {
            data.write(keyID);
            data.write(-128);
            data.write(keyAlg.length);
            data.write(keyAlg);

            //build MSE KEY DS command
            return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data.toByteArray());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Method for creating PSO Compute Digital Signature command.
     *
     * @param data The data to be signed (need to be formatted depending on used scheme)
     * @return PSO CDS command with given data to be signed
     */
    private static CommandAPDU createPSOCDS(byte[] data) {

        // Layout is the 4 header bytes, an optional Lc with data, then a trailing Le of 0. With 32
        // data bytes the buffer holds 38 bytes: header, Lc 32, data, Le. Without data it is the
        // header plus Le, 5 bytes.
        byte[] buffer = new byte[5 + ((data == null) ? 0 : (1 + data.length))];
        //CLA = 0x0
        buffer[0] = 0;
        buffer[1] = 42;
        buffer[2] = -98;
        buffer[3] = -102;

        if (data != null) {
            buffer[4] = (byte) data.length; //Lc

            //set data to be signed
            System.arraycopy(data, 0, buffer, 5, data.length);
        }

        //Le must be set to 0x0 to indicate that card can choose
        buffer[buffer.length - 1] = 0x0;

        //build PSO CDS
        return new CommandAPDU(buffer);
    }

    /**
     * Method for creating VERIFY PIN template.
     *
     * @param pinID    ID of the PIN to be used
     * @param pinValue The PIN value to be used (encoded depending on used PIN type)
     * @return VERIFY PIN command with given pin ID and PIN value.
     */
    private static CommandAPDU createVerifyPin(byte pinID, byte[] pinValue) {
        int index = 0;
        // An encoded PIN of 8 bytes gives a 13-byte command: 4 header bytes, Lc 8, then the PIN. A
        // null value gives a 4-byte command without Lc or data.
        byte[] commandBytes = new byte[4 + ((pinValue == null) ? 0 : (1 + pinValue.length))];
        commandBytes[index++] = 0;
        commandBytes[index++] = 32;
        commandBytes[index++] = 0;
        commandBytes[index++] = pinID;
        if (pinValue != null) {
            commandBytes[index++] = (byte) pinValue.length;
            System.arraycopy(pinValue, 0, commandBytes, index, pinValue.length);
        }

        return new CommandAPDU(commandBytes);
    }
}
