package de.dalrefen.gov2.jca_provider.ocf.cards;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;

/**
 * verwaltet einen CardChannel. Dabei wird die Transaktion mit gehandelt und
 * auch das Allozieren und das Freigeben des CardChannels.
 */
public class CardChannelManager {

	/**
	 * Holds at most one channel. The flags record whether this manager allocated the channel and
	 * started the transaction itself, so release undoes only its own work.
	 */
	private GovCS cs = null;
	private CardChannel cardChannel = null;
	private boolean localAllocated = false;
	private boolean localTransactionStarted = false;

	/** <code>null</code>, bis der CardChannel etabliert wurde. */
	public final CardChannel getCardChannel() {
		return cardChannel;
	}

	public synchronized CardChannel init(GovCS cs) {
		return init(cs, true, true);
	}

	/**
	 * The transaction begins before the channel is allocated. With a null cs, both steps do
	 * nothing and null is returned.
	 */
	public synchronized CardChannel init(GovCS cs, boolean transaction,
			boolean allocate) throws InvalidCardChannelException {
		this.cs = cs;
		if (transaction) {
			beginTransaction();
		}
		if (allocate) {
			allocate();
		}
		return cardChannel;
	}

	/**
	 * uebernimmt einen vorhandenen CardChannel oder alloziert einen neuen.
	 */
	public synchronized void allocate() throws InvalidCardChannelException {
		if (cs == null)
			return;
		// A channel cs already holds is reused and left to its owner. Only a freshly allocated one
		// is released later.
		cardChannel = cs.getCardChannel();
		if (cardChannel == null) {
			// The flag is set before allocating, so it is already on if the call succeeds. On
			// failure, destroyInt clears all state and rethrows.
			localAllocated = true;
			try {
				cs.allocateCardChannel();
				cardChannel = cs.getCardChannel();
			} catch (InvalidCardChannelException e) {
				if (localTransactionStarted) {
					try {
						endTransactionInt();
					} catch (Exception ex) {
						// noop
					}
				}
				// setze Member auf null
				destroyInt(e);
			}
		}
	}

	/**
	 * Clears all state. It rethrows only when e is non-null, so destroyInt(null) never throws.
	 */
	private void destroyInt(InvalidCardChannelException e)
			throws InvalidCardChannelException {
		localAllocated = false;
		localTransactionStarted = false;
		cardChannel = null;
		cs = null;

		// re-throw.
		if (e != null) {
			throw e;
		}
	}

	/**
	 * gibt die <code>GovCS</code> Instanz und den CardChannel frei.
	 * 
	 * @throws InvalidCardChannelException
	 */
	public synchronized void destroy() throws InvalidCardChannelException {
		release(true);
	}

	/**
	 * beinhaltet endTx und freigabe eines zuvor allokierten CardChannels.
	 * */
	public synchronized void release() throws InvalidCardChannelException {
		release(false);
	}

	private boolean resetChannelStateOnRelease = true;

	/**
	 * @see GovCS#releaseCardChannel(boolean)
	 */
	public synchronized boolean isResetChannelStateOnRelease() {
		return resetChannelStateOnRelease;
	}

	/**
	 * wird beim <code>release</code> an
	 * <code>GovCS#releaseCardChannel</code> gegeben.
	 * 
	 * @see GovCS#releaseCardChannel(boolean)
	 */
	public synchronized void setResetChannelStateOnRelease(
			boolean resetChannelStateOnRelease) {
		this.resetChannelStateOnRelease = resetChannelStateOnRelease;
	}

	/**
	 * beinhaltet endTx und freigabe eines zuvor allokierten CardChannels.
	 * 
	 * @param destroy wenn <code>true</code>, wird der Zustand des Managers
	 *            danach zurueckgesetzt.
	 * */
	public synchronized void release(boolean destroy)
			throws InvalidCardChannelException {
		try {
			if (cs == null)
				return;
			try {
				// A failure to end the transaction is swallowed so that the channel release below
				// still runs.
				endTransactionInt();
			} catch (Exception e) {
				// noop
			}
			// Only a channel this manager allocated is released.
			if (localAllocated && cardChannel != null) {
				try {
					cs.releaseCardChannel(this.resetChannelStateOnRelease);
				} catch (InvalidCardChannelException e) {
					destroyInt(e);
				}
			}
		} finally {
			// Runs even when the release throws, so destroy always leaves the manager empty.
			if (destroy) {
				destroyInt(null);
			}
		}
	}

	/**
	 * liefert das Ergebnis des letzten <code>beginTransaction</code> dieses
	 * Managers.
	 */
	public synchronized boolean isTransactionLocallyStarted() {
		return localTransactionStarted;
	}

	/**
	 * nimmt teil an einem laufenden Transaction Context oder öffnet einen.
	 */
	public synchronized void beginTransaction() {
		if (cs == null)
			return;
		beginTransactionInt();
	}

	private void beginTransactionInt() {
		localTransactionStarted = cs.beginTransaction();
	}

	/**
	 * schließt den laufenden Transaction Context oder trägt sich aus.
	 */
	public synchronized void endTransaction() {
		if (cs == null)
			return;
		endTransactionInt();
	}

	private void endTransactionInt() {
		// The flag tells GovCS whether this manager opened the transaction and must close it, or
		// only joined it.
		cs.endTransaction(localTransactionStarted);
	}

}
