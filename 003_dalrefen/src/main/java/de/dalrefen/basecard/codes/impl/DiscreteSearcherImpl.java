/*
 * Bundles a context searcher, a command searcher and a response code searcher into one object.
 * They are set once in the constructor, null included, and the getters return them unchanged. The
 * mapper passes such a bundle to the response code manager as its search criteria.
 */
package de.dalrefen.basecard.codes.impl;

import de.dalrefen.basecard.codes.CommandSearcher;
import de.dalrefen.basecard.codes.ContextSearcher;
import de.dalrefen.basecard.codes.DiscreteSearcher;
import de.dalrefen.basecard.codes.ResponseCodeSearcher;

public class DiscreteSearcherImpl implements DiscreteSearcher {
	
	private ContextSearcher ctxSearcher = null;
	private CommandSearcher cmdSearcher = null;
	private ResponseCodeSearcher rcSearcher = null;
	
	public DiscreteSearcherImpl(ContextSearcher ctxSearcher, CommandSearcher cmdSearcher, ResponseCodeSearcher rcSearcher) {
		super();
		this.ctxSearcher = ctxSearcher;
		this.cmdSearcher = cmdSearcher;
		this.rcSearcher = rcSearcher;
	}

	@Override
	public CommandSearcher getCommandSearcher() {
		return cmdSearcher;
	}

	@Override
	public ContextSearcher getContextSearcher() {
		return ctxSearcher;
	}

	@Override
	public ResponseCodeSearcher getResponseCodeSearcher() {
		return rcSearcher;
	}

}
