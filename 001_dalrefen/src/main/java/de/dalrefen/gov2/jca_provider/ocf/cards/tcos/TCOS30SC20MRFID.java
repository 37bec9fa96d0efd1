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
 * This is the contactless variant. Every PIN and key operation below runs inside a card
 * transaction and first sets up a PACE secure context if none exists yet, so the parent's APDUs go
 * over the secured channel.
 */
public class TCOS30SC20MRFID extends TCOS30SC20M {

    private static final byte[] HISTORICALS = HexUtil.parse("30 4c 47 12 77 83");
    private static final String TELESEC_TCOS_30_SC_20_M_RFID = TELESEC_TCOS_30_SC_20_M + " (contactless)";

    @Override
    protected byte[] getHistoricals() {
        return HISTORICALS;
    }

    @Override
    protected boolean historicalsEquals(byte[] historicals) {
        // As for the SC 2.0 contactless card: the constant at the start of the received bytes or
        // shifted by one leading byte.
        return Objects.nonNull(historicals)
                && historicals.length >= 2
                && (Arrays.equals(HISTORICALS, ByteUtil.subbytes(historicals, 0, historicals.length - 2))
                || Arrays.equals(HISTORICALS, ByteUtil.subbytes(historicals, 1, historicals.length - 1)));
    }

    @Override
    public String getDisplayName() {
        return TELESEC_TCOS_30_SC_20_M_RFID;
    }

    @Override
    protected Card.CardTypeEnum getCardTypeEnum() {
        return Card.CardTypeEnum.TCOS30_SC20M_RFID;
    }

    @Override
    public final synchronized GovCS.ResultObject signHash(CardKey key,
            byte[] hash,
            char[] password,
            String hashAlgorithm,
            AlgorithmParameters algorithmParameters)
            throws ResponseCodeException, WrongPinException,
            RetryCounterExpiredException, NotYetInitializedException,
            CardTerminalException, OperationCancelledException {
        
        boolean tx = false;
        // tx holds what beginTransaction returned and is handed back to endTransaction in finally,
        // also on the early return below. If beginTransaction throws, false is passed.
        try {
            tx = beginTransaction();
            // The secure context is set up once and reused while isSecure() stays true. Any
            // failure is reported as result code 0 instead of an exception, and the card operation
            // is then not attempted.
            if (!super.isSecure()) {
                try {
                    super.allocateSecureContext(SecureCard.SecurityProtocol.EAC2_PACE, null);
                } catch (Exception ex) {
                    GovCS.ResultObject ro = new GovCS.ResultObject();
                    ro.setResultCode(0);
                    return ro;
                }
            }
            // The parent operation runs in the same transaction, so no other caller's commands can
            // interleave between the PACE setup and the signing.
            return super.signHash(key, hash, password, hashAlgorithm, algorithmParameters);
        } finally {
            endTransaction(tx);
        }
    }

    @Override
    public final synchronized GovCS.ResultObject signHash(OCFCertificateInfo info,
            byte[] hash,
            char[] password,
            String hashAlgorithm,
            AlgorithmParameters algorithmParameters)
            throws ResponseCodeException, WrongPinException,
            RetryCounterExpiredException, NotYetInitializedException,
            CardTerminalException, OperationCancelledException {
        
        boolean tx = false;
        // This uses the same transaction and PACE pattern as the key-based signHash above.
        try {
            tx = beginTransaction();
            if (!super.isSecure()) {
                try {
                    super.allocateSecureContext(SecureCard.SecurityProtocol.EAC2_PACE, null);
                } catch (Exception ex) {
                    GovCS.ResultObject ro = new GovCS.ResultObject();
                    ro.setResultCode(0);
                    return ro;
                }
            }
            // Here the lost-verify retry in signHashServer is not involved, and the parent's
            // signing path runs directly.
            return super.signHash(info, hash, password, hashAlgorithm, algorithmParameters);
        } finally {
            endTransaction(tx);
        }
    }

