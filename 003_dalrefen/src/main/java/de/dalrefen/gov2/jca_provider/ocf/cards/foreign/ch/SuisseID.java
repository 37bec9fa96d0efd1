/*
 * Base for SuisseID card models that adjusts GovCS card handling through three constructor flags
 * and the provider's server-environment setting. When the server environment is active and
 * multiSign is null or true, key-initialized checks report true and retry-count queries return -1
 * without contacting the card. Otherwise they fall through to GovCS, or to the APDU exchange done
 * here. A null ASN.1-header flag means the GovCS default is used. Two helpers probe for a file or
 * an application by sending a select command and checking for a success status.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.foreign.ch;

import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.OCFProvider;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.PinDeactivatedException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.model.CardPin;

import java.util.Arrays;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class SuisseID extends GovCS {

	private static final Log log = LogFactory.getLog(SuisseID.class);
	
	/**
	 * Read once in the constructor, so later changes to the setting do not affect an existing
	 * instance.
	 */
	private boolean serverEnvironment;
	private Boolean multiSign = null;
	private Boolean asn1HeaderWithAuthentify = false;
	private Boolean asn1HeaderWithSignHash = true;

	public SuisseID(Boolean multiSign, Boolean asn1HeaderWithSignHash,
			Boolean asn1HeaderWithAuthentify) {
		
		this.serverEnvironment = OCFProvider.Settings.getInstance().isServerEnvironmentActive();
		this.multiSign = multiSign;
		this.asn1HeaderWithSignHash = asn1HeaderWithSignHash;
		this.asn1HeaderWithAuthentify = asn1HeaderWithAuthentify;
	}	
	
	@Override
	public final boolean isMultiSign() {
		// Null means the mode follows the server environment; true or false overrides it.
		if (multiSign == null) {
			return serverEnvironment;
		}
		return multiSign;
	}

	@Override
	public OCFCertificateInfo[] getAllCertificates() {
		try {
			return super.getAllCertificates();
		} finally {
			allocateCardChannel();
			CardChannel channel = getCardChannel();
			getChannelState(channel).setInfo(null);
			releaseCardChannel();
		}
	}

	@Override
	public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
		// Subclasses may narrow this list, as the Swisscom model does to SHA1.
		return Arrays.asList("SHA1", "RIPEMD160", "SHA384", "SHA512", "SHA256");
	}

	public boolean existsFile(CardChannel channel, String fileID) {
		boolean result = false;
		try {

			// fileID is appended as hex to a fixed prefix. Any exception, whether from parsing or
			// from the terminal, leaves the result false.
			CommandAPDU c = new CommandAPDU(
					HexUtil.parse("00a4080c0650154304" + fileID));
			ResponseAPDU r = channel.sendCommandAPDU(c);
			result = r.sw() == NO_ERROR;
		} catch (Exception e) {
			// do nothing
		}
		return result;
	}

	public boolean existsApplication(CardChannel channel, String p1, String aid) {
		boolean result = false;
		try {

			CommandAPDU c = new CommandAPDU(
					HexUtil.parse("00a4" + p1 + "0c" + HexUtil.hexify(aid.length() / 2) + aid));
			ResponseAPDU r = channel.sendCommandAPDU(c);
			result = r.sw() == NO_ERROR;
		} catch (Exception e) {
			// do nothing
		}
		return result;
	}

	@Override
	protected final boolean isIssuerReadRequired() {
		return true;
	}

	@Override
	public synchronized boolean isKeyInitialized(OCFCertificateInfo _info)
			throws ResponseCodeException, CardTerminalException {
		// The same guard appears in every retry and key-initialized override. The card is skipped
		// only when the server environment is on and multiSign is null or true.
		if (serverEnvironment && ( multiSign == null || multiSign)) {
			
			return true;
			
		}
		return super.isKeyInitialized(_info);
	}

	@Override
	public synchronized int getRetryCount(CardPin _pin)
			throws NotYetInitializedException, RetryCounterExpiredException,
			PinDeactivatedException {
		if (serverEnvironment && ( multiSign == null || multiSign)) {
			
			return -1;
			
		}
		return super.getRetryCount(_pin);
	}

	@Override
	public synchronized int getRetryCount(OCFCertificateInfo _info)
			throws NotYetInitializedException, RetryCounterExpiredException,
			PinDeactivatedException {
		
		if (serverEnvironment && ( multiSign == null || multiSign)) {
			
			return -1;
			
		}
		return super.getRetryCount(_info);
	}

	@Override
	protected int getRetryCount(CardChannel _channel, CardPin pin)
			throws RetryCounterExpiredException, NotYetInitializedException,
			InvalidCardChannelException, CardTerminalException,
			ResponseCodeException, PinDeactivatedException {
		if (serverEnvironment && ( multiSign == null || multiSign)) {
			
			return -1;
			
		}
		// Uses the pin's first certificate info. It returns -1 when the pin is null or has no
		// infos.
		return pin != null && pin.getInfos() != null && pin.getInfos().length >= 1 ? 
				getRetryCount(_channel, pin.getInfos()[0]) : -1;
	}

	@Override
	protected int getRetryCount(CardChannel _channel, OCFCertificateInfo _info)
			throws RetryCounterExpiredException, NotYetInitializedException,
			InvalidCardChannelException, CardTerminalException,
			ResponseCodeException {
		if (serverEnvironment && ( multiSign == null || multiSign)) {
			
			return -1;
			
		}
		int retry = 0;
		String pinName = getPinNameForInfo(_info);

		CommandAPDU cmd = APDUCommands.createGetRetryCounterCommand(_info
				.getPinID());
		log.debug("RC CMD : " + HexString.hexify(cmd.getBuffer(), false));
		ResponseAPDU res = _channel.sendCommandAPDU(cmd);

		if (res == null) {
			throw new ResponseCodeException(resources.getString("no_response"));
		}

		log.debug("RC RESULT : " + HexString.hexify(res.getBuffer(), false));

		String message = APDUCommands.getVerifyErrorMsg(res.sw());
		// Only non-counter statuses are logged with their message text.
		if ((res.sw() & 0xfff0) != 0x63c0) {
			log.debug("RC RESULT : " + message);
		}

		int errorCode = res.sw();
		// 0x6985 maps to NotYetInitializedException, before any counter decoding.
		if (errorCode == 0x6985) {
			throw new NotYetInitializedException(pinName, errorCode, message);
		} 
		if (errorCode == PASSWORD_COUNTER_EXPIRED) {
			throw new RetryCounterExpiredException(pinName, errorCode, message);
		}
		if (errorCode == NO_ERROR) {
			retry = -1;
		} else if ((errorCode & 0xfff0) == 0x63c0) {
			retry = errorCode - 0x63c0;
			if (retry == 0) {
				throw new RetryCounterExpiredException(pinName, errorCode,
						message);
			}
		} else {
			// Any other status is reported as -1, the same value as success.
			return -1;
		}
		return retry;
	}
	
	@Override
	protected synchronized boolean isKeyInitialized(
			CardChannel _channel, OCFCertificateInfo _info) throws RetryCounterExpiredException, 
			ResponseCodeException, CardTerminalException, InvalidCardChannelException {
		if (serverEnvironment && ( multiSign == null || multiSign)) {
			return true;
		}
		return super.isKeyInitialized(_channel, _info);
	}

	@Override
	protected final boolean usesASN1HeaderWithAuthentify() {
		
		// Null defers to GovCS; a set value overrides it. The final modifier keeps subclasses on
		// the constructor flags.
		if (asn1HeaderWithAuthentify == null) {
			return super.usesASN1HeaderWithAuthentify();
		}
		return asn1HeaderWithAuthentify;
	}

	@Override
	protected final boolean usesASN1HeaderWithSignHash() {
		if (asn1HeaderWithSignHash == null) {
			return super.usesASN1HeaderWithSignHash();
		}
		return asn1HeaderWithSignHash;
	}
	
	@Override
	protected final String getOSName() {
		// A fixed operating-system name is reported for every SuisseID model.
		return "CardOS 4.3b";
	}

}
