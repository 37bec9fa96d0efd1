/*
 * Exposes a bean-style configuration object through JMX by reflection: getMBeanInfo scans its
 * public getters to publish attributes plus add/remove operations, getAttribute and setAttribute
 * call the matching get/is and set methods, and invoke edits list or map properties in place.
 * Subclasses declare, through the enable and addReturnCode methods, which properties are simple
 * lists or maps, which hold nested objects that become dependent MBeans, and which operations get
 * special return types. After registration, postRegister creates one child MBean per nested object
 * and records object-to-name mappings in an identity map. preDeregister and list renumbering
 * unregister those children again. Enum values cross the JMX boundary as strings, and the cached
 * MBeanInfo is dropped whenever a list or map switches between empty and non-empty.
 */
package de.dalrefen.gov2.server.admin.mbean;

import de.dalrefen.gov2.server.AttributeNameTransformer;
import de.dalrefen.gov2.server.constants.admin.GlobalManagementCodes;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Generic dynamic MBean wrapping one configuration object.
 *
 * @param <T> configuration object (bean style)
 */
public class GenericDynamicMBean<T> extends AbstractMBean {

	private static final Log LOG = LogFactory.getLog(GenericDynamicMBean.class);

	/**
	 * Configuration object (bean style).
	 */
	protected T configuration;

	/**
	 * Initial configuration object (bean style). Used to check whether settings have been modified or not.
	 */
	protected T initialConfiguration;

	/**
	 * Show remove operations even for empty lists and maps.
	 */
	public static boolean showAll = false;

	/**
	 * Keyed by lower-camel attribute name, holding the element type; getMBeanInfo,
	 * replaceByObjectName and invoke read it, and invoke uses the element type to convert enum
	 * strings on add.
	 */
	private final HashMap<String, Class<?>> simpleListOrMapAttributes = new HashMap<String, Class<?>>();
	/**
	 * Attribute name to child MBean class for nested objects; registerDependentMBeans only acts on
	 * entries whose class is a GenericDynamicMBean subtype.
	 */
	private final HashMap<String, Class<? extends DynamicMBean>> complexAttributes = new HashMap<String, Class<? extends DynamicMBean>>();
	/**
	 * Keyed by operation name such as "removeServers", not by attribute name; addOperationInfo
	 * uses the value as the published return type.
	 */
	private final HashMap<String, Class<?>> returnCodes = new HashMap<String, Class<?>>();

	/**
	 * The name must be the form derived from the getter (getServerList gives "serverList"), and
	 * the call must precede the first getMBeanInfo because that result is cached.
	 */
	protected void enableSimpleListOrMapAttribute(
			final String attributeName, final Class<?> type) {
		simpleListOrMapAttributes.put(attributeName, type);
	}

	/**
	 * Must be called before registration, since postRegister reads this map to create the
	 * children.
	 */
	protected void enableDependentMBean(final String attributeName,
			final Class<? extends DynamicMBean> type) {
		complexAttributes.put(attributeName, type);
	}

	/**
	 * The key is compared with full operation names like "addServers" or "removeServers".
	 */
	protected void addReturnCode(final String attributeName,
			final Class<?> type) {
		returnCodes.put(attributeName, type);
	}

	/**
	 * Constructs dynamic MBean.
	 *
	 * @param configuration
	 *            object (bean)
	 */
	public GenericDynamicMBean(final T configuration) {
		// The reflective clone becomes the snapshot; when cloning fails it is null and the
		// "modified" attribute is neither published nor answered.
		this(configuration, (T) clone(configuration));
	}

	/**
	 * Calls a public no-argument clone method if the class has one; any failure yields null
	 * instead of an exception.
	 */
	private static Object clone(final Object configuration) {
		try {
			return configuration.getClass().getMethod("clone")
					.invoke(configuration);
		} catch (final Throwable e) {
			// cannot be cloned, but we do not mind
			return null;
		}
	}

	/**
	 * Constructs dynamic MBean.
	 *
	 * @param configuration
	 *            object (bean)
	 * @param initialConfiguration
	 *            initial configuration (bean)
	 */
	public GenericDynamicMBean(final T configuration,
			final T initialConfiguration) {
		this.configuration = configuration;
		// The bundle base name is the fully qualified configuration class name, loaded through
		// that class's loader; a missing bundle only logs a warning and leaves messages null.
		final String baseName = configuration.getClass().getName();
		ResourceBundle myMessages = null;
		this.initialConfiguration = initialConfiguration;
		try {
			myMessages = ResourceBundle.getBundle(baseName, Locale.getDefault(),
					configuration.getClass().getClassLoader());
		} catch (final Throwable t) {
			LOG.warn("cannot find message bundle for base name " + baseName);
		}
		messages = myMessages;
	}

