/*
 * Picks, for the current or a given operating system, the callback handler that best matches a
 * version, context, method and step, and lets it evaluate a native error code. One shared instance
 * is built lazily by getFactory. Its constructor instantiates the handler classes listed in the
 * class annotation, in that order, and addHandler appends more. getHandler asks each handler how
 * far it supports the request. It either returns the first full match or throws an exception
 * naming as much of the request as the best partial match covered.
 */
package de.dalrefen.jni.callback.impl;

import de.dalrefen.common.ListUtil;
import de.dalrefen.common.system.SystemEnum;
import de.dalrefen.common.system.VersionEnum;
import de.dalrefen.jni.NativeException;
import de.dalrefen.jni.callback.CallbackHandler;
import de.dalrefen.jni.callback.CallbackHandlerFactory;
import de.dalrefen.jni.callback.CallbackHandlerFactoryAnnotation;
import de.dalrefen.jni.callback.CallbackHandlerNotFoundException;
import de.dalrefen.jni.callback.ContextEnum;
import de.dalrefen.jni.callback.DefaultCallbackHandler;
import de.dalrefen.jni.callback.MethodEnum;
import de.dalrefen.jni.callback.StepEnum;
import de.dalrefen.jni.callback.Support;

import java.util.ArrayList;
import java.util.List;

/**
 * Concrete factory class for creating handlers for analyzing error codes
 * 
 * @see SystemEnum System enumeration
 * @see CallbackHandlerFactoryAnnotation list of handlers
 *  
 * @see Support support levels
 * @see CallbackHandlerNotFoundException exception if handler not found
 * 
 */
@CallbackHandlerFactoryAnnotation(value = { LinuxMacosPCSCCallbackHandler.class,
		WindowsPCSCCallbackHandler.class, CTAPICallbackHandler.class, DefaultCallbackHandler.class })
public final class CallbackHandlerFactoryImpl implements CallbackHandlerFactory {

	// Created on the first getFactory call. Later calls return it unchanged, so a system given on
	// a later call is ignored.
	private static CallbackHandlerFactoryImpl SINGLETON = null;

	private List<CallbackHandler> handlerList = new ArrayList<CallbackHandler>();

	private SystemEnum system = null;

	/**
	 * Returns the system to be used
	 * 
	 * @return Never <code>null</code>
	 */
	@Override
	public SystemEnum getSystem() {
		return system;
	}

	/**
	 * Singleton
	 */
	private CallbackHandlerFactoryImpl(SystemEnum system) {
		super();
		this.system = system;
		// A null system means the system the code runs on, as reported by SystemEnum.
		if (this.system == null) {
			this.system = SystemEnum.getCurrentSystem();
		}
		handlerList = ListUtil
				.createNewInstanceList(CallbackHandlerFactoryImpl.class
						.getAnnotation(CallbackHandlerFactoryAnnotation.class)
						.value());
	}

	public void addHandler(Class<? extends CallbackHandler> handlerClass) {
		// Null classes are ignored. Handlers added later are asked after the annotated ones, so
		// they are chosen only where no earlier handler reaches STEP support.
		if (handlerClass != null) {
			ListUtil.addNewInstance(handlerList, handlerClass);
		}
	}

	public static CallbackHandlerFactoryImpl getFactory() {
		return getFactory(null);
	}

	public static synchronized CallbackHandlerFactoryImpl getFactory(SystemEnum system) {
		if (SINGLETON == null) {
			SINGLETON = new CallbackHandlerFactoryImpl(system);
		}
		return SINGLETON;
	}

	@Override
	public CallbackHandler getHandler(int version, int context, int method, int step)
			throws CallbackHandlerNotFoundException {
		Support bestSupport = Support.NOTHING;
		CallbackHandler result = null;
		Support support = null;
		// Support constants run from NOTHING to STEP, so a higher ordinal is a closer match. The
		// first STEP match ends the search. For partial matches only the highest level reached is
		// kept, not the handler.
		for (CallbackHandler handler : handlerList) {
			support = handler.supports(system.ordinal(), version, context, method, step);
			if (support == Support.STEP) {
				result = handler;
				break;
			} else {
				if (support.ordinal() > bestSupport.ordinal()) {
					bestSupport = support;
				}
			}
		}
		if (result != null) {
			return result;
		} else {
			int lSystem = system.ordinal();
			String systemName = system.getName();
			if (bestSupport == Support.NOTHING) {
				throw new CallbackHandlerNotFoundException(lSystem,
						systemName);
			} else {
				// Each deeper support level adds one more name to the exception. For example, best
				// support CONTEXT names the system, version, context and method. The int arguments
				// index the enums' values() directly, so they must be valid ordinals.
				String versionName = VersionEnum.values()[version].getName();
				if (bestSupport == Support.SYSTEM) {
					throw new CallbackHandlerNotFoundException(lSystem,
							systemName,
							version, versionName);
				} else {
					String contextName = ContextEnum.values()[context].getName();
					if (bestSupport == Support.VERSION) {
						throw new CallbackHandlerNotFoundException(lSystem,
								systemName,
								version, versionName,
								context, contextName);
					} else {
						String methodName = MethodEnum.values()[method].getName();
						if (bestSupport == Support.CONTEXT) {
							throw new CallbackHandlerNotFoundException(
									lSystem,
									systemName,
									version, versionName,
									context, contextName,
									method, methodName);
						} else {
							String stepName = StepEnum.values()[step].getName();
							throw new CallbackHandlerNotFoundException(
									lSystem,
									systemName,
									version, versionName,
									context, contextName,
									method, methodName,
									step, stepName);
						}
					}
				}
			}
		}
	}

	@Override
	public Object evaluate(int version, int context, int method, int step, int code, String message)
			throws NativeException, CallbackHandlerNotFoundException {
		SystemEnum currentSystem = system;
		CallbackHandler callbackHandler = getHandler(version, context, method, step);
		// The factory's own system is passed as an ordinal, since handlers take plain ints. Any
		// exception from getHandler or the handler propagates unchanged.
		return callbackHandler.evaluate(currentSystem.ordinal(), version, context, method, step, code, message);
	}

}
