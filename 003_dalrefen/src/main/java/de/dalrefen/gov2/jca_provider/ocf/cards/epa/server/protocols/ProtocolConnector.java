package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols;

import de.dalrefen.gov2.jca_provider.ocf.Parameter;
import de.dalrefen.gov2.jca_provider.ocf.Result;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.Connector;

/**
 * Runs a security protocol (PACE+, TA/CA) for a remote party.
 */
public interface ProtocolConnector<R, S extends Parameter, T extends Result<R>> extends Connector<R, S, T> {
}
