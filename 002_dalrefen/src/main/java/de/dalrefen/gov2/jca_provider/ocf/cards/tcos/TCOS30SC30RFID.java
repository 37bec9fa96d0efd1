/*
 * Supports the contactless TCOS 3.0 SC 3.0 card by recognizing it from its historical bytes and
 * wrapping the inherited signing, authentication, decryption and PIN operations. Each wrapped
 * method opens a transaction, sets up an EAC2_PACE secure context when the parent reports none,
 * then delegates to the same operation in the parent class. If setting up the context throws, the
 * method returns a result code of 0, or the int 0, instead of calling the parent. Every wrapper is
 * synchronized on the instance and ends its transaction in a finally block. The inherited
 * paceReader field decides whether PIN entry falls back to the keyboard.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.tcos;

import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinDeactivatedException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.SecureCard;
import de.dalrefen.gov2.jca_provider.ocf.WrongConfirmedNewPinException;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;
import de.dalrefen.gov2.jca_provider.ocf.model.CardKey;
import de.dalrefen.gov2.jca_provider.ocf.model.CardPin;

import java.security.AlgorithmParameters;
import java.util.Arrays;
import java.util.Objects;

import opencard.core.terminal.CardTerminalException;

/**
 * Contactless variant of the parent card class; it changes only card identification, naming and
 * the secure-channel precondition of card operations.
 */
public class TCOS30SC30RFID extends TCOS30SC30 {

    /**
     * Bytes matched against the card's historical bytes by historicalsEquals below.
     */
    private static final byte[] HISTORICALS = HexUtil.parse(
            "80 82");

    private static final String TELESEC_TCOS_30_SC_30_RFID
            = "TCOS 3.0 SC 3.0 (contactless)";

    @Override
    protected byte[] getHistoricals() {
        // Returns the shared constant array itself, not a new copy.
        return HISTORICALS;
    }

    @Override
    protected boolean historicalsEquals(byte[] historicals) {
        // Requires a non-null array of at least two bytes, so the length - 2 and length - 1 bounds
        // below are never negative. The constant is compared with a slice starting at offset 0 and
        // with a slice starting at offset 1, so a match is accepted with or without one leading
        // byte and with trailing bytes ignored. For example, a four-byte input whose first two
        // bytes equal the constant matches through the first comparison.
        return Objects.nonNull(historicals)
                && historicals.length >= 2
                && (Arrays.equals(HISTORICALS, ByteUtil.subbytes(historicals,
                 0,
                 historicals.length - 2))
                || Arrays.equals(HISTORICALS, ByteUtil.subbytes(historicals,
                 1,
                 historicals.length - 1))
                );
    }

    @Override
    public String getDisplayName() {
        // Human-readable name of this card model.
        return TELESEC_TCOS_30_SC_30_RFID;
    }

    @Override
    protected Card.CardTypeEnum getCardTypeEnum() {
        // Enum value that marks this card type in the card model.
        return Card.CardTypeEnum.TCOS30_SC30_RFID;
    }

    @Override
    public synchronized final GovCS.ResultObject signHash(
            CardKey key, byte[] hashValue, char[] pin, String hashAlgorithm,
            AlgorithmParameters algorithmParameters)
            throws ResponseCodeException, WrongPinException,
                   RetryCounterExpiredException, NotYetInitializedException,
                   CardTerminalException, OperationCancelledException {
        // Starts as false so that the finally block passes false if beginTransaction throws before
        // assigning it.
        boolean transactionStarted = false;
        try {
            transactionStarted = beginTransaction();
            // A secure context that already exists is reused, so the PACE setup happens only once
            // until the parent reports the card as no longer secure.
            if (!super.isSecure()) {
                try {
                    // Runs inside the transaction opened above, so channel setup and the following
                    // operation use the same transaction.
                    super.allocateSecureContext(
                            SecureCard.SecurityProtocol.EAC2_PACE, null);
                } catch (Exception ex) {
                    // Any exception from the setup is caught here, so the caller gets a result
                    // object with code 0 rather than an exception; the finally block still ends
                    // the transaction.
                    GovCS.ResultObject ro = new GovCS.ResultObject();
                    ro.setResultCode(0);
                    return ro;
                }
            }
            // Reached only when a secure context exists or was just allocated; exceptions from the
            // parent operation propagate to the caller unchanged.
            return super.signHash(key, hashValue, pin, hashAlgorithm,
                    algorithmParameters);
        } finally {
            // Passes the flag returned by beginTransaction, so the value depends on whether that
            // call succeeded.
            endTransaction(transactionStarted);
        }
    }

