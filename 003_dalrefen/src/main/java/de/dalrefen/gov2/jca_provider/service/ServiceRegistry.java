package de.dalrefen.gov2.jca_provider.service;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the services of the application, one instance per service class.
 */
public interface ServiceRegistry
{
	/**
	 * @return the service of the class given
	 * @throws IllegalArgumentException if no such service can be had
	 */
	<T extends Service> T getService(Class<T> serviceClass) throws IllegalArgumentException;

	public static final class Util
	{
		private static final ServiceRegistry REGISTRY = new DefaultServiceRegistry();

		private Util()
		{
		}

		public static ServiceRegistry getServiceRegistry()
		{
			return REGISTRY;
		}
	}

	/**
	 * Creates each service on first request with the public constructor without arguments of its
	 * class and keeps it.
	 */
	static final class DefaultServiceRegistry implements ServiceRegistry
	{
		private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

		@Override
		public synchronized <T extends Service> T getService(Class<T> serviceClass) throws IllegalArgumentException
		{
			Service service = services.get(serviceClass);
			if (service == null)
			{
				try
				{
					service = serviceClass.getConstructor().newInstance();
				}
				catch (NoSuchMethodException | InstantiationException | IllegalAccessException ex)
				{
					throw new IllegalArgumentException("no service available for " + serviceClass.getName(), ex);
				}
				catch (InvocationTargetException ex)
				{
					throw new IllegalArgumentException("service " + serviceClass.getName() + " failed to start: "
							+ ex.getCause(), ex.getCause());
				}
				services.put(serviceClass, service);
			}
			return serviceClass.cast(service);
		}
	}
}