	/**
	 * No snapshot is set here, so initialConfiguration stays null and "modified" is not offered.
	 */
	public GenericDynamicMBean(final T configuration,
			final ResourceBundle messages) {
		this.configuration = configuration;
		this.messages = messages;
	}

	/**
	 * Identity keys mean two equal but distinct nested objects each keep their own ObjectName,
	 * regardless of how the configuration classes define equals.
	 */
	private final Map<Object, ObjectName> dependentMbeans = new IdentityHashMap<Object, ObjectName>();
	/**
	 * Built lazily by getMBeanInfo and cleared by setMBeanInfoModified.
	 */
	private MBeanInfo mBeanInfo;

	/**
	 * Returns null for an object that has no registered child MBean.
	 */
	protected ObjectName getDependendObjectName(final Object key) {
		return dependentMbeans.get(key);
	}

	@Override
	public Object getAttribute(final String attribute)
			throws AttributeNotFoundException, MBeanException,
			ReflectionException {
		// Matched case-insensitively; the answer relies entirely on the configuration class's
		// equals against the snapshot.
		if ("modified".equalsIgnoreCase(attribute)
				&& initialConfiguration != null) {
			return !configuration.equals(initialConfiguration);
		}
		// The English locale keeps case mapping independent of the default locale; e.g. "port"
		// becomes "Port", trying getPort and then isPort.
		final String methodName = attribute.substring(0, 1).toUpperCase(
				Locale.ENGLISH)
				+ attribute.substring(1);
		try {
			Method method = null;
			try {
				// get is tried first; if isX is also missing, the second NoSuchMethodException
				// turns into AttributeNotFoundException below.
				method = configuration.getClass().getMethod("get" + methodName);
			} catch (final NoSuchMethodException e) {
				method = configuration.getClass().getMethod("is" + methodName);
			}
			final Object value = method.invoke(configuration);
			// Nested objects are swapped for ObjectNames first, then any enum values are turned
			// into strings.
			return enumToString(replaceByObjectName(attribute, value));
		} catch (final NoSuchMethodException e) {
			throw new AttributeNotFoundException(attribute);
		} catch (final IllegalAccessException e) {
			throw new ReflectionException(e);
		} catch (final InvocationTargetException e) {
			throw new ReflectionException(e);
		}
	}

	/**
	 * A List becomes a new list only when every non-null element is an enum; the first non-enum
	 * element makes it return the original list untouched. A Map is always copied into a new
	 * HashMap, converting only enum values.
	 */
	private Object enumToString(final Object value) {
		if (value instanceof List) {
			final List<?> list = (List<?>) value;
			final List<Object> result = new ArrayList<Object>();
			for (final Object item : list) {
				if (item == null) {
					result.add(item);
				} else {
					if (item.getClass().getEnumConstants() == null) {
						// no enum
						return value;
					}
					result.add(enumToStringOneValue(item));
				}
			}
			return result;
		}
		if (value instanceof Map) {
			final Map<?, ?> map = (Map<?, ?>) value;
			final Map<Object, Object> result = new HashMap<Object, Object>();
			for (final Map.Entry<?, ?> entry : map.entrySet()) {
				if (entry.getValue() == null
						|| entry.getValue().getClass().getEnumConstants() == null) {
					// no enum
					result.put(entry.getKey(), entry.getValue());
				} else {
				result.put(entry.getKey(),
						enumToStringOneValue(entry.getValue()));
				}
			}
			return result;
		}
		// Scalars, including a single ObjectName, pass through here and come back unchanged unless
		// they are enum constants.
		return enumToStringOneValue(value);
	}

	@SuppressWarnings("all")
	private Object enumToStringOneValue(final Object value) {
		if (value == null) {
			return null;
		}
		if (value.getClass().getEnumConstants() == null) {
			// no enum
			return value;
		}
		try {
			return value.getClass().getMethod("value").invoke(value);
		} catch (final Throwable e) {
			// no jaxb
			return value.toString();
		}
	}

	private Object replaceByObjectName(final String attributeName,
			final Object value) {
		// Callers may pass the name with either first-letter case, so both "ServerList" and
		// "serverList" are looked up.
		final String attributeNameLow = attributeName.substring(0, 1)
				.toLowerCase()
				+ attributeName.substring(1);
		// Nested values are replaced by the ObjectName registered for that exact object; an
		// element without a registered child becomes a null entry.
		if (value != null
				&& (complexAttributes.containsKey(attributeName) || complexAttributes
						.containsKey(attributeNameLow))) {
			if (value instanceof List) {
				final List<ObjectName> result = new ArrayList<ObjectName>(
						((List<?>) value).size());
				for (final Object element : (List<?>) value) {
					result.add(dependentMbeans.get(element));
				}
				return result;
			}
			if (value instanceof Map) {
				final Map<String, ObjectName> result = new HashMap<String, ObjectName>();
				for (final Map.Entry<?, ?> entry : (((Map<?, ?>) value).entrySet())) {
					result.put(entry.getKey().toString(),
							dependentMbeans.get(entry.getValue()));
				}
				return result;
			}
			return dependentMbeans.get(value);
		}
		// Simple lists and maps are returned as shallow copies, so a JMX client changing the
		// result does not touch the configuration.
		if (simpleListOrMapAttributes.containsKey(attributeName)
				|| simpleListOrMapAttributes.containsKey(attributeNameLow)) {
			if (value instanceof List) {
				final List<Object> result = new ArrayList<Object>();
				result.addAll((List<?>) value);
				return result;
			}
			// Every non-List value here is treated as a Map with String keys.
			final Map<String, Object> result = new HashMap<String, Object>();
			result.putAll((Map<? extends String, ?>) value);
			return result;
		}
		return value;
	}

