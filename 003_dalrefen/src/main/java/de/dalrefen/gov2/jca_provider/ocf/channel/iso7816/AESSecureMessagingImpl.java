/*
 * Converts command APDUs into secure-messaging form and converts card responses back to plain
 * APDUs, using AES keys and an IV spec taken from the layer data. For each command, it sets the SM
 * bits in CLA, encrypts the data into a cryptogram DO, puts Le into an Ne DO, and appends a
 * checksum DO holding an 8-byte CMAC over the padded header and those DOs. For each response, it
 * parses the data objects, verifies the checksum, decrypts any cryptogram and rebuilds a plain
 * response ending in a status. The IV spec's send sequence counter is increased once per command
 * and once per response, so the order of processing matters. Both directions stop at the first
 * failure, store it as the throwable, and then set phase 1 and finished.
 */
package de.dalrefen.gov2.jca_provider.ocf.channel.iso7816;

import de.dalrefen.common.ArrayUtil;
import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandAPDU;
import de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandAPDUUtil;
import de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandConstants;
import de.dalrefen.gov2.jca_provider.ocf.channel.CardCommunication;
import de.dalrefen.gov2.jca_provider.ocf.channel.util.CipherUtil;
import de.dalrefen.gov2.jca_provider.ocf.channel.util.EncryptedSSCIvParameterSpec;
import de.dalrefen.gov2.jca_provider.ocf.channel.util.MacPadding;
import de.dalrefen.gov2.jca_provider.ocf.channel.util.SMUtil;
import de.dalrefen.gov2.jca_provider.ocf.channel.util.SSCIvParameterSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.spec.IvParameterSpec;

import opencard.core.service.CHVDialog;
import opencard.core.terminal.CHVControl;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 * implements AES secure messaging, especially
 * ISO/IEC 7816-4 secure messaging
 * 
 */
