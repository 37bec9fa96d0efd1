/*
 * Describes a password's rules as a mutable bean: flag bytes, a type string, minimum, stored and
 * maximum lengths, an optional padding character and the time of the last change. The constructor
 * fixes flags, type, minimum and stored length, and the others keep their defaults until their
 * setters run. Every setter is public and final and stores its argument without checks. Every
 * getter returns exactly what was stored, so the arrays and the Date are shared with the caller.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.impl;

import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.PasswordAttributes;

import java.util.Date;

/**
 * Default implementation of the PasswordAttributes interface
 * 
 */
public class PasswordAttributesImpl implements PasswordAttributes {

    private byte[] pwdFlags = null;

    private String pwdType = null;

    /**
     * No check ties minLength, storedLength and maxLength together; for example, minLength 6 with
     * maxLength 4 is accepted as given.
     */
    private int minLength = -1;

    private int storedLength = -1;

    /**
     * The int -1 is autoboxed here, so getMaxLength returns -1, not null, before setMaxLength is
     * called; only setMaxLength(null) makes it null, so readers may meet either value.
     */
    private Integer maxLength = -1;

    /**
     * Null until setPadChar is called.
     */
    private Character padChar = null;

    /**
     * Date is mutable and is kept by reference, so if a caller changes the Date after
     * setLastPasswordChange, that change shows in what getLastPasswordChange returns.
     */
    private Date lastPasswordChange = null;

    /**
     * Constructor
     * 
     * @param pwdFlags
     *                the pwdFlags
     * @param pwdType
     *                the pwdType
     * @param minLength
     *                the minLength
     * @param storedLength
     *                the storedLength
     */
    public PasswordAttributesImpl(byte[] pwdFlags, String pwdType,
	    int minLength, int storedLength) {
	// The array is kept as passed, null included, and later edits the caller makes to it show
	// through getPwdFlags.
	this.pwdFlags = pwdFlags;
	this.pwdType = pwdType;
	this.minLength = minLength;
	this.storedLength = storedLength;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.PasswordAttributes
     * #getPwdFlags()
     */
    public final byte[] getPwdFlags() {
	return pwdFlags;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.PasswordAttributes
     * #setPwdFlags(byte[])
     */
    public final void setPwdFlags(byte[] pwdFlags) {
	this.pwdFlags = pwdFlags;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.PasswordAttributes
     * #getPwdType()
     */
    public final String getPwdType() {
	return pwdType;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.PasswordAttributes
     * #setPwdType(java.lang.String)
     */
    public final void setPwdType(String pwdType) {
	this.pwdType = pwdType;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.PasswordAttributes
     * #getMinLength()
     */
    public final int getMinLength() {
	return minLength;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.PasswordAttributes
     * #setMinLength(int)
     */
    public final void setMinLength(int minLength) {
	this.minLength = minLength;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.PasswordAttributes
     * #getStoredLength()
     */
    public final int getStoredLength() {
	return storedLength;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.PasswordAttributes
     * #setStoredLength(int)
     */
    public final void setStoredLength(int storedLength) {
	this.storedLength = storedLength;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.PasswordAttributes
     * #getMaxLength()
     */
    public final Integer getMaxLength() {
	// Unboxing this result into an int throws a NullPointerException if maxLength was set to null.
	return maxLength;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.PasswordAttributes
     * #setMaxLength(java.lang.Integer)
     */
    public final void setMaxLength(Integer maxLength) {
	this.maxLength = maxLength;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.PasswordAttributes
     * #getPadChar()
     */
    public final Character getPadChar() {
	return padChar;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.PasswordAttributes
     * #setPadChar(java.lang.Character)
     */
    public final void setPadChar(Character padChar) {
	this.padChar = padChar;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.PasswordAttributes
     * #getLastPasswordChange()
     */
    public final Date getLastPasswordChange() {
	return lastPasswordChange;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.PasswordAttributes
     * #setLastPasswordChange(java.util.Date)
     */
    public final void setLastPasswordChange(Date lastPasswordChange) {
	this.lastPasswordChange = lastPasswordChange;
    }
}
