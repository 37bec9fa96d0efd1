/*
 * Reloads the MCard KeyStore after the last card terminal has gone, and can run the first load of
 * the "OCF" KeyStore itself. The constructor registers the instance with the
 * CardObjectRegistryImpl singleton, so terminal events reach processEvent. That method keeps a
 * running terminal count. When a removal brings the count to zero, a new thread waits
 * RESTART_DELAY and then calls reload on the Reloader handed in through setReloader. The reload
 * callbacks and keyStoreCleanedUp are logged and passed on to the optional listener given to the
 * constructor.
 */
package de.dalrefen.gov2.jca_provider.utils;

import de.dalrefen.gov2.jca_provider.ExtReloadListener;
import de.dalrefen.gov2.jca_provider.OCFKeyStoreParameterInputStream;
import de.dalrefen.gov2.jca_provider.OCFProvider;
import de.dalrefen.gov2.jca_provider.ReloadListener;
import de.dalrefen.gov2.jca_provider.Reloader;
import de.dalrefen.gov2.jca_provider.ReloaderCallback;
import de.dalrefen.gov2.jca_provider.ocf.model.TerminalEvent;
import de.dalrefen.gov2.jca_provider.ocf.model.TerminalListener;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectRegistryImpl;

import java.security.KeyStore;
import java.security.Security;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Listens for terminal events and reloads the MCard KeyStore once the last
 * terminal has been removed. Can also perform the initial loading of the "OCF"
 * KeyStore with itself as reloader callback.
 */
public class AutoMCardRestarter implements TerminalListener, ReloaderCallback, ExtReloadListener
{

	private static final Log LOG = LogFactory.getLog(AutoMCardRestarter.class);

	/**
	 * Delay in milliseconds before the MCard KeyStore is reloaded.
	 */
	private static final long RESTART_DELAY = 1000L;

	/**
	 * Set only when the constructor's listener also implements ExtReloadListener; otherwise null,
	 * and reloadStarted and reloadFinished just log.
	 */
	private ExtReloadListener optionalExtReloadListener;

	private ReloadListener optionalReloadListener;

	private Reloader reloader;

	/**
	 * Number of terminals currently attached, as counted from add and remove events since
	 * registration.
	 */
	private int terminalCount = 0;

	public AutoMCardRestarter()
	{
		// No outside listener; the first KeyStore load runs at once.
		this(null, true);
	}

	public AutoMCardRestarter(ReloadListener optionalReloadListener, boolean startUseAsReloaderCallback)
	{
		this.optionalReloadListener = optionalReloadListener;
		if (optionalReloadListener instanceof ExtReloadListener)
		{
			this.optionalExtReloadListener = (ExtReloadListener) optionalReloadListener;
		}
		// Registration comes before initialMCardStart, so a terminal event fired while the
		// KeyStore loads is already counted.
		CardObjectRegistryImpl.getInstance().addTerminalListener(this);
		if (startUseAsReloaderCallback)
		{
			initialMCardStart();
		}
	}

	@Override
	public Reloader getReloader()
	{
		return reloader;
	}

	@Override
	public void keyStoreCleanedUp()
	{
		LOG.info("MCard KeyStore clean up");
		if (Objects.nonNull(optionalReloadListener))
		{
			optionalReloadListener.keyStoreCleanedUp();
		}
	}

	@Override
	public void processEvent(TerminalEvent event)
	{
		switch (event.getType())
		{
			// terminal added
			case 0:
				terminalCount++;
				break;
			// terminal removed
			case 1:
				// A removal while the count is already zero is ignored, so the count never goes
				// below zero and a repeated removal cannot trigger a second restart.
				if (terminalCount > 0)
				{
					terminalCount--;
					if (terminalCount == 0)
					{
						// Only the step from one terminal to none restarts; going from 3 to 2 does
						// not.
						restart();
					}
				}
				break;
			default:
		}
		LOG.info("terminals: " + terminalCount);
	}

	@Override
	public void reloadFinished()
	{
		LOG.info("MCard reloadFinished");
		if (Objects.nonNull(optionalExtReloadListener))
		{
			optionalExtReloadListener.reloadFinished();
		}
	}

	@Override
	public void reloadStarted()
	{
		LOG.info("MCard restarted");
		if (Objects.nonNull(optionalExtReloadListener))
		{
			optionalExtReloadListener.reloadStarted();
		}
	}

	@Override
	public void setReloader(Reloader reloader)
	{
		this.reloader = reloader;
	}

	private void initialMCardStart()
	{
		// Registers the provider under which "OCF" is looked up on the next line.
		Security.addProvider(new OCFProvider());
		try
		{
			KeyStore keyStore = KeyStore.getInstance("OCF", "OCF");
			try (OCFKeyStoreParameterInputStream configurationStream = new OCFKeyStoreParameterInputStream())
			{
				// Passing this as reloader callback is what connects the loaded KeyStore to this
				// listener's callbacks and Reloader.
				configurationStream.setReloaderCallback(this);
				keyStore.load(configurationStream, null);
			}
		}
		catch (Exception ex)
		{
			// Any failure is logged only, so construction still completes and terminal events are
			// still counted.
			LOG.error("initial MCard start failed", ex);
		}
	}

	private Runnable mcardRestartRunnable()
	{
		return () ->
		{
			try
			{
				// wait before reloading the KeyStore
				Thread.sleep(RESTART_DELAY);
				getReloader().reload(this);
				LOG.info("MCard restarted");
			}
			catch (InterruptedException ex)
			{
				// Restores the interrupt flag; the reload is skipped when the wait is cut short.
				Thread.currentThread().interrupt();
			}
			catch (Exception ex)
			{
				LOG.error("MCard restart failed", ex);
			}
		};
	}

	private void restart()
	{
		LOG.info("restarting MCard");
		// a thread of its own, so the 1000 ms sleep and the reload block neither the caller nor
		// the Swing event thread
		new Thread(mcardRestartRunnable()).start();
	}

}
