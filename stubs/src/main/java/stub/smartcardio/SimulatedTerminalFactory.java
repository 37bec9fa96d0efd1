/*
 * Stand-in for a smart-card reader with a card: the javax.smartcardio TerminalFactorySpi of the
 * simulated readers (type "Simulated", provider stub.smartcardio.SimulatedProvider, name "Simulated").
 *
 * Settings (system properties):
 *   simcard.file      card data file(s) of the reader(s), separated by commas; a
 *                     "classpath:" prefix reads a class path resource; "none" gives a reader without
 *                     a card. Default: classpath:/simcard/sample-card.properties (one reader).
 *                     Read once, when the readers are first listed.
 *   javax.smartcardio.TerminalFactory.DefaultType=Simulated   selects the simulator (JDK setting name).
 *   simcard.autoGetResponse=false   hands 61xx answers to the caller instead of fetching them.
 *
 * Registering the provider (one of):
 *   a) in code: stub.smartcardio.SimulatedProvider.install()  (idempotent, Security.addProvider);
 *   b) without code: -Djava.security.properties=<file> with the line
 *      security.provider.13=stub.smartcardio.SimulatedProvider
 *      (13 = the first free number after the JDK 17 list of 12; the list stops at the first gap).
 *
 * Getting the factory (agreed with the PC/SC layer de.dalrefen.jni.pcsc.PCSC):
 *   String type = System.getProperty("javax.smartcardio.TerminalFactory.DefaultType", "");
 *   TerminalFactory f = type.isEmpty() ? TerminalFactory.getDefault() : TerminalFactory.getInstance(type, null);
 * This works whenever the provider is registered before the call. TerminalFactory.getDefault()
 * alone gives the simulator only if the provider was registered before TerminalFactory's class
 * initialisation (the JDK reads the DefaultType property once, then); otherwise it falls back to
 * PC/SC or "None". Directly: TerminalFactory.getInstance("Simulated", null, SimulatedProvider.install()).
 *
 * Card events for tests: SimulatedCardTerminal.getTerminal() (or getTerminal(name)).removeCard() /
 * insertCard(); the card itself: SimulatedCardTerminal.getTerminal().getCard().
 */
package stub.smartcardio;

import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public class SimulatedTerminalFactory extends TerminalFactorySpi {

    public static final String TYPE = "Simulated";
    public static final String PROPERTY_FILE = "simcard.file";
    public static final String DEFAULT_FILE = "classpath:/simcard/sample-card.properties";

    public SimulatedTerminalFactory() {
    }

    /** Called by TerminalFactory.getInstance with non-null parameters, which are not used. */
    public SimulatedTerminalFactory(Object params) {
    }

    @Override
    protected CardTerminals engineTerminals() {
	return new SimulatedCardTerminals();
    }
}
