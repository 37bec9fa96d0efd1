/*
 * Describes a PIN or PUK object on a card, a card object whose CIF node is a DIDInfoType. Besides
 * its PIN ID, linked keys and certificate infos, it exposes padding and length settings and a
 * PinEncoder, and the PIN operations verify, change, init, unblock and reset along with
 * retry-counter and initialization queries, some taking a caller-supplied CardChannel. Each
 * operation pairs with an isSupported and an isEnabled check. The nested enum maps the three type
 * names to fixed Types of the NATURAL kind.
 */
package de.dalrefen.gov2.jca_provider.ocf.model;

import de.dalrefen.basecard.common.pin.coding.PinEncoder;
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
import de.dalrefen.gov2.jca_provider.ocf.WrongConfirmedNewPinException;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.model.map.TypeImpl;

import iso.std.iso_iec._24727.tech.schema.DIDInfoType;

import java.util.Collection;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;

public interface CardPin extends Named, ID, Typed, CardObject<DIDInfoType> {


	/**
	 * Base value 2000000L, distinct from CardKey.ID_BASE of 4000000L.
	 */
	public static final long ID_BASE = 2000000L;
	
	public static final String TYPE_NAME_UNKNOWN = "UNKNOWN";
	public static final String TYPE_NAME_PIN = "PIN";
	public static final String TYPE_NAME_PUK = "PUK";
	
	
	/**
	 * Plain counting values 0, 1 and 2, not bit flags like CardKey's, which fits the NATURAL kind
	 * below.
	 */
	public static final int TYPE_VALUE_UNKNOWN = 0x00000000;
	public static final int TYPE_VALUE_PIN = 0x00000001;
	public static final int TYPE_VALUE_PUK = 0x00000002;
	
	public static final TypedType.TypedTypeEnum TYPE_KIND = TypedType.TypedTypeEnum.NATURAL;
	
	
	
	public OCFCertificateInfo[] getInfos();
	
	public CardKey[] getKeys();
	public byte getPinID();
	public int getPinType();
	public PinEncoder getEncoder();
	public boolean isPadded();
	/**
	 * Boxed, so it can be null; check isPadded and handle null before use.
	 */
	public Byte getPadByte();
	public int getPaddingLength();
	public int getMinimumLength();
	public int getMaximumLength();
	/**
	 * Verifies the PIN given as a char array; the checked exceptions tell apart a wrong PIN, an
	 * exhausted retry counter, an uninitialized PIN, terminal errors and each PIN input failure.
	 */
	public boolean verify(char[] pin)
			throws ResponseCodeException, OperationCancelledException,
					   WrongPinException, RetryCounterExpiredException,
					   NotYetInitializedException, PinInputCancelledException,
					   PinInputTooShortException, PinInputTooLongException, 
					   PinInputTimeoutException, CardTerminalException;
	/**
	 * unblock and reset declare no checked exceptions and report only through their boolean
	 * result.
	 */
	public boolean unblock(char[] puk, char[] newPin);
	public boolean reset();
	/**
	 * init and change both declare WrongConfirmedNewPinException and PinDeactivatedException on
	 * top of the PIN input failures; init takes the new PIN twice.
	 */
	public boolean init(char[] newPin, char[] confirmedNewPin)
			throws OperationCancelledException, WrongPinException, 
					RetryCounterExpiredException, WrongConfirmedNewPinException, 
					ResponseCodeException, NotYetInitializedException, PinInputCancelledException,
	   				PinInputTooShortException, PinInputTooLongException, 
	   				PinInputTimeoutException, PinDeactivatedException;
	
	public boolean change(char[] oldPin, char[] newPin) 
			throws OperationCancelledException, WrongPinException,
			 		RetryCounterExpiredException, WrongConfirmedNewPinException,
			 		ResponseCodeException, NotYetInitializedException,
			 		PinInputCancelledException, PinInputTooShortException,
			 		PinInputTooLongException, PinInputTimeoutException, PinDeactivatedException;
	