	@Override
	public MBeanInfo getMBeanInfo() {
		// Built once and reused until an add or remove resets it through setMBeanInfoModified.
		if (mBeanInfo == null) {
			final List<MBeanAttributeInfo> attributes = new ArrayList<MBeanAttributeInfo>();
			final List<MBeanOperationInfo> operations = new ArrayList<MBeanOperationInfo>();
			final List<Class<?>> attributeTypes = getAttributeTypes();
			if (initialConfiguration != null) {
				final String description = "true if content differs from initial one";
				addAttributeInfo(attributes, "modified", Boolean.class, false,
						description);
			}
			// getMethods also returns inherited public methods, so getters from superclasses
			// become attributes too.
			for (final Method m : configuration.getClass().getMethods()) {
				final String name = m.getName();
				// Only public, non-generic, zero-argument getX or isX methods other than getClass
				// qualify; getPort yields "port", isEnabled yields "enabled".
				if (((name.startsWith("get") && !"getClass".equals(name)) || name
						.startsWith("is")) && m.getTypeParameters().length == 0
						&& m.getParameterTypes().length == 0) {
					final String methodNamePart = name.substring(name
							.startsWith("is") ? 2 : 3);
					final String attributeName = methodNamePart.substring(0, 1)
							.toLowerCase(Locale.ENGLISH)
							+ methodNamePart.substring(1);
					Class<?> clazz = m.getReturnType();
					// Primitive return types are mapped to wrappers so an int getter matches
					// Integer in the type list; short and char have no entry and so do not match.
					if (WRAPPER_CLASSES.containsKey(clazz)) {
						clazz = WRAPPER_CLASSES.get(clazz);
					}
					// Types from getAttributeTypes and any enum count as simple; enums are
					// published as String.
					if (attributeTypes.contains(clazz)
							|| clazz.getEnumConstants() != null) {
						// supported simple type
						boolean writable = false;
						try {
							// Writable only if a setter exists with exactly the getter's declared
							// return type, so getPort():int needs setPort(int).
							configuration.getClass().getMethod(
									"set" + methodNamePart, m.getReturnType());
							writable = true;
						} catch (final Throwable e) {
							// nothing
						}
						addAttributeInfo(attributes, attributeName,
								clazz.getEnumConstants() == null ? clazz : String.class, writable,
								"simple attribute");
					} else if (simpleListOrMapAttributes
							.containsKey(attributeName)) {
						final Class<?> elementType = simpleListOrMapAttributes
								.get(attributeName);
						final String elementClassName = elementType
								.getEnumConstants() == null ? elementType
								.getName() : String.class.getName();
						addAttributeInfo(attributes, attributeName,
								m.getReturnType(), false,
								"list or map attribute (" + elementClassName + ")");
						// Add is always offered for simple lists; remove only when the list is
						// non-empty or showAll is set.
						if (List.class.isAssignableFrom(m.getReturnType())) {
							boolean nonEmpty = false;
							try {
								// Getters are called while the info is built. A failing getter
								// turns into IllegalArgumentException from getMBeanInfo.
								// The flag is true when the list has elements.
								// It is passed as the remove flag, so a remove operation is
								// offered only for a non-empty list unless showAll is set.
								nonEmpty = !((List) m.invoke(configuration))
										.isEmpty();
							} catch (final Throwable e) {
								throw new IllegalArgumentException(
										"problem while getting size of list",
										e.getCause());
							}
							addListHandlingOperations(operations, attributeName,
									methodNamePart, elementClassName, true, nonEmpty);
						} else if (Map.class.isAssignableFrom(m.getReturnType())) {
							boolean nonEmpty = false;
							try {
								nonEmpty = !((Map<?, ?>) m.invoke(configuration))
										.isEmpty();
							} catch (final Throwable e) {
								throw new IllegalArgumentException(
										"problem while getting size of map",
										e.getCause());
							}
							addMapHandlingOperations(operations, attributeName,
									methodNamePart, elementClassName, true, nonEmpty);
						} else {
							// An attribute enabled as simple list or map that returns neither type
							// makes getMBeanInfo fail.
							throw new IllegalArgumentException(
									"simpleListOrMapAttributes must be either of type List or Map");
						}
					} else if (complexAttributes.containsKey(attributeName)) {
						Class<?> attributeClass = ObjectName.class;
						String defaultDescription = "dependent MBean";
						if (List.class.isAssignableFrom(m.getReturnType())) {
							boolean empty = false;
							try {
								empty = ((List<?>) m.invoke(configuration))
										.isEmpty();
							} catch (final Throwable e) {
								throw new IllegalArgumentException(
										"problem while getting size of list",
										e.getCause());
							}
							attributeClass = List.class;
							defaultDescription = "list of dependent MBeans (ObjectName)";
							// A null element class name makes the list add operation take no
							// argument, and the map add take only a key.
							addListHandlingOperations(operations, attributeName,
									methodNamePart, null, false, !empty);
						} else if (Map.class.isAssignableFrom(m.getReturnType())) {
							boolean empty = false;
							try {
								empty = ((Map<?, ?>) m.invoke(configuration))
										.isEmpty();
							} catch (final Throwable e) {
								throw new IllegalArgumentException(
										"problem while getting size of map",
										e.getCause());
							}
							attributeClass = Map.class;
							defaultDescription = "map of dependent MBeans (String-ObjectName)";
							addMapHandlingOperations(operations, attributeName,
									methodNamePart, null, false, !empty);
						}
						addAttributeInfo(attributes, attributeName,
								attributeClass, false, defaultDescription);
					}
				}
			}
			// The hook runs after scanning but before the lists are frozen into arrays, so
			// subclasses may add, drop or replace entries.
			adaptMBeanInfo(attributes, operations);
			final MBeanAttributeInfo[] dAttributes = attributes
					.toArray(new MBeanAttributeInfo[attributes.size()]);
			final MBeanOperationInfo[] dOperations = operations
					.toArray(new MBeanOperationInfo[operations.size()]);
			final String dDescription = "MBean representation of class "
					+ configuration.getClass().getName();
			// The published class name is this MBean's class, not the configuration class; no
			// constructors or notifications are declared.
			mBeanInfo = new MBeanInfo(getClass().getName(), dDescription,
					dAttributes, new MBeanConstructorInfo[0], dOperations,
					new MBeanNotificationInfo[0]);
		}
		return mBeanInfo;
	}

