package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.impl;

import de.dalrefen.gov2.jca_provider.ocf.Parameter;
import de.dalrefen.gov2.jca_provider.ocf.Result;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.Connector;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.Server;

/**
 * Base of the server functions: execute runs executeInt and turns anything it throws into a
 * result of the function's own type.
 */
public abstract class AbstractServerStep<R, S extends Parameter, T extends Result<R>> implements Server<R, S, T> {

	/** the next component the function hands its (secured) parameter to */
	protected Connector<R, S, T> connector = null;

	public AbstractServerStep() {
	}

	public AbstractServerStep(Connector<R, S, T> connector) {
		this.connector = connector;
	}

	@Override
	public Connector<R, S, T> getConnector() {
		return connector;
	}

	@Override
	public void setConnector(Connector<R, S, T> connector) {
		this.connector = connector;
	}

	@Override
	public T execute(S parameter) {
		try {
			return executeInt(parameter);
		} catch (Throwable t) {
			return createResult(t);
		}
	}

	public abstract T executeInt(S parameter) throws Throwable;

	public abstract T createResult(Throwable throwable);
}
