/*
 * Finds a present Card by OpenCard SmartCard, by id, by name or by terminal and slot, and lists
 * them all. It also registers CardListeners.
 */
package de.dalrefen.gov2.jca_provider.ocf.model;

import opencard.core.service.SmartCard;

/**
 * The cards present, looked up by id, name, OpenCard smart card or terminal slot.
 */
public interface CardRegistry
{
	public Card getCard(SmartCard smartCard);

	public Card getCardByID(long id);

	public Card getCardByID(Long id);

	public Card getCardByName(String name);

	public Card getCardByTerminalAndSlotID(Terminal terminal, int slotID);

	public Card getCardByTerminalIDAndSlotID(long terminalID, int slotID);

	public Card getCardByTerminalIDAndSlotID(Long terminalID, int slotID);

	public Card getCardByTerminalSlot(TerminalFU terminalFU);

	public Card[] getCards();

	public void addCardListener(CardListener listener);

	public void removeCardListener(CardListener listener);

	public void removeAllCardListener();
}
