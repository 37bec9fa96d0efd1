/*
 * Passes the TA/CA step to the shared EACClient and rejects null with IllegalArgumentException;
 * the client completes the chain with the certificate stored by the PACE+ connector's earlier
 * call.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols.eac.local;

import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols.ProtocolConnector;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols.eac.EAC2InputType;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols.eac.EAC2OutputType;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols.eac.EAC2Result;

public class LocalTACAConnector
	implements ProtocolConnector<EAC2OutputType, EAC2InputType, EAC2Result> {

    @Override
    public EAC2Result execute(EAC2InputType parameter) {
	if (parameter == null) {
	    throw new IllegalArgumentException("null not permitted");
	}
	// connect to EAC Client
	EACClient client = EACClient.getInstance();
	// Failures after this point come back inside the EAC2Result.
	return client.executeTACA(parameter);
    }

}
