/*
 * Card support for a card identified either by its ATR historical bytes or by its reply to a
 * SELECT without AID, plugged into GovCS through overrides. Identification compares the
 * historicals against a fixed table, then checks whether the SELECT reply contains the encoded
 * OID_GP211. Retry counters are decoded from the status word of a get-retry-counter command.
 * Certificates are read from an elementary file with proprietary B1 read commands: a first read at
 * offset 0 yields the BER length header, which fixes how many reads of at most 240 bytes follow.
 * No certificate infos, MSE or authentication commands are produced here.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.gp;

import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.OID;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.CardChannelManager;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;
import opencard.opt.terminal.ISOCommandAPDU;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The JCOP 2.1.1 Card Support
 */
public abstract class JCOP211 extends GovCS {

	/**
	 * Returned both by getIssuerConstant and by readIssuerFromATR on an OID match, so both
	 * identification paths yield the same issuer value.
	 */
	public static final String PRE_CARD_ISSUER_CONSTANT = "GLOBAL_PLATFORM_CARD_2_1_1";
    private static final Log LOG =
    		LogFactory.getLog(JCOP211.class);

	/* Known historical bytes of the ATR */
	private static final byte[][] HISTORICALS = new byte[][] {
		HexString.parseHexString("80 31 81 54 48 53 4D 31 73 80 21 40 81 07")
	};

	/*
	 * The index of the historical bytes in the above array that was found for
	 * this card.
	 **/
	private int historicalsIndex = 0;

	/**
	 * The byte 0xF0 is -16 as a signed Java byte, and abs adds 256, giving 240, the largest Le
	 * used per read command.
	 */
	public static final int CHUNK_SIZE = abs( (byte) 0xF0);

    public static final OID OID_GP211 = new OID("1.2.840.114283.2.2.1.1");

	@Override
	protected String getIssuerConstant() {
		return PRE_CARD_ISSUER_CONSTANT;
	}

	@Override
	protected byte[] getHistoricals() {
		return HISTORICALS[historicalsIndex];
	}

	@Override
	protected boolean historicalsEquals(byte[] foundHistoricals) {
		// Reset to -1 before the search so a failed match leaves no stale index; getHistoricals
		// indexes the table with this value, so it expects an earlier successful match.
		this.historicalsIndex = -1;
		for (int i = 0; i < HISTORICALS.length; i++) {
			byte[] historicals = HISTORICALS[i];
			// Entries of another length are skipped unread; otherwise bytes are compared until the
			// first difference ends the inner loop.
			if (historicals.length == foundHistoricals.length){
				boolean diff = false;
				for (int j = 0; j < foundHistoricals.length && !diff; j++){
					diff = (historicals[j] != foundHistoricals[j]);
				}
				if (!diff){
					this.historicalsIndex = i;
					break;
				}
			}
		}
		return (this.historicalsIndex >=0 && this.historicalsIndex < HISTORICALS.length);
	}


	/**
	 * Builds an ISO SELECT by name (CLA 00, INS A4, P1 04, P2 00) with Le 0; a null or empty AID
	 * sends the command without data.
	 */
	public static CommandAPDU createSelectAID(String aid){
		if (aid != null && aid.length() != 0){
			return new ISOCommandAPDU((byte) 0x00, (byte) 0xA4, (byte) 0x04,
                    (byte) 0x00, HexUtil.parse(aid), 0);
		} else {
			return new ISOCommandAPDU((byte) 0x00, (byte) 0xA4, (byte) 0x04,
                (byte) 0x00, 0);
		}
	}

	/**
	 * Same command as the String overload, but the AID bytes are used as given instead of being
	 * parsed from hex.
	 */
	public static CommandAPDU createSelectAID(byte[] aid){
		if (aid != null && aid.length != 0){
			return new ISOCommandAPDU((byte) 0x00, (byte) 0xA4, (byte) 0x04,
                    (byte) 0x00, aid, 0);
		} else {
			return new ISOCommandAPDU((byte) 0x00, (byte) 0xA4, (byte) 0x04,
                (byte) 0x00, 0);
		}
	}

