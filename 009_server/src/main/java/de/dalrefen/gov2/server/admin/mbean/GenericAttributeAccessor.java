/*
 * Reads a value from a wrapped object by a dotted path, resolving one segment per recursion step.
 * A Map is read by key, a List by numeric index, and anything else by calling the public
 * no-argument method of that name.
 */
package de.dalrefen.gov2.server.admin.mbean;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class for simple accessing real data through the management interface.
 */
public class GenericAttributeAccessor {
	
	private static final Log LOG = LogFactory.getLog(GenericAttributeAccessor.class);
	
	private final Object data;
	
	public GenericAttributeAccessor(final Object data) {
		this.data = data;
	}
	
	private Object extractValue(final Object obj, final String methodName) {
		if (obj==null) {
			LOG.debug("no object to extract "+methodName);
			return null;
		}
		try {
			String myMethodName = methodName;
			String remainingName = null;
			final int delimeterPos = methodName.indexOf('.');
			if (delimeterPos!=-1) {
				myMethodName = methodName.substring(0, delimeterPos);
				remainingName = methodName.substring(delimeterPos+1);
			}
			
			Object element = null;
			if (obj instanceof Map) 
				element = ((Map<?, ?>) obj).get(myMethodName);
			else if (obj instanceof List) {
				element = ((List<?>) obj).get(Integer.parseInt(myMethodName));
			} else {
				final Method getter = obj.getClass().getMethod(myMethodName);
				element = getter.invoke(obj, (Object[]) null);
			}
			
			// For the path getConfig.hosts.0, this calls getConfig(), looks up key hosts in the
			// returned Map and takes element 0 of that list. A failure or a null anywhere along
			// the path yields null.
			return remainingName==null ? element : extractValue(element, remainingName);
			
		} catch (final Throwable t) {
			LOG.error("Cannot extract value of "+methodName+" from "+obj.getClass().getName());
			return null;
		}
	}

	public Object get(final String methodName) {
		return extractValue(data, methodName);
	}
		
}
