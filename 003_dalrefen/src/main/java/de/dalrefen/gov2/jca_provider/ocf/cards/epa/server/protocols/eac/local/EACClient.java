/*
 * Runs the two local steps of an EAC exchange against an EPA card service reached through OCF.
 * executePACEPlus turns the caller's first-step input into PACE parameters, opens the PACE+ secure
 * context on the card, and keeps the terminal certificate and authenticated auxiliary data in
 * fields. executeTACA reads those fields to build the TA/CA input, so it depends on an earlier
 * PACE+ call on the same singleton. Both protocol methods are synchronized on that one instance,
 * look up the card service only once, and return any Throwable inside their result object instead
 * of throwing it.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols.eac.local;

import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.common.asn1.cvc.CertificateDescription;
import de.dalrefen.common.asn1.cvc.CertificateHolderAuthorizationTemplate;
import de.dalrefen.common.asn1.cvc.ECCVCertificate;
import de.dalrefen.gov2.jca_provider.ocf.CardTerminalManager;
import de.dalrefen.gov2.jca_provider.ocf.SecureCard;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.EPA;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.impl.PACE;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.impl.PaceInputParameters;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.impl.PacePlusOutputParameters;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.impl.PacePlusResult;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols.eac.EAC1OutputType;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols.eac.EAC1Result;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols.eac.EAC2InputType;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols.eac.EAC2OutputType;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols.eac.EAC2Result;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols.eac.EACAdditionalInputType;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols.eac.ExtendedClientEAC1InputType;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.ta.impl.TACAInputParameters;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.ta.impl.TACAOutputParameters;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.ta.impl.TACAResult;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import opencard.core.event.CardTerminalEvent;
import opencard.core.service.CardRequest;
import opencard.core.service.CardServiceException;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;

public class EACClient {

    /**
     * Lazily created by getInstance; every connector in this package shares it, and with it the
     * fields below.
     */
    private static EACClient instance = null;

    /**
     * Card service found by getEPAService; it is assigned only in createEPAService, so once it is
     * non-null it is reused for all later calls.
     */
    private EPA epaService = null;

    /**
     * Set by executePACEPlus and read by executeTACA, which appends it to the chain; it stays null
     * until a PACE+ call has parsed a certificate.
     */
    private ECCVCertificate terminalCertificate = null;
    /**
     * Authenticated auxiliary data from the PACE+ input, passed unchanged to TA/CA.
     */
    private byte[] auxiliaryData = null;

    private EACClient() {
    }

    /**
     * @return the EAC Client instance for local usage
     */
    public synchronized static EACClient getInstance() {
        if (instance == null) {
            instance = new EACClient();
        }
        return instance;
    }

    public synchronized EAC1Result executePACEPlus(
	    ExtendedClientEAC1InputType input) {
	if (input == null) {
	    return new EAC1Result(new IllegalArgumentException(
		    "null not permitted as input for executePACEPlus"));
	}
	try {
	    createEPAService();
	    // save the terminal certificate for later use
	    terminalCertificate = new ECCVCertificate(input.getCertificate());
	    auxiliaryData = input.getAuthenticatedAuxiliaryData();
	    // convert all parameters
	    PaceInputParameters pip = new PaceInputParameters();
	    // Type 2 selects the CAN key and any other number selects the PIN key, so 3 gives PIN; a
	    // null type leaves the choice null, which is how the local PACE+ connector sends it.
	    pip.setSecretChoice(input.getPasswordType() == null ? null
		    : input.getPasswordType().intValue() == 2 ? PACE.USE_CAN_KEY
			    : PACE.USE_PIN_KEY);
	    pip.setSecretValue(input.getPassword() != null ? input
		    .getPassword().toCharArray() : null);
	    // A CHAT that fails to parse or decode ends in the outer catch and comes back as an error
	    // result.
	    ASN1 chatASN1 = new ASN1(input.getRequiredCHAT());
	    CertificateHolderAuthorizationTemplate chat = new CertificateHolderAuthorizationTemplate();
	    chat.decode(chatASN1);
	    pip.setTemplate(chat);
	    // Only the first certificate description is used; a null or empty list or a bad encoding
	    // is swallowed here, so PACE+ still runs without a description.
	    try {
		pip.setCertificateDescription(new CertificateDescription(
			new ASN1(input.getCertificateDescription().get(0))
				.getValue()));
	    } catch (Throwable t) {
		// ignore
	    }

	    SecureCard.SecurityProtocolResult<?> spop = epaService
		    .allocateSecureContext(
			    SecureCard.SecurityProtocol.EAC2_PACEPLUS, pip);
	    // check return value
	    if (!PacePlusResult.class.isInstance(spop)) {
		return new EAC1Result(new InternalError(
			"incorrect return class of PACE+"));
	    }
	    // Data may be null, in which case only the CHAT and EF.CardAccess are filled; the
	    // protocol's Throwable is returned along with the output, so a result can carry both.
	    PacePlusOutputParameters ppop = (PacePlusOutputParameters) spop
		    .getData();
	    // now, map outputs
	    EAC1OutputType output = new EAC1OutputType();
	    output.setCertificateHolderAuthorizationTemplate(input
		    .getRequiredCHAT());
	    if (ppop != null) {
		output.setChallenge(ppop.getChallenge());
		output.setRetryCounter(ppop.getRetryCounter());
		List<String> carStringList = new ArrayList<String>();
		for (ASN1 car : ppop.getCertificationAuthorityReference()) {
		    // Each reference's value bytes become a String in the platform default charset.
		    carStringList.add(new String(car.getValue()));
		}
		output.setCertificationAuthorityReference(carStringList);
		output.setIdPicc(ppop.getCardEphemeralPublicKey());
	    }
	    if (epaService.getCardAccess() != null) {
		output.setEfCardAccess(epaService.getCardAccess().getEncoded());
	    }
	    return new EAC1Result(output, spop.getThrowable());
	} catch (Throwable t) {
	    return new EAC1Result(t);
	}
    }

    public synchronized EAC2Result executeTACA(EAC2InputType input) {
	if (input == null) {
	    return new EAC2Result(new IllegalArgumentException(
		    "null not permitted as input for exceuteTACA"));
	}
	try {
	    createEPAService();
	    // set parameters
	    TACAInputParameters tacaInput = new TACAInputParameters();
	    // Taken from the last PACE+ call, not from this input.
	    tacaInput.setAuxiliaryData(auxiliaryData);
	    tacaInput.setEphemeralKey(input.getEphemeralPublicKey());
	    tacaInput.setSignature(input.getSignature());
	    List<ECCVCertificate> certList = new ArrayList<ECCVCertificate>();
	    for (byte[] certBytes : input.getCertificate()) {
		certList.add(new ECCVCertificate(certBytes));
	    }
	    // enshure, the paceplus terminal certificate is the last one
	    // of the returned chain
	    if (certList.isEmpty()
		    || !certList.get(certList.size() - 1).equals(terminalCertificate)) {
		// Appended when the chain is empty or its last certificate is not equal to the stored one:
		// [A, B] becomes [A, B, T], while [A, T] is left as it is.
		certList.add(terminalCertificate);
	    }
	    tacaInput.setCertificateList(certList);
	    SecureCard.SecurityProtocolResult<?> spop = epaService
		    .allocateSecureContext(SecureCard.SecurityProtocol.EAC2_TACA,
			    tacaInput);
	    // check return value
	    if (!TACAResult.class.isInstance(spop)) {
		return new EAC2Result(new InternalError(
			"incorrect return class of TA/CA (epaService)"));
	    }
	    TACAOutputParameters tcop = (TACAOutputParameters) spop.getData();
	    // Without output data, the protocol's own Throwable is preferred, and a generic
	    // InternalError is used only when there is none.
	    if (tcop == null) {
		if (spop.getThrowable() != null) {
		    return new EAC2Result(spop.getThrowable());
		}
		return new EAC2Result(new InternalError(
			"unknown error while running TA/CA"));
	    }
	    // now, map output
	    EAC2OutputType output = new EAC2OutputType();
	    output.setAuthenticationToken(tcop.getAuthenticationToken());
	    output.setNonce(tcop.getNonce());
	    // EF.CardSecurity is read from the service after TA/CA, not from the protocol output.
	    output.setEfCardSecurity(epaService.getRawCardSecurity());
	    return new EAC2Result(output, spop.getThrowable());

	} catch (Throwable t) {
	    return new EAC2Result(t);
	}
    }

    public synchronized EAC2Result executeOptionalTACA(
	    EACAdditionalInputType input) {
	return null;
    }

    /**
     * creates the epa service
     * 
     * @throws CardTerminalException
     * @throws CardServiceException
     * @throws ClassNotFoundException
     */
    private void createEPAService() throws CardTerminalException,
	    CardServiceException, ClassNotFoundException {
	if (epaService == null) {
	    // A null lookup leaves the field null, so the next call tries again.
	    epaService = getEPAService();
	}
    }

    /**
     * Creates or returns the EPA service.
     * 
     * @return the created or available EPA service
     * @throws CardTerminalException
     * @throws CardServiceException
     * @throws ClassNotFoundException
     */
    public static EPA getEPAService() throws CardTerminalException,
	    CardServiceException, ClassNotFoundException {
	EPA result = null;
	Vector<?> cardServices = CardTerminalManager.getInstance(null, null,
		null).getConnectedCardServices();
	// An EPA service already connected through the terminal manager is used in preference to
	// opening a new one.
	for (Object cs : cardServices) {
	    if (EPA.class.isInstance(cs)) {
		return (EPA) cs;
	    }
	}
	Enumeration<?> terminalEnum = CardTerminalRegistry.getRegistry()
		.getCardTerminals();
	// Only the first registered terminal is tried; with no terminal, or no card in slot 0 of it,
	// null is returned.
	if (terminalEnum.hasMoreElements()) {
	    CardTerminal terminal = (CardTerminal) terminalEnum.nextElement();
	    if (terminal.isCardPresent(0)) {
		CardTerminalEvent ctEvent = new CardTerminalEvent(terminal,
			1, 0);
		CardRequest request = new CardRequest(1,
			terminal, null);
		final SmartCard sc = SmartCard.getSmartCard(ctEvent, request);
		// The second argument, false, asks OCF not to block while it finds the EPA service.
		result = (EPA) sc.getCardService(EPA.class, false);
	    }
	    return result;
	}
	return null;
    }
}
