/*
 * Listens for card events through a lazily created singleton that registers itself with the card
 * object registry when it is constructed. When an event of type 0 carries a card whose service is
 * an EPA, and whose terminal is a PC/SC reader reporting the ESIGN PACE capability, it asks the
 * current controller whether to act. If the controller agrees, the service prepares the signature
 * terminal using PIN or CAN as the controller chooses. Any throwable from that preparation is
 * handed to the controller's failure handler. The controller field is shared across threads and
 * falls back to DEFAULT when set to null.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epa;

import de.dalrefen.basecard.terminal.pcsc.PaceCapabilities;
import de.dalrefen.basecard.terminal.pcsc.PaceConstants;
import de.dalrefen.basecard.terminal.pcsc.Pcsc20Features;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;
import de.dalrefen.gov2.jca_provider.ocf.model.CardEvent;
import de.dalrefen.gov2.jca_provider.ocf.model.CardListener;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectRegistryImpl;
import de.dalrefen.opencard.terminal.pcsc.PCSCCardTerminal;

import java.util.List;

import opencard.core.terminal.CardTerminal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * This singleton class observes card events and, for ePA cards in a PC/SC reader
 * with eSign PACE capability, asks the card service to prepare the signature terminal.
 * The application controls the behavior of this mechanism by providing a preparation 
 * Controller in form of an implementing class. 
 * 
 * An example implementation could look like this:
 *
 *	PASignatureManager.getManager().setPaPrepareSignatureController(new PAPrepareSignatureController() {
 *		public boolean preparePAForSigning() {
 *			return true;
 *		}
 *		public boolean usePINForPACE() {
 *			return false;		// if false use CAN, if true use PIN
 *		}
 *		public void handlePrepareSigningFailure(Throwable t){
 *			// handle problem here
 *		}
 *	});
 *
 */

public class PASignatureManager implements CardListener {

	private static final Log LOG = LogFactory.getLog(PASignatureManager.class);

	/**
	 * Callback contract the application implements; the boolean constants name the return values
	 * of the two query methods.
	 */
	public static interface PAPrepareSignatureController {
		
		public static final boolean PA_NEVER_PREPARE = false;
		public static final boolean PA_ALWAYS_PREPARE = true;
		public static final boolean PA_USE_PIN = true;
		public static final boolean PA_USE_CAN = false;

		public static final boolean DEFAULT_USE_PIN_FOR_PACE = true;
		
		public boolean preparePAForSigning();

		public boolean usePINForPACE();

		public void handlePrepareSigningFailure(Throwable t);

		/**
		 * Preset that prepares every eligible card, chooses the PIN, and only logs failures at
		 * debug level.
		 */
		public static final PAPrepareSignatureController PA_ALWAYS_PREPARE_FOR_SIGNING
			= new PAPrepareSignatureController() {
				public boolean preparePAForSigning() {
					return true;
				}
				public boolean usePINForPACE() {
					return true;
				}
				public void handlePrepareSigningFailure(Throwable t) {
					LOG.debug("failed prepare PA for signine: " + t.getMessage(), t);
				}
		};

		/**
		 * Preset that never prepares; its empty failure handler is never reached, because
		 * processEvent calls it only after a preparation attempt.
		 */
		public static final PAPrepareSignatureController PA_NEVER_PREPARE_FOR_SIGNING
			= new PAPrepareSignatureController() {
				public boolean preparePAForSigning() {
					return false;
				}
				public boolean usePINForPACE() {
					return true;
				}
				public void handlePrepareSigningFailure(Throwable t) {
				}
		};

		/**
		 * DEFAULT is the same instance as PA_ALWAYS_PREPARE_FOR_SIGNING, so an unconfigured
		 * manager prepares eligible cards with the PIN.
		 */
		public static final PAPrepareSignatureController DEFAULT
			= PA_ALWAYS_PREPARE_FOR_SIGNING;

	}

	/**
	 * Volatile so that a controller set from one thread is seen by processEvent on another without
	 * locking; it is never null, because the setter replaces null with DEFAULT.
	 */
	private volatile PAPrepareSignatureController paPrepareSignatureController = PAPrepareSignatureController.DEFAULT;

	public PAPrepareSignatureController getPaPrepareSignatureController() {
		return paPrepareSignatureController;
	}

	public synchronized void setPaPrepareSignatureController(
			PAPrepareSignatureController paPrepareSignatureController) {
		// Passing null restores DEFAULT, so processEvent can call the controller without a null
		// check.
		this.paPrepareSignatureController = (paPrepareSignatureController == null ?
				PAPrepareSignatureController.DEFAULT 
				: paPrepareSignatureController);
	}

	private static PASignatureManager singletonInstance = null;


	private PASignatureManager() {
		// Registration happens here, so the listener is added exactly once, when getManager first
		// creates the instance.
		CardObjectRegistryImpl.getInstance().addCardListener(this);
	}

	/**
	 * Synchronized so that concurrent first calls create and register only one instance.
	 */
	public static synchronized PASignatureManager getManager() {
		if (singletonInstance == null) {
			singletonInstance = new PASignatureManager();
		}
		return singletonInstance;
	}

	public void processEvent(CardEvent event) {
		// Only events of type 0 are acted on; every other type is ignored.
		if (0 == event.getType()) {
			Card card = event.getCard();
			if(card != null) {
				GovCS govCS = event.getCard().getCardService();
				if (govCS instanceof EPA) {
					if (getESignReader(card.getTerminal().getCardTerminal()) != null) {
						// The field is read once so that the decision, the PIN or CAN choice and
						// the failure handler all come from the same controller, even if another
						// thread replaces it meanwhile.
						PAPrepareSignatureController controller = this.paPrepareSignatureController;
						if (controller.preparePAForSigning()) {
							// Catching Throwable keeps preparation failures from leaving
							// processEvent; the controller decides how to react.
							try {
								EPA pa = (EPA) event.getCard().getCardService();
								pa.prepareSignatureTerminal(controller.usePINForPACE());
							} catch (Throwable t) {
								controller.handlePrepareSigningFailure(t);
							}
						}
					}
				}
			}
		}
	}

	private PCSCCardTerminal getESignReader(CardTerminal terminal) {
		return getReader(terminal, PaceConstants.PaceCapabilityEnum.ESIGN);
	}

	/**
	 * Returns the terminal cast to PCSCCardTerminal only when it is one, supports feature 32,
	 * reports non-null PACE capabilities, and has a non-empty capability list containing the
	 * requested capability. Otherwise it returns null, for example when the capability list is
	 * empty.
	 */
	private PCSCCardTerminal getReader(CardTerminal terminal, PaceConstants.PaceCapabilityEnum capability) {
		PCSCCardTerminal pcscCT = null;

		Pcsc20Features features = null;

		if (!PCSCCardTerminal.class.isInstance(terminal))	{
			return null;
		}

		pcscCT = (PCSCCardTerminal)terminal;
		features = pcscCT.getPcsc20Features();
		// A terminal without feature 32 is rejected before its PACE capabilities are queried.
		if (! features.isFeatureSupported(32))	{
			return null;
		}
		PaceCapabilities pc = features.getPaceCapabilities();		
		if (pc == null) {
			return null;
		}

		List<PaceConstants.PaceCapabilityEnum> pcList = pc.getCapabilitiesList();
		if (pcList == null || pcList.size() == 0) {
			return null;
		}

		if (pcList.contains(capability)) {
			return pcscCT;
		}

		return null;
	}


}
