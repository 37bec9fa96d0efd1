/*
 * Writes one debug log line for each callback from the card, terminal, key store and progress
 * session listener interfaces it implements, so a single instance can be registered with all of
 * those event sources at once. Every callback goes through log, which puts the tag given at
 * construction in front so lines from several instances can be told apart.
 */
package de.dalrefen.gov2.jca_provider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import de.dalrefen.gov2.jca_provider.ocf.ProgressSession;
import de.dalrefen.gov2.jca_provider.ocf.ProgressSessionListener;
import de.dalrefen.gov2.jca_provider.ocf.model.CardEvent;
import de.dalrefen.gov2.jca_provider.ocf.model.CardListener;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;

/**
 * Logs (at debug level) every event of the provider's listener kinds, each line starting with
 * the tag given.
 */
public class SingleDebugListener implements CardListener, CTListener, OCFKeyStoreListener, ProgressSessionListener, ReloadListener
{
	private static final Log LOG = LogFactory.getLog(SingleDebugListener.class);

	/**
	 * Prefix of every line, used as given, so a null tag prints as "null".
	 */
	private final String tag;

	public SingleDebugListener(String tag)
	{
		this.tag = tag;
	}

	/**
	 * Builds "tag: event detail", e.g. tag "KS" and aliasAdded("a1") give "KS: alias added a1";
	 * the level check skips the string concatenation when debug output is off.
	 */
	private void log(String event, Object detail)
	{
		if (LOG.isDebugEnabled())
		{
			LOG.debug(tag + ": " + event + " " + detail);
		}
	}

	@Override
	public void processEvent(CardEvent e)
	{
		// Any event type other than card inserted is logged as card removed.
		log(e.getType() == CardEvent.EVENT_TYPE_CARD_INSERTED ? "card inserted" : "card removed", e.getCard());
	}

	@Override
	public void cardInserted(CardTerminalEvent ctEvent)
	{
		// The detail is the terminal name and slot, e.g. "Reader 1, slot 0".
		log("card inserted in terminal", ctEvent.getCardTerminal().getName() + ", slot " + ctEvent.getSlotID());
	}

	@Override
	public void cardRemoved(CardTerminalEvent ctEvent)
	{
		log("card removed from terminal", ctEvent.getCardTerminal().getName() + ", slot " + ctEvent.getSlotID());
	}

	@Override
	public void aliasAdded(String alias)
	{
		log("alias added", alias);
	}

	@Override
	public void aliasRemoved(String alias)
	{
		log("alias removed", alias);
	}

	@Override
	public void progressSessionWillStart(ProgressSession session)
	{
		log("progress session will start", session);
	}

	@Override
	public void progressSessionStarted(ProgressSession session)
	{
		log("progress session started", session);
	}

	@Override
	public void progressSessionUpdate(ProgressSession session)
	{
		log("progress session update", session);
	}

	@Override
	public void progressSessionWillStop(ProgressSession session)
	{
		log("progress session will stop", session);
	}

	@Override
	public void progressSessionStopped(ProgressSession session)
	{
		log("progress session stopped", session);
	}

	@Override
	public void keyStoreCleanedUp()
	{
		// There is no detail, so the empty string leaves the line ending in a space.
		log("key store cleaned up", "");
	}
}
