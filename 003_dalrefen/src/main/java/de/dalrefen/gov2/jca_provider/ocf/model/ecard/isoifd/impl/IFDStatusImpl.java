/*
 * Reports the current state of one terminal: its name, status lists for biometric sensors,
 * displays, keypads and slots, and two optional flags for an active antenna and a connection.
 * Construction sets the name and, optionally, the slot list. All other fields are filled
 * afterwards by package-private setters, so only code in this package can populate an instance,
 * while the public getters expose it. Nothing is copied or validated, and unset values read back
 * as null.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.impl;

import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.BioSensorStatus;
import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.DisplayStatus;
import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.IFDStatus;
import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.KeyPadStatus;
import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.SlotStatus;

import java.util.List;

/**
 * Default implementation of the IFDStatus interface
 * 
 * @see IFDStatus
 * 
 */
public class IFDStatusImpl implements IFDStatus {

    private String ifdName = null;

    private List<BioSensorStatus> bioSensorStatusList = null;

    private List<DisplayStatus> displayStatusList = null;

    private List<KeyPadStatus> keyPadStatusList = null;

    private List<SlotStatus> slotStatusList = null;

    /**
     * Boolean rather than boolean so null can mean the state is unknown; using isActiveAntenna
     * directly in a condition throws when it is unset.
     */
    private Boolean activeAntenna = null;

    /**
     * Same three states as activeAntenna: true, false, or null when never reported.
     */
    private Boolean connected = null;

    /**
     * Constructor
     * 
     * @param ifdName
     *                name of the IFD
     */
    public IFDStatusImpl(String ifdName) {
	// Delegates to the two-argument constructor so the slot list starts null; setSlotStatusList
	// can supply it later.
	this(ifdName, null);
    }

    /**
     * Constructor
     * 
     * @param ifdName
     *                name of the IFD
     * @param slotStatusList
     *                list of SlotStatus
     */
    public IFDStatusImpl(String ifdName, List<SlotStatus> slotStatusList) {
	this.ifdName = ifdName;
	this.slotStatusList = slotStatusList;
    }

    /**
     * Package-private; replaces the name given at construction, null included.
     */
    void setIfdName(String ifdName) {
	this.ifdName = ifdName;
    }

    void setBioSensorStatusList(List<BioSensorStatus> bioSensorStatusList) {
	this.bioSensorStatusList = bioSensorStatusList;
    }

    void setDisplayStatusList(List<DisplayStatus> displayStatusList) {
	this.displayStatusList = displayStatusList;
    }

    void setKeyPadStatusList(List<KeyPadStatus> keyPadStatusList) {
	this.keyPadStatusList = keyPadStatusList;
    }

    void setSlotStatusList(List<SlotStatus> slotStatusList) {
	this.slotStatusList = slotStatusList;
    }

    void setActiveAntenna(Boolean activeAntenna) {
	this.activeAntenna = activeAntenna;
    }

    void setConnected(Boolean connected) {
	this.connected = connected;
    }

    /*
     * (non-Javadoc)
     * 
     * @seede.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.IFDStatus#
     * getBioSensorStatusList()
     */
    public List<BioSensorStatus> getBioSensorStatusList() {
	return bioSensorStatusList;
    }

    /*
     * (non-Javadoc)
     * 
     * @seede.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.IFDStatus#
     * getDisplayStatusList()
     */
    public List<DisplayStatus> getDisplayStatusList() {
	return displayStatusList;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.IFDStatus#getIFDName
     * ()
     */
    public String getIFDName() {
	return ifdName;
    }

    /*
     * (non-Javadoc)
     * 
     * @seede.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.IFDStatus#
     * getKeyPadStatusList()
     */
    public List<KeyPadStatus> getKeyPadStatusList() {
	return keyPadStatusList;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.IFDStatus#getSlotStatusList
     * ()
     */
    public List<SlotStatus> getSlotStatusList() {
	// Returns null when the one-argument constructor was used and no slot list was set afterwards.
	return slotStatusList;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.IFDStatus#isActiveAntenna
     * ()
     */
    public Boolean isActiveAntenna() {
	return activeAntenna;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.IFDStatus#isConnected
     * ()
     */
    public Boolean isConnected() {
	return connected;
    }
}
