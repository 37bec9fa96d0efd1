package de.dalrefen.gov2.jca_provider.ocf.cards;

/**
 * Interface for listeners to be notified if a card service gets added or removed.
 *
 */
public interface GovCSListener {
	
	/**
	 * This method is called when a card service has been added.
	 * 
	 * @param _cardService the card service
	 */
	void cardServiceAdded(GovCS _cardService);
	
	/**
	 * This method is called when a card service has been removed.
	 * 
	 * @param _cardService the card service
	 */
	void cardServiceRemoved(GovCS _cardService);

}
