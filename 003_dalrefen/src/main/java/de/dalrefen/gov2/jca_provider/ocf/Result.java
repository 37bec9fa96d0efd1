package de.dalrefen.gov2.jca_provider.ocf;

/**
 * The outcome of a card function or protocol step: the data, or the throwable that ended it.
 */
public interface Result<T>
{
	T getData();

	Throwable getThrowable();
}
