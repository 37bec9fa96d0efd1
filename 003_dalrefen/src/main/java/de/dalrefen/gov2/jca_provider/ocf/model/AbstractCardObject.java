/*
 * Base for model objects that belong to a smart card. It stores the IDs of the card, parent
 * application, terminal and slot, plus a card service and a settable CIF node. The card and parent
 * application are looked up through a card registry on first request and then cached. The terminal
 * is looked up once, in the constructor. Disposal clears every reference and resets every ID to
 * -1.
 */
package de.dalrefen.gov2.jca_provider.ocf.model;

import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectRegistryImpl;

import java.security.KeyStore;

import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminal;

public abstract class AbstractCardObject<T, S> extends AbstractNamedIDTypedObject<T> implements CardObject<S>{
	private long cardID = -1;
	private Card card = null;
	private Terminal terminal = null;
	private long parentApplicationID = -1;
	private long terminalID = -1;
	private int slotID = -1;
	private GovCS cs = null;
	private CardRegistry cardRegistry = null;
	private CardApplication parentApplication = null;
	private S cifNode = null;
	
	
	public AbstractCardObject(String name, long id, Type type, T innerObject, long cardID, long parentApplicationID, long terminalID, int slotID, GovCS cs, CardRegistry cardRegistry) {
		this(NO_LOCK, name, id, type, innerObject, cardID, parentApplicationID, terminalID, slotID, cs, cardRegistry);
	}
	
	
	public AbstractCardObject(Object disposeLock, String name, long id, Type type, T innerObject, long cardID, long parentApplicationID, long terminalID, int slotID, GovCS cs, CardRegistry cardRegistry) {
		super(disposeLock, name, id, type, innerObject);
		this.cardID = cardID;
		this.parentApplicationID = parentApplicationID;
		this.terminalID = terminalID;
		this.slotID = slotID;
		// The terminal always comes from the singleton registry, even when a different
		// cardRegistry is passed in.
		this.terminal = CardObjectRegistryImpl.getInstance().getTerminalByID(terminalID);
		this.cs = cs;
		this.cardRegistry = cardRegistry;
		
		// A null registry falls back to the singleton, so later card lookups always have a
		// registry to ask.
		if(this.cardRegistry == null) {
			this.cardRegistry = CardObjectRegistryImpl.getInstance();
		}
	}
	
	@Override
	protected boolean disposeInt() {
		synchronized(this) {
			this.card = null;
			this.terminal = null;
			this.cardID = -1;
			this.terminalID = -1;
			this.parentApplicationID = -1;
			this.slotID = -1;
			this.cs = null;
			this.cardRegistry = null;
			this.parentApplication = null;
		}
		return true;
	}
	
	
	@Override
	public final long getParentApplicationID() {
		return parentApplicationID;
	}


	@Override
	public final synchronized CardApplication getParentApplication() {
		if(parentApplication == null) {
			// getCard() fills the card field as a side effect, and the lookup below reads that
			// field.
			if(card == null) {
				getCard();
			}
			// An application whose own ID equals its parent ID is treated as its own parent, so
			// the card is not asked in that case.
			if(CardApplication.class.isInstance(this) && this.getID() == parentApplicationID) {
				parentApplication = (CardApplication)this;
			} else {
				parentApplication = card.getApplicationByID(parentApplicationID, 1);
			}
		}
		return parentApplication;
	}
	
	
	@Override
	public final synchronized Card getCard() {
		if(card == null) {
			// A null result is not cached, so the next call asks the registry again.
			card = cardRegistry.getCardByID(cardID);
		}
		return card;
	}

	
	@Override
	public final long getCardID() {
		return cardID;
	}
	
	
	@Override
	public final Terminal getTerminal() {
		return terminal;
	}
	
	@Override
	public final CardTerminal getCardTerminal() {
		return terminal.getCardTerminal();
	}
	
	
	@Override
	public final SmartCard getSmartCard() {
		// For a Card, the inner object is the SmartCard itself. Any other object asks its card,
		// which may trigger the registry lookup.
		return Card.class.isInstance(this) ? (SmartCard)super.getInnerObject() : getCard().getSmartCard();
	}

	
	@Override
	public final long getTerminalID() {
		return terminalID;
	}
	
	
	@Override
	public final int getSlotID() {
		return slotID;
	}

	
	public final GovCS getCardService() {
		return this.cs;
	}

	public String toString() {
		return toString("");
	}
	
	public String toString(String indent) {
		return super.toString(indent) 
				+ "\n" + indent + "parent application ID: " + parentApplicationID;
	}
	
	
	public KeyStore getKeyStore() {
		return this.getCard().getKeyStore();
	}
	

	@Override
	public final S getCifNode() {
		return cifNode;
	}


	@Override
	public final void setCifNode(S cifNode) {
		this.cifNode = cifNode;
	}
	
}