public final class AESSecureMessagingImpl extends
        AbstractSecureMessagingImpl<AESKeyMaterialImpl> {
    /**
     * NoPadding means the code must pad every plaintext to 16-byte blocks itself before
     * encrypting, and strip that padding after decrypting.
     */
    private static final String CIPHER_ALGORITHM = "AES/CBC/NoPadding";
	
	/**
	 * Pads to the 16-byte AES block size; the same padding is used for both cipher input and MAC
	 * input.
	 */
	private static final MacPadding ISO7816_PADDING = new MacPadding() {
		@Override
		public byte[] pad(byte[] data) throws IllegalArgumentException {
			return SMUtil.padISO(data, 16);
		}
	};  

    /**
     * create new secure messaging instance with key material
     * 
     * @param keyMaterial
     *            currently used key material, not null
     */
    public AESSecureMessagingImpl(final AESKeyMaterialImpl keyMaterial)
            throws IllegalArgumentException {
        // This setting supplies the CLA mask that createSecureHeader ORs into every outgoing CLA
        // byte.
        super(keyMaterial,
                SMSettingsImpl.SMEnum.FIRST_INTERINDUSTRY_SM_HEADER_AUTHENTICATED);
    }

    @Override
    protected void fromCardInt(final CardCommunication cardCommunication) {
        // handle every response APDU
        Exception throwable = null;
        SSCIvParameterSpec paramSpec = null;
        final IvParameterSpec iv = super.getLayerData().getIvParameterSpec();
        if (SSCIvParameterSpec.class.isInstance(iv)) {
            paramSpec = (SSCIvParameterSpec) iv;
        }

		ResponseAPDU[] encryptedResponses = cardCommunication.getResponses();

		ArrayList<ResponseAPDU> decryptedResponses = new ArrayList<>();
		// Responses are handled in array order because each one advances the shared counter.
		for (ResponseAPDU response : encryptedResponses) {
			try {
				ResponseAPDU decryptedResponse = processSingleResponse(response);
				decryptedResponses.add(decryptedResponse);
			} catch (Exception e) {
				throwable = e;
				break;
			}
		}

        // After a failure the undecrypted responses stay in place and only the throwable is set.
        if (throwable != null) {
            cardCommunication.setThrowable(throwable);
        } else {
            cardCommunication.setResponses(decryptedResponses
                    .toArray(new ResponseAPDU[0]));
        }

        cardCommunication.setPhase(1);
        cardCommunication.setFinished(true);

    }

    @Override
    protected void toCardInt(final CardCommunication cardCommunication) {
        Exception throwable = null;
        List<CommandAPDU> encryptedCommandList = new ArrayList<>();
        SSCIvParameterSpec paramSpec = null;
        final IvParameterSpec iv = super.getLayerData().getIvParameterSpec();
        if (SSCIvParameterSpec.class.isInstance(iv)) {
            paramSpec = (SSCIvParameterSpec) iv;
            // The IV spec is marked before the batch and reset after it, even when a command
            // fails.
            paramSpec.mark();
        }

		CommandAPDU[] commands = cardCommunication.getCommands();

		for (CommandAPDU command : commands) {
			try {
				encryptedCommandList.add(processSingleCommand(command));
			} catch (Exception e) {
				throwable = e;
				break;
			}
		}

        if (throwable != null) {
            cardCommunication.setThrowable(throwable);
        } else {
            cardCommunication.setCommands(encryptedCommandList
                    .toArray(new CommandAPDU[0]));
        }

        cardCommunication.setPhase(1);
        cardCommunication.setFinished(true);

        if (paramSpec != null) {
            paramSpec.reset();
        }
    }

    @Override
    protected void toCardVerifiedInt(final CardCommunication cardCommunication,
            final CHVControl control, final CHVDialog dialog) {
        // The CHV control and dialog are ignored, so verified sending is wrapped exactly like a
        // normal send.
        toCardInt(cardCommunication);
    }

    private CommandAPDU processSingleCommand(final CommandAPDU command)
            throws Exception {
        // get command
        final IvParameterSpec iv = super.getLayerData().getIvParameterSpec();
        // The counter is increased before any cipher or MAC step reads the IV spec for this
        // command.
        if (SSCIvParameterSpec.class.isInstance(iv)) {
            ((SSCIvParameterSpec) iv).increaseSSC();
        }
        final GISOCommandAPDU isoCmd = new GISOCommandAPDU(command.getBytes());
        final GISOCommandConstants.CommandCaseEnum commandCase = isoCmd.getCommandCase();

        // setup cryptograms, calculate data objects
        final boolean extended = isoCmd.isExtended()
                && commandCase.isLEPresent();
        // The header array returned here is changed in place by createSecureHeader, so the same
        // bytes are used for the MAC and for the new APDU.
        final byte[] header = getHeader(command);
        final byte[] le = getLe(command, commandCase);
        final byte[] secureHeaderBytes = createSecureHeader(header);
        // Only the MAC input uses the padded header; the secure APDU gets the 4 unpadded bytes.
        final byte[] secureHeaderPaddedBytes = ISO7816_PADDING.pad(secureHeaderBytes);
        final byte[] cryptogramDOBytes = createCryptogramDO(command,
                commandCase);
        final byte[] neDOBytes = createNeDO(le);
        final byte[] macDOBytes = createMacDO(secureHeaderPaddedBytes,
                cryptogramDOBytes, neDOBytes);

        // now assemble secure APDU
        final byte[] dataFieldBytes = ByteUtil.combine(
                new byte[][] { cryptogramDOBytes, neDOBytes, macDOBytes });
        // The data field is the cryptogram DO, the Ne DO and the checksum DO, in that order, which
        // is also the order they are fed into the MAC.
        final GISOCommandAPDU secureFullCommand = new GISOCommandAPDU(extended,
                secureHeaderBytes, dataFieldBytes, 0);
        return secureFullCommand;
    }

    private ResponseAPDU processSingleResponse(final ResponseAPDU response)
            throws Exception {
        // we just throw any failure back
        final IvParameterSpec iv = super.getLayerData().getIvParameterSpec();
        if (SSCIvParameterSpec.class.isInstance(iv)) {
            ((SSCIvParameterSpec) iv).increaseSSC();
        }

        final byte[] responseBytes = response.getBytes();
		// shortcut perf: return if no checksum and no encrypted data
		if (responseBytes.length == 2) {
			return response;
		}
		// now rebuild encrypted response with cryptogram and MAC

        final byte[] responseData = response.data();
		if (ArrayUtil.isNullOrEmpty(responseData)) {
			return response;
		}

        // Wrapping the data in a constructed tag lets the ASN1 parser return each top-level DO as
        // a child element.
        final ASN1 asn1data = new ASN1((byte) 0x30, responseData);
        final ASN1[] childs = asn1data.getChildElements();

        byte[] encDataDOBytes = null;
        byte[] processDOBytes = null;
        byte[] macDOBytes = null;
        byte[] macData = null;

        // check for all data objects
        for (int i = 0; i < childs.length; i++) {
            final byte tag = childs[i].getDTag().byteValue();
            if (super.getSettings().getByteSettings()
                    .getTagByteDOCryptogram() == tag) {
                // cryptogram DO
                if (encDataDOBytes != null) {
                    throw new RuntimeException(
                            "response contain more than one cryptogram");
                }
                macData = ByteUtil.combine(macData, childs[i].getEncoded());
                encDataDOBytes = childs[i].getValue();
            } else if (super.getSettings().getByteSettings()
                    .getTagByteDOProcessingStatus() == tag) {
                // le DO
                if (processDOBytes != null) {
                    throw new RuntimeException(
                            "response contain more than one le");
                }
                macData = ByteUtil.combine(macData, childs[i].getEncoded());
                processDOBytes = childs[i].getValue();
            } else if (super.getSettings().getByteSettings()
                    .getTagByteDOCryptoGraphicChecksum() == tag) {
                // macData DO
                if (macDOBytes != null) {
                    throw new RuntimeException(
                            "response contain more than one cryptogram checksum");
                }
                macDOBytes = childs[i].getValue();
            } else {
                throw new RuntimeException("unrecognized DO at response");
            }
        }

        // A response with data objects must carry a non-empty checksum DO.
        if (ArrayUtil.isNullOrEmpty(macDOBytes)) {
            throw new IllegalArgumentException(
                    "response of card not verified successfully, "
                            + "no checksum found at response");
        }
        // macdata exists, so check signature over all found do
        macData = ISO7816_PADDING.pad(macData);
        final byte[] cMac = cMac(macData);
        if (!Arrays.equals(cMac, macDOBytes)) {
            throw new IllegalArgumentException(
                    "response of card not verified successfully, "
                            + "another checksum expected as found at response");
        }

        // check for data fields
        byte[] dataBytes = null;
        // Decryption happens only after the MAC has matched, and it uses the encryption IV for the
        // current counter.
        if (!ArrayUtil.isNullOrEmpty(encDataDOBytes)) {
            dataBytes = CipherUtil.decipherAES(CIPHER_ALGORITHM,
                    super.getLayerData().getAESEncKey(),
                    ((EncryptedSSCIvParameterSpec) super.getLayerData()
                            .getIvParameterSpec()).getEncryptedIV(),
                    // throw away first byte containing padding ID
                    ByteUtil.subbytes(encDataDOBytes, 1), null);
            dataBytes = SMUtil.unpadISO(dataBytes, 16);
        }

        // build response
        final byte[] result = ByteUtil.combine(new byte[][] { dataBytes,
                processDOBytes != null ? processDOBytes : ByteUtil.subbytes(
                        responseBytes, responseBytes.length - 2) });

        return new ResponseAPDU(result);
    }

    /**
     * secureHeaderBytes is already padded to 16 bytes, so extra padding is needed only when DOs
     * follow it. For example, a 16-byte padded header plus a 3-byte Ne DO gives 19 bytes, which
     * are padded to 32.
     */
    private byte[] createMacDO(final byte[] secureHeaderBytes,
            final byte[] cryptogramDOBytes, final byte[] neDOBytes) {
        byte[] macData = ByteUtil.combine(new byte[][] { secureHeaderBytes,
                cryptogramDOBytes, neDOBytes });
		if (!ArrayUtil.isNullOrEmpty(cryptogramDOBytes) || !ArrayUtil.isNullOrEmpty(neDOBytes)) {
            macData = ISO7816_PADDING.pad(macData);
        }
		final byte[] cMac = cMac(macData);
        final ASN1 result = new ASN1(super.getSettings().getByteSettings()
                .getTagByteDOCryptoGraphicChecksum(), cMac);
        return result.getEncoded();
    }

    /**
     * A fresh IvParameterSpec is built from the current IV bytes, and the CMAC is requested with
     * an 8-byte length, which is also what incoming checksums are compared against.
     */
    private byte[] cMac(final byte[] macData) {
        final IvParameterSpec ivSpec = new IvParameterSpec(layerData
                .getIvParameterSpec().getIV());
        final byte[] cMac = CipherUtil.cMAC(macData, layerData.getAESMacKey(),
                ivSpec, 8);
        return cMac;
    }

    /**
     * Returns null when the command has no Le, so no Ne DO is built.
     */
    private byte[] createNeDO(final byte[] le) {
        if (ArrayUtil.isNullOrEmpty(le)) {
            return null;
        }
		byte[] leTmp = le;
		// strip leading byte of a 3 byte extended Le
		if (le.length == 3) {
			leTmp = ByteUtil.subbytes(le, 1, 3);
        }
        final ASN1 result = new ASN1(super.getSettings().getByteSettings()
				.getTagByteDONe(), leTmp);
        return result.getEncoded();
    }

    /**
     * Returns null when the command has no data; otherwise returns the encoded cryptogram DO.
     */
    private byte[] createCryptogramDO(final CommandAPDU command,
            final GISOCommandConstants.CommandCaseEnum commandCase) throws Exception {
        final byte[] data = getData(command, commandCase);
        if (ArrayUtil.isNullOrEmpty(data)) {
            return null;
        }

        final byte[] paddedData = ISO7816_PADDING.pad(data);

        // cipher padded data
        final IvParameterSpec encIv = ((EncryptedSSCIvParameterSpec) super
                .getLayerData().getIvParameterSpec()).getEncryptedIV();
        final byte[] cryptogram = CipherUtil.encipherAES(CIPHER_ALGORITHM,
                super.getLayerData().getAESEncKey(), encIv, paddedData, null);

        // add padding indicator byte
        final byte[] paddedCryptogram = ByteUtil.combine(new byte[] { super
                .getSettings().getByteSettings().getPaddingIndicatorByte() },
                cryptogram);

        // and create a DO
        final ASN1 result = new ASN1(super.getSettings().getByteSettings()
                .getTagByteDOCryptogram(), paddedCryptogram);
        return result.getEncoded();
    }

    private byte[] getData(final CommandAPDU command,
            final GISOCommandConstants.CommandCaseEnum commandCase) {
        return GISOCommandAPDUUtil.getData(command, commandCase);
    }

    /**
     * The Le bytes depend on the command case, and createNeDO treats null or empty Le as meaning
     * there is no Ne DO.
     */
    private byte[] getLe(final CommandAPDU command,
            final GISOCommandConstants.CommandCaseEnum commandCase) {
        return GISOCommandAPDUUtil.getLEBytes(command, commandCase);
    }

    /**
     * Sets the SM mask bits in the CLA byte, index 0, by changing the given array in place and
     * returning that same array.
     */
    private byte[] createSecureHeader(final byte[] header) {
        final byte[] result = header;
        ByteUtil.setBits(result, 0, super.getSettings().getSMEnum()
                .getClaMask());
        return result;
    }

    private byte[] getHeader(final CommandAPDU command) {
        // CLA/ INS/ P1/ P2
        return GISOCommandAPDUUtil.getHeader(command);
    }
}