    @Override
    public synchronized GovCS.ResultObject authentify(CardKey key,
            byte[] hash,
            char[] password,
            String hashAlgorithm,
            AlgorithmParameters algorithmParameters)
            throws ResponseCodeException, WrongPinException,
            RetryCounterExpiredException, NotYetInitializedException,
            CardTerminalException, OperationCancelledException {
        
        boolean tx = false;
        try {
            // This uses the same pattern as signHash, and PACE must be in place before any
            // authentication APDU is sent.
            tx = beginTransaction();
            if (!super.isSecure()) {
                try {
                    super.allocateSecureContext(SecureCard.SecurityProtocol.EAC2_PACE, null);
                } catch (Exception ex) {
                    GovCS.ResultObject ro = new GovCS.ResultObject();
                    ro.setResultCode(0);
                    return ro;
                }
            }
            return super.authentify(key, hash, password, hashAlgorithm, algorithmParameters);
        } finally {
            endTransaction(tx);
        }
    }

    @Override
    public synchronized GovCS.ResultObject authentify(OCFCertificateInfo info,
            byte[] hash,
            char[] password,
            String hashAlgorithm,
            AlgorithmParameters algorithmParameters)
            throws ResponseCodeException, WrongPinException,
            RetryCounterExpiredException, NotYetInitializedException,
            OperationCancelledException, CardTerminalException {
        
        boolean tx = false;
        try {
            // This uses the same pattern. A failed PACE setup returns code 0 without touching the
            // card.
            tx = beginTransaction();
            if (!super.isSecure()) {
                try {
                    super.allocateSecureContext(SecureCard.SecurityProtocol.EAC2_PACE, null);
                } catch (Exception ex) {
                    GovCS.ResultObject ro = new GovCS.ResultObject();
                    ro.setResultCode(0);
                    return ro;
                }
            }
            return super.authentify(info, hash, password, hashAlgorithm, algorithmParameters);
        } finally { 
            endTransaction(tx);
        }
    }

    @Override
    public synchronized int changePassword(CardPin cardPin, char[] pin,
            char[] newPassword)
            throws WrongPinException, RetryCounterExpiredException,
            ResponseCodeException, WrongConfirmedNewPinException,
            NotYetInitializedException, OperationCancelledException {
        
        boolean tx = false;
        try {
            // Int-returning operations report a failed PACE setup as 0, not by exception. Callers
            // must not read 0 as success.
            tx = beginTransaction();
            if (!super.isSecure()) {
                try {
                super.allocateSecureContext(SecureCard.SecurityProtocol.EAC2_PACE, null);
                } catch (Exception ex) {
                    return 0;
                }
            }
            return super.changePassword(cardPin, pin, newPassword);
        } finally {
            endTransaction(tx);        
        }
    }

    @Override
    public synchronized int changePassword(OCFCertificateInfo info,
            char[] pin, char[] newPassword)
            throws WrongPinException, RetryCounterExpiredException,
            ResponseCodeException, WrongConfirmedNewPinException,
            NotYetInitializedException, OperationCancelledException,
            PinDeactivatedException {
        
        boolean tx = false;
        try {
            // This uses the same pattern as the CardPin variant of changePassword.
            tx = beginTransaction();
            if (!super.isSecure()) {
                try {
                super.allocateSecureContext(SecureCard.SecurityProtocol.EAC2_PACE, null);
                } catch (Exception ex) {
                    return 0;
                }
            }
            return super.changePassword(info, pin, newPassword);
        } finally {
            endTransaction(tx);        
        }
    }

    @Override
    public synchronized GovCS.ResultObject decrypt(CardKey key,
            byte[] encryptedHash,
            char[] password,
            AlgorithmParameters algorithmParameters)
            throws ResponseCodeException, WrongPinException,
            RetryCounterExpiredException, NotYetInitializedException,
            OperationCancelledException {
        
        boolean tx = false;
        try {
            // Decryption also needs the secure context. A failed setup yields a ResultObject with
            // code 0.
            tx = beginTransaction();
            if (!super.isSecure()) {
                try {
                super.allocateSecureContext(SecureCard.SecurityProtocol.EAC2_PACE, null);
                } catch (Exception ex) {
                    GovCS.ResultObject ro = new GovCS.ResultObject();
                    ro.setResultCode(0);
                    return ro;
                }
            }
            return super.decrypt(key, encryptedHash, password, algorithmParameters);
        } finally { 
            endTransaction(tx);
        }
    }

