/*
 * Holds the settings for one verification run on a card terminal slot as a plain mutable bean: a
 * slot handle, the input unit, an optional display index, alternative messages, two optional key
 * timeouts and a byte template. Each setter stores its argument as given and each getter returns
 * that same reference, so arrays and message objects are shared with the caller, not copied.
 * Nullable settings use wrapper types, where null means the value was not supplied. All accessors
 * are final, so subclasses can add fields but cannot change how these are stored.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.impl;

import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.AltVUMessages;
import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.InputUnit;
import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.VerificationParameter;

/**
 * Default implementation of the VerificationParameter interface
 * 
 */
public class AbstractVerificationParameterImpl<T extends AltVUMessages>
	implements VerificationParameter<T> {

    /**
     * Starts at -1 until setSlotHandle is called, so reading -1 means no slot was ever assigned to
     * this parameter.
     */
    private long slotHandle = -1;

    private InputUnit inputUnit = null;

    /**
     * Boxed so null can mean no display index was given; unboxing a null return into an int throws
     * a NullPointerException.
     */
    private Integer displayIndex = null;

    /**
     * Typed by the class parameter, so a subclass bound to a narrower message interface gets that
     * type back from getAltMessages without a cast.
     */
    private T altVUmessages = null;

    /**
     * Both timeouts are boxed, so an unset timeout reads as null rather than as zero, which would
     * be a real value.
     */
    private Integer timeoutAfterFirstKey = null;

    private Integer timeoutUntilFirstKey = null;

    /**
     * Held by reference, so changes the caller makes to the array after setTemplate are seen by
     * getTemplate.
     */
    private byte[] template = null;

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.VerificationParameter
     * #getAltMessages()
     */
    public final T getAltMessages() {
	return this.altVUmessages;
    }

    /*
     * (non-Javadoc)
     * 
     * @seede.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.
     * VerificationParameter#getDisplayIndex()
     */
    public final Integer getDisplayIndex() {
	return this.displayIndex;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.VerificationParameter
     * #getInputUnit()
     */
    public final InputUnit getInputUnit() {
	return this.inputUnit;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.VerificationParameter
     * #getSlotHandle()
     */
    public final long getSlotHandle() {
	return this.slotHandle;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.VerificationParameter
     * #getTemplate()
     */
    public final byte[] getTemplate() {
	return this.template;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.VerificationParameter
     * #getTimeoutAfterFirstKey()
     */
    public final Integer getTimeoutAfterFirstKey() {
	return this.timeoutAfterFirstKey;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.VerificationParameter
     * #getTimeoutUntilFirstKey()
     */
    public final Integer getTimeoutUntilFirstKey() {
	return this.timeoutUntilFirstKey;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.VerificationParameter
     * #setAltMessages
     * (de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.AltVUMessages)
     */
    public final void setAltMessages(T altMessages) {
	this.altVUmessages = altMessages;
    }

    /*
     * (non-Javadoc)
     * 
     * @seede.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.
     * VerificationParameter#setDisplayIndex(java.lang.Integer)
     */
    public final void setDisplayIndex(Integer displayIndex) {
	this.displayIndex = displayIndex;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.VerificationParameter
     * #setInputUnit
     * (de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.InputUnit)
     */
    public final void setInputUnit(InputUnit inputUnit) {
	this.inputUnit = inputUnit;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.VerificationParameter
     * #setSlotHandle(long)
     */
    public final void setSlotHandle(long slotHandle) {
	this.slotHandle = slotHandle;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.VerificationParameter
     * #setTemplate(byte[])
     */
    public final void setTemplate(byte[] template) {
	// Stores the array itself, not a copy; passing null clears the template.
	this.template = template;
    }

    /*
     * (non-Javadoc)
     * 
     * @seede.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.
     * VerificationParameter#setTimeoutAfterFirstKey(java.lang.Integer)
     */
    public final void setTimeoutAfterFirstKey(Integer timeoutAfterFirstKey) {
	this.timeoutAfterFirstKey = timeoutAfterFirstKey;
    }

    /*
     * (non-Javadoc)
     * 
     * @seede.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.
     * VerificationParameter#setTimeoutUntilFirstKey(java.lang.Integer)
     */
    public final void setTimeoutUntilFirstKey(Integer timeoutUntilFirstKey) {
	this.timeoutUntilFirstKey = timeoutUntilFirstKey;
    }
}
