/*
 * Immutable registry event. The three public constructors each fix one combination of type, new
 * wrapper and old wrapper: addition or removal, replacement, and whole-registry change. All three
 * funnel into one private constructor.
 */
package de.dalrefen.gov2.jca_provider.ocf.registry.event.impl;

import de.dalrefen.gov2.jca_provider.ocf.registry.entry.EntryWrapper;
import de.dalrefen.gov2.jca_provider.ocf.registry.event.ObjectRegistryEvent;
import de.dalrefen.gov2.jca_provider.ocf.registry.event.ObjectRegistryEventType;
import de.dalrefen.gov2.jca_provider.ocf.registry.parts.RegistryRequest;

/**
 * An {@link ObjectRegistryEvent}.
 */
public class ObjectRegistryEventImpl<E> implements ObjectRegistryEvent<E>
{
	private final ObjectRegistryEventType type;

	private final RegistryRequest<E> source;

	private final EntryWrapper<E> wrapper;

	private final EntryWrapper<E> oldWrapper;

	/**
	 * An entry was added (added true) or removed.
	 */
	public ObjectRegistryEventImpl(RegistryRequest<E> source, EntryWrapper<E> wrapper, boolean added)
	{
		// Example: added false gives a REMOVED event whose wrapper is the removed entry and whose
		// old wrapper is null.
		this(added ? ObjectRegistryEventType.ADDED : ObjectRegistryEventType.REMOVED, source, wrapper, null);
	}

	/**
	 * An entry was replaced by another.
	 */
	public ObjectRegistryEventImpl(RegistryRequest<E> source, EntryWrapper<E> newWrapper, EntryWrapper<E> oldWrapper)
	{
		this(ObjectRegistryEventType.CHANGED, source, newWrapper, oldWrapper);
	}

	/**
	 * The registry changed as a whole (cleared).
	 */
	public ObjectRegistryEventImpl(ObjectRegistryEventType type, RegistryRequest<E> source)
	{
		// The type is taken as given; both wrappers are null, which matches getWrapper's null for
		// a cleared registry.
		this(type, source, null, null);
	}

	/**
	 * Stores the values without checks, so source and wrappers may be null.
	 */
	private ObjectRegistryEventImpl(ObjectRegistryEventType type, RegistryRequest<E> source, EntryWrapper<E> wrapper,
			EntryWrapper<E> oldWrapper)
	{
		this.type = type;
		this.source = source;
		this.wrapper = wrapper;
		this.oldWrapper = oldWrapper;
	}

	@Override
	public ObjectRegistryEventType getType()
	{
		return type;
	}

	@Override
	public RegistryRequest<E> getSource()
	{
		return source;
	}

	@Override
	public EntryWrapper<E> getWrapper()
	{
		return wrapper;
	}

	@Override
	public EntryWrapper<E> getOldWrapper()
	{
		return oldWrapper;
	}
}
