/*
 * Starts the PACE+ step through the shared EACClient. A non-null first-step input is wrapped in
 * the extended input type and passed on, while null is rejected with IllegalArgumentException
 * instead of becoming an error result.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols.eac.local;

import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols.ProtocolConnector;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols.eac.EAC1InputType;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols.eac.EAC1OutputType;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols.eac.EAC1Result;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols.eac.ExtendedClientEAC1InputType;

public class LocalPacePlusConnector
	implements
	ProtocolConnector<EAC1OutputType, EAC1InputType, EAC1Result> {

    public static final String SYSPROP_EPA_SECRET_TYPE_PIN = "PIN";
    public static final String SYSPROP_EPA_SECRET_TYPE_CAN = "CAN";
    public static final String SYSPROP_EPA_SECRET_VALUE = "EPA_SECRET_VALUE";
    public static final String SYSPROP_EPA_SECRET_TYPE = "EPA_SECRET_TYPE";

    @Override
    public EAC1Result execute(EAC1InputType parameter) {
	if (parameter == null) {
	    throw new IllegalArgumentException("null not permitted");
	}
	// create additional extended input type
	ExtendedClientEAC1InputType extendedInput = new ExtendedClientEAC1InputType(
		parameter);
	// Both secret fields are cleared, so executePACEPlus sets neither a secret choice nor a secret
	// value in the PACE parameters.
	extendedInput.setPasswordType(null);
	extendedInput.setPassword(null);
	// now, run the PACE+ procedure
	EACClient client = EACClient.getInstance();
	// This call also stores the terminal certificate and auxiliary data that the TA/CA connector
	// later relies on.
	return client.executePACEPlus(extendedInput);
    }
}
