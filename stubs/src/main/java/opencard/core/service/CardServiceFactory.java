/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.core.service;

import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;

/**
 * Knows a set of cards and the card service classes that work with them. The
 * {@link CardServiceRegistry} asks each factory for the type of an inserted card
 * ({@link #getCardType}); a factory that knows it names its service classes for that type
 * ({@link #getClasses}), and the first one that is of the requested kind is created and
 * initialised ({@link #newCardServiceInstance}).
 */
public abstract class CardServiceFactory {

	protected CardServiceFactory() {
	}

	/**
	 * @param cid the identification of the card.
	 * @param scheduler the scheduler of the card's slot, to talk to the card.
	 * @return the type of the card, or {@link CardType#UNSUPPORTED} or null if unknown here.
	 */
	protected abstract CardType getCardType(CardID cid, CardServiceScheduler scheduler)
			throws CardTerminalException;

	/**
	 * @return the card service classes (as {@link Class} objects) for the card type.
	 */
	@SuppressWarnings("rawtypes")
	protected abstract Enumeration getClasses(CardType type);

	/**
	 * Creates the service with its constructor without arguments and initialises it for the card.
	 */
	@SuppressWarnings("rawtypes")
	protected CardService newCardServiceInstance(Class clazz, CardType type,
			CardServiceScheduler scheduler, SmartCard card, boolean blocking)
			throws CardServiceException {
		CardService service;
		try {
			service = (CardService) clazz.getDeclaredConstructor().newInstance();
		} catch (InvocationTargetException e) {
			throw withCause(new CardServiceException("cannot create " + clazz.getName() + ": "
					+ e.getCause()), e.getCause());
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw withCause(new CardServiceException("cannot create " + clazz.getName() + ": " + e),
					e);
		}
		service.initialize(scheduler, card, blocking);
		return service;
	}

	/**
	 * @return a new service of the wanted kind for the card type, or null if this factory has none.
	 */
	@SuppressWarnings("rawtypes")
	CardService getCardServiceInstance(Class<?> wanted, CardType type,
			CardServiceScheduler scheduler, SmartCard card, boolean blocking)
			throws CardServiceException {
		Enumeration classes = getClasses(type);
		while (classes != null && classes.hasMoreElements()) {
			Object o = classes.nextElement();
			if (o instanceof Class && CardService.class.isAssignableFrom((Class) o)
					&& (wanted == null || wanted.isAssignableFrom((Class) o))) {
				return newCardServiceInstance((Class) o, type, scheduler, card, blocking);
			}
		}
		return null;
	}

	static CardServiceException withCause(CardServiceException e, Throwable cause) {
		e.initCause(cause);
		return e;
	}
}
