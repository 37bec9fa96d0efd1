/*
 * Describes a private key held on a smart card as a card object whose CIF node is a DIDInfoType
 * and which also delegates algorithm lookups for an OCFPrivateKey. Each key links to PINs,
 * certificate chain files and attribute certificate files, reachable both as lists of IDs and as
 * resolved CardPin and CardFile lists. The card operations authentify, decrypt and signHash take
 * the PIN as a char array and return a GovCS.ResultObject. Key kinds are bit flags of the BIT type
 * kind, and the nested enum turns each name and flag into a fixed Type.
 */
package de.dalrefen.gov2.jca_provider.ocf.model;

import de.dalrefen.basecard.common.crypto.DelegatingAlgorithmProvider;
import de.dalrefen.gov2.jca_provider.OCFCertificateBag;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTimeoutException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooLongException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooShortException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.KeyID;
import de.dalrefen.gov2.jca_provider.ocf.model.map.TypeImpl;

import iso.std.iso_iec._24727.tech.schema.DIDInfoType;

import java.security.AlgorithmParameters;
import java.util.Collection;
import java.util.List;

import opencard.core.terminal.CardTerminalException;

public interface CardKey extends Named, ID, Typed, 
			CardObject<DIDInfoType>, DelegatingAlgorithmProvider<OCFPrivateKey> {



	/**
	 * Base value 4000000L, kept distinct from CardPin.ID_BASE of 2000000L.
	 */
	public static final long ID_BASE = 4000000L;
	
	/**
	 * These names are the labels passed into CardKeyTypeEnum; the enum constructor matches the
	 * UNKNOWN name to pick the kind's unknown type instead of building a new one.
	 */
	public static final String TYPE_NAME_UNKNOWN = "UNKNOWN";
	public static final String TYPE_NAME_SIGNATURE = "SignatureKey";
	public static final String TYPE_NAME_DECRYPTION = "DecryptionKey";
	public static final String TYPE_NAME_ENCRYPTION = "EncryptionKey";
	public static final String TYPE_NAME_AUTHENTICATION = "AuthenticationKey";
	public static final String TYPE_NAME_AUTHENTICATION_BY_DEFAULT = "AuthenticationByDefaultKey";
	public static final String TYPE_NAME_AUTHENTICATION_BY_SIGNATURE = "AuthenticationBySignatureKey";
	public static final String TYPE_NAME_AUTHENTICATION_BY_DECRYPTION = "AuthenticationByDecryptionKey";
	public static final String TYPE_NAME_AUTHENTICATION_BY_ENCRYPTION = "AuthenticationByEncryptionKey";
	public static final String TYPE_NAME_ADVANCED_SIGNATURE = "AdvancedSignatureKey";
	public static final String TYPE_NAME_EUROPEAN_QUALIFIED_SIGNATURE = "EuropeanQualifiedSignatureKey";
	public static final String TYPE_NAME_QUALIFIED_SIGNATURE = "QualifiedSignatureKey";
	public static final String TYPE_NAME_ACCREDITED_SIGNATURE = "AccreditedSignatureKey";
	public static final String TYPE_NAME_DEFAULT_SIGNATURE = "DefaultSignatureKey";
	public static final String TYPE_NAME_DEFAULT_DECRYPTION = "DefaultDecryptionKey";
	public static final String TYPE_NAME_DEFAULT_ENCRYPTION = "DefaultEncryptionKey";
	public static final String TYPE_NAME_DEFAULT_AUTHENTICATION = "DefaultAuthenticationKey";
	public static final String TYPE_NAME_DEFAULT_QUALIFIED_SIGNATURE = "DefaultQualifiedSignatureKey";
	
	
	/**
	 * Every non-zero value is a different single bit, from 0x1 up to 0x20000, so flags can be
	 * joined with OR and tested with AND; for example SIGNATURE | DEFAULT_SIGNATURE gives
	 * 0x00000001 | 0x00001000 = 0x00001001, and (0x00001001 & TYPE_VALUE_DEFAULT_SIGNATURE) != 0.
	 * UNKNOWN is zero, so it sets no bit.
	 */
	public static final int TYPE_VALUE_UNKNOWN = 0x00000000;
	public static final int TYPE_VALUE_SIGNATURE = 0x00000001;
	public static final int TYPE_VALUE_DECRYPTION = 0x00000002;
	public static final int TYPE_VALUE_ENCRYPTION = 0x00000004;
	public static final int TYPE_VALUE_AUTHENTICATION = 0x00000008;
	public static final int TYPE_VALUE_AUTHENTICATION_BY_DEFAULT = 0x00000010;
	public static final int TYPE_VALUE_AUTHENTICATION_BY_SIGNATURE = 0x00000020;
	public static final int TYPE_VALUE_AUTHENTICATION_BY_DECRYPTION = 0x00000040;
	public static final int TYPE_VALUE_AUTHENTICATION_BY_ENCRYPTION = 0x00000080;
	public static final int TYPE_VALUE_ADVANCED_SIGNATURE = 0x00000100;
	public static final int TYPE_VALUE_EUROPEAN_QUALIFIED_SIGNATURE = 0x00000200;
	public static final int TYPE_VALUE_QUALIFIED_SIGNATURE = 0x00000400;
	public static final int TYPE_VALUE_ACCREDITED_SIGNATURE = 0x00000800;
	public static final int TYPE_VALUE_DEFAULT_SIGNATURE = 0x00001000;
	public static final int TYPE_VALUE_DEFAULT_DECRYPTION = 0x00002000;
	public static final int TYPE_VALUE_DEFAULT_ENCRYPTION = 0x00004000;
	public static final int TYPE_VALUE_DEFAULT_AUTHENTICATION = 0x00008000;
	public static final int TYPE_VALUE_DEFAULT_QUALIFIED_SIGNATURE = 0x00010000;
	public static final int TYPE_VALUE_DEFAULT_ACCREDITED_SIGNATURE = 0x00020000;
	
	
	/**
	 * BIT kind, unlike the NATURAL kind of CardPin, matching the single-bit values above; the enum
	 * passes it to every TypeImpl it builds.
	 */
	public static final TypedType.TypedTypeEnum TYPE_KIND = TypedType.TypedTypeEnum.BIT;
	
	
	
	public KeyID getKeyID();
	public OCFCertificateBag getCertificateBag();
	public OCFCertificateInfo getInfo();
	public OCFPrivateKey getKey();
	/**
	 * The three getIDof lists hold numeric IDs, while getPinList, getCertificateChainList and
	 * getAttributeCertificateList return the matching CardPin and CardFile objects.
	 */
	public List<Long> getIDofPinList(); 
	public List<Long> getIDofCertificateChainFileList();
	public List<Long> getIDofAttributeCertificateFilesList(); 
	public List<CardPin> getPinList();
	public List<CardFile> getCertificateChainList();
	public List<CardFile> getAttributeCertificateList(); 
	
	/**
	 * Takes an already computed hash plus the PIN, signature algorithm name and parameters, and
	 * returns the card's result wrapped in GovCS.ResultObject; PIN problems (wrong PIN, expired
	 * retry counter, cancelled, too short, too long, timed out) each surface as their own checked
	 * exception.
	 */
	public GovCS.ResultObject authentify(byte[] hash, char[] pin, 
			String signatureAlgorithmName, AlgorithmParameters params) 
					throws ResponseCodeException, WrongPinException, RetryCounterExpiredException,
						   NotYetInitializedException, PinInputCancelledException,
						   PinInputTooShortException, PinInputTooLongException, 
						   PinInputTimeoutException, CardTerminalException, OperationCancelledException;
	
	
	/**
	 * Sends the cipher text to the card under the given PIN; unlike authentify it declares no
	 * CardTerminalException.
	 */
	public GovCS.ResultObject decrypt(byte[] cipherText, char[] pin, AlgorithmParameters aParams) 
					throws ResponseCodeException, WrongPinException, RetryCounterExpiredException,
					NotYetInitializedException, PinInputCancelledException,
					PinInputTooShortException, PinInputTooLongException, 
					PinInputTimeoutException, OperationCancelledException;


	
	/**
	 * Same inputs as authentify but declares none of the PinInput exceptions, so callers handle a
	 * narrower set of failures.
	 */
	public GovCS.ResultObject signHash(byte[] hash, char[] pin,
			String signatureAlgorithmName, AlgorithmParameters params) 
					throws ResponseCodeException, WrongPinException,
							RetryCounterExpiredException, NotYetInitializedException,
							CardTerminalException, OperationCancelledException;

	
	/**
	 * Takes boxed values, so each argument may be null at the call site; declares
	 * IllegalStateException, which implementations may throw.
	 */
	public void initSignAttributes(Boolean multiSign, Boolean stapleSign, Integer stapleSignCounter) 
			throws IllegalStateException;
	
	
	/**
	 * Read back the sign attributes; getStapleSignCounter returns a boxed Integer and can
	 * therefore be null.
	 */
	public boolean isMultiSign();
	public boolean isStapleSign();
	public Integer getStapleSignCounter();
	
	


	
	
	

	
	
	
	/**
	 * Enum of the key kinds, each constant wrapping one Type built from a TYPE_NAME and TYPE_VALUE
	 * pair above; the Typed lifecycle methods are no-ops because the Type is fixed at
	 * construction.
	 */
	public enum CardKeyTypeEnum implements Typed {
		

		
		UNKNOWN(TYPE_NAME_UNKNOWN, TYPE_VALUE_UNKNOWN),
		SIGNATURE(TYPE_NAME_SIGNATURE, TYPE_VALUE_SIGNATURE),
		DECRYPTION(TYPE_NAME_DECRYPTION, TYPE_VALUE_DECRYPTION),
		ENCRYPTION(TYPE_NAME_ENCRYPTION, TYPE_VALUE_ENCRYPTION),
		AUTHENTICATION(TYPE_NAME_AUTHENTICATION, TYPE_VALUE_AUTHENTICATION),
		AUTHENTICATION_BY_DEFAULT(TYPE_NAME_AUTHENTICATION_BY_DEFAULT, TYPE_VALUE_AUTHENTICATION_BY_DEFAULT),
		AUTHENTICATION_BY_SIGNATURE(TYPE_NAME_AUTHENTICATION_BY_SIGNATURE, TYPE_VALUE_AUTHENTICATION_BY_SIGNATURE),
		AUTHENTICATION_BY_DECRYPTION(TYPE_NAME_AUTHENTICATION_BY_DECRYPTION, TYPE_VALUE_AUTHENTICATION_BY_DECRYPTION),
		AUTHENTICATION_BY_ENCRYPTION(TYPE_NAME_AUTHENTICATION_BY_ENCRYPTION, TYPE_VALUE_AUTHENTICATION_BY_ENCRYPTION),
		ADVANCED_SIGNATURE(TYPE_NAME_ADVANCED_SIGNATURE, TYPE_VALUE_ADVANCED_SIGNATURE),
		EUROPEAN_QUALIFIED_SIGNATURE(TYPE_NAME_EUROPEAN_QUALIFIED_SIGNATURE, TYPE_VALUE_EUROPEAN_QUALIFIED_SIGNATURE),
		QUALIFIED_SIGNATURE(TYPE_NAME_QUALIFIED_SIGNATURE, TYPE_VALUE_QUALIFIED_SIGNATURE),
		ACCREDITED_SIGNATURE_SIGNATURE(TYPE_NAME_ACCREDITED_SIGNATURE, TYPE_VALUE_ACCREDITED_SIGNATURE),
		DEFAULT_SIGNATURE(TYPE_NAME_DEFAULT_SIGNATURE, TYPE_VALUE_DEFAULT_SIGNATURE),
		DEFAULT_DECRYPTION(TYPE_NAME_DEFAULT_DECRYPTION, TYPE_VALUE_DEFAULT_DECRYPTION),
		DEFAULT_ENCRYPTION(TYPE_NAME_DEFAULT_ENCRYPTION, TYPE_VALUE_DEFAULT_ENCRYPTION),
		DEFAULT_AUTHENTICATION(TYPE_NAME_DEFAULT_AUTHENTICATION, TYPE_VALUE_DEFAULT_AUTHENTICATION),
		DEFAULT_QUALIFIED_SIGNATURE(TYPE_NAME_DEFAULT_QUALIFIED_SIGNATURE, TYPE_VALUE_DEFAULT_QUALIFIED_SIGNATURE)
		
		;
		
		/**
		 * Built in the static initializer after all constants exist, so values() already holds
		 * every entry; the collection cannot be modified.
		 */
		public static final Collection<Type> TYPES = Util.createUnmodifiableTypeCollection(values());
		
		
		private Type type = null;
		
		
		/**
		 * Name comparison selects UNKNOWN: it receives TYPE_KIND.getUnknownType() instead of a new
		 * TypeImpl, while every other constant gets its own Type with no type interfaces. Calling
		 * equals on the constant keeps a null name from throwing.
		 */
		private CardKeyTypeEnum(String name, int typeValue) {
			
			if (CardKey.TYPE_NAME_UNKNOWN.equals(name)) type = CardKey.TYPE_KIND.getUnknownType();
			else type = new TypeImpl(CardKey.TYPE_KIND, name, typeValue, Type.Util.NO_TYPE_INTERFACES_LIST_DOUBLE);
		}


		@Override
		public Type getType() {
			return type;
		}


		/**
		 * Delegates to the wrapped Type, so for UNKNOWN the result is whatever the kind's unknown
		 * type holds rather than being read from TYPE_VALUE_UNKNOWN directly.
		 */
		@Override
		public int getTypeValue() {
			return type.getType();
		}


		/**
		 * Ignored because the Type was set once in the constructor and enum constants are shared.
		 */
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
		 * Lock changes and dispose report false, and the constant never counts as locked or
		 * disposed, so a shared enum value cannot be retired by any caller.
		 */
		public boolean changeLock(Object oldLock, Object newLock)
				throws IllegalStateException, IllegalArgumentException {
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
		 * No description is kept, so callers get null.
		 */
		public String getDescription() {
			return null;
		}
		
		
	}
	
}
