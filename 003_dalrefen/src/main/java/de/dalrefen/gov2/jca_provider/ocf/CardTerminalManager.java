package de.dalrefen.gov2.jca_provider.ocf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import de.dalrefen.gov2.jca_provider.OCFProvider;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCHVDialogProvider;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCSListener;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectRegistryImpl;
import de.dalrefen.opencard.terminal.SubCardTerminalFactory;
import de.dalrefen.opencard.terminal.bcs.OCFBCSTerminalFactory;
import de.dalrefen.opencard.terminal.pcsc.JPCSCCardTerminal;
import de.dalrefen.opencard.terminal.pcsc.JPCSCCardTerminalFactory;
import de.dalrefen.opencard.terminal.pcsc.PCSCCardTerminal;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;

/**
 * Starts and stops OpenCard and keeps the card services of the cards inserted.
 * <p>
 * OpenCard is started with the terminal factories and card service factories named by the
 * properties <code>OpenCard.terminals</code> and <code>OpenCard.services</code>, taken from the
 * properties given, else from the system properties; without terminal factories named, the
 * terminals are those of the user configuration (PC/SC readers through
 * {@link JPCSCCardTerminalFactory}, CT-API terminals through {@link OCFBCSTerminalFactory}); without
 * card service factories named, the one of the provider settings
 * ({@link OCFProvider.Settings#getCardServiceFactory()}).
 * Each card inserted gets its {@link GovCS} card service, which is entered in the card object
 * registry and handed to the {@link GovCSListener}s.
 */
public final class CardTerminalManager implements CTListener
{
	private static final Log LOG = LogFactory.getLog(CardTerminalManager.class);

	public static final String PROPERTY_TERMINALS = SmartCard.TERMINALS_PROPERTY;

	public static final String PROPERTY_SERVICES = SmartCard.SERVICES_PROPERTY;

	/** Milliseconds to wait for the card of a terminal when a transaction begins. */
	private static final long TRANSACTION_TIMEOUT = 10000;

	private static CardTerminalManager instance = null;

	private final ProgressSessionListener progressSessionListener;

	private final CertificateLoader certLoader;

	private final Map<String, GovCS> connectedCardServices = new LinkedHashMap<String, GovCS>();

	private final List<GovCSListener> govCSListeners = new ArrayList<GovCSListener>();

	private final List<CTListener> listeners = new ArrayList<CTListener>();

	private final List<SubCardTerminalFactory> configuredFactories = new ArrayList<SubCardTerminalFactory>();

	private Object parentWindow = null;

	private boolean available = false;

	private CardTerminalManager(ProgressSessionListener progressSessionListener, CertificateLoader certLoader)
	{
		this.progressSessionListener = progressSessionListener;
		this.certLoader = certLoader;
	}

	/**
	 * @return the running manager; the first call (and the first after
	 *         {@link #stopSmartCardServices()}) starts OpenCard with the properties, listener and
	 *         loader given, later calls ignore them
	 */
	public static synchronized CardTerminalManager getInstance(Properties properties,
			ProgressSessionListener progressSessionListener, CertificateLoader certLoader)
	{
		if (instance == null)
		{
			instance = new CardTerminalManager(progressSessionListener, certLoader);
			instance.start(properties);
		}
		return instance;
	}

	private void start(Properties properties)
	{
		final String terminals = getSetting(properties, PROPERTY_TERMINALS, "");
		final String services = getSetting(properties, PROPERTY_SERVICES, OCFProvider.Settings.getInstance().getCardServiceFactory());
		System.setProperty(PROPERTY_TERMINALS, terminals);
		System.setProperty(PROPERTY_SERVICES, services);
		try
		{
			SmartCard.start();
			if (terminals.trim().length() == 0)
			{
				// no terminal factories named: the terminals of the user configuration, PC/SC readers and CT-API terminals
				configuredFactories.add(new JPCSCCardTerminalFactory());
				configuredFactories.add(new OCFBCSTerminalFactory());
				for (SubCardTerminalFactory factory : configuredFactories)
				{
					factory.open();
					factory.createCardTerminals(CardTerminalRegistry.getRegistry(), null, null, false);
				}
			}
			available = true;
		}
		catch (Exception ex)
		{
			LOG.error("OpenCard start failed: " + ex.getMessage(), ex);
			available = false;
			return;
		}
		((CardObjectRegistryImpl) CardObjectRegistryImpl.getInstance()).start(this);
		EventGenerator.getGenerator().addCTListener(this);
	}

	private static String getSetting(Properties properties, String key, String defaultValue)
	{
		String value = properties != null ? properties.getProperty(key) : null;
		if (value == null || value.trim().length() == 0)
		{
			value = System.getProperty(key);
		}
		if (value == null || value.trim().length() == 0)
		{
			value = defaultValue;
		}
		return value;
	}

	/**
	 * @return whether OpenCard runs
	 */
	public synchronized boolean isAvailable()
	{
		return available;
	}

	/**
	 * @return the card services of the cards present
	 */
	public synchronized Vector<GovCS> getConnectedCardServices()
	{
		return new Vector<GovCS>(connectedCardServices.values());
	}

	public synchronized void setParentWindow(Object parentWindow)
	{
		this.parentWindow = parentWindow;
		for (GovCS cs : connectedCardServices.values())
		{
			cs.setParentWindow(parentWindow);
		}
	}

	public void addGovCSListener(GovCSListener listener)
	{
		synchronized (govCSListeners)
		{
			if (!govCSListeners.contains(listener))
			{
				govCSListeners.add(listener);
			}
		}
	}

