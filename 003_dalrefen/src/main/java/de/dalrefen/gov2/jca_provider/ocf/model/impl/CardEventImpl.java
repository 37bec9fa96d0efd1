package de.dalrefen.gov2.jca_provider.ocf.model.impl;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;
import de.dalrefen.gov2.jca_provider.ocf.model.CardEvent;

/**
 * This class implements the interface
 * <code>de.dalrefen.gov2.jca_provider.ocf.model.CardEvent</code> to
 * transport data about an OCF card event, that is if a card is inserted into or
 * removed from a slot.
 */
public class CardEventImpl implements CardEvent {
    /**
     * An instance of the class
     * <code>de.dalrefen.gov2.jca_provider.ocf.model.impl.CardEventImpl</code> to
     * transport data about an OCF card event, that is if an unknown card is
     * inserted in to a slot.
     */
    public static final CardEvent UNKNOWN_CARD_INSERTED = new CardEventImpl();

    /**
     * Both constructors overwrite this, so -1 is never returned.
     */
    private int type = -1;
    private Card card = null;

    /**
     * Used only for UNKNOWN_CARD_INSERTED. Its card stays null and its type is 0, so it is the
     * only event whose getCard returns null.
     */
    private CardEventImpl() {
        super();
        this.type = 0;
    }

    /**
     * Constructor of <code>CardEventImpl</code> objects.
     *
     * @param card The card associated with the event.
     * @param type The type of the event, 0 or 1.
     */
    public CardEventImpl(Card card, int type) {
        super();

        // Checks run in this order: null card, then disposed card, then type. The first failure
        // decides the message.
        if (card == null) {
            throw new IllegalArgumentException("card expected but null");
        }

        if (card.isDisposed()) {
            throw new IllegalArgumentException("card already disposed");
        }

        // Only 0 and 1 are accepted. Any other value, negative ones included, is rejected.
        if ((type != 0) && (type != 1)) {
            throw new IllegalArgumentException(
				"illegal type, valid constants defined by interface CardEvent");
        }

        this.card = card;
        this.type = type;
    }

    /* 
     * @see de.dalrefen.gov2.jca_provider.ocf.model.CardEvent#getCard()
     */
    @Override
    public Card getCard() {
        return this.card;
    }

    /* 
     * @see de.dalrefen.gov2.jca_provider.ocf.model.CardEvent#getType()
     */
    @Override
    public int getType() {
        return this.type;
    }
}
