/*
 * Stores the data and throwable of a result as given at construction; there are no setters, so
 * both stay as the subclass constructor set them.
 */
package de.dalrefen.gov2.jca_provider.ocf;

/**
 * Holds the data and the throwable of a {@link Result}.
 */
public abstract class AbstractResult<T> implements Result<T>
{
	/**
	 * Null when only a throwable was given, and likewise the throwable is null when only data was
	 * given.
	 */
	private T data = null;

	private Throwable throwable = null;

	protected AbstractResult()
	{
	}

	protected AbstractResult(T data)
	{
		this(data, null);
	}

	protected AbstractResult(Throwable throwable)
	{
		this(null, throwable);
	}

	protected AbstractResult(T data, Throwable throwable)
	{
		this.data = data;
		this.throwable = throwable;
	}

	@Override
	public T getData()
	{
		return data;
	}

	@Override
	public Throwable getThrowable()
	{
		return throwable;
	}
}