	/**
	 * Remove takes an Integer position and returns a String status; add takes one value of the
	 * element type, or nothing when the element class name is null.
	 */
	private void addListHandlingOperations(
			final List<MBeanOperationInfo> operations,
			final String attributeName, final String methodNamePart,
	        final String elementClassName, final boolean add, final boolean remove) {
		if (remove || showAll) {
			final MBeanParameterInfo[] params = { new MBeanParameterInfo(
					"number", Integer.class.getName(), "position in list") };
			addOperationInfo(operations, "remove" + methodNamePart, params,
					String.class, "remove element from " + attributeName);
		}
		if (add) {
			final MBeanParameterInfo[] params;
			if (elementClassName != null) {
				params = new MBeanParameterInfo[] { new MBeanParameterInfo(
						"value", elementClassName, "new list value") };
			} else {
				params = new MBeanParameterInfo[] {};
			}
			addOperationInfo(operations, "add" + methodNamePart, params, null,
					"add element to " + attributeName);
		}
	}

	@Override
	protected void addOperationInfo(final List<MBeanOperationInfo> list,
			final String name, final MBeanParameterInfo[] params,
			final Class<?> returnType, final String... defaultDescription) {
		// An entry in returnCodes under the operation name overrides the given return type,
		// including the null one used for add.
		final Class<?> returnCode = returnCodes.get(name);
		final Class<?> returnCodeType = returnCode == null ? returnType
				: returnCode;
		super.addOperationInfo(list, name, params, returnCodeType,
				defaultDescription);
	}

	/**
	 * Map variant: remove takes a String key; add takes a String key plus a value, or only the key
	 * when the element class name is null.
	 */
	private void addMapHandlingOperations(
			final List<MBeanOperationInfo> operations,
			final String attributeName, final String methodNamePart,
	        final String elementClassName, final boolean add, final boolean remove) {
		if (remove || showAll) {
			final MBeanParameterInfo[] params = { new MBeanParameterInfo("key",
					String.class.getName(), "map key") };
			addOperationInfo(operations, "remove" + methodNamePart, params,
					String.class, "remove element from " + attributeName);
		}
		if (add) {
			final MBeanParameterInfo[] params;
			if (elementClassName != null) {
				params = new MBeanParameterInfo[] {
						new MBeanParameterInfo("key", String.class.getName(),
								"new map key"),
						new MBeanParameterInfo("value", elementClassName,
								"new map value") };
			} else {
				params = new MBeanParameterInfo[] { new MBeanParameterInfo(
						"key", String.class.getName(), "new map key") };
			}
			addOperationInfo(operations, "add" + methodNamePart, params, null,
					"add element to " + attributeName);
		}
	}

