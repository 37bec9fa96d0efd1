/*
 * Specializes the inherited Siemens v4.3 card handling for one card type: it supplies the
 * historical bytes and issuer constant used to recognize the card, and overrides the
 * key-initialization check, PIN retry counter query, hash algorithm list and decryption.
 * isKeyInitialized and getRetryCount both ask the inherited checkExecuteRetryCountKeyInitialized
 * first and skip all card access when it returns false. decrypt post-processes whatever the
 * inherited decrypt returns.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.siemens;

import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;

import java.security.AlgorithmParameters;
import java.util.ArrayList;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Siemensv43b extends Siemensv43 {
	
	protected static final Log LOG = LogFactory.getLog(Siemensv43b.class);
	
	/**
	 * Returned unchanged by getHistoricals.
	 */
	private static final byte [] HISTORICALS = HexString.parseHexString("c8 08");
	
	final static String EF_GDO_ISSUER_CONSTANT = "5a 0e d2 76 44 52 56"; //  DRV

	@Override
	protected Card.CardTypeEnum getCardTypeEnum() {
		return Card.CardTypeEnum.DR;
	}

	@Override
	protected String getIssuerConstant() {
		return EF_GDO_ISSUER_CONSTANT;
	}

	@Override
	protected byte[] getHistoricals() {
		return HISTORICALS;
	}
	
	@Override
	protected boolean isIssuerReadRequired() {
		return true;
	}
	
	@Override
	protected synchronized boolean isKeyInitialized(CardChannel _channel, OCFCertificateInfo _info) 
	throws RetryCounterExpiredException, ResponseCodeException, CardTerminalException, InvalidCardChannelException 
	{
		String s;
		boolean[] ku;
		
		// When the inherited check declines, the key counts as initialized and no APDU is sent.
		if  (!super.checkExecuteRetryCountKeyInitialized(_info)) {
			return true;
		}
		
		// This absolute-path select changes the card's current file; the read below depends on it,
		// and selectFile at the end restores a selection for _info.
		CommandAPDU cmd = APDUCommands.createSelectCommand(SELECT_P1_VIA_PATH_ABSOLUTE, SELECT_P2_NONE_REPLY, HexString.parseHexString("50157470"), GENERAL_LC_UNUSED);
		ResponseAPDU res = _channel.sendCommandAPDU(cmd);
		if (null == res) {
			throw new ResponseCodeException(resources.getString("no_response"));  // no answer
		}

		// Reads up to 127 bytes from offset 0 of the selected file; only buffer offsets 1 to 5 are
		// used below.
		cmd = APDUCommands.createReadBinaryCommand(0, 127);
		res = _channel.sendCommandAPDU(cmd);
		if (null == res) throw new ResponseCodeException(resources.getString("no_response"));

		// This 5-character default is never equal to "EX", so a certificate with none of the
		// checked key usage bits is reported as initialized.
		s = new String(res.getBuffer(), 1, 5);
		
		// the position of the status marker depends on the key usage bits of the certificate
		ku = _info.getX509Certificate().getKeyUsage();
		// X.509 key usage bits 0, 2 and 3 are digitalSignature, keyEncipherment and
		// dataEncipherment, which take the marker from bytes 1-2; nonRepudiation alone (bit 1)
		// takes it from bytes 3-4.
		if (ku[0] || ku[2] || ku[3]) {
			s = new String(res.getBuffer(), 1, 2);
		} else {
			if (ku[1]) {
				s = new String(res.getBuffer(), 3, 2);
			}		
		}
				
		selectFile(_channel, _info, true);
		
		// The key is reported as not initialized only when the chosen two bytes read "EX".
		return ! "EX".equals(s);
	}
	
	/**
	 * This card uses an ASN.1 header with signHash.
	 */
	@Override
	protected boolean usesASN1HeaderWithSignHash() { return true; }
	

	@Override
	public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {	
		List<String> names = new ArrayList<String>();
		// Keys whose usage is ENC get an empty list; all other keys get these six names in this
		// order.
		if (_info.getUsage() != OCFCertificateInfo.Usage.ENC) {
			names.add("SHA1");
			names.add("RIPEMD160");
			names.add("SHA224");
			names.add("SHA384");
			names.add("SHA512");
			names.add("SHA256");			
		}
		return names;
	}
	
	@Override
	protected int getRetryCount(CardChannel _channel, OCFCertificateInfo _info) 
	throws RetryCounterExpiredException, NotYetInitializedException, InvalidCardChannelException, CardTerminalException, ResponseCodeException
	{		
		final String pinName = getPinNameForInfo(_info);
		
		// Without a card query the result is -1, the same value returned for an unrecognized
		// status word.
		if  (!super.checkExecuteRetryCountKeyInitialized(_info)) {
			return -1;
		}
		
		CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(_info.getPinID());

		LOG.debug("RC CMD : " + HexString.hexify(cmd.getBuffer(), false));
		
		ResponseAPDU res = _channel.sendCommandAPDU(cmd);
		if (null == res) 
			throw new ResponseCodeException(resources.getString("no_response"));
		
		LOG.debug("RC RESULT : " + HexString.hexify(res.getBuffer(), false));
		String message = APDUCommands.getVerifyErrorMsg(res.sw());
		
		// Status words 63Cx carry a retry count rather than an error, so only the others have
		// their message logged.
		if ( ( res.sw() & 0xFFF0 ) != 0x63C0) {
			LOG.debug("RC RESULT : " + message);
		}
				
		int errorCode = res.sw(); 
		if (errorCode == 0x6985 ) throw new NotYetInitializedException(pinName, errorCode, message);
		if (errorCode == PASSWORD_COUNTER_EXPIRED ) throw new RetryCounterExpiredException(pinName, errorCode, message);
		
		// The low nibble of 63Cx is the number of tries left: 0x63C2 gives 2, while 0x63C0 means
		// no tries remain and is reported as expired.
		if (errorCode != NO_ERROR &&  ( errorCode & 0xfff0 ) == 0x63c0) {
			int retryCounter = errorCode - 0x63c0;
			if (retryCounter == 0) throw new RetryCounterExpiredException(pinName, errorCode, message);
			return retryCounter;
		}
		
		// Any other status, including success, yields -1.
		return -1;		
	}	
	
	
	@Override
	protected GovCS.ResultObject decrypt(CardChannel _channel, OCFCertificateInfo _info,
			byte[] _encryptedBytes, AlgorithmParameters algorithmParameters) throws InvalidCardChannelException,
			ResponseCodeException, CardTerminalException, ResponseCodeException,
			OperationCancelledException {
		// Removes PKCS#1 v1.5 block type 2 padding from the inherited result: a block starting 00
		// 02 is scanned from index 2 for the first zero byte, and the bytes after it become the
		// result, e.g. 00 02 5A 7C 00 11 22 stops at index 4 and returns 11 22.
		ResultObject ro = super.decrypt(_channel, _info, _encryptedBytes, algorithmParameters);
		byte[] b = (byte[])ro.getResultData();
		// Null results, results shorter than 3 bytes and results not starting 00 02 are returned
		// untouched.
		if (b == null || b.length < 3 || b[0] != 0 || b[1] != 2) {
			// Nothing to adjust
			return ro;
		} else {
			int i=2;
			for (int count = b.length; i < count; i++) {
				if (b[i] == 0) break;
			}
			// A type 2 block with no zero separator is rejected rather than returned with its
			// padding.
			if (i >= b.length) {
				throw new ResponseCodeException("invalid PKCS#1 padding: no separator found");
			}
			byte[] bb = new byte[b.length - i - 1];
			System.arraycopy(b,i+1,bb,0,bb.length);
			ro.setResultData(bb);
		}
		return ro;
	}

	@Override
	public String getDisplayName() {
		return "DRV Mitarbeiterkarte " + super.getDisplayName();
	}
	
	/**
	 * Multiple signatures are supported, staple signing is not, and no staple counter is reported.
	 */
	@Override
	public boolean isMultiSign() {
		return true;
	}
	
	@Override
	public boolean isStapleSign() {
		return false;
	}
	
	@Override
	public Integer getStapleSignCounter() {
		return null;
	}

}