	@Override
	protected String readIssuerFromATR(CardChannel channel) {
		ResponseAPDU globalPlatformSelectFCI = null;
    	try {
    		// The cast picks the byte[] overload, since a bare null would be ambiguous between the
    		// two createSelectAID methods.
    		globalPlatformSelectFCI = channel.sendCommandAPDU(createSelectAID((byte[])null));
    		byte[] data = globalPlatformSelectFCI.data();
    		// Matches only when the status is NO_ERROR and the encoded OID is found in the reply
    		// after its first byte; an index of 0 or a missing OID falls through.
    		if ( ((NO_ERROR) == globalPlatformSelectFCI.sw() &&
    	    		(data != null &&
    	    		(data.length > 0) &&
    	    		(ByteUtil.indexOf(data, OID_GP211.getEncoded()) > 0)
    	    		) )){
    			return PRE_CARD_ISSUER_CONSTANT;
    		}
    	} catch (Exception e){}
    	if (globalPlatformSelectFCI != null && globalPlatformSelectFCI.data() != null){
    		// Without a match the reply data itself, decoded with the platform default charset,
    		// becomes the issuer text; with no usable reply the result is an empty string.
    		return new String(globalPlatformSelectFCI.data());
    	}
    	return "";
	}

	@Override
	protected final OCFCertificateInfo[] createCertificateInfos() {
		/*
		 * No card enabled/supported
		 */
		return new OCFCertificateInfo[0];
	}

	@Override
	protected final String getOSName() {
		return "JCOP 2.1.1";
	}

	@Override
	protected final int getMaximumChunkSize() {
		return CHUNK_SIZE;
	}

	@Override
	protected void adjustForPaddingByte(ResultObject ro) {
	}

	/**
	 * Walks data as entries of one tag byte, one length byte and that many value bytes, stopping
	 * at the tag equal to which so index points at its first value byte. Example: data 01 01 05 02
	 * 01 03 with which 02 skips to index 3, reads tag 02 and length 1, and returns data[5] = 3.
	 */
	protected int getCounter(String pinName, byte[] data, byte which) throws RetryCounterExpiredException{
		int index = 0;
		while (index < data.length){
			byte tagID = data[index++];
			int length = (int) data[index++];
			if (tagID == which){
				break;
			}
			index += length;
		}
		// Running past the end means the tag was absent, reported as -1 instead of a count.
		if (index >= data.length){
			return -1;
		}
		// The value byte is read unsigned, so 0xFF gives 255; a value of 0 is reported as an
		// expired counter with status 6983.
		int result = (int) data[index];
		if(result < 0){
			result += 256;
		}
		if (result == 0){
			throw new RetryCounterExpiredException(pinName,
					0x6983,
					APDUCommands.getVerifyErrorMsg(0x6983));
		}
		return result;
	}

	@Override
	protected int getRetryCount(CardChannel channel, OCFCertificateInfo info)
			throws RetryCounterExpiredException, NotYetInitializedException,
			InvalidCardChannelException, CardTerminalException,
			ResponseCodeException {
		String pinName = getPinNameForInfo(info);
		CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(info.getPinID());
		LOG.debug("RC CMD : " + HexString.hexify(cmd.getBuffer(), false));
		ResponseAPDU res = channel.sendCommandAPDU(cmd);
		if (res == null){
			throw new ResponseCodeException(resources.getString("no_response"));
		}
		LOG.debug("RC RESULT : " + HexString.hexify(res.getBuffer(), false));
		String message = APDUCommands.getVerifyErrorMsg(res.sw());
		// The message is logged only outside the 63Cx family, where the status word itself carries
		// the counter.
		if ((res.sw() & 0xFFF0) != 0x63C0){
			LOG.debug("RC RESULT : " + message);
		}
		int errorCode = res.sw();
		// Order matters: status 6985 and the expired status throw before the generic checks below.
		if (errorCode == 0x6985){
			throw new NotYetInitializedException(pinName,
					errorCode, message);
		}
		if (errorCode == PASSWORD_COUNTER_EXPIRED){
			throw new RetryCounterExpiredException(pinName,
					errorCode, message);
		}
		// NO_ERROR and every unrecognized status both return -1, so callers cannot tell them apart
		// by the result.
		if (errorCode == NO_ERROR){
			// There was no exception, so it is in work mode
			return -1;
		} else if ((errorCode & 0xFFF0) == 0x63C0){
			/*
			 * Response Coding = 63C0 + RetryCounter
			 */
			int retryCounter = (errorCode - 0x63C0);
			// The low nibble of 63Cx is the number of tries left, e.g. 63C2 gives 2; 63C0 means
			// none are left and throws.
			if (retryCounter == 0){
				/*
				 * Blocked!
				 */
				throw new RetryCounterExpiredException(pinName,
					errorCode, message);
			} else {
				return retryCounter;
			}
		} else {
			/*
			 * May be still ok
			 * Whatsoever....
			 */
			return -1;
		}
	}

