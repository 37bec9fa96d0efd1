package de.dalrefen.gov2.jca_provider;

/**
 * Lets a plain {@link ReloadListener} take all reload steps; only an {@link ExtReloadListener}
 * hears of the start and the end.
 */
public class ReloadListenerAdapter implements ExtReloadListener
{
	private final ReloadListener listener;

	public ReloadListenerAdapter(ReloadListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void reloadStarted()
	{
		if (listener instanceof ExtReloadListener)
		{
			((ExtReloadListener) listener).reloadStarted();
		}
	}

	@Override
	public void keyStoreCleanedUp()
	{
		if (listener != null)
		{
			listener.keyStoreCleanedUp();
		}
	}

	@Override
	public void reloadFinished()
	{
		if (listener instanceof ExtReloadListener)
		{
			((ExtReloadListener) listener).reloadFinished();
		}
	}
}
