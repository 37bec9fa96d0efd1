/*
 * Verification parameters for changing stored reference data: this class fixes the message type to
 * AltMVDMessages and adds the old reference data and an optional repeat-input flag.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.impl;

import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.AltMVDMessages;
import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.ModifyVerificationDataParameter;

/**
 * Default implementation of the ModifyVerificationDataParameter interface
 * 
 */
public class ModifyVerificationDataParameterImpl extends
	AbstractVerificationParameterImpl<AltMVDMessages> implements ModifyVerificationDataParameter {

    /**
     * Stored and returned as the same array, not a copy; null means no old data was supplied.
     */
    private byte[] oldReferenceData = null;

    /**
     * Boxed so null can stand for not set alongside true and false; unboxing an unset value
     * throws.
     */
    private Boolean repeatUnit = null;

    /*
     * (non-Javadoc)
     * 
     * @seede.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.
     * ModifyVerificationDataParameter#getOldReferenceData()
     */
    public byte[] getOldReferenceData() {
	return oldReferenceData;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.ModifyVerificationDataParameter
     * #isRepeatUnit()
     */
    public Boolean isRepeatUnit() {
	return repeatUnit;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.ModifyVerificationDataParameter
     * #setOldReferenceData(byte[])
     */
    public void setOldReferenceData(byte[] oldReferenceData) {
	this.oldReferenceData = oldReferenceData;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.ModifyVerificationDataParameter
     * #setRepeatUnit(java.lang.Boolean)
     */
    public void setRepeatUnit(Boolean repeatUnit) {
	this.repeatUnit = repeatUnit;
    }
}