    /**
     * Same guard as the key-based signHash, but the parent resolves the key from certificate info.
     */
    @Override
    public synchronized final GovCS.ResultObject signHash(
            OCFCertificateInfo info, byte[] hashValue, char[] pin,
            String hashAlgorithm, AlgorithmParameters algorithmParameters)
            throws ResponseCodeException, WrongPinException,
                   RetryCounterExpiredException, NotYetInitializedException,
                   CardTerminalException, OperationCancelledException {
        boolean transactionStarted = false;
        try {
            transactionStarted = beginTransaction();
            if (!super.isSecure()) {
                try {
                    super.allocateSecureContext(
                            SecureCard.SecurityProtocol.EAC2_PACE, null);
                } catch (Exception ex) {
                    GovCS.ResultObject ro = new GovCS.ResultObject();
                    ro.setResultCode(0);
                    return ro;
                }
            }
            return super.signHash(info, hashValue, pin, hashAlgorithm,
                    algorithmParameters);
        } finally {
            endTransaction(transactionStarted);
        }
    }

    /**
     * Challenge-response with a card key, guarded by the same transaction and PACE setup as
     * signHash.
     */
    @Override
    public synchronized GovCS.ResultObject authentify(
            CardKey key, byte[] challenge, char[] pin,
            String hashAlgorithm, AlgorithmParameters algorithmParameters)
            throws ResponseCodeException, WrongPinException,
                   RetryCounterExpiredException, NotYetInitializedException,
                   CardTerminalException, OperationCancelledException {
        boolean transactionStarted = false;
        try {
            transactionStarted = beginTransaction();
            if (!super.isSecure()) {
                try {
                    super.allocateSecureContext(
                            SecureCard.SecurityProtocol.EAC2_PACE, null);
                } catch (Exception ex) {
                    GovCS.ResultObject ro = new GovCS.ResultObject();
                    ro.setResultCode(0);
                    return ro;
                }
            }
            return super.authentify(key, challenge, pin, hashAlgorithm,
                    algorithmParameters);
        } finally {
            endTransaction(transactionStarted);
        }
    }

    /**
     * Certificate-info form of authentify; a failed PACE setup likewise returns a result object
     * with code 0.
     */
    @Override
    public synchronized GovCS.ResultObject authentify(
            OCFCertificateInfo info, byte[] challenge, char[] pin,
            String hashAlgorithm, AlgorithmParameters algorithmParameters)
            throws ResponseCodeException, WrongPinException,
                   RetryCounterExpiredException, NotYetInitializedException,
                   OperationCancelledException,
                   CardTerminalException {
        boolean transactionStarted = false;
        try {
            transactionStarted = beginTransaction();
            if (!super.isSecure()) {
                try {
                    super.allocateSecureContext(
                            SecureCard.SecurityProtocol.EAC2_PACE, null);
                } catch (Exception ex) {
                    GovCS.ResultObject ro = new GovCS.ResultObject();
                    ro.setResultCode(0);
                    return ro;
                }
            }
            return super.authentify(info, challenge, pin, hashAlgorithm,
                    algorithmParameters);
        } finally {
            endTransaction(transactionStarted);
        }
    }

    /**
     * PIN change requires the PACE context. Because this method returns int, a failed setup
     * returns plain 0 instead of a result object.
     */
    @Override
    public synchronized int changePassword(CardPin pin,
            char[] oldValue, char[] newValue)
            throws WrongPinException, RetryCounterExpiredException,
                   ResponseCodeException, WrongConfirmedNewPinException,
                   NotYetInitializedException,
                   OperationCancelledException {
        boolean transactionStarted = false;
        try {
            transactionStarted = beginTransaction();
            if (!super.isSecure()) {
                try {
                    super.allocateSecureContext(
                            SecureCard.SecurityProtocol.EAC2_PACE, null);
                } catch (Exception ex) {
                    // Any setup exception is swallowed, so the caller receives 0 and no exception.
                    return 0;
                }
            }
            return super.changePassword(pin, oldValue, newValue);
        } finally {
            endTransaction(transactionStarted);
        }
    }

    /**
     * Certificate-info form of changePassword, with the same 0 return when setup fails.
     */
    @Override
    public synchronized int changePassword(OCFCertificateInfo info,
            char[] oldValue, char[] newValue)
            throws WrongPinException, RetryCounterExpiredException,
                   ResponseCodeException, WrongConfirmedNewPinException,
                   NotYetInitializedException,
                   OperationCancelledException,
                   PinDeactivatedException {
        boolean transactionStarted = false;
        try {
            transactionStarted = beginTransaction();
            if (!super.isSecure()) {
                try {
                    super.allocateSecureContext(
                            SecureCard.SecurityProtocol.EAC2_PACE, null);
                } catch (Exception ex) {
                    return 0;
                }
            }
            return super.changePassword(info, oldValue, newValue);
        } finally {
            endTransaction(transactionStarted);
        }
    }

    /**
     * Decryption with a card key behind the same guard. This override declares no
     * CardTerminalException, but one thrown during setup is still caught below.
     */
    @Override
    public synchronized GovCS.ResultObject decrypt(
            CardKey key, byte[] encryptedBytes, char[] pin,
            AlgorithmParameters algorithmParameters)
            throws ResponseCodeException, WrongPinException,
                   RetryCounterExpiredException, NotYetInitializedException,
                   OperationCancelledException {
        boolean transactionStarted = false;
        try {
            transactionStarted = beginTransaction();
            if (!super.isSecure()) {
                try {
                    super.allocateSecureContext(
                            SecureCard.SecurityProtocol.EAC2_PACE, null);
                } catch (Exception ex) {
                    GovCS.ResultObject ro = new GovCS.ResultObject();
                    ro.setResultCode(0);
                    return ro;
                }
            }
            return super.decrypt(key, encryptedBytes, pin,
                    algorithmParameters);
        } finally {
            endTransaction(transactionStarted);
        }
    }