	/**
	 * Reference types accepted as simple attributes by default.
	 */
	private static final Class<?>[] SIMPLE_TYPES = { String.class,
			Boolean.class, Byte.class, Integer.class, Long.class, Float.class,
			Double.class, X509Certificate.class, Date.class };
	/**
	 * Primitive to wrapper mapping shared by getMBeanInfo and setAttribute.
	 */
	private static final Map<Class<?>, Class<?>> WRAPPER_CLASSES;

	static {
		final Map<Class<?>, Class<?>> wrappers = new HashMap<Class<?>, Class<?>>();
		wrappers.put(boolean.class, Boolean.class);
		wrappers.put(byte.class, Byte.class);
		wrappers.put(int.class, Integer.class);
		wrappers.put(long.class, Long.class);
		wrappers.put(float.class, Float.class);
		wrappers.put(double.class, Double.class);
		WRAPPER_CLASSES = Collections.unmodifiableMap(wrappers);
	}
	/**
	 * Default simple types. These are placed as default values on exposed
	 * Beans. Additional types may be added by creating a subclass of
	 * GenericDynamicMBean and overwriting the getAttributeTypes().
	 */
	protected static final List<Class<?>> DEFAULT_SIMPLE_ATTIRBUTE_TYPES = Collections
			.unmodifiableList(new ArrayList<Class<?>>(Arrays
					.asList(SIMPLE_TYPES)));

	/**
	 * Subclasses may return a larger list; getMBeanInfo compares it with the getter type after
	 * wrapper mapping.
	 */
	protected List<Class<?>> getAttributeTypes() {
		return DEFAULT_SIMPLE_ATTIRBUTE_TYPES;
	}

	protected void adaptMBeanInfo(List<MBeanAttributeInfo> attributeInfos,
	        List<MBeanOperationInfo> operationInfos) {
		// nothing
	};

	@Override
	public Object invoke(final String actionName, final Object[] params,
			final String[] signature) throws MBeanException,
			ReflectionException {
		// Action names map to getters: "addServers" reads getServers for adding, "removeServers"
		// reads the same getter for removal; any other prefix is rejected at once.
		String methodName = null;
		boolean add = false;
		if (actionName.startsWith("add")) {
			add = true;
			methodName = "get" + actionName.substring(3);
		} else if (actionName.startsWith("remove")) {
			methodName = "get" + actionName.substring(6);
		} else {
			throw new UnsupportedOperationException("no such action: "
					+ actionName);
		}
		try {
			final Method method = configuration.getClass()
					.getMethod(methodName);
			// The collection the getter returns is mutated in place, so changes go straight into
			// the configuration object.
			if (List.class.isAssignableFrom(method.getReturnType())) {
				final List<Object> list = (List<Object>) method
						.invoke(configuration);
				final boolean empty = list.isEmpty();
				if (add) {
					// The element type key comes from lowering the first letter after "get":
					// getServers gives "servers".
					final Class<?> elementType = simpleListOrMapAttributes
							.get(methodName.substring(3, 4).toLowerCase(
									Locale.ENGLISH)
									+ methodName.substring(4));
					if (elementType.getEnumConstants() == null) {
						// no enum
						list.add(params[0]);
					} else {
						list.add(getEnumValue(elementType, (String) params[0]));
					}
					// Crossing between empty and non-empty changes whether remove is offered, so
					// the cached info is reset.
					if (empty != list.isEmpty()) {
						setMBeanInfoModified();
					}
					return null;
				} else {
					// True unless the last element is removed: with size 3, index 1 gives true and
					// index 2 gives false. Children are named by list position, so removing from
					// the middle shifts later positions and all children are unregistered and
					// registered again under fresh names; that path returns null instead of a
					// status string.
					final boolean mustRenumber = ((Integer) params[0])
							.intValue() != list.size() - 1;
					// intValue picks the remove(int) overload, removing by position rather than by
					// equal object.
					final Object removed = list.remove(((Integer) params[0])
							.intValue());
					if (empty != list.isEmpty()) {
						setMBeanInfoModified();
					}
					if (mustRenumber) {
						removeDependentMBeans();
						registerDependentMBeans();
						return null;
					} else {
						return removeMBeanIfExists(removed);
					}
				}
			} else if (Map.class.isAssignableFrom(method.getReturnType())) {
				final Map<String, Object> map = (Map<String, Object>) method
						.invoke(configuration);
				final boolean empty = map.isEmpty();
				if (add) {
					final Class<?> elementType = simpleListOrMapAttributes
							.get(methodName.substring(3, 4).toLowerCase(
									Locale.ENGLISH)
									+ methodName.substring(4));
					if (elementType.getEnumConstants() == null) {
						// no enum
						map.put((String) params[0], params[1]);
					} else {
						map.put((String) params[0],
								getEnumValue(elementType, (String) params[1]));
					}
					if (empty != map.isEmpty()) {
						setMBeanInfoModified();
					}
					return null;
				} else {
					// An absent key yields null, which removeMBeanIfExists reports as an invalid
					// value code.
					final Object removed = map.remove(params[0]);
					if (empty != map.isEmpty()) {
						setMBeanInfoModified();
					}
					return removeMBeanIfExists(removed);
				}
			}
		} catch (final InvalidAttributeValueException e) {
			throw new IllegalArgumentException(e.getMessage());
		} catch (final Throwable e) {
			// ignore
		}
		// Also reached when the getter returns neither a List nor a Map.
		throw new UnsupportedOperationException("no such action: " + actionName);
	}

