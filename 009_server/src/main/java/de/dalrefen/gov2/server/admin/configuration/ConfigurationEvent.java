package de.dalrefen.gov2.server.admin.configuration;

import java.util.EventObject;

/**
 * This is the base class for configuration events.
 * 
 */
public abstract class ConfigurationEvent extends EventObject {
	
	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = -5433199467367177170L;
	
	/**
	 * EventObject rejects a null source with IllegalArgumentException, so every subclass needs a
	 * non-null source.
	 */
	public ConfigurationEvent(Object inpSource) {
		super(inpSource);
	}

}
