package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions;

import de.dalrefen.gov2.jca_provider.ocf.Parameter;

/**
 * Marker interface for the parameter of a function
 */
public interface FunctionParameter extends Parameter
{
}