	/**
	 * Subtypes may override this method to optionally unregister dependend
	 * MBeans.
	 *
	 * @param removed
	 *            removed object from list or map
	 * @return OK if something could be removed or an error code otherwise
	 */
	protected String removeMBeanIfExists(final Object removed) {
		// Null means nothing was removed, such as an absent map key; otherwise OK is returned
		// whether or not a child MBean existed.
		if (removed == null) {
			return GlobalManagementCodes.EC_INVALIDVALUE.createMessage()
					.toString();
		}
		final ObjectName toRemove = dependentMbeans.get(removed);
		if (toRemove != null) {
			removeDependentMBean(toRemove);
		}
		return GlobalManagementCodes.OK.createMessage().toString();
	}

	@Override
	public void setAttribute(final Attribute attribute)
			throws AttributeNotFoundException, InvalidAttributeValueException,
			MBeanException, ReflectionException {
		// Built like the getter name in getAttribute: "port" becomes "setPort".
		final String methodName = "set"
				+ attribute.getName().substring(0, 1)
						.toUpperCase(Locale.ENGLISH)
				+ attribute.getName().substring(1);
		try {
			boolean foundMethod = false;
			// Every one-argument overload with that name is tried in getMethods order, and the
			// first whose parameter accepts the value is invoked.
			for (final Method method : configuration.getClass().getMethods()) {
				if (method.getName().equals(methodName)
						&& method.getParameterTypes().length == 1) {
					foundMethod = true;
					Class<?> requiredType = method.getParameterTypes()[0];
					// Wrapping lets an Integer value pass the isInstance check for setPort(int);
					// reflection then unboxes it.
					final Class<?> wrapperType = WRAPPER_CLASSES
							.get(requiredType);
					requiredType = wrapperType == null ? requiredType
							: wrapperType;
					// A null value is passed to the first matching overload without any type
					// check.
					if (requiredType.isInstance(attribute.getValue())
							|| (attribute.getValue() == null)) {
						method.invoke(configuration, attribute.getValue());
						return;
					} else if (requiredType.getEnumConstants() != null
							&& (attribute.getValue() instanceof String)) {
						method.invoke(
								configuration,
								getEnumValue(requiredType,
										(String) attribute.getValue()));
						return;
					}
				}
			}
			// A setter of the wrong type gives InvalidAttributeValueException, while no setter at
			// all gives AttributeNotFoundException.
			if (foundMethod) {
				throw new InvalidAttributeValueException(attribute.getName()
						+ " has incompatible type");
			}
			throw new AttributeNotFoundException(attribute.getName());
		} catch (final IllegalAccessException e) {
			throw new ReflectionException(e);
		} catch (final InvocationTargetException e) {
			// An exception thrown inside the setter is reported as an invalid value for that
			// attribute.
			throw new InvalidAttributeValueException(attribute.getName());
		}
	}

	/**
	 * Prefers a static fromValue(String), matching the value() used when reading, so strings
	 * obtained from getAttribute can be written back; a null string maps to null.
	 */
	private Object getEnumValue(final Class<?> requiredType, final String value)
			throws InvalidAttributeValueException, IllegalAccessException {
		if (value == null) {
			return null;
		}
		Method creator = null;
		boolean isJaxB = false;

		try {
			creator = requiredType.getMethod("fromValue", String.class);
			isJaxB = true;
		} catch (final NoSuchMethodException e) {
			try {
				creator = requiredType.getMethod("valueOf", String.class);
			} catch (final NoSuchMethodException e1) {
				// Every Java enum declares a static valueOf(String), so this is reached only for
				// other types.
				throw new Error("enum does not declare \"valueOf(String)\"");
			}
		}
		try {
			// The creator is static, hence the null target.
			return creator.invoke(null, value);
		} catch (final InvocationTargetException e) {
			// When conversion throws, the message lists the legal strings, e.g. "BLUE, allowed are
			// RED GREEN"; if listing itself fails, " ???" is appended instead.
			final StringBuffer message = new StringBuffer(value);
			message.append(", allowed are");
			try {
				final Method toString = isJaxB ? requiredType
						.getMethod("value") : requiredType
						.getMethod("toString");
				for (final Object allowedValue : requiredType
						.getEnumConstants()) {
					message.append(' ');
					message.append(toString.invoke(allowedValue));
				}
			} catch (final Throwable t) {
				message.append(" ???");
			}
			throw new InvalidAttributeValueException(message.toString());
		}
	}