	/**
	 * The no-argument forms declare fewer exceptions than the CardChannel forms, which add
	 * terminal, channel and response-code failures.
	 */
	public int getRetries() throws NotYetInitializedException, RetryCounterExpiredException, PinDeactivatedException;	
	public int getRetries(CardChannel channel)
			throws NotYetInitializedException, RetryCounterExpiredException,
					InvalidCardChannelException, CardTerminalException, ResponseCodeException, 
					PinDeactivatedException;
	
	public boolean isInitialized() throws CardTerminalException, ResponseCodeException;
	public boolean isInitialized(CardChannel channel) 
			throws CardTerminalException, ResponseCodeException, 
				   InvalidCardChannelException, RetryCounterExpiredException;
	
	
	/**
	 * Each operation has a Supported flag and an Enabled flag, read separately.
	 */
	public boolean isVerifySupported();
	public boolean isVerifyEnabled();

	public boolean isChangeSupported();
	public boolean isChangeEnabled();
	
	public boolean isInitSupported();
	public boolean isInitEnabled();
	
	public boolean isUnblockSupported();
	public boolean isUnblockEnabled();
	
	public boolean isSetSupported();	
	public boolean isSetEnabled();
	
    public boolean useCardPinForAccess();
    public void setUseCardPinForAccessEnabled(boolean enabled);
    
    
    public void disableAllPinFunctions();
	
	
	
	/**
	 * Same pattern as CardKey.CardKeyTypeEnum: each constant wraps one Type fixed at construction,
	 * with UNKNOWN taking the kind's unknown type and the lifecycle methods doing nothing.
	 */
	public enum CardPinTypeEnum implements Typed {
		

		
		UNKNOWN(TYPE_NAME_UNKNOWN, TYPE_VALUE_UNKNOWN),
		PIN(TYPE_NAME_PIN, TYPE_VALUE_PIN),
		PUK(TYPE_NAME_PUK, TYPE_VALUE_PUK)
		
		;
		
		/**
		 * Created after the three constants exist, so it lists all of them, and cannot be
		 * modified.
		 */
		public static final Collection<Type> TYPES = Util.createUnmodifiableTypeCollection(values());
		
		
		private Type type = null;
		
		
		/**
		 * Null-safe name check; PIN and PUK get new TypeImpl objects of the NATURAL kind with no
		 * type interfaces.
		 */
		private CardPinTypeEnum(String name, int typeValue) {
			
			if (CardPin.TYPE_NAME_UNKNOWN.equals(name)) type = CardPin.TYPE_KIND.getUnknownType();
			else type = new TypeImpl(CardPin.TYPE_KIND, name, typeValue, Type.Util.NO_TYPE_INTERFACES_LIST_DOUBLE);
		}


		@Override
		public Type getType() {
			return type;
		}


		@Override
		public int getTypeValue() {
			// For UNKNOWN this is the unknown type's value, not read from TYPE_VALUE_UNKNOWN.
			return type.getType();
		}


		@Override
		public void initType(Type type) {
			// NOP
		}


		public List<List<Class<?>>> getTypeInterfaceList() {
			return type.getTypeInterfaceList();
		}


		@Override
		public TypedType.TypedTypeEnum getTypedType() {
			return type.getTypedType();
		}


		public String getName() {
			return type.getName();
		}


		public void initName(String name) {
			// NOP
		}


		/**
		 * Locking and disposal never take effect on these shared constants: each such call returns
		 * false.
		 */
		public boolean changeLock(Object oldLock, Object newLock) throws IllegalStateException,
				IllegalArgumentException {
			return false;
		}


		public boolean dispose(Object lock) throws IllegalStateException {
			return false;
		}


		public void initLock(Object lock) {
			// NOP
		}


		public boolean isDisposed() {
			return false;
		}


		public boolean isLock(Object lock) {
			return false;
		}


		/**
		 * No description is kept, so callers receive null.
		 */
		public String getDescription() {
			return null;
		}
		
		
	}
	
	
}
