/*
 * Describes what a card terminal offers: whether optical and acoustic signal units exist, plus
 * lists of biometric sensor, slot, display and keypad capabilities. Only the slot list is given at
 * construction. The other lists stay null and the two flags stay false until the package-private
 * setters run, so code outside this package can read the capabilities but cannot fill them through
 * this class. Lists are stored and returned by reference, so the builder and the readers share the
 * same List instances.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.impl;

import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.BioSensorCapability;
import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.DisplayCapability;
import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.IFDCapabilities;
import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.KeyPadCapability;
import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.SlotCapability;

import java.util.List;

/**
 * Default implementation of the IFDCapabilities interface
 * 
 * @see IFDCapabilities
 * 
 */
public class IFDCapabilitiesImpl implements IFDCapabilities {

    /**
     * Primitive flag, so false covers both no unit and never set; there is no null state.
     */
    private boolean opticalSignalUnitAvailable = false;

    private boolean acousticalSignalUnitAvailable = false;

    /**
     * Null until setBioSensorCapabilityList is called, which differs from an empty list; readers
     * must check for null before iterating.
     */
    private List<BioSensorCapability> bioSensorCapabilityList = null;

    private List<SlotCapability> slotCapabilityList = null;

    private List<DisplayCapability> displayCapabilityList = null;

    private List<KeyPadCapability> keyPadCapabilityList = null;

    /**
     * Constructor
     * 
     * @param slotCapabilitiesList
     *                list of SlotCapabilites
     */
    public IFDCapabilitiesImpl(List<SlotCapability> slotCapabilitiesList) {
	// The list is kept exactly as passed, null included; setSlotCapabilityList can replace it
	// later.
	this.slotCapabilityList = slotCapabilitiesList;
    }

    final void setOpticalSignalUnitAvailable(boolean opticalSignalUnitAvailable) {
	this.opticalSignalUnitAvailable = opticalSignalUnitAvailable;
    }

    final void setAcousticalSignalUnitAvailable(
	    boolean acousticalSignalUnitAvailable) {
	this.acousticalSignalUnitAvailable = acousticalSignalUnitAvailable;
    }

    final void setBioSensorCapabilityList(
	    List<BioSensorCapability> bioSensorCapabilityList) {
	this.bioSensorCapabilityList = bioSensorCapabilityList;
    }

    final void setSlotCapabilityList(List<SlotCapability> slotCapabilityList) {
	this.slotCapabilityList = slotCapabilityList;
    }

    final void setDisplayCapabilityList(
	    List<DisplayCapability> displayCapabilityList) {
	this.displayCapabilityList = displayCapabilityList;
    }

    final void setKeyPadCapabilityList(
	    List<KeyPadCapability> keyPadCapabilityList) {
	this.keyPadCapabilityList = keyPadCapabilityList;
    }

    /*
     * (non-Javadoc)
     * 
     * @seede.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.
     * IFDCapabilities#getBioSensorCapabilityList()
     */
    public final List<BioSensorCapability> getBioSensorCapabilityList() {
	// Returns the stored list itself, so changes made through it alter this object's state.
	return bioSensorCapabilityList;
    }

    /*
     * (non-Javadoc)
     * 
     * @seede.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.
     * IFDCapabilities#getDisplayCapabilityList()
     */
    public final List<DisplayCapability> getDisplayCapabilityList() {
	return displayCapabilityList;
    }

    /*
     * (non-Javadoc)
     * 
     * @seede.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.
     * IFDCapabilities#getKeyPadCapabilityList()
     */
    public final List<KeyPadCapability> getKeyPadCapabilityList() {
	return keyPadCapabilityList;
    }

    /*
     * (non-Javadoc)
     * 
     * @seede.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.
     * IFDCapabilities#getSlotCapabilityList()
     */
    public final List<SlotCapability> getSlotCapabilityList() {
	return slotCapabilityList;
    }

    /*
     * (non-Javadoc)
     * 
     * @seede.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.
     * IFDCapabilities#isAcousticalSignalUnitAvailable()
     */
    public final boolean isAcousticalSignalUnitAvailable() {
	return acousticalSignalUnitAvailable;
    }

    /*
     * (non-Javadoc)
     * 
     * @seede.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.
     * IFDCapabilities#isOpticalSignalUnitAvailable()
     */
    public final boolean isOpticalSignalUnitAvailable() {
	return opticalSignalUnitAvailable;
    }
}