    @Override
    public synchronized GovCS.ResultObject decrypt(OCFCertificateInfo info,
            byte[] encryptedHash,
            char[] password,
            AlgorithmParameters algorithmParameters)
            throws ResponseCodeException, WrongPinException,
            RetryCounterExpiredException, NotYetInitializedException,
            OperationCancelledException {
        
        boolean tx = false;
        try {
            // This uses the same pattern as the CardKey variant of decrypt.
            tx = beginTransaction();
            if (!super.isSecure()) {
                try {
                super.allocateSecureContext(SecureCard.SecurityProtocol.EAC2_PACE, null);
                } catch (Exception ex) {
                    GovCS.ResultObject ro = new GovCS.ResultObject();
                    ro.setResultCode(0);
                    return ro;
                }
            }
            return super.decrypt(info, encryptedHash, password, algorithmParameters);
        } finally { 
            endTransaction(tx);
        }
    }

    @Override
    public synchronized int initPassword(CardPin pin, char[] puk,
            char[] newPIN)
            throws WrongPinException, RetryCounterExpiredException,
            ResponseCodeException, WrongConfirmedNewPinException,
            NotYetInitializedException, OperationCancelledException {
        
        boolean tx = false;
        try {
            // Unblocking with the PUK runs only over PACE. A failed setup returns 0 and leaves the
            // retry counter untouched.
            tx = beginTransaction();
            if (!super.isSecure()) {
                try {
                super.allocateSecureContext(SecureCard.SecurityProtocol.EAC2_PACE, null);
                } catch (Exception ex) {
                    return 0;
                }
            }
            return super.initPassword(pin, puk, newPIN);
        } finally {
            endTransaction(tx);    
        }
    }

    @Override
    public synchronized int initPassword(OCFCertificateInfo info,
            char[] puk, char[] newPIN)
            throws WrongPinException, RetryCounterExpiredException,
            ResponseCodeException, WrongConfirmedNewPinException,
            NotYetInitializedException, OperationCancelledException,
            PinDeactivatedException {
        
        boolean tx = false;
        try {
            // This uses the same pattern as the CardPin variant of initPassword.
            tx = beginTransaction();
            if (!super.isSecure()) {
                try {
                super.allocateSecureContext(SecureCard.SecurityProtocol.EAC2_PACE, null);
                } catch (Exception ex) {
                    return 0;
                }
            }
            return super.initPassword(info, puk, newPIN);
        } finally {
            endTransaction(tx);    
        }
    }

    @Override
    public synchronized int verifyPassword(CardPin password, char[] pin)
            throws ResponseCodeException, WrongPinException,
            RetryCounterExpiredException, NotYetInitializedException,
            CardTerminalException, OperationCancelledException {
        
        boolean tx = false;
        try {
            // PIN verification also requires PACE first. A failed setup returns 0, and no PIN is
            // sent to the card.
            tx = beginTransaction();
            if (!super.isSecure()) {
                try {
                super.allocateSecureContext(SecureCard.SecurityProtocol.EAC2_PACE, null);
                } catch (Exception ex) {
                    return 0;
                }
            }
            return super.verifyPassword(password, pin);
        } finally {
            endTransaction(tx);
        }
    }

    @Override
    public synchronized int verifyPassword(OCFCertificateInfo info, char[] pin)
            throws ResponseCodeException, WrongPinException,
            RetryCounterExpiredException, NotYetInitializedException,
            CardTerminalException, OperationCancelledException {
        
        boolean tx = false;
        try {
            // This uses the same pattern as the CardPin variant of verifyPassword.
            tx = beginTransaction();
            if (!super.isSecure()) {
                try {
                super.allocateSecureContext(SecureCard.SecurityProtocol.EAC2_PACE, null);
                } catch (Exception ex) {
                    return 0;
                }
            }
            return super.verifyPassword(info, pin);
        } finally {
            endTransaction(tx);
        }
    }

    @Override
    protected boolean useKeyboard() {
        // The keyboard is used whenever no PACE reader is available, and otherwise only when the
        // parent would use it.
        return paceReader == null || super.useKeyboard();
    }


    @Override
    public GovCS.CardContactMode getCardContactMode() {
        return GovCS.CardContactMode.RFID_CONTACTLESS;
    }
}
