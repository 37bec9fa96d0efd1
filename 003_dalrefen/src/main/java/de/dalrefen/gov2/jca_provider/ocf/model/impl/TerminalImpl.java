/*
 * Terminal model object backed by an OpenCard CardTerminal, from which it takes its name. It keeps
 * at most one card per slot id. That map is guarded by the instance monitor in every method that
 * reads or changes it.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.impl;

import java.util.Map;
import java.util.TreeMap;

import de.dalrefen.gov2.jca_provider.ocf.model.AbstractNamedIDTypedObject;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;
import de.dalrefen.gov2.jca_provider.ocf.model.Terminal;
import de.dalrefen.gov2.jca_provider.ocf.model.Type;

import opencard.core.terminal.CardTerminal;

/**
 * A {@link Terminal} over an OpenCard terminal, holding the cards of its slots.
 */
public class TerminalImpl extends AbstractNamedIDTypedObject<CardTerminal> implements Terminal
{
	/**
	 * Sorted by slot id; a slot with no card has no key, so getCard returns null for it.
	 */
	private final Map<Integer, Card> cards = new TreeMap<Integer, Card>();

	public TerminalImpl(Object disposeLock, CardTerminal cardTerminal, long id, Type type)
	{
		super(disposeLock, cardTerminal.getName(), id, type, cardTerminal);
	}

	@Override
	public CardTerminal getCardTerminal()
	{
		return getInnerObject();
	}

	@Override
	public synchronized Card getCard(int slotID)
	{
		return cards.get(Integer.valueOf(slotID));
	}

	public synchronized void addCard(Card card)
	{
		// A card already held for the same slot id is replaced without notice.
		cards.put(Integer.valueOf(card.getSlotID()), card);
	}

	public synchronized void removeCard(Card card)
	{
		// Identity check: the slot is cleared only if this exact card still holds it, so a late
		// remove cannot drop a newer card that took the slot over.
		if (cards.get(Integer.valueOf(card.getSlotID())) == card)
		{
			cards.remove(Integer.valueOf(card.getSlotID()));
		}
	}

	@Override
	protected boolean disposeInt()
	{
		// Cards are cleared under the instance monitor before the inherited disposal runs, and its
		// result is passed on.
		synchronized (this)
		{
			cards.clear();
		}
		return super.disposeInt();
	}
}
