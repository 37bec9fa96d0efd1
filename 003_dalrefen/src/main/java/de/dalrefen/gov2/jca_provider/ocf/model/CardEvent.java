/*
 * Reports a card insertion (type 0) or removal (type 1), together with the card concerned.
 */
package de.dalrefen.gov2.jca_provider.ocf.model;

public interface CardEvent {

    public static final int EVENT_TYPE_CARD_INSERTED = 0;
    public static final int EVENT_TYPE_CARD_REMOVED = 1;

    public Card getCard();

    public int getType();
}
