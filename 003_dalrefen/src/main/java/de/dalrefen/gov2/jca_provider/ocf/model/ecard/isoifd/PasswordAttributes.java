/*
 * Describes a card password: raw flag bytes, type name, length limits, padding character and time
 * of last change. The nested constants name each bit in the flag bytes, so code can test
 * `getPwdFlags` by name instead of by position. BitIdentifierImpl is given a label, a byte
 * argument and a bit index for each flag.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd;

import de.dalrefen.common.asn1.cvc.BitIdentifier;
import de.dalrefen.common.asn1.cvc.BitIdentifierImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public interface PasswordAttributes {

	public byte[] getPwdFlags();
	public void setPwdFlags(byte[] pwdFlags);
	public String getPwdType();
	public void setPwdType(String pwdType);
	public int getMinLength();
	public void setMinLength(int minLength);
	public int getStoredLength();
	public void setStoredLength(int storedLength);
	/**
	 * The maximum length and pad character are boxed, so they can be left unset as null, unlike
	 * the primitive minimum and stored lengths.
	 */
	public Integer getMaxLength();
	public void setMaxLength(Integer maxLength);
	public Character getPadChar();
	public void setPadChar(Character padChar);
	public Date getLastPasswordChange();
	public void setLastPasswordChange(Date lastPasswordChange);

	/**
	 * Each constant's bit index is the previous constant's `getBitIndex()` plus one, starting at
	 * 0. The order of declaration therefore matters, and inserting a flag in the middle shifts
	 * every later index.
	 */
	public static interface PwdFlagConstants {

		 public static final BitIdentifier CASE_SENSISITIVE = new BitIdentifierImpl("case-sensitive", 0, 0);
		 public static final BitIdentifier LOCAL = new BitIdentifierImpl("local", 0, (CASE_SENSISITIVE.getBitIndex()+1));
		 public static final BitIdentifier CHANGE_DISABLED = new BitIdentifierImpl("change-disabled", 0, LOCAL.getBitIndex() + 1);
		 public static final BitIdentifier UNBLOCK_DISABLED = new BitIdentifierImpl("unblock-disabled", 0, CHANGE_DISABLED.getBitIndex() + 1);
		 public static final BitIdentifier INITIALIZED = new BitIdentifierImpl("initialized", 0, UNBLOCK_DISABLED.getBitIndex() + 1);
		 public static final BitIdentifier NEEDS_PADDING = new BitIdentifierImpl("needs-padding", 0, INITIALIZED.getBitIndex() + 1);
		 public static final BitIdentifier UNBLOCKING_PASSWORD = new BitIdentifierImpl("unblockingPassword", 0, NEEDS_PADDING.getBitIndex() + 1);
		 public static final BitIdentifier SO_PASSWORD = new BitIdentifierImpl("soPassword", 0, UNBLOCKING_PASSWORD.getBitIndex() + 1);

		 /**
		  * The byte argument switches from 0 to 1 here while the index chain continues. If
		  * `getBitIndex` returns the index it was given, the eight flags above take 0 to 7 and the
		  * six from here take 8 to 13.
		  */
		 public static final BitIdentifier DISABLE_ALLOWED = new BitIdentifierImpl("disable-allowed", 1, SO_PASSWORD.getBitIndex() + 1);
		 public static final BitIdentifier INTEGRITY_PROTECTED = new BitIdentifierImpl("integrity-protected", 1, DISABLE_ALLOWED.getBitIndex() + 1);
		 public static final BitIdentifier CONFIDENTIALITY_PROTECTED = new BitIdentifierImpl("confidentiality-protected", 1, INTEGRITY_PROTECTED.getBitIndex() + 1);
		 public static final BitIdentifier EXCHANGE_REF_DATA = new BitIdentifierImpl("exchangeRefData", 1, CONFIDENTIALITY_PROTECTED.getBitIndex() + 1);
		 public static final BitIdentifier RESET_RETRY_COUNTER_1 = new BitIdentifierImpl("resetRetryCounter1", 1, EXCHANGE_REF_DATA.getBitIndex() + 1);
		 public static final BitIdentifier RESET_RETRY_COUNTER_2 = new BitIdentifierImpl("resetRetryCounter2", 1, RESET_RETRY_COUNTER_1.getBitIndex() + 1);
		  
		 /**
		  * All fourteen flags in declaration order, wrapped unmodifiable, so calling add or remove
		  * on this list throws UnsupportedOperationException.
		  */
		 public static final List<BitIdentifier> LIST_PWD_FLAGS = Collections.unmodifiableList(Arrays.asList(
		    				CASE_SENSISITIVE, LOCAL, CHANGE_DISABLED, UNBLOCK_DISABLED,
		    				INITIALIZED, NEEDS_PADDING, UNBLOCKING_PASSWORD, 
		    				SO_PASSWORD, DISABLE_ALLOWED, INTEGRITY_PROTECTED, 
		    				CONFIDENTIALITY_PROTECTED, EXCHANGE_REF_DATA, RESET_RETRY_COUNTER_1, RESET_RETRY_COUNTER_2));


	}
}
