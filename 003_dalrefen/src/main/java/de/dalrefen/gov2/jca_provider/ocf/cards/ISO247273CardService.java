/*
 * Extends the template engine with a way to run a generated list of command APDUs on a card and
 * return the results typed as the requested class.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards;

import java.util.List;

import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;

/**
 * The six type parameters pass unchanged to ISO247273TemplateEngine.
 */
public interface ISO247273CardService<
                                     C /* card */,
                                     A /* application */,
                                     F /* file */,
                                     P /* PIN */,
                                     K /* key */,
                                     O /* object */
>
        extends ISO247273TemplateEngine<C, A, F, P, K, O> {


    
    <T> List<T> executeTemplate(final List<CommandAPDU> template, final Class<T> resultClass) throws IllegalArgumentException, CardTerminalException, CardServiceException, Exception;
    
    
}
