/*
 * Common view of any object on a card: its parent application, card, terminal and slot, plus a
 * typed CIF node S that can be read and replaced.
 */
package de.dalrefen.gov2.jca_provider.ocf.model;

import opencard.core.service.SmartCard;

public interface CardObject<S> extends BaseObject, Named, ID, Typed {

	public long getParentApplicationID();
	public CardApplication getParentApplication();
	public long getCardID();
	public long getTerminalID();
	public int getSlotID();
	public Card getCard();
	public SmartCard getSmartCard();
	public Terminal getTerminal();
	
	
	public S getCifNode();
	public void setCifNode(S cifNode);
	
}