	protected ObjectName createObjectNameForDependendMBean(
			final String attributeName, final String key)
			throws MalformedObjectNameException {
		// The prefix holds this name's key property count in hex, so each nesting level gets
		// distinct keys; a parent "d:a=x,b=y" yields a child "d:a=x,b=y,l2_servers=0", and ten
		// properties would give "la_".
		final String level = "l"
				+ Integer.toHexString(objectName.getKeyPropertyList().size())
				+ "_";
		// The raw key is tried first; if it makes an invalid ObjectName, the key masked by
		// AttributeNameTransformer is used, and a second failure propagates to the caller.
		try {
			return new ObjectName(objectName.toString() + "," + level
					+ attributeName + "=" + key);
		} catch (final MalformedObjectNameException e) {
			// key not usable as is, try masking
			return new ObjectName(objectName.toString() + "," + level
					+ attributeName + "=" + AttributeNameTransformer.mask(key));
		}
	}

	/**
	 * Value is the nested object itself, later used to find the child's name in getAttribute and
	 * on removal.
	 */
	protected boolean addDependentMBean(final String attributeName,
			final String key, final Object value, final DynamicMBean mBean) {
		try {
			final ObjectName oName = createObjectNameForDependendMBean(
					attributeName, key);
			// The mapping is recorded after registration. The method returns true only when
			// registration succeeds, and failures are only logged.
			server.registerMBean(mBean, oName);
			dependentMbeans.put(value, oName);
			return true;
		} catch (final MalformedObjectNameException e) {
			LOG.error("wrong object name " + objectName.toString() + ","
					+ attributeName + "=" + key, e);
		} catch (final InstanceAlreadyExistsException e) {
			LOG.error("object already registered: " + objectName.toString()
					+ "," + attributeName + "=" + key, e);
		} catch (final MBeanRegistrationException e) {
			LOG.error("cannot register MBean", e);
		} catch (final NotCompliantMBeanException e) {
			LOG.error("problem with MBean", e);
		}
		return false;
	}

	/**
	 * If unregistering throws, the loop is skipped and the mapping stays in place.
	 */
	protected void removeDependentMBean(final ObjectName oName) {
		try {
			server.unregisterMBean(oName);
			for (final Iterator<Map.Entry<Object, ObjectName>> iterator = dependentMbeans
					.entrySet().iterator(); iterator.hasNext();) {
				final Map.Entry<Object, ObjectName> entry = iterator.next();
				if (entry.getValue().equals(oName)) {
					// Removing through the map is followed by an immediate break, so the iterator
					// is never advanced after the change; at most the first entry with that name
					// is dropped.
					dependentMbeans.remove(entry.getKey());
					break;
				}
			}
		} catch (final MBeanRegistrationException e) {
			LOG.error("cannot remove dependent MBean", e);
		} catch (final InstanceNotFoundException e) {
			LOG.error("dependent MBean not found", e);
		}
	}

	@Override
	public void postRegister(final Boolean registrationDone) {
		// Children are named from this MBean's ObjectName, so they are only created after a
		// successful registration.
		if (Boolean.TRUE.equals(registrationDone)) {
			registerDependentMBeans();
		}
	}