    /**
     * Certificate-info form of decrypt, following the same sequence of transaction, PACE setup and
     * delegation.
     */
    @Override
    public synchronized GovCS.ResultObject decrypt(OCFCertificateInfo info,
            byte[] encryptedBytes, char[] pin,
            AlgorithmParameters algorithmParameters)
            throws ResponseCodeException, WrongPinException,
                   RetryCounterExpiredException, NotYetInitializedException,
                   OperationCancelledException {
        boolean transactionStarted = false;
        try {
            transactionStarted = beginTransaction();
            if (!super.isSecure()) {
                try {
                    super.allocateSecureContext(
                            SecureCard.SecurityProtocol.EAC2_PACE, null);
                } catch (Exception ex) {
                    GovCS.ResultObject ro = new GovCS.ResultObject();
                    ro.setResultCode(0);
                    return ro;
                }
            }
            return super.decrypt(info, encryptedBytes, pin,
                    algorithmParameters);
        } finally {
            endTransaction(transactionStarted);
        }
    }

    /**
     * Replaces a transport PIN with a new PIN once the secure context exists; a failed setup
     * returns 0.
     */
    @Override
    public synchronized int initPassword(CardPin pin,
            char[] transportPin, char[] newPin)
            throws WrongPinException, RetryCounterExpiredException,
                   ResponseCodeException, WrongConfirmedNewPinException,
                   NotYetInitializedException,
                   OperationCancelledException {
        boolean transactionStarted = false;
        try {
            transactionStarted = beginTransaction();
            if (!super.isSecure()) {
                try {
                    super.allocateSecureContext(
                            SecureCard.SecurityProtocol.EAC2_PACE, null);
                } catch (Exception ex) {
                    return 0;
                }
            }
            return super.initPassword(pin, transportPin, newPin);
        } finally {
            endTransaction(transactionStarted);
        }
    }

    /**
     * Certificate-info form of initPassword; it can additionally throw PinDeactivatedException
     * from the parent.
     */
    @Override
    public synchronized int initPassword(
            OCFCertificateInfo info, char[] transportPin, char[] newPin)
            throws WrongPinException,
                   RetryCounterExpiredException, ResponseCodeException,
                   WrongConfirmedNewPinException,
                   NotYetInitializedException, OperationCancelledException,
                   PinDeactivatedException {
        boolean transactionStarted = false;
        try {
            transactionStarted = beginTransaction();
            if (!super.isSecure()) {
                try {
                    super.allocateSecureContext(
                            SecureCard.SecurityProtocol.EAC2_PACE, null);
                } catch (Exception ex) {
                    return 0;
                }
            }
            return super.initPassword(info, transportPin, newPin);
        } finally {
            endTransaction(transactionStarted);
        }
    }

    /**
     * PIN verification; it returns 0 when the PACE context cannot be allocated, otherwise the
     * parent's result.
     */
    @Override
    public synchronized int verifyPassword(CardPin pin, char[] pinValue)
            throws ResponseCodeException, WrongPinException,
                   RetryCounterExpiredException, NotYetInitializedException,
                   CardTerminalException,
                   OperationCancelledException {
        boolean transactionStarted = false;
        try {
            transactionStarted = beginTransaction();
            if (!super.isSecure()) {
                try {
                    super.allocateSecureContext(
                            SecureCard.SecurityProtocol.EAC2_PACE, null);
                } catch (Exception ex) {
                    return 0;
                }
            }
            return super.verifyPassword(pin, pinValue);
        } finally {
            endTransaction(transactionStarted);
        }
    }

    /**
     * Certificate-info form of verifyPassword, guarded in the same way.
     */
    @Override
    public synchronized int verifyPassword(OCFCertificateInfo info,
            char[] pinValue)
            throws ResponseCodeException, WrongPinException,
                   RetryCounterExpiredException, NotYetInitializedException,
                   CardTerminalException,
                   OperationCancelledException {
        boolean transactionStarted = false;
        try {
            transactionStarted = beginTransaction();
            if (!super.isSecure()) {
                try {
                    super.allocateSecureContext(
                            SecureCard.SecurityProtocol.EAC2_PACE, null);
                } catch (Exception ex) {
                    return 0;
                }
            }
            return super.verifyPassword(info, pinValue);
        } finally {
            endTransaction(transactionStarted);
        }
    }

    @Override
    protected boolean useKeyboard() {
        // Without a paceReader the keyboard is always used; otherwise the parent's rule decides.
        return paceReader == null || super.useKeyboard();
    }

    @Override
    public GovCS.CardContactMode getCardContactMode() {
        // Reports contactless mode, unlike the contact-based parent configuration.
        return GovCS.CardContactMode.RFID_CONTACTLESS;
    }

}
