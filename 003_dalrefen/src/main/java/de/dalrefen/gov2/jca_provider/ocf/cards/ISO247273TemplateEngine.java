/*
 * Declares factories that turn a purpose, a phase, a typed template object and free-form params
 * into a list of command APDUs. There is one factory for each kind of card entity: application,
 * file, PIN, key, card and generic object. Implementations decide which APDUs each combination
 * yields, and an ISO247273CardService can then run such a list.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards;

import de.dalrefen.gov2.jca_provider.ocf.cards.iso24737.ApplicationPurpose;
import de.dalrefen.gov2.jca_provider.ocf.cards.iso24737.CardPurpose;
import de.dalrefen.gov2.jca_provider.ocf.cards.iso24737.FilePurpose;
import de.dalrefen.gov2.jca_provider.ocf.cards.iso24737.KeyPurpose;
import de.dalrefen.gov2.jca_provider.ocf.cards.iso24737.Phase;
import de.dalrefen.gov2.jca_provider.ocf.cards.iso24737.PinPurpose;
import de.dalrefen.gov2.jca_provider.ocf.cards.iso24737.Purpose;

import java.util.List;

import opencard.core.terminal.CommandAPDU;

public interface ISO247273TemplateEngine<
                                     C /* card */,
                                     A /* application */,
                                     F /* file */,
                                     P /* PIN */,
                                     K /* key */,
                                     O /* object */
>
{

    /**
     * Because params is typed Object, each implementation fixes and casts its own parameter type.
     * Only object templates take the general Purpose instead of a specific subtype.
     */
    List<CommandAPDU>       createApplicationTemplate(final ApplicationPurpose purpose, final Phase phase, final A templateObject, final Object params) ;
    List<CommandAPDU>       createFileTemplate(final FilePurpose purpose, final Phase phase, final F templateObject, final Object params) ;   
    List<CommandAPDU>       createPinTemplate(final PinPurpose purpose, final Phase phase, final P templateObject, final Object params) ;
    List<CommandAPDU>       createKeyTemplate(final KeyPurpose purpose, final Phase phase, final K templateObject, final Object params) ;     
    List<CommandAPDU>       createCardTemplate(final CardPurpose purpose, final Phase phase, final C templateObject, final Object params) ;     
    List<CommandAPDU>       createObjectTemplate(final Purpose purpose, final Phase phase, final O templateObject, final Object params) ;
    
    /**
     * Interface fields are implicitly public static final, so each of these four APDUs is one
     * shared instance for all implementations, created with a capacity of 0.
     */
    CommandAPDU VERIFY_PIN = new CommandAPDU(0);

    CommandAPDU VERIFY_PIN_TEMPLATE = new CommandAPDU(0);

    CommandAPDU SELECT = new CommandAPDU(0);

    CommandAPDU READ_FILE = new CommandAPDU(0);
    
}