	protected void registerDependentMBeans() {
		for (final Map.Entry<String, Class<? extends DynamicMBean>> entry : complexAttributes
				.entrySet()) {
			// register all complex attributes as MBeans
			if (GenericDynamicMBean.class.isAssignableFrom(entry.getValue())) {
				final Class<? extends GenericDynamicMBean<?>> mBeanClass = (Class<? extends GenericDynamicMBean<?>>) entry
						.getValue();
				final String elementName = entry.getKey();
				final String methodName = "get"
						+ elementName.substring(0, 1).toUpperCase(
								Locale.ENGLISH) + elementName.substring(1);
				try {
					final Object value = configuration.getClass()
							.getMethod(methodName).invoke(configuration);
					// The same getter is invoked on the snapshot so each nested object can be
					// paired with its own initial state.
					final Object initialValue = initialConfiguration == null ? null
							: configuration.getClass().getMethod(methodName)
									.invoke(initialConfiguration);
					if (value instanceof List) {
						final List<?> values = (List<?>) value;
						final List<?> initialValues = (List<?>) initialValue;
						// List children are keyed by decimal index and paired with the snapshot
						// element at that index if it exists; with 3 values and 2 initial ones,
						// the third gets null.
						for (int i = 0; i < values.size(); i++) {
							final Object listValue = values.get(i);
							final Object initialListValue = initialValues != null
									&& initialValues.size() > i ? initialValues
									.get(i) : null;
							createAndRegister(mBeanClass, elementName,
									Integer.toString(i), listValue,
									initialListValue);
						}
					} else if (value instanceof Map) {
						final Map<?, ?> values = (Map<?, ?>) value;
						final Map<?, ?> initialValues = (Map<?, ?>) initialValue;
						for (final Map.Entry<?, ?> mapEntry : values.entrySet()) {
							// Map children are keyed by the map key, which must be a String.
							final String key = (String) mapEntry.getKey();
							final Object initialMapValue = initialValues == null ? null
									: initialValues.get(key);
							createAndRegister(mBeanClass, elementName, key,
									mapEntry.getValue(), initialMapValue);
						}
					} else if (value != null) {
						// A single nested object uses the key "true", e.g. "...,l2_database=true".
						createAndRegister(mBeanClass, elementName, "true",
								value, initialValue);
					}
				} catch (final IllegalAccessException e) {
					LOG.error("problem calling " + methodName, e);
				} catch (final InvocationTargetException e) {
					LOG.error("problem calling " + methodName, e.getCause());
				} catch (final NoSuchMethodException e) {
					LOG.error("problem calling " + methodName, e);
				} catch (final IllegalArgumentException e) {
					LOG.error("problem calling " + methodName, e);
				} catch (final SecurityException e) {
					LOG.error("problem calling " + methodName, e);
				}
			}
		}
	}

	private void createAndRegister(
			final Class<? extends GenericDynamicMBean<?>> mBeanClass,
			final String elementName, final String key, final Object value,
			final Object initialValue) {
		final GenericDynamicMBean<?> mBean = createMBean(mBeanClass, value,
				initialValue);
		if (mBean != null) {
			// A non-null preferred key from the new child overrides the list index or map key.
			final String preferredKey = mBean.getPreferredKey();
			addDependentMBean(elementName, preferredKey == null ? key
					: preferredKey, value, mBean);
		}
	}

	/**
	 * The first public constructor with two parameters of one shared type accepting both value and
	 * initialValue wins and ends the scan; otherwise the last matching one-parameter constructor
	 * is used. A null initialValue fails isInstance, so then only one-parameter constructors
	 * qualify.
	 */
	private GenericDynamicMBean<?> createMBean(
			final Class<? extends GenericDynamicMBean<?>> mbeanClass,
			final Object value, final Object initialValue) {
		Constructor<?> oneParamConstructor = null;
		Constructor<?> twoParamConstructor = null;
		for (final Constructor<?> constructor : mbeanClass.getConstructors()) {
			if (constructor.getParameterTypes().length == 1
					&& constructor.getParameterTypes()[0].isInstance(value)) {
				oneParamConstructor = constructor;
			}
			if (constructor.getParameterTypes().length == 2
					&& constructor.getParameterTypes()[0].isInstance(value)
					&& constructor.getParameterTypes()[1]
							.isInstance(initialValue)
					&& constructor.getParameterTypes()[0]
							.equals(constructor.getParameterTypes()[1])) {
				twoParamConstructor = constructor;
				break;
			}
		}
		try {
			if (twoParamConstructor != null) {
				return (GenericDynamicMBean<?>) twoParamConstructor
						.newInstance(value, initialValue);
			}
			if (oneParamConstructor != null) {
				return (GenericDynamicMBean<?>) oneParamConstructor
						.newInstance(value);
			}
		} catch (final InstantiationException e) {
			// After any caught creation failure, the method continues to the generic error log
			// below and returns null.
			LOG.error("cannot create MBean", e.getCause());
		} catch (final IllegalAccessException e) {
		} catch (final InvocationTargetException e) {
			LOG.error("cannot create MBean", e.getCause());
		}
		LOG.error("Cannot find constructor of " + mbeanClass.getName()
				+ " for parameter " + value);
		return null;
	}

	/**
	 * Override if you have some kind of mapping in list or map. By default the
	 * list number or map key is used.
	 * 
	 * @return preferred key for dependent MBean
	 */
	protected String getPreferredKey() {
		return null;
	}

	protected void removeDependentMBeans() {
		// make copy to prevent concurrent modification
		final List<ObjectName> oNames = new ArrayList<ObjectName>();
		// The copy is needed because removeDependentMBean deletes entries from the map while this
		// loop runs.
		oNames.addAll(dependentMbeans.values());
		for (final ObjectName oName : oNames) {
			removeDependentMBean(oName);
		}
	}

	@Override
	public void preDeregister() throws Exception {
		// Children are unregistered before this MBean itself goes away.
		removeDependentMBeans();
	}

	protected void setMBeanInfoModified() {
		// The next getMBeanInfo call rebuilds the info from the current configuration.
		mBeanInfo = null;
	}

}
