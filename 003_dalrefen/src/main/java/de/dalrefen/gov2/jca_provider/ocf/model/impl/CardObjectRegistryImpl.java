/*
 * Keeps one registry for the whole process that mirrors OpenCard Framework terminals and smart
 * cards as model Terminal and Card objects. Each object can be found by id, by name or by its
 * underlying OCF object. start registers every terminal the OCF registry knows. addCard,
 * removeCard and removeTerminal keep the typed maps, the OCF lookup maps and the owning
 * TerminalImpl in step. Listeners get events of type 0 when an object is announced and type 1 just
 * before it is removed; events are delivered while this registry's monitor is held. Mutating paths
 * take this first, then terminalMap, then cardMap or ocfMappingTerminalMap, always in that order.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.impl;

import de.dalrefen.common.ArrayUtil;
import de.dalrefen.common.CollectionUtil;
import de.dalrefen.common.EqualsUtil;
import de.dalrefen.common.Filter;
import de.dalrefen.common.FilterUtil;
import de.dalrefen.gov2.jca_provider.ocf.CardTerminalManager;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;
import de.dalrefen.gov2.jca_provider.ocf.model.CardEvent;
import de.dalrefen.gov2.jca_provider.ocf.model.CardListener;
import de.dalrefen.gov2.jca_provider.ocf.model.CardObject;
import de.dalrefen.gov2.jca_provider.ocf.model.CardObjectRegistry;
import de.dalrefen.gov2.jca_provider.ocf.model.Terminal;
import de.dalrefen.gov2.jca_provider.ocf.model.TerminalEvent;
import de.dalrefen.gov2.jca_provider.ocf.model.TerminalFU;
import de.dalrefen.gov2.jca_provider.ocf.model.TerminalListener;
import de.dalrefen.gov2.jca_provider.ocf.model.Type;
import de.dalrefen.gov2.jca_provider.ocf.model.TypedType;
import de.dalrefen.gov2.jca_provider.ocf.model.map.NamedIDTypedMapImpl;
import de.dalrefen.opencard.terminal.pcsc.JPCSCCardTerminal;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import opencard.core.event.CardTerminalEvent;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalRegistry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CardObjectRegistryImpl
	implements CardObjectRegistry {

	private static final Log LOG = LogFactory.getLog(CardObjectRegistryImpl.class);

	// Thread save increment
	private volatile int cardid = 0;

	/**
	 * Card and Terminal maps are built with the shared disposeMapLock and are typed by the
	 * card-type and driver-type enums, so lookups by id and by name both resolve here.
	 */
	private NamedIDTypedMap<Card> cardMap = null;
	private NamedIDTypedMap<Terminal> terminalMap = null;

	/**
	 * Reverse lookups from OCF objects to model objects, guarded by the locks above rather than by
	 * the map itself; getTerminal reads this map, so addTerminal's duplicate check depends on it.
	 */
	private Map<CardTerminal, Terminal> ocfMappingTerminalMap = null;
	private Map<SmartCard, Card> ocfMappingCardMap = null;

	/**
	 * The same lock object goes to both typed maps, to every TerminalImpl and to dispose in
	 * shutdown.
	 */
	private Object disposeMapLock = new Object();

	/**
	 * Plain lists; every read and write happens while holding this registry's monitor.
	 */
	private final List<CardListener> cardListeners;
	private final List<TerminalListener> terminalListeners;

	/**
	 * Class initialization creates the instance on the first getInstance call, and the JVM runs
	 * that initialization only once.
	 */
	private static class SINGLETON_HOLDER {

		private static final CardObjectRegistryImpl SINGLETON = new CardObjectRegistryImpl();
	}

	private CardObjectRegistryImpl() {
		this.cardMap = new NamedIDTypedMapImpl<Card>(disposeMapLock,
			"CardMap",
			1,
			TypedType.TypedTypeEnum.NATURAL.getUnknownType(),
			TypedType.TypedTypeEnum.NATURAL,
			Card.CardTypeEnum.TYPES,
			Card.class,
			Card[].class);
		this.terminalMap = new NamedIDTypedMapImpl<Terminal>(disposeMapLock,
			"TerminalMap",
			1,
			TypedType.TypedTypeEnum.BIT.getUnknownType(),
			TypedType.TypedTypeEnum.BIT,
			Terminal.TerminalDriverTypeEnum.TYPES,
			Terminal.class,
			Terminal[].class);
		this.ocfMappingTerminalMap = new LinkedHashMap<CardTerminal, Terminal>();
		this.ocfMappingCardMap = new LinkedHashMap<SmartCard, Card>();
		this.cardListeners = new ArrayList<CardListener>();
		this.terminalListeners = new ArrayList<TerminalListener>();
	}
	/**
	 * Shared across the registry and incremented only inside the synchronized addTerminal. Ids are
	 * never reused: the first terminal gets 0 and the next 1, even if the first was removed.
	 */
	private static volatile long terminalID = 0;

	/**
	 * Each terminal goes through addTerminal, so terminals that are already mapped are skipped.
	 */
	public void start(CardTerminalManager terminalManager) {
		Enumeration<CardTerminal> terminals = CardTerminalRegistry.getRegistry()
				.getCardTerminals();
		while (terminals.hasMoreElements()) {
			addTerminal(terminals.nextElement());
		}
	}

	public synchronized void addTerminal(CardTerminal terminal) {
		// A terminal already mapped is ignored, so start can run again without duplicating
		// entries (start and the first card event may come from different threads).
		if (getTerminal(terminal) != null) {
			return;
		}

		Type type = null;
		// Only JPCSCCardTerminal instances are typed PCSC20; every other driver falls through to
		// UNKNOWN.
		if (JPCSCCardTerminal.class.isInstance(terminal)) {
			type = Terminal.TerminalDriverTypeEnum.PCSC20.getType();
		}

		if (type == null) {
			type = Terminal.TerminalDriverTypeEnum.UNKNOWN.getType();
		}

		Terminal tmpTerminal = new TerminalImpl(disposeMapLock,
			terminal,
			terminalID++,
			type);

		// Both maps must be filled before the notification, because notifyTerminalListener finds
		// the terminal through ocfMappingTerminalMap and sends nothing if it is absent.
		terminalMap.put(tmpTerminal);

		ocfMappingTerminalMap.put(terminal, tmpTerminal);

		notifyTerminalListener(terminal);
	}

	/**
	 * The card is built by the card service from the event, attached to its terminal, registered
	 * in both card maps, and then its certificates are initialised. No event is sent here;
	 * notifyCardListener announces the card later by finding it through ocfMappingCardMap.
	 */
	public void addCard(CardTerminalManager manager, CardTerminalEvent ctEvent, SmartCard smartCard, GovCS cs) {
		synchronized (this) {
			synchronized (terminalMap) {
				synchronized (cardMap) {
					Card card = cs.createCard(ctEvent);
					// A null card leaves every map untouched and only logs at debug level.
					if (card != null) {
						((TerminalImpl) card.getTerminal()).addCard(card);
						cardMap.put(card);
						ocfMappingCardMap.put(smartCard, card);
						OCFCertificateInfo[] infos = card.getAllCertificates();
						for (int i = 0; i < infos.length; i++) {
							infos[i].init();
						}
					} else {
						if (LOG.isDebugEnabled()) {
							LOG.debug(cs + " has created no card: fix it - CardObjectRegistryImpl");
						}
					}
				}
			}
		}
	}

	/**
	 * Sends one shared constant event for cards that have no model object.
	 */
	public void notifyCardListenerUnknownCard() {
		notifyListeners(CardEventImpl.UNKNOWN_CARD_INSERTED);
	}

	/**
	 * Only SmartCards registered through addCard produce an event; any other SmartCard is ignored
	 * without notice.
	 */
	public void notifyCardListener(SmartCard smartCard) {
		synchronized (this) {
			synchronized (terminalMap) {
				synchronized (cardMap) {
					Card card = ocfMappingCardMap.get(smartCard);
					if (card != null) {
						notifyListeners(card,
							0);
					}
				}
			}
		}
	}
	public void notifyTerminalListenerUnknownTerminal() {
		notifyListeners(TerminalEventImpl.UNKNOWN_TERMINAL_CONNECTED);
	}

	/**
	 * Only CardTerminals already mapped by addTerminal produce an event; the lock order matches
	 * the other mutating paths.
	 */
	public void notifyTerminalListener(CardTerminal cardTerminal) {
		synchronized (this) {
			synchronized (terminalMap) {
				synchronized (ocfMappingTerminalMap) {
					Terminal terminal = ocfMappingTerminalMap.get(cardTerminal);
					if (terminal != null) {
						notifyListeners(terminal,
							0);
					}
				}
			}
		}
	}

	/**
	 * Finds the terminal from the event's OCF terminal, then the card by that terminal's id and
	 * the event's slot. An empty slot or an unknown terminal does nothing.
	 */
	public void removeCard(CardTerminalEvent ctEvent) {

		synchronized (this) {
			synchronized (terminalMap) {
				Terminal terminal = getTerminal(ctEvent.getCardTerminal());
				if (terminal != null) {
					synchronized (cardMap) {
						Card card = getCardByTerminalAndSlotID(terminal.getID(),
							ctEvent.getSlotID());
						if (card != null) {
							// Listeners are told before the card is detached, so during the
							// callback the card can still be found in the registry.
							notifyListeners(card, 1);
							((TerminalImpl) card.getTerminal()).removeCard(card);
							cardMap.remove(card);
							// The reverse mapping is keyed by the card's own SmartCard, not by
							// anything taken from the event.
							ocfMappingCardMap.remove(card.getSmartCard());
						}
					}
				}
			}
		}
	}

	/**
	 * Notifies listeners with type 1, then drops the terminal from both terminal maps; cards on it
	 * are not removed here.
	 */
	public void removeTerminal(CardTerminal cardTerminal) {
		synchronized (this) {
			synchronized (terminalMap) {
				Terminal terminal = getTerminal(cardTerminal);
				if (terminal != null) {
					notifyListeners(terminal,
						1);
					terminalMap.remove(terminal);
					ocfMappingTerminalMap.remove(cardTerminal);
				}
			}
		}
	}

	public void shutdown(CardTerminalManager terminalManager) {
		Card[] cards = cardMap.valueArray();

		for (int i = 0; i < cards.length; i++) {
			// nothing is done per card
		}

		Terminal[] terminals = terminalMap.valueArray();

		// Each dispose failure is logged and skipped, so one failing terminal does not stop the
		// rest. This loop runs outside the registry locks; the maps are cleared afterwards under
		// the usual lock order. Listeners stay registered.
		for (int i = 0; i < terminals.length; i++) {
			try {
				terminals[i].dispose(this.disposeMapLock);
			} catch (Exception ex) {
				LOG.debug("failed disposing map: " + ex.getMessage());
			}
		}

		synchronized (this) {
			synchronized (terminalMap) {
				synchronized (cardMap) {
					cardMap.clear();
					terminalMap.clear();

					ocfMappingTerminalMap.clear();
					ocfMappingCardMap.clear();
				}
			}
		}
	}

	public static CardObjectRegistry getInstance() {
		return SINGLETON_HOLDER.SINGLETON;
	}

	@Override
	public Card getCardByID(long id) {
		return cardMap.getByID(id);
	}

	@Override
	public Card getCardByName(String name) {
		return cardMap.getByName(name);
	}

	/**
	 * terminalID must belong to a registered terminal, because the lookup result is dereferenced.
	 * When a slot holds a SlotCardWrapper, the wrapped card is returned instead of the wrapper.
	 */
	public Card getCardByTerminalAndSlotID(long terminalID,
		int slotID) {
		Card card = getTerminalByID(terminalID).getCard(slotID);
		return (!SlotCardWrapper.class.isInstance(card)) ? card : card.getCard();
	}

	@Override
	public Card[] getCards() {
		// Returns a new array each call, so callers may change it freely.
		return cardMap.values().toArray(new Card[0]);
	}

	@Override
	public <T extends CardObject<?>> T[] getObjects(Filter<T> filter) {
		List<T> listObjects = getObjectList(filter);
		T[] array = ArrayUtil.<T>getEmptyArray(filter.getFilterClass());

		if (CollectionUtil.isNullOrEmpty(listObjects)) {
			return array;
		}

		return listObjects.toArray(array);
	}

	@Override
	public <T extends CardObject<?>> List<T> getObjectList(Filter<T> filter) {

		List<T> collection = new ArrayList<T>();

		if (filter == null) {
			return null;
		}

		if (EqualsUtil.equals(filter.getFilterClass(), Card.class)) {
			collection = new ArrayList<T>(CollectionUtil.cast(filter.getFilterClass(), cardMap.values()));
		} else if (EqualsUtil.equals(filter.getFilterClass(), Terminal.class)) {
			collection = new ArrayList<T>(CollectionUtil.cast(filter.getFilterClass(), terminalMap.values()));
		}

		return FilterUtil.filter(filter, collection);
	}

	@Override
	public Terminal getTerminalByID(long id) {
		return terminalMap.getByID(id);
	}

	@Override
	public Terminal getTerminalByName(String name) {
		return terminalMap.getByName(name);
	}

	@Override
	public Terminal[] getTerminals() {
		return terminalMap.values().toArray(new Terminal[0]);
	}

	@Override
	public Card getCard(SmartCard smartCard) {
		return ocfMappingCardMap.get(smartCard);
	}

	@Override
	public Terminal getTerminal(CardTerminal cardTerminal) {
		return ocfMappingTerminalMap.get(cardTerminal);
	}

	@Override
	public Card getCardByID(Long id) {
		return cardMap.getByID(id);
	}

	@Override
	public Card getCardByTerminalAndSlotID(Terminal terminal, int slotID) {
		return terminal.getCard(slotID);
	}

	@Override
	public Card getCardByTerminalIDAndSlotID(long terminalID, int slotID) {
		// Unlike getCardByTerminalAndSlotID(long, int), this returns the slot entry as it is, with
		// no SlotCardWrapper unwrapping.
		return getTerminalByID(terminalID).getCard(slotID);
	}

	@Override
	public Card getCardByTerminalIDAndSlotID(Long terminalID, int slotID) {
		return getTerminalByID(terminalID).getCard(slotID);
	}

	@Override
	public Card getCardByTerminalSlot(TerminalFU terminalFU) {
		return null;
	}

	@Override
	public Terminal getTerminalByID(Long id) {
		return terminalMap.getByID(id);
	}

	@Override
	public void addCardListener(CardListener listener) {
		synchronized (this) {
			if (cardListeners != null && !cardListeners.contains(listener)) {
				cardListeners.add(listener);
			}
		}
	}

	@Override
	public void removeCardListener(CardListener listener) {
		synchronized (this) {
			if (cardListeners != null && cardListeners.contains(listener)) {
				cardListeners.remove(listener);
			}
		}
	}

	@Override
	public void addTerminalListener(TerminalListener listener) {
		synchronized (this) {
			if (terminalListeners != null && !terminalListeners.contains(listener)) {
				terminalListeners.add(listener);
			}
		}
	}

	@Override
	public void removeTerminalListener(TerminalListener listener) {
		synchronized (this) {
			if (terminalListeners != null && terminalListeners.contains(listener)) {
				terminalListeners.remove(listener);
			}
		}
	}

	/**
	 * The type is passed through unchanged: 0 for an announcement, 1 before removal.
	 */
	private void notifyListeners(Card card, int type) {
		notifyListeners(new CardEventImpl(card, type));
	}

	/**
	 * Null entries are skipped. notifyListener catches each listener's exception, so one failing
	 * listener does not block the others.
	 */
	private void notifyListeners(CardEvent event) {
		if (event == null) {
			return;
		}

		synchronized (this) {
			if (cardListeners != null) {
				for (CardListener listener : cardListeners) {

					if (listener == null) {
						continue;
					}

					notifyListener(listener, event);
				}
			}
		}
	}

	/**
	 * Any Exception thrown by the listener is caught and logged only at debug level; it never
	 * reaches the caller.
	 */
	private static void notifyListener(CardListener listener, CardEvent event) {
		try {
			listener.processEvent(event);
		} catch (Exception ex) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("card listener failed to process event: " + ex.getMessage());
			}
		}
	}

	private void notifyListeners(Terminal terminal, int type) {
		notifyListeners(new TerminalEventImpl(terminal, type));
	}

	/**
	 * Same delivery rule as the card version: null entries are skipped and each listener's
	 * exception is caught inline.
	 */
	private void notifyListeners(TerminalEvent event) {
		if (event == null) {
			return;
		}

		synchronized (this) {
			if (terminalListeners != null) {
				for (TerminalListener listener : terminalListeners) {
					if (listener == null) {
						continue;
					}

					try {
						listener.processEvent(event);
					} catch (Exception ex) {
						if (LOG.isDebugEnabled()) {
							LOG.debug("terminal listener failed to process event: " + ex.getMessage());
						}
					}
				}
			}
		}
	}

	@Override
	public void createEventForPresentCards(CardListener listener) {
		synchronized (this) {
			if (cardMap == null || cardMap.isEmpty()) {
				return;
			}

			for (Card card : cardMap.values()) {
				notifyListener(listener, new CardEventImpl(card,
					0));

			}
		}

	}

	@Override
	public synchronized int createNewCardID() {
		return cardid++;
	}

	@Override
	public synchronized void removeAllCardListener() {
		if (cardListeners != null) {
			cardListeners.clear();
		}
	}

	@Override
	public synchronized void removeAllTerminalListener() {

		if (terminalListeners != null) {
			terminalListeners.clear();
		}
	}
}
