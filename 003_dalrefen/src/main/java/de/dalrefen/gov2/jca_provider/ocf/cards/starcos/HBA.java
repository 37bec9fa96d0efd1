/*
 * Recognises one card type by matching its historical bytes against a fixed table, and remembers
 * which entry matched so getHistoricals can return it later. It also reads the retry counter for a
 * certificate's PIN. To do so it sends one command over the given channel and turns the returned
 * status word into a count, -1 or an exception.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.base.DefaultHBA;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HBA extends DefaultHBA {

	private static final Log log = LogFactory.getLog(HBA.class);

	private static final byte[][] HISTORICALS = new byte[][] {
		HexString.parseHexString("00 64 05 1e b2 07 31 b1 73 96 21 db 05 90 00")
	};

	/**
	 * Holds the index of the matched table entry and is set only by historicalsEquals. Until a
	 * match is found it is negative, so getHistoricals would throw ArrayIndexOutOfBoundsException.
	 */
	private int historicalsIndex = -5;

	@Override
	protected byte[] getHistoricals() {
		return HISTORICALS[historicalsIndex];
	}

	@Override
	protected boolean historicalsEquals(byte[] _historicals) {
		// Reset before searching so that a failed match never leaves an earlier index in place.
		historicalsIndex = -1;
		for(int i = 0; i < HISTORICALS.length; i++){
			byte[] historicals = HISTORICALS[i];
			if(historicals.length == _historicals.length){
				boolean diff = false;
				// The comparison stops at the first differing byte, and entries of another length
				// are skipped without comparing.
				for(int j = 0; j < _historicals.length && !diff; j++){
					diff |= (historicals[j] != _historicals[j]);
				}
				if(!diff){
					historicalsIndex = i;
					break;
				}
			}
		}
		// With no match the index stays -1 and the result is false.
		return historicalsIndex >= 0 && historicalsIndex < HISTORICALS.length;
	}

	@Override
	protected String getOSName() {
		return "StarCOS(v.3.0) (?) ";
	}

	@Override
	protected int getRetryCount(CardChannel _channel, OCFCertificateInfo _info)
			throws RetryCounterExpiredException, NotYetInitializedException,
			InvalidCardChannelException, CardTerminalException, ResponseCodeException {
		String pinName = getPinNameForInfo(_info);
		int errorCode;

		CommandAPDU cmd;
		ResponseAPDU res;
		String message;

		cmd = APDUCommands.createGetRetryCounterCommand(_info.getPinID());
		log.debug( "RC CMD : " + HexString.hexify(cmd.getBuffer(),false) );

		res = _channel.sendCommandAPDU(cmd);

		if (res == null) {
			throw new ResponseCodeException(resources.getString("no_response"));
		}
		log.debug( "RC RESULT : " + HexString.hexify(res.getBuffer(),false));

		message = APDUCommands.getVerifyErrorMsg(res.sw());
		// Status words of the form 63Cx carry a retry count rather than an error, so their message
		// is not logged.
		if ((res.sw() & 0xFFF0) != 0x63C0) {
			log.debug( "RC RESULT : " + message );
		}

		errorCode = res.sw();

		if (errorCode == 0x6985) { // (no PIN set)
			throw new NotYetInitializedException(pinName, errorCode, message);
		} else if (errorCode == PASSWORD_COUNTER_EXPIRED) { // (PIN is blocked)
			throw new RetryCounterExpiredException(
					pinName, errorCode, message);
		} else if (errorCode == NO_ERROR) {
			// Success and any unrecognised status both return -1, so callers cannot tell them
			// apart by the value.
			return -1;
		} else if ((errorCode & 0xFFF0) == 0x63C0) { // (remaining retries in the low nibble)

			// The low nibble is the number of remaining tries, so 0x63C3 gives 3. 0x63C0 gives 0
			// and is treated as blocked.
			int retryCounter = errorCode - 0x63C0;

			if (retryCounter == 0) {
				throw new RetryCounterExpiredException(
						pinName, errorCode, message);
			}

			return retryCounter;
		} else {
			return -1;
		}
	}

}
