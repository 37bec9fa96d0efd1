/*
 * Joins the card and terminal registries, adding filtered queries over card objects, creating
 * events for present cards given a listener, and new card IDs.
 */
package de.dalrefen.gov2.jca_provider.ocf.model;

import de.dalrefen.common.Filter;

import java.util.List;

public interface CardObjectRegistry extends CardRegistry, TerminalRegistry {

	public abstract <T extends CardObject<?>> T[] getObjects(Filter<T> filter);

	public abstract <T extends CardObject<?>> List<T> getObjectList(Filter<T> filter);

	public abstract void createEventForPresentCards(CardListener listener);

	public abstract int createNewCardID();

}
