package de.dalrefen.gov2.jca_provider.ocf.registry;

import java.lang.reflect.Proxy;

import de.dalrefen.gov2.jca_provider.ocf.registry.parts.RegistryAdmin;
import de.dalrefen.gov2.jca_provider.ocf.registry.parts.RegistryChange;
import de.dalrefen.gov2.jca_provider.ocf.registry.parts.RegistryInfo;
import de.dalrefen.gov2.jca_provider.ocf.registry.parts.RegistryListener;
import de.dalrefen.gov2.jca_provider.ocf.registry.parts.RegistryRequest;
import de.dalrefen.gov2.jca_provider.ocf.registry.parts.RegistryState;

/**
 * A registry of objects of one class, kept in memory or in a registry file (schema registry.xsd
 * next to this class), with listeners for its changes.
 */
public interface ObjectRegistry<E> extends RegistryAdmin<E>, RegistryChange<E>, RegistryRequest<E>, RegistryListener<E>,
		RegistryInfo<E>, RegistryState
{
	static final class Util
	{
		private Util()
		{
		}

		/**
		 * @return a registry that is destroyed: it is empty, closed, and every other request or
		 *         change fails with IllegalStateException
		 */
		@SuppressWarnings("unchecked")
		public static <T> ObjectRegistry<T> createDestroyed(final Class<T> registryEntryClass)
		{
			return (ObjectRegistry<T>) Proxy.newProxyInstance(ObjectRegistry.class.getClassLoader(),
					new Class<?>[] { ObjectRegistry.class }, (proxy, method, args) -> {
						switch (method.getName())
						{
							case "isDestroyed":
								return Boolean.TRUE;
							case "isOpened":
							case "isLocked":
							case "isEmpty":
							case "hasContentChanged":
							case "contains":
							case "containsID":
							case "containsName":
							case "isListener":
								return "isEmpty".equals(method.getName()) ? Boolean.TRUE : Boolean.FALSE;
							case "size":
								return Integer.valueOf(0);
							case "getRegistryEntryClass":
								return registryEntryClass;
							case "destroy":
								return null;
							case "hashCode":
								return Integer.valueOf(System.identityHashCode(proxy));
							case "equals":
								return Boolean.valueOf(proxy == args[0]);
							case "toString":
								return "destroyed registry of " + registryEntryClass.getName();
							default:
								throw new IllegalStateException("registry destroyed");
						}
					});
		}
	}
}
