package de.dalrefen.gov2.jca_provider.ocf.cards.util;

import de.dalrefen.common.AssertUtil;
import de.dalrefen.gov2.jca_provider.CipherNotYetInitializedException;
import de.dalrefen.gov2.jca_provider.CipherOperationCancelledException;
import de.dalrefen.gov2.jca_provider.CipherPINInputCancelledException;
import de.dalrefen.gov2.jca_provider.CipherPINInputTimeoutException;
import de.dalrefen.gov2.jca_provider.CipherPINInputTooLongException;
import de.dalrefen.gov2.jca_provider.CipherPINInputTooShortException;
import de.dalrefen.gov2.jca_provider.CipherPinRelatedException;
import de.dalrefen.gov2.jca_provider.CipherRetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.CipherWrongPINException;
import de.dalrefen.gov2.jca_provider.KeyAgreementPinRelatedException;
import de.dalrefen.gov2.jca_provider.SignatureNotYetInitializedException;
import de.dalrefen.gov2.jca_provider.SignatureOperationCancelledException;
import de.dalrefen.gov2.jca_provider.SignaturePINInputCancelledException;
import de.dalrefen.gov2.jca_provider.SignaturePINInputTimeoutException;
import de.dalrefen.gov2.jca_provider.SignaturePINInputTooLongException;
import de.dalrefen.gov2.jca_provider.SignaturePINInputTooShortException;
import de.dalrefen.gov2.jca_provider.SignaturePinRelatedException;
import de.dalrefen.gov2.jca_provider.SignatureRetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.SignatureWrongPINException;
import de.dalrefen.gov2.jca_provider.VerifyNotYetInitializedException;
import de.dalrefen.gov2.jca_provider.VerifyOperationCancelledException;
import de.dalrefen.gov2.jca_provider.VerifyPINInputCancelledException;
import de.dalrefen.gov2.jca_provider.VerifyPINInputTimeoutException;
import de.dalrefen.gov2.jca_provider.VerifyPINInputTooLongException;
import de.dalrefen.gov2.jca_provider.VerifyPINInputTooShortException;
import de.dalrefen.gov2.jca_provider.VerifyPinRelatedException;
import de.dalrefen.gov2.jca_provider.VerifyRetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.VerifyWrongPINException;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFPinRelatedException;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTimeoutException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooLongException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooShortException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;

/**
 * Util class for card errors. Provides access to status codes from error 
 * classes of the JCA provider and provides constants.
 */
public class CardErrorUtil {
    
    /**
     * Status word 0x6983. getRetries(int) maps exactly this value to NO_RETRIES_LEFT.
     */
    public static final int ISO7816_4_PIN_BLOCKED = 0x69_83;
    /**
     * Retry-counter status words run from 0x63C0 to 0x63CF, with the low four bits holding the
     * count. 0x63C2 means 2 retries.
     */
    public static final int ISO7816_4_RETRIES_DELIVERED = 0x63_C0;
    /**
     * Keeps the upper twelve bits, so 0x63C7 & 0xFFF0 gives 0x63C0 and is recognised as carrying a
     * count.
     */
    public static final int ISO7816_4_RETRIES_DELIVERED_MASK = 0xFF_F0;
    /**
     * The largest count that fits in the status word is 15. getErrorCodeForRetries rejects
     * anything larger.
     */
    public static final int ISO7816_4_RETRIES_MASK = 0x00_0F;
    
    /**
     * Returned whenever no count can be read. getErrorCodeForRetries accepts it and maps it to
     * RETRIES_NOT_DELIVERED.
     */
    public static final int UNKNOWN_RETRIES = -1;
    /**
     * Returned for a blocked PIN, for 0x63C0, and for every retry-counter-expired exception
     * regardless of its error code.
     */
    public static final int NO_RETRIES_LEFT = 0;
    
    /**
     * 0x6300 is a status word without a count. getRetries(int) reads it as UNKNOWN_RETRIES, so -1
     * round-trips through both methods.
     */
    public static final int RETRIES_NOT_DELIVERED = 0x63_00;
    
    /**
     * Only static members, so no instances are created.
     */
    private CardErrorUtil() {}
    
