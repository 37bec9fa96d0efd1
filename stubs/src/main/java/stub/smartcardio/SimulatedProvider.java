/*
 * Stand-in for a smart-card reader with a card: the java.security.Provider "Simulated" that
 * offers the simulated reader as javax.smartcardio TerminalFactory type "Simulated". How to
 * register and select it: see SimulatedTerminalFactory.
 */
package stub.smartcardio;

import java.security.Provider;
import java.security.Security;

public class SimulatedProvider extends Provider {

    private static final long serialVersionUID = 1L;

    /** Provider name and TerminalFactory type. */
    public static final String NAME = "Simulated";

    public SimulatedProvider() {
	super(NAME, "1.0", "Simulated smart-card reader with a simulated card (stand-in)");
	put("TerminalFactory." + SimulatedTerminalFactory.TYPE, SimulatedTerminalFactory.class.getName());
    }

    /** Registers the provider (once) and returns the registered instance. */
    public static synchronized Provider install() {
	Provider p = Security.getProvider(NAME);
	if (p == null) {
	    p = new SimulatedProvider();
	    Security.addProvider(p);
	}
	return p;
    }
}
