package de.dalrefen.gov2.jca_provider.ocf.cards;

import de.dalrefen.common.ClassUtil;
import de.dalrefen.common.StringUtil;
import de.dalrefen.gov2.jca_provider.ocf.cards.default_gui.DefaultGovCHVDialog;

import java.util.List;

/**
 * Provider for the {@link GovCHVDialog} instances.
 * 
 */
public final class GovCHVDialogProvider {

	/**
	 * Only the value "false", in any letter case, turns the PIN GUI off. Unset, empty or any other
	 * value leaves it on.
	 */
	public static final String SYSTEM_PROPERTY_KEY_PIN_GUI_ENABLED = "PIN_GUI_ENABLED";
	public static final boolean DEFAULT_KEY_PIN_GUI_ENABLED = true;
	
	/** the {@link GovCHVDialog} instance (can be exchanged with another class if required) */
	private Class< ? extends GovCHVDialog > dialogClass = DefaultGovCHVDialog.class;
	
	/** the instance of this class */
	private static GovCHVDialogProvider SINGLETON = null;
	
	private boolean pinGuiEnabled = DEFAULT_KEY_PIN_GUI_ENABLED;

	public final boolean isPinGuiEnabled() {
    return pinGuiEnabled;
  }
	public final void setPinGuiEnabled(boolean pinGuiEnabled) {
    this.pinGuiEnabled = pinGuiEnabled;
  }
	/**
	 * Create a new instance of the provider.
	 */
	private GovCHVDialogProvider() {
		this.pinGuiEnabled = DEFAULT_KEY_PIN_GUI_ENABLED;
		// The property is read once, when the singleton is created. Later changes have effect only
		// through setPinGuiEnabled.
		final String sysPropPinGuiEnabled = System.getProperty(SYSTEM_PROPERTY_KEY_PIN_GUI_ENABLED);
		if (!StringUtil.isNullOrEmpty(sysPropPinGuiEnabled) && Boolean.FALSE.toString().equals(sysPropPinGuiEnabled.toLowerCase())) {
			this.pinGuiEnabled = false;
		}
	}
	
	/**
	 * Returns the singleton instance of the provider.
	 * 
	 * @return the singleton instance of the provider
	 */
	public static synchronized GovCHVDialogProvider getInstance() {
		// getInstance is synchronized, so concurrent first calls create only one instance.
		if (SINGLETON == null) {
			SINGLETON = new GovCHVDialogProvider();
		}
		return SINGLETON;
	}
	
	/**
	 * Returns the set {@link GovCHVDialog} implementation requires a default no argument constructor.
	 * @return the set {@link GovCHVDialog} implementation {@link Class}.
	 */
	public Class< ? extends GovCHVDialog > getDialogClass() {
		return this.dialogClass;
	}

	/**
	 * Set the {@link GovCHVDialog} implementation to use instead.
	 * @param dialogClass the {@link GovCHVDialog} implementation {@link Class}.
	 */
	public void setDialogClass(final Class< ? extends GovCHVDialog > dialogClass) {
		this.dialogClass = dialogClass;
	}

	/**
	 * Set the {@link GovCHVDialog} implementation to use instead.
	 * @param dialogClassname the {@link GovCHVDialog} implementation {@link Class} name.
	 * @throws IllegalArgumentException if there is no such {@link Class}.
	 */
	public void setDialogClass(String dialogClassname) 
		throws IllegalArgumentException {
		// A null name leaves the current dialog class unchanged.
		if (dialogClassname == null) {
			return;
		}
		try {
	    Class< ? > clazz = Class.forName(dialogClassname);
	    List< Class< ? >> interfaceList = ClassUtil.getAllInterfaces(clazz);
	    // Only GovCHVDialog is required. EnhancedGovCHVDialog is not checked, and the delegate
	    // works without it.
	    if (!interfaceList.contains(GovCHVDialog.class)) {
	    	throw new IllegalArgumentException("wrong type of class not implementing expected interfaces GovCHVDialog and EnhancedGovCHVDialog specified");
	    }
	    
	    @SuppressWarnings("unchecked")
      Class< ? extends GovCHVDialog > clazz2 = (Class < ? extends GovCHVDialog >) clazz;
			this.dialogClass = clazz2;
    }
		catch (ClassNotFoundException e) {
	    throw new IllegalArgumentException("class not found: " + dialogClassname, e);
    }
		
	}
}
