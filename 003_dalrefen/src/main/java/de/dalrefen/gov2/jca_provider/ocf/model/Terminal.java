package de.dalrefen.gov2.jca_provider.ocf.model;

import java.util.Collection;
import java.util.List;

import de.dalrefen.gov2.jca_provider.ocf.model.map.TypeImpl;

import opencard.core.terminal.CardTerminal;

/**
 * A card terminal (reader) as seen by the card object model: the OpenCard terminal it stands for
 * and the cards in its slots.
 */
public interface Terminal extends BaseObject, Named, ID, Typed
{
	public static final TypedType.TypedTypeEnum TYPE_KIND = TypedType.TypedTypeEnum.BIT;

	@Override
	public CardTerminal getCardTerminal();

	/**
	 * @return the card in the slot, null if the slot holds none
	 */
	public Card getCard(int slotID);

	/**
	 * The driver through which the terminal is reached.
	 */
	public enum TerminalDriverTypeEnum implements Typed
	{
		UNKNOWN("UNKNOWN", 0),
		PCSC20("PC/SC 2.0", 1);

		private final Type type;

		private TerminalDriverTypeEnum(String name, int value)
		{
			if ("UNKNOWN".equals(name))
			{
				type = TYPE_KIND.getUnknownType();
			}
			else
			{
				type = new TypeImpl(TYPE_KIND, name, value, Type.Util.NO_TYPE_INTERFACES_LIST_DOUBLE);
			}
		}

		public static final Collection<Type> TYPES = Util.createUnmodifiableTypeCollection(values());

		@Override
		public Type getType()
		{
			return type;
		}

		@Override
		public int getTypeValue()
		{
			return type.getType();
		}

		@Override
		public void initType(Type type)
		{
		}

		@Override
		public TypedType.TypedTypeEnum getTypedType()
		{
			return type.getTypedType();
		}

		@Override
		public List<List<Class<?>>> getTypeInterfaceList()
		{
			return type.getTypeInterfaceList();
		}

		@Override
		public String getName()
		{
			return type.getName();
		}

		@Override
		public void initName(String name)
		{
		}

		@Override
		public void initLock(Object lock)
		{
		}

		@Override
		public boolean changeLock(Object oldLock, Object newLock)
		{
			return false;
		}

		@Override
		public boolean dispose(Object lock)
		{
			return false;
		}

		@Override
		public boolean isDisposed()
		{
			return false;
		}

		@Override
		public boolean isLock(Object lock)
		{
			return false;
		}
	}
}