    /**
     * Converts the expected retries left value into a ISO 7816-4 status word as 
     * integer.
     * 
     * @param retries Value to be converted into status word integer. 
     * @return ISO 7816-4 status word as integer with embedded retries count.
     * @throws IllegalArgumentException Thrown if the specified value is less than 
     *      {@link CardErrorUtil#NO_RETRIES_LEFT} or greater than the maximum 
     *      value of {@link CardErrorUtil#ISO7816_4_RETRIES_MASK}.
     * @see CardErrorUtil#NO_RETRIES_LEFT
     * @see CardErrorUtil#UNKNOWN_RETRIES
     * @see CardErrorUtil#ISO7816_4_RETRIES_MASK
     */
    public static int getErrorCodeForRetries(int retries) { 
        // -1 is handled before the range checks, so it is accepted although it is below
        // NO_RETRIES_LEFT.
        if (retries == UNKNOWN_RETRIES) {
            return RETRIES_NOT_DELIVERED;
        }
        if (retries < NO_RETRIES_LEFT) {
            throw new IllegalArgumentException("retries expected as integer greater equals " + NO_RETRIES_LEFT);
        }
        // 16 would give 0x63C0 | 0x10 = 0x63D0, which no longer matches the 0x63C0 pattern and
        // would read back as unknown.
        if (retries > ISO7816_4_RETRIES_MASK) {
            throw new IllegalArgumentException("retries expected as integer less equals " + ISO7816_4_RETRIES_MASK);
        }
        // 3 gives 0x63C3 and 0 gives 0x63C0. getRetries(int) returns 3 and 0 for them.
        return ISO7816_4_RETRIES_DELIVERED | retries;
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     */
    public static int getRetries(CipherNotYetInitializedException ex) throws IllegalArgumentException {
        // The exception's contents are not read. After the null check the result is always
        // UNKNOWN_RETRIES.
        AssertUtil.notNull(ex, "exception");
        return UNKNOWN_RETRIES;
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     */
    public static int getRetries(CipherOperationCancelledException ex) throws IllegalArgumentException {
        // Fixed UNKNOWN_RETRIES; only a null argument changes the outcome, by throwing.
        AssertUtil.notNull(ex, "exception");
        return UNKNOWN_RETRIES;
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     */
    public static int getRetries(CipherPINInputCancelledException ex) throws IllegalArgumentException {
        // Fixed UNKNOWN_RETRIES, whatever the exception holds.
        AssertUtil.notNull(ex, "exception");
        return UNKNOWN_RETRIES;
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     */
    public static int getRetries(CipherPINInputTimeoutException ex) throws IllegalArgumentException {
        // Fixed UNKNOWN_RETRIES. No error code is consulted for a timeout.
        AssertUtil.notNull(ex, "exception");
        return UNKNOWN_RETRIES;
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     */
    public static int getRetries(CipherPINInputTooLongException ex) throws IllegalArgumentException {
        // Fixed UNKNOWN_RETRIES, the same as for the other PIN input exceptions.
        AssertUtil.notNull(ex, "exception");
        return UNKNOWN_RETRIES;
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     */
    public static int getRetries(CipherPINInputTooShortException ex) throws IllegalArgumentException {
        // Fixed UNKNOWN_RETRIES, the same as the too-long case.
        AssertUtil.notNull(ex, "exception");
        return UNKNOWN_RETRIES;
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     * @see CardErrorUtil#getRetries(int)
     */
    public static int getRetries(CipherPinRelatedException ex) throws IllegalArgumentException {
        // Overloads are chosen by the declared type at compile time. The same exception held in a
        // variable of another type may reach a different overload with a different result.
        AssertUtil.notNull(ex, "exception");
        // Delegates to the status-word decoding, so the result is 0 to 15 or -1 depending on the
        // stored code.
        return getRetries(ex.getErrorCode());
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     */
    public static int getRetries(CipherRetryCounterExpiredException ex) throws IllegalArgumentException {
        // Returns 0, not -1, without reading the error code. Callers see this exception as no
        // retries left.
        AssertUtil.notNull(ex, "exception");
        return NO_RETRIES_LEFT;
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     * @see CardErrorUtil#getRetries(int)
     */
    public static int getRetries(CipherWrongPINException ex) throws IllegalArgumentException {
        // The count comes from the stored error code. 0x63C1 yields 1, 0x6983 yields 0.
        AssertUtil.notNull(ex, "exception");
        return getRetries(ex.getErrorCode());
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     * @see CardErrorUtil#getRetries(int)
     */
    public static int getRetries(KeyAgreementPinRelatedException ex) throws IllegalArgumentException {
        // Decoded from the error code like the other PIN-related exceptions.
        AssertUtil.notNull(ex, "exception");
        return getRetries(ex.getErrorCode());
    }

    /**
     * Gets the retries left from status code. When no retries are available the 
     * result is unknown and -1 is returned. Provided retries are the value of the 
     * lowest four bits of the status word. When blocked then no retries are available. 
     * 
     * @param errorCode Code containing status code as integer value.
     * @return Retries left where value -1 means unknown.
     * @see CardErrorUtil#UNKNOWN_RETRIES
     */
    public static int getRetries(int errorCode) {
        // 0x6300 & 0xFFF0 is 0x6300, not 0x63C0, so the order of this test and the next does not
        // change the result.
        if (errorCode == RETRIES_NOT_DELIVERED) {
            return UNKNOWN_RETRIES;            
        }
        // Any code from 0x63C0 to 0x63CF qualifies: 0x63C5 gives 5, and 0x63C0 gives 0 rather than
        // unknown.
        if ((errorCode & ISO7816_4_RETRIES_DELIVERED_MASK) == ISO7816_4_RETRIES_DELIVERED) {
            // 0x000F here is the same value as ISO7816_4_RETRIES_MASK.
            return errorCode & 0x00_0F;            
        }
        // A blocked PIN counts as zero retries left, the same value that 0x63C0 yields.
        if (errorCode == ISO7816_4_PIN_BLOCKED) {
            return NO_RETRIES_LEFT;
        }
        // Any other status word is treated as unknown.
        return UNKNOWN_RETRIES;
    }
    
    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     * @see CardErrorUtil#getRetries(int)
     */
    public static int getRetries(NotYetInitializedException ex) throws IllegalArgumentException {
        // Unlike the cipher, signature and verify variants of this exception, this one reads its
        // error code.
        AssertUtil.notNull(ex, "exception");
        return getRetries(ex.getErrorCode());
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     * @see CardErrorUtil#getRetries(int)
     */
    public static int getRetries(OCFPinRelatedException ex) throws IllegalArgumentException {
        // Decoded from the error code, so an exception carrying 0x6300 reports -1.
        AssertUtil.notNull(ex, "exception");
        return getRetries(ex.getErrorCode());
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     */
    public static int getRetries(OperationCancelledException ex) throws IllegalArgumentException {
        // Fixed UNKNOWN_RETRIES, whatever the exception holds.
        AssertUtil.notNull(ex, "exception");
        return UNKNOWN_RETRIES;
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     */
    public static int getRetries(PinInputCancelledException ex) throws IllegalArgumentException {
        // Fixed UNKNOWN_RETRIES. A cancelled input reports no count.
        AssertUtil.notNull(ex, "exception");
        return UNKNOWN_RETRIES;
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     */
    public static int getRetries(PinInputTimeoutException ex) throws IllegalArgumentException {
        // Fixed UNKNOWN_RETRIES for a timeout.
        AssertUtil.notNull(ex, "exception");
        return UNKNOWN_RETRIES;
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     */
    public static int getRetries(PinInputTooLongException ex) throws IllegalArgumentException {
        // Fixed UNKNOWN_RETRIES, like the other input-length exceptions.
        AssertUtil.notNull(ex, "exception");
        return UNKNOWN_RETRIES;
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     */
    public static int getRetries(PinInputTooShortException ex) throws IllegalArgumentException {
        // Fixed UNKNOWN_RETRIES, like the too-long case.
        AssertUtil.notNull(ex, "exception");
        return UNKNOWN_RETRIES;
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     */
    public static int getRetries(RetryCounterExpiredException ex) throws IllegalArgumentException {
        // Always 0 after the null check. The error code is not read.
        AssertUtil.notNull(ex, "exception");
        return NO_RETRIES_LEFT;
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     */
    public static int getRetries(SignatureNotYetInitializedException ex) throws IllegalArgumentException {
        // Fixed UNKNOWN_RETRIES. The error code is not read.
        AssertUtil.notNull(ex, "exception");
        return UNKNOWN_RETRIES;
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     */
    public static int getRetries(SignatureOperationCancelledException ex) throws IllegalArgumentException {
        // Fixed UNKNOWN_RETRIES for a cancelled signature operation.
        AssertUtil.notNull(ex, "exception");
        return UNKNOWN_RETRIES;
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     */
    public static int getRetries(SignaturePINInputCancelledException ex) throws IllegalArgumentException {
        // Fixed UNKNOWN_RETRIES, whatever the exception holds.
        AssertUtil.notNull(ex, "exception");
        return UNKNOWN_RETRIES;
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     */
    public static int getRetries(SignaturePINInputTimeoutException ex) throws IllegalArgumentException {
        // Fixed UNKNOWN_RETRIES for a timeout.
        AssertUtil.notNull(ex, "exception");
        return UNKNOWN_RETRIES;
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     */
    public static int getRetries(SignaturePINInputTooLongException ex) throws IllegalArgumentException {
        // Fixed UNKNOWN_RETRIES, like the other input-length exceptions.
        AssertUtil.notNull(ex, "exception");
        return UNKNOWN_RETRIES;
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     */
    public static int getRetries(SignaturePINInputTooShortException ex) throws IllegalArgumentException {
        // Fixed UNKNOWN_RETRIES, like the too-long case.
        AssertUtil.notNull(ex, "exception");
        return UNKNOWN_RETRIES;
    }
    
    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     * @see CardErrorUtil#getRetries(int)
     */
    public static int getRetries(SignaturePinRelatedException ex) throws IllegalArgumentException {
        // Decoded from the error code. 0x63C4 yields 4.
        AssertUtil.notNull(ex, "exception");
        return getRetries(ex.getErrorCode());
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     */
    public static int getRetries(SignatureRetryCounterExpiredException ex) throws IllegalArgumentException {
        // Always 0, matching the other retry-counter-expired overloads.
        AssertUtil.notNull(ex, "exception");
        return NO_RETRIES_LEFT;
    }
    
    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     * @see CardErrorUtil#getRetries(int)
     */
    public static int getRetries(VerifyWrongPINException ex) throws IllegalArgumentException {
        // Decoded from the error code. Any code outside the recognised status words yields -1.
        AssertUtil.notNull(ex, "exception");
        return getRetries(ex.getErrorCode());
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     */
    public static int getRetries(VerifyNotYetInitializedException ex) throws IllegalArgumentException {
        // Fixed UNKNOWN_RETRIES. The error code is not read.
        AssertUtil.notNull(ex, "exception");
        return UNKNOWN_RETRIES;
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     */
    public static int getRetries(VerifyOperationCancelledException ex) throws IllegalArgumentException {
        // Fixed UNKNOWN_RETRIES for a cancelled verify operation.
        AssertUtil.notNull(ex, "exception");
        return UNKNOWN_RETRIES;
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     */
    public static int getRetries(VerifyPINInputCancelledException ex) throws IllegalArgumentException {
        // Fixed UNKNOWN_RETRIES, whatever the exception holds.
        AssertUtil.notNull(ex, "exception");
        return UNKNOWN_RETRIES;
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     */
    public static int getRetries(VerifyPINInputTimeoutException ex) throws IllegalArgumentException {
        // Fixed UNKNOWN_RETRIES for a timeout.
        AssertUtil.notNull(ex, "exception");
        return UNKNOWN_RETRIES;
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     */
    public static int getRetries(VerifyPINInputTooLongException ex) throws IllegalArgumentException {
        // Fixed UNKNOWN_RETRIES, like the other input-length exceptions.
        AssertUtil.notNull(ex, "exception");
        return UNKNOWN_RETRIES;
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     */
    public static int getRetries(VerifyPINInputTooShortException ex) throws IllegalArgumentException {
        // Fixed UNKNOWN_RETRIES, like the too-long case.
        AssertUtil.notNull(ex, "exception");
        return UNKNOWN_RETRIES;
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     */
    public static int getRetries(VerifyPinRelatedException ex) throws IllegalArgumentException {
        // Decoded from the error code like the cipher and signature variants.
        AssertUtil.notNull(ex, "exception");
        return getRetries(ex.getErrorCode());
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     */
    public static int getRetries(VerifyRetryCounterExpiredException ex) throws IllegalArgumentException {
        // Always 0, matching the other retry-counter-expired overloads.
        AssertUtil.notNull(ex, "exception");
        return NO_RETRIES_LEFT;
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     * @see CardErrorUtil#getRetries(int)
     */
    public static int getRetries(SignatureWrongPINException ex) throws IllegalArgumentException {
        // Decoded from the error code. 0x6983 yields 0.
        AssertUtil.notNull(ex, "exception");
        return getRetries(ex.getErrorCode());
    }

    /**
     * Gets the retries left from the card related exception. When no retries are 
     * available the result is unknown and -1 is returned.
     * 
     * @param ex Exception as source for retries left to be extracted and returned.
     * @return Retries left where value -1 means unknown.
     * @throws IllegalArgumentException Thrown if the specified exception is null. 
     * @see CardErrorUtil#UNKNOWN_RETRIES
     * @see CardErrorUtil#getRetries(int)
     */
    public static int getRetries(WrongPinException ex) throws IllegalArgumentException {
        // Decoded from the error code, the same as the cipher, signature and verify wrong-PIN
        // variants.
        AssertUtil.notNull(ex, "exception");
        return getRetries(ex.getErrorCode());
    }

}