	public void removeGovCSListener(GovCSListener listener)
	{
		synchronized (govCSListeners)
		{
			govCSListeners.remove(listener);
		}
	}

	public void fireGovCSAdded(GovCS cs)
	{
		for (GovCSListener l : snapshot(govCSListeners))
		{
			l.cardServiceAdded(cs);
		}
	}

	public void fireGovCSRemoved(GovCS cs)
	{
		for (GovCSListener l : snapshot(govCSListeners))
		{
			l.cardServiceRemoved(cs);
		}
	}

	/**
	 * Adds a listener that hears of each card inserted and removed after the manager has handled
	 * it.
	 */
	public void addListener(CTListener listener)
	{
		synchronized (listeners)
		{
			if (!listeners.contains(listener))
			{
				listeners.add(listener);
			}
		}
	}

	public void removeListener(CTListener listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	private static <T> List<T> snapshot(List<T> list)
	{
		synchronized (list)
		{
			return new ArrayList<T>(list);
		}
	}

	private static String key(CardTerminalEvent ev)
	{
		return ev.getCardTerminal().getName() + "|" + ev.getSlotID();
	}

	@Override
	public void cardInserted(CardTerminalEvent ev) throws CardTerminalException
	{
		final CardObjectRegistryImpl registry = (CardObjectRegistryImpl) CardObjectRegistryImpl.getInstance();
		registry.addTerminal(ev.getCardTerminal());
		final SmartCard sc = SmartCard.getSmartCard(ev);
		if (sc != null)
		{
			GovCS cs = null;
			try
			{
				cs = (GovCS) sc.getCardService(GovCS.class, true);
			}
			catch (Exception ex)
			{
				LOG.info("no card service for card in " + ev.getCardTerminal().getName() + ": " + ex.getMessage());
			}
			if (cs == null)
			{
				registry.notifyCardListenerUnknownCard();
			}
			else
			{
				synchronized (this)
				{
					// the card service learns its terminal (name, PIN pad) before its card is read
					cs.analizeCardTerminal(ev.getCardTerminal(), false);
					cs.setGovCHVDialog(GovCHVDialogProvider.getInstance().getDialogClass());
					cs.setProgressSessionListener(progressSessionListener);
					cs.setCertLoader(certLoader);
					cs.setParentWindow(parentWindow);
					registry.addCard(this, ev, sc, cs);
					connectedCardServices.put(key(ev), cs);
				}
				registry.notifyCardListener(sc);
				fireGovCSAdded(cs);
			}
		}
		for (CTListener l : snapshot(listeners))
		{
			l.cardInserted(ev);
		}
	}

	@Override
	public void cardRemoved(CardTerminalEvent ev) throws CardTerminalException
	{
		final GovCS cs;
		synchronized (this)
		{
			cs = connectedCardServices.remove(key(ev));
		}
		if (cs != null)
		{
			cs.close(ev);
			((CardObjectRegistryImpl) CardObjectRegistryImpl.getInstance()).removeCard(ev);
			fireGovCSRemoved(cs);
		}
		for (CTListener l : snapshot(listeners))
		{
			l.cardRemoved(ev);
		}
	}

	/**
	 * Stops OpenCard, empties the card object registry and drops this manager; the next
	 * {@link #getInstance(Properties, ProgressSessionListener, CertificateLoader)} starts anew.
	 */
	public void stopSmartCardServices()
	{
		EventGenerator.getGenerator().removeCTListener(this);
		synchronized (this)
		{
			connectedCardServices.clear();
			available = false;
		}
		try
		{
			SmartCard.shutdown();
		}
		catch (CardTerminalException ex)
		{
			LOG.debug("OpenCard shutdown failed: " + ex.getMessage());
		}
		for (SubCardTerminalFactory factory : configuredFactories)
		{
			try
			{
				factory.close();
			}
			catch (CardTerminalException ex)
			{
				LOG.debug("terminal factory not closed: " + ex.getMessage());
			}
		}
		configuredFactories.clear();
		((CardObjectRegistryImpl) CardObjectRegistryImpl.getInstance()).shutdown(this);
		synchronized (CardTerminalManager.class)
		{
			if (instance == this)
			{
				instance = null;
			}
		}
	}

	/**
	 * Locks the card of a PC/SC terminal for the caller.
	 *
	 * @return whether this call began the transaction (false if one runs already or the terminal
	 *         has none)
	 */
	public static boolean beginTransaction(CardTerminal terminal)
	{
		if (!(terminal instanceof PCSCCardTerminal))
		{
			return false;
		}
		final PCSCCardTerminal pcsc = (PCSCCardTerminal) terminal;
		if (pcsc.isTransactionLocked())
		{
			return false;
		}
		return pcsc.beginTransaction(TRANSACTION_TIMEOUT);
	}

	/**
	 * Ends the transaction if the caller began it.
	 */
	public static void endTransaction(CardTerminal terminal, boolean transactionStarted)
	{
		if (transactionStarted && terminal instanceof PCSCCardTerminal)
		{
			((PCSCCardTerminal) terminal).endTransaction();
		}
	}

	public static boolean isTransactionStarted(CardTerminal terminal)
	{
		return terminal instanceof PCSCCardTerminal && ((PCSCCardTerminal) terminal).isTransactionLocked();
	}

	/**
	 * @return whether the terminal can reset a slot (the PC/SC terminal reconnects the card)
	 */
	public static boolean supportsReaderReset(PCSCCardTerminal terminal)
	{
		return terminal instanceof JPCSCCardTerminal;
	}
}
