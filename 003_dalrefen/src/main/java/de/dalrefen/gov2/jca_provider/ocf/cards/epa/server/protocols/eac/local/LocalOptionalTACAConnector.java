/*
 * Connects the additional-input TA/CA step to the shared EACClient: a null parameter is rejected
 * with IllegalArgumentException, and anything else goes to executeOptionalTACA, whose result is
 * returned unchanged.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols.eac.local;

import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols.ProtocolConnector;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols.eac.EAC2OutputType;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols.eac.EAC2Result;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols.eac.EACAdditionalInputType;

public class LocalOptionalTACAConnector
	implements
	ProtocolConnector<EAC2OutputType, EACAdditionalInputType, EAC2Result> {

    @Override
    public EAC2Result execute(EACAdditionalInputType parameter) {
	if (parameter == null) {
	    throw new IllegalArgumentException("null not permitted");
	}
	// The singleton keeps state from the earlier PACE+ step.
	EACClient client = EACClient.getInstance();
	return client.executeOptionalTACA(parameter);
    }

}