	@Override
	protected final CommandAPDU createMSECommand(CardChannel channel,
			OCFCertificateInfo info, int type, String hashAlgorithm,
			AlgorithmParameters algorithmParameters)
			throws InvalidCardChannelException, CardTerminalException,
			ResponseCodeException {
		return null;
	}

	@Override
	protected final CommandAPDU createAuthentifyCommand(byte[] hashValue,
			AlgorithmParameters algorithmParameters) {
		return null;
	}

	@Override
	public synchronized void reset(){
		// Without a card there is no channel to clear, so the method returns at once.
		if (!super.isCardPresent()){
			return;
		}
		CardChannelManager cardChannelManager = new CardChannelManager();
		try {
			// A channel is obtained only to clear its state; failures are swallowed and destroy
			// runs in finally either way.
			final CardChannel channel = cardChannelManager.init(this);
			channel.setState(null);
		} catch (Exception e) {
			// nothing
		} finally {
			cardChannelManager.destroy();
		}
	}

	/**
	 * EF Read with proprietary coding for JCOP cards
	 * @param fID File Identifier
	 * @param chunkSize Largest Chunk Size for reading
	 */
	protected static ResultObject readASN1EF(CardChannel cardChannel, String fID, int chunkSize)
			throws ResponseCodeException, CardTerminalException,
			InvalidCardChannelException{
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// This first read at offset 0 only fetches the header to learn the total length; its
			// bytes are not kept, and the loop below reads again from offset 0.
			CommandAPDU cmd = createSelectCommand(HexUtil.parse(fID), chunkSize);
			LOG.debug("SELECT FILE/READ FIRST BYTES CMD : " + HexString.hexify(cmd.getBytes(), false));
			ResponseAPDU res = cardChannel.sendCommandAPDU(cmd);
			if (res == null){
				throw new ResponseCodeException(resources.getString("no_response"));
			} else {
				LOG.debug("SELECT FILE RES/READ FIRST BYTES : " + HexString.hexify(res.getBuffer(), false));
				int err = res.sw();
				if (err != NO_ERROR){
					throw new ResponseCodeException(err,
							APDUCommands.getSelectErrorMsg(err) + " - reading first bytes failed");
				}
				byte[] firstBytes = res.data();
				// At least 10 bytes must arrive before header bytes 1 to 3 are read.
				if (firstBytes == null || firstBytes.length < 10){
					throw new ResponseCodeException(resources.getString("no_response"));
				}
				// Byte 1 is the first BER length byte: below 128 is the short form, 128 the
				// indefinite form, and any larger value is handled as if two length bytes follow
				// at positions 2 and 3.
				int firstLengthByte = abs(firstBytes[1]);
				if (firstLengthByte < 128) {
					/*
					 * Short length form not supported
					 */
					LOG.debug("Certificate too short, length: " + firstLengthByte);
					return null;
				}
				if (firstLengthByte == 128){
					/*
					 * Indeterminate length form
					 */
					throw new ResponseCodeException("indeterminate length coding at EF, not supported");
				}
				// 1 for the first byte, 2 for the length field, acc. 7816-4
				// 4 + Length
				int length = 256*abs(firstBytes[2]) + (abs(firstBytes[3]))+ 4;
				LOG.debug("Length: " + length);
				String chunkSizeHex = HexUtil.hexify(new byte[] { (byte) chunkSize });
				LOG.debug("ChunkSize: " + chunkSize + "/ 0x" + chunkSizeHex);

		        // With 788 bytes and chunk size 240 this gives 3 full chunks at offsets 0, 240 and
		        // 480, and a last chunk of 68 bytes at offset 720.
		        int chunks = length / chunkSize;
		        int lastChunk = length % chunkSize;
		        LOG.debug("Chunks: " + chunks);
		        LOG.debug("Last chunk: " + lastChunk);

		        for (int i = 0; i < chunks; i++){
		        	int offset = i * chunkSize;
					cmd = createReadCommand(HexUtil.parse(fID), offset, chunkSize);
					res = cardChannel.sendCommandAPDU(cmd);
				int err2 = res.sw();
				if (err2 != NO_ERROR){
							throw new ResponseCodeException(err2,
									APDUCommands.getSelectErrorMsg(err2) +
									"failed reading chunk: " + i);
						}
				// Reply data is appended in offset order, so after all reads the stream holds the
				// whole object.
				baos.write(res.data());
		        }
		        int offset = chunks * chunkSize;
		        // When length is an exact multiple of chunkSize no extra read is sent.
		        if (lastChunk > 0){
		        	cmd = createReadCommand(HexUtil.parse(fID), offset, lastChunk);
					res = cardChannel.sendCommandAPDU(cmd);
				int err3 = res.sw();
				if (err3 != NO_ERROR){
							throw new ResponseCodeException(err3,
									APDUCommands.getSelectErrorMsg(err3) +
									"failed reading last chunk");
						}
						baos.write(res.data());
				}
				LOG.debug("Read length: " + baos.toByteArray().length);
			}
			final ResultObject ro = new ResultObject();
			ro.setResultCode(NO_ERROR);
			ro.setResultData(baos.toByteArray());
			return ro;
		} catch (IOException e) {
			throw new ResponseCodeException("reading failed: " + e.getMessage());
		} catch (Throwable e){
			throw e;
		}
	}

    @Override
    protected ResultObject readCertificate(CardChannel channel,
    		OCFCertificateInfo info)
            throws ResponseCodeException, CardTerminalException,
            InvalidCardChannelException{
		// The file reference is hexified here and parsed back inside readASN1EF; its first two
		// bytes become P1 and P2 of every read.
		String fID = HexUtil.hexify(info.getFile().reference);
	    return readASN1EF(channel, fID, CHUNK_SIZE);
	}

	/**
	 * @param reference file ID
	 */
    public static CommandAPDU createSelectCommand(byte[] reference, int chunk){
    	// No separate SELECT is sent: the read command names the file in P1 and P2, so reading the
    	// first chunk at offset 0 stands in for selecting it.
    	return createReadCommand(reference, 0, chunk);
    }

    public static CommandAPDU createReadCommand(byte[] reference, int offset, int chunk){
    	// The offset is split into high and low byte, e.g. 720 becomes 02 and D0, and sent after
    	// 54 02 as command data; offsets must be below 65536 to fit.
    	String hexOffset = HexUtil.hexify(new byte[] { (byte) (offset / 256) }) +
    			(HexUtil.hexify(new byte[] { (byte) (offset % 256) }));
        // P1 and P2 come from the first two bytes of reference, which must therefore hold at least
        // two bytes; Le is the requested byte count.
        return new ISOCommandAPDU((byte) 0x00, (byte) 0xB1,
            reference[0], reference[1], HexUtil.parse("5402" + hexOffset), chunk);
    }

	/**
	 * Maps a signed byte to its unsigned value 0 to 255, e.g. (byte) 0x82 = -126 becomes 130.
	 */
	public static int abs(byte b) {
	    return (b >= 0) ? (int) b : b + 256;
	}
}
