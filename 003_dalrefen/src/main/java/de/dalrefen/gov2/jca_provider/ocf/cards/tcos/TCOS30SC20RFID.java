/*
 * Adapts a card driver to the contactless variant of this card family. It recognizes the card by
 * comparing its historical bytes against a fixed pattern, and reports its own display name, card
 * type and contact mode. Every PIN and key operation (sign, authenticate, decrypt, verify, change
 * and init password) is wrapped the same way. The wrapper opens a transaction, sets up an
 * EAC2/PACE secure context if isSecure reports none, delegates to the inherited TCOS30SC20
 * implementation, and ends the transaction in a finally block. If the secure context cannot be
 * allocated, the operation returns a zero result instead of throwing.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.tcos;

import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinDeactivatedException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTimeoutException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooLongException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooShortException;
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

import opencard.core.terminal.CardTerminalException;

public class TCOS30SC20RFID extends TCOS30SC20 {
  
  /**
   * Six-byte pattern that identifies this card variant; getHistoricals returns it as is and
   * historicalsEquals compares card data against it.
   */
  static final byte HISTORICALS[] =
	  HexUtil.parse("30 4c 47 12 77 83"); 
	  
  /**
   * Human-readable name returned by getDisplayName; it marks the contactless variant apart from
   * the contact card handled by the superclass.
   */
  private static final String TELESEC_TCOS_30_SC_20_RFID = "TCOS 3.0 SC 2.0 (contactless)";

  @Override
  protected byte[] getHistoricals() {
    // Returns the shared static array itself, not a copy, so callers must not modify its contents.
    return HISTORICALS;
  }

  @Override
  protected boolean historicalsEquals(byte[] _historicals) {
    // Tries two windows of the card's bytes: one starting at index 0 and one starting at index 1,
    // with the last byte dropped in both cases. For example, an eight-byte input made of the six
    // pattern bytes followed by two extra bytes matches through the first comparison. The second
    // comparison handles data with one extra leading byte.
    return Arrays.equals(HISTORICALS, ByteUtil.subbytes(_historicals, 0, _historicals.length - 2)) || Arrays.equals(HISTORICALS, ByteUtil.subbytes(_historicals, 1, _historicals.length - 1));
  }

  @Override
  public String getDisplayName() {
    return TELESEC_TCOS_30_SC_20_RFID;
  }



  @Override
  protected Card.CardTypeEnum getCardTypeEnum() {
    // Enum constant the superclass logic uses to tell this variant apart from the plain TCOS30SC20
    // card.
    return Card.CardTypeEnum.TCOS30_SC20_RFID;
  }

  /**
   * Signs a hash with the key given as a CardKey. A PACE secure context is guaranteed before the
   * inherited signing code runs, and all of this happens inside one card transaction.
   */
  @Override
  public final synchronized GovCS.ResultObject signHash(CardKey _key,
    byte[] _hashValue, char[] _pin, String _hashAlgorithm, AlgorithmParameters algorithmParameters)
    throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException, CardTerminalException, OperationCancelledException {
	  // Starts as false so that, if beginTransaction throws, the finally block still hands a
	  // defined value to endTransaction.
	  boolean transactionStarted = false;
	     try {
	       transactionStarted = beginTransaction();
	       // Skips allocation when a secure channel already exists, so PACE is not run again for
	       // each operation on an already secured card.
	       if (!super.isSecure()) {
	         try {
	           super.allocateSecureContext(SecureCard.SecurityProtocol.EAC2_PACE, null);
	         } catch (Exception e) {
	           GovCS.ResultObject ro = new GovCS.ResultObject();
	           ro.setResultCode(0);
	           return ro;
	         }
	       }
	       
	       // Runs the real signing logic with the arguments unchanged, inside the transaction; the
	       // finally block ends the transaction on return and on exception alike.
	       return super.signHash(_key, _hashValue, _pin, _hashAlgorithm, algorithmParameters);
	     } finally {
	       this.endTransaction(transactionStarted);
	     }
  }

  /**
   * Same flow as the CardKey overload, but the key is chosen through certificate info; an
   * allocation failure again yields a result object with code 0.
   */
  @Override
  public final synchronized GovCS.ResultObject signHash(OCFCertificateInfo _info,
    byte[] _hashValue, char[] _pin, String _hashAlgorithm, AlgorithmParameters algorithmParameters)
    throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException, CardTerminalException, OperationCancelledException {
	  boolean transactionStarted = false;
	     try {
	       transactionStarted = beginTransaction();
	       if (!super.isSecure()) {
	         try {
	           super.allocateSecureContext(SecureCard.SecurityProtocol.EAC2_PACE, null);
	         } catch (Exception e) {
	           GovCS.ResultObject ro = new GovCS.ResultObject();
	           ro.setResultCode(0);
	           return ro;
	         }
	       }
	       
	       return super.signHash(_info, _hashValue, _pin, _hashAlgorithm, algorithmParameters);
	     } finally {
	       this.endTransaction(transactionStarted);
	     }
  }

  /**
   * Authenticates by having the card process the hash with the given key. The inherited work only
   * starts once a secure context exists, and it runs inside the transaction begun here.
   */
  @Override
  public synchronized GovCS.ResultObject authentify(CardKey _key,
    byte[] _hashValue,
    char[] _pin, String _hashAlgorithm, AlgorithmParameters algorithmParameters)
    throws ResponseCodeException, WrongPinException, RetryCounterExpiredException,
      NotYetInitializedException, PinInputCancelledException,
      PinInputTooShortException, PinInputTooLongException,
      PinInputTimeoutException, CardTerminalException, OperationCancelledException {
	  boolean transactionStarted = false;
	     try {
	       transactionStarted = beginTransaction();
	       if (!super.isSecure()) {
	         try {
	           super.allocateSecureContext(SecureCard.SecurityProtocol.EAC2_PACE, null);
	         } catch (Exception e) {
	           GovCS.ResultObject ro = new GovCS.ResultObject();
	           ro.setResultCode(0);
	           return ro;
	         }
	       }
	       
	       return super.authentify(_key, _hashValue, _pin, _hashAlgorithm, algorithmParameters);
	     } finally {
	       this.endTransaction(transactionStarted);
	     }
  }

  /**
   * Certificate-info overload of authentify; the transaction, the secure-context check and the
   * zero result on allocation failure are the same as in the CardKey form.
   */
  @Override
  public synchronized GovCS.ResultObject authentify(OCFCertificateInfo _info,
    byte[] _hashValue,
    char[] _pin, String _hashAlgorithm, AlgorithmParameters algorithmParameters)
    throws ResponseCodeException,
      WrongPinException, RetryCounterExpiredException, NotYetInitializedException,
      PinInputCancelledException,
      PinInputTooShortException, PinInputTooLongException,
      PinInputTimeoutException, OperationCancelledException, CardTerminalException {
	  boolean transactionStarted = false;
	     try {
	       transactionStarted = beginTransaction();
	       if (!super.isSecure()) {
	         try {
	           super.allocateSecureContext(SecureCard.SecurityProtocol.EAC2_PACE, null);
	         } catch (Exception e) {
	           GovCS.ResultObject ro = new GovCS.ResultObject();
	           ro.setResultCode(0);
	           return ro;
	         }
	       }
	       
	       return super.authentify(_info, _hashValue, _pin, _hashAlgorithm, algorithmParameters);
	     } finally {
	       this.endTransaction(transactionStarted);
	     }
  }

  /**
   * Changes a PIN identified by CardPin. The old and new PIN are only passed on after the secure
   * channel is in place.
   */
  @Override
  public synchronized int changePassword(CardPin _cardPin, char[] _pin, char[] _newPIN)
  		throws WrongPinException, RetryCounterExpiredException, ResponseCodeException, WrongConfirmedNewPinException,NotYetInitializedException, PinInputCancelledException,
  		PinInputTooShortException, PinInputTooLongException,
  		PinInputTimeoutException, OperationCancelledException {
	  boolean transactionStarted = false;
      try {
        transactionStarted = beginTransaction();
        if (!super.isSecure()) {
          try {
            super.allocateSecureContext(SecureCard.SecurityProtocol.EAC2_PACE, null);
          } catch (Exception e) {
            // The int-returning operations report a failed secure-context setup as the plain value
            // 0, with no exception and no other signal.
            return 0;
          }
        }
        
        return super.changePassword(_cardPin, _pin, _newPIN);
      } finally {
        this.endTransaction(transactionStarted);
      }
  }

  /**
   * Certificate-info overload of changePassword; unlike the CardPin form, it also declares
   * PinDeactivatedException, which can only come from the delegated call.
   */
  @Override
  public synchronized int changePassword(OCFCertificateInfo _info,
    char[] _pin, char[] _newPIN)
      throws WrongPinException, RetryCounterExpiredException,
      ResponseCodeException, WrongConfirmedNewPinException,
      NotYetInitializedException, PinInputCancelledException, 
      PinInputTooShortException, PinInputTooLongException,
  	PinInputTimeoutException, OperationCancelledException, PinDeactivatedException {
	  
	  boolean transactionStarted = false;
      try {
        transactionStarted = beginTransaction();
        if (!super.isSecure()) {
          try {
            super.allocateSecureContext(SecureCard.SecurityProtocol.EAC2_PACE, null);
          } catch (Exception e) {
            return 0;
          }
        }
        
        return super.changePassword(_info, _pin, _newPIN);
      } finally {
        this.endTransaction(transactionStarted);
      }
  }

  /**
   * Decrypts data with the key given as a CardKey. Allocation failure returns a result object with
   * code 0 before any ciphertext reaches the card.
   */
  @Override
  public synchronized GovCS.ResultObject decrypt(CardKey _key,
    byte[] _encryptedBytes, char[] _pin, AlgorithmParameters algorithmParameters)
    throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException,
    PinInputCancelledException,
    PinInputTooShortException, PinInputTooLongException,
    PinInputTimeoutException, OperationCancelledException {
    
	  boolean transactionStarted = false;
	     try {
	       transactionStarted = beginTransaction();
	       if (!super.isSecure()) {
	         try {
	           super.allocateSecureContext(SecureCard.SecurityProtocol.EAC2_PACE, null);
	         } catch (Exception e) {
	           GovCS.ResultObject ro = new GovCS.ResultObject();
	           ro.setResultCode(0);
	           return ro;
	         }
	       }
	       
	       return super.decrypt(_key, _encryptedBytes, _pin, algorithmParameters);
	     } finally {
	       this.endTransaction(transactionStarted);
	     }
  }

  /**
   * Certificate-info overload of decrypt, with the same wrapping as every other operation in this
   * class.
   */
  @Override
  public synchronized GovCS.ResultObject decrypt(OCFCertificateInfo _info,
    byte[] _encryptedBytes,
    char[] _pin, AlgorithmParameters algorithmParameters)
    throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException,
    PinInputCancelledException,
    PinInputTooShortException, PinInputTooLongException,
    PinInputTimeoutException, OperationCancelledException {
    	boolean transactionStarted = false;
	     try {
	       transactionStarted = beginTransaction();
	       if (!super.isSecure()) {
	         try {
	           super.allocateSecureContext(SecureCard.SecurityProtocol.EAC2_PACE, null);
	         } catch (Exception e) {
	           GovCS.ResultObject ro = new GovCS.ResultObject();
	           ro.setResultCode(0);
	           return ro;
	         }
	       }
	       
	       return super.decrypt(_info, _encryptedBytes, _pin, algorithmParameters);
	     } finally {
	       this.endTransaction(transactionStarted);
	     }
  }

  /**
   * Sets a new PIN from a transport PIN. The secure context is set up first, so the inherited
   * initialization runs over PACE.
   */
  @Override
  public synchronized int initPassword(CardPin _pin,
    char[] _transportPin, char[] _newPIN)
    throws WrongPinException, RetryCounterExpiredException, 
    ResponseCodeException, WrongConfirmedNewPinException,NotYetInitializedException, PinInputCancelledException,
    PinInputTooShortException, PinInputTooLongException,
    PinInputTimeoutException, OperationCancelledException {
    boolean transactionStarted = false;
	    try {
	      transactionStarted = beginTransaction();
	      if (!super.isSecure()) {
	        try {
	          super.allocateSecureContext(SecureCard.SecurityProtocol.EAC2_PACE, null);
	        } catch (Exception e) {
	          return 0;
	        }
	      }
	      
	      return super.initPassword(_pin, _transportPin, _newPIN);
	    } finally {
	      this.endTransaction(transactionStarted);
	    }
  }

  /**
   * Certificate-info overload of initPassword; it declares PinDeactivatedException like the
   * matching changePassword overload.
   */
  @Override
  public synchronized int initPassword(OCFCertificateInfo _info,
    char[] _transportPin, char[] _newPIN)
      throws WrongPinException, RetryCounterExpiredException, 
      ResponseCodeException, WrongConfirmedNewPinException,NotYetInitializedException, PinInputCancelledException,
      PinInputTooShortException, PinInputTooLongException,
      PinInputTimeoutException, OperationCancelledException, PinDeactivatedException {
    	boolean transactionStarted = false;
	    try {
	      transactionStarted = beginTransaction();
	      if (!super.isSecure()) {
	        try {
	          super.allocateSecureContext(SecureCard.SecurityProtocol.EAC2_PACE, null);
	        } catch (Exception e) {
	          return 0;
	        }
	      }
	      
	      return super.initPassword(_info, _transportPin, _newPIN);
	    } finally {
	      this.endTransaction(transactionStarted);
	    }
  }

  /**
   * Verifies a PIN given as CardPin. It returns 0 if the secure context cannot be set up;
   * otherwise it returns whatever the inherited verification returns.
   */
  @Override
  public synchronized int verifyPassword(CardPin _cardPin, char[] _pin)
    throws ResponseCodeException,
    WrongPinException, RetryCounterExpiredException, NotYetInitializedException, 
    PinInputCancelledException, PinInputTooShortException, PinInputTooLongException,
    PinInputTimeoutException, CardTerminalException, OperationCancelledException {
        boolean transactionStarted = false;
	    try {
	      transactionStarted = beginTransaction();
	      if (!super.isSecure()) {
	        try {
	          super.allocateSecureContext(SecureCard.SecurityProtocol.EAC2_PACE, null);
	        } catch (Exception e) {
	          return 0;
	        }
	      }
	      
	      return super.verifyPassword(_cardPin, _pin);
	    } finally {
	      this.endTransaction(transactionStarted);
	    }
  }

  /**
   * Certificate-info overload of verifyPassword, wrapped in the same
   * transaction-and-secure-context pattern.
   */
  @Override
  public synchronized int verifyPassword(OCFCertificateInfo _info,
    char[] _pin) throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException,
    PinInputCancelledException, PinInputTooShortException, PinInputTooLongException,
    PinInputTimeoutException, CardTerminalException, OperationCancelledException {
    boolean transactionStarted = false;
	    try {
	      transactionStarted = beginTransaction();
	      if (!super.isSecure()) {
	        try {
	          super.allocateSecureContext(SecureCard.SecurityProtocol.EAC2_PACE, null);
	        } catch (Exception e) {
	          return 0;
	        }
	      }
	      
	      return super.verifyPassword(_info, _pin);
	    } finally {
	      this.endTransaction(transactionStarted);
	    }
  }

  @Override
  protected boolean useKeyboard() {
     // Keyboard entry is forced whenever paceReader is null; only when a PACE reader is set does
     // the superclass decide. For example, a non-null paceReader with a superclass result of false
     // gives false.
     return paceReader == null || super.useKeyboard();
  }

  @Override
  public GovCS.CardContactMode getCardContactMode() {
	// Reports a contactless connection for every instance, whatever terminal is used.
	return GovCS.CardContactMode.RFID_CONTACTLESS;
  }
}
