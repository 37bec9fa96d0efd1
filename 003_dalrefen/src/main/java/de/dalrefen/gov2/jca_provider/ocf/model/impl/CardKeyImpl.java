/*
 * Models a key object on a card: it holds the key's certificate info, the card-side IDs of its
 * PINs, certificate-chain files and attribute-certificate files, and a key ID. The ID arrays given
 * at construction become read-only Long lists at once, while the PIN and file objects are looked
 * up through the card on first request and kept in lists exposed as unmodifiable views. Signing,
 * decryption and authentication pass the stored info to the GovCS instance while holding this
 * object's monitor. Algorithm queries go to an AlgorithmProvider that must be set once through
 * setAlgorithmProvider, and staple and multi-sign settings come from GovCS unless
 * initSignAttributes has set overrides.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.impl;

import de.dalrefen.basecard.common.crypto.Algorithm;
import de.dalrefen.basecard.common.crypto.AlgorithmProvider;
import de.dalrefen.basecard.common.crypto.CardExecutionParameterSpec;
import de.dalrefen.basecard.common.crypto.UsageRelated;
import de.dalrefen.common.AssertUtil;
import de.dalrefen.gov2.jca_provider.OCFCertificateBag;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.KeyID;
import de.dalrefen.gov2.jca_provider.ocf.model.AbstractCardObject;
import de.dalrefen.gov2.jca_provider.ocf.model.CardFile;
import de.dalrefen.gov2.jca_provider.ocf.model.CardKey;
import de.dalrefen.gov2.jca_provider.ocf.model.CardPin;
import de.dalrefen.gov2.jca_provider.ocf.model.CardRegistry;
import de.dalrefen.gov2.jca_provider.ocf.model.Type;

import iso.std.iso_iec._24727.tech.schema.DIDInfoType;

import java.security.AlgorithmParameters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import opencard.core.terminal.CardTerminalException;

/**
 * Each key has N pin objects.
 * Each key has wrapped key file obejct.
 * Each Key has N certificates
 *
 */
public class CardKeyImpl extends AbstractCardObject<FileEntry, DIDInfoType> implements CardKey {
	
	/**
	 * Set once by initSignAttributes; until then the three sign getters ignore the override fields
	 * below.
	 */
	private boolean signInitialized = false;
	private Boolean stapleSign = null;
	private Boolean multiSign = null;
	private Integer stapleSignCounter = null;
	/**
	 * Set only once, by setAlgorithmProvider; every delegating method below dereferences it, so
	 * that call has to come before any of them.
	 */
	private AlgorithmProvider<OCFPrivateKey> algorithmProvider;	

	public String getRelatedProviderName() {
		return algorithmProvider.getRelatedProviderName();
	}

	public List<Algorithm<OCFPrivateKey, ?>> getAlgorithms() {
		return algorithmProvider.getAlgorithms();
	}

	public boolean isSignatureRelated() {
		return algorithmProvider.isSignatureRelated();
	}

	public List<Algorithm<OCFPrivateKey, ?>> getAlgorithms(UsageRelated.Usage usage) throws IllegalArgumentException {
		return algorithmProvider.getAlgorithms(usage);
	}

	public boolean isAuthenticationRelated() {
		return algorithmProvider.isAuthenticationRelated();
	}

	/**
	 * For SIGNATURE, a null recommendation falls back to the AUTHENTICATION recommendation; any
	 * exception from that second query is swallowed and null is returned. Other usages get the
	 * provider's answer unchanged.
	 */
	public Algorithm<OCFPrivateKey, ?> getRecommendedAlgorithm(UsageRelated.Usage usage) throws IllegalArgumentException {
		Algorithm<OCFPrivateKey, ?> recommendedAlgorithm = algorithmProvider.getRecommendedAlgorithm(usage);
		if (usage == UsageRelated.Usage.SIGNATURE && recommendedAlgorithm == null) {
			try {
				recommendedAlgorithm = algorithmProvider.getRecommendedAlgorithm(UsageRelated.Usage.AUTHENTICATION);
			} catch (Exception e) {}
			
		}
		return recommendedAlgorithm;
	}

	/**
	 * Same SIGNATURE-to-AUTHENTICATION fallback as the overload above, limited to algorithms of
	 * the given spec class.
	 */
	public <S extends CardExecutionParameterSpec> Algorithm<OCFPrivateKey, S> getRecommendedAlgorithm(UsageRelated.Usage usage, Class<S> specClass) throws IllegalArgumentException {
		Algorithm<OCFPrivateKey, S> recommendedAlgorithm = algorithmProvider.getRecommendedAlgorithm(usage, specClass);
		if (usage == UsageRelated.Usage.SIGNATURE && recommendedAlgorithm == null) {
			try {
				recommendedAlgorithm = algorithmProvider.getRecommendedAlgorithm(UsageRelated.Usage.AUTHENTICATION, specClass);
			} catch (Exception e) {}
			
		}
		return recommendedAlgorithm;
	}

	public boolean isDecryptionRelated() {
		return algorithmProvider.isDecryptionRelated();
	}

	public List<UsageRelated.Usage> getUsageList() {
		return algorithmProvider.getUsageList();
	}
	
	/**
	 * Filled lazily by getPinList; the matching unmodifiable field is a view over this same list,
	 * so the two are created together.
	 */
	private List<CardPin> pinList = null;
	private List<CardFile> certificateChainFileList = null;
	private List<CardFile> attributeCertificateFileList = null;
	private List<CardPin> unmodifiablePinList = null;
	private List<CardFile> unmodifiableCertificateChainFileList = null;
	private List<CardFile> unmodifiableAttributeCertificateList = null;
	private OCFCertificateInfo info = null;
	/**
	 * Raw IDs from the constructor; the PIN and file getters read them on their first call, and
	 * disposeInt sets them to null.
	 */
	private long[] idOfPins = null;
    private long[] idOfCertificateChainFiles = null;
    private long[] idOfAttributeCertificateFiles = null;
    /**
     * Read-only Long copies of the ID arrays, built in the constructor; disposeInt leaves them
     * alone, so the getIDof methods keep returning them after disposal.
     */
    private List<Long> idOfPinList = null;
    private List<Long> idOfCertificateChainFilesList = null;
    private List<Long> idOfAttributeCertificateFilesList = null;
    private KeyID keyID = null;
    private GovCS cs = null;
    
    public CardKeyImpl(String name, final long id, FileEntry innerObject, final long cardID, final long parentApplicationID, final long terminalID, final int slotID, GovCS cs, final CardRegistry cardRegistry) {
		this(NO_LOCK,name,id,CardKeyTypeEnum.UNKNOWN.getType(),innerObject,cardID,parentApplicationID, terminalID, slotID, cs, cardRegistry);
	}
	
	public CardKeyImpl(final Object lock, String name, final long id, FileEntry innerObject, final long cardID, final long parentApplicationID, final long terminalID, final int slotID, GovCS cs, final CardRegistry cardRegistry) {
		this(lock,name,id,CardKeyTypeEnum.UNKNOWN.getType(),innerObject,cardID,parentApplicationID, terminalID, slotID, cs, cardRegistry);
    }

	public CardKeyImpl(String name, final long id, final Type type, FileEntry innerObject, final long cardID, final long parentApplicationID, final long terminalID, final int slotID, GovCS cs, final CardRegistry cardRegistry) {
		this(NO_LOCK,name,id,type,innerObject,cardID,parentApplicationID, terminalID, slotID, cs, cardRegistry);
    }

	/**
	 * Passes null info, -1 for both the certificate file and the PIN, and a null KeyID; through
	 * the next constructor this gives chain IDs {-1}, no attribute IDs and PIN IDs {-1}.
	 */
	public CardKeyImpl(final Object lock, String name, final long id, final Type type, FileEntry innerObject, final long cardID, final long parentApplicationID, final long terminalID, final int slotID, GovCS cs, final CardRegistry cardRegistry) {
        this(
        		lock,
        		name,
        		id,
                type,
                innerObject, 
                cardID, 
                parentApplicationID, 
                terminalID, 
                slotID, 
                cs, 
                cardRegistry,
                null,
                -1,
                -1,
                null                
                );
    }
	
	/**
	 * Wraps the single certificate-file ID and the single PIN ID in one-element arrays, and uses
	 * an empty attribute-certificate array.
	 */
	public CardKeyImpl(final Object lock, String name, final long id, final Type type, FileEntry innerObject, final long cardID, final long parentApplicationID, final long terminalID, final int slotID, GovCS cs, final CardRegistry cardRegistry, OCFCertificateInfo info, final long idOfCerFile, final long idOfPin, final KeyID keyID) {
		this(
				lock,name,id,type,innerObject,cardID,parentApplicationID, terminalID, slotID, cs, cardRegistry,
				info,
				new long[] {idOfCerFile}, 
				new long[] {}, 
				new long[] {idOfPin}, keyID);
	}
	
	/**
	 * The arrays are kept by reference and also copied into the Long lists, so later changes to a
	 * passed array affect the lazy lookups but not the getIDof lists. cs is stored here as well as
	 * in super so the crypto and sign methods can call it directly.
	 */
	public CardKeyImpl(final Object lock, String name, final long id, final Type type, FileEntry innerObject, final long cardID, final long parentApplicationID, final long terminalID, final int slotID, GovCS cs, final CardRegistry cardRegistry, OCFCertificateInfo info, final long[] idOfCertificateChainFiles, final long[] idOfAttributeCertificateFiles, final long[] idOfPins, final KeyID keyID) {
        super(lock,name,id,type,innerObject,cardID,parentApplicationID, terminalID, slotID, cs, cardRegistry);

        this.idOfPins = idOfPins;
        this.idOfCertificateChainFiles = idOfCertificateChainFiles;
        this.idOfAttributeCertificateFiles = idOfAttributeCertificateFiles;
        
        this.idOfPinList = createUnmodiableIDList(this.idOfPins);
        this.idOfCertificateChainFilesList = createUnmodiableIDList(this.idOfCertificateChainFiles);
        this.idOfAttributeCertificateFilesList = createUnmodiableIDList(this.idOfAttributeCertificateFiles);
        
        this.keyID = keyID;
        this.info = info;
		
		this.cs = cs;
    }
	
	/**
	 * A null array gives an empty list; for example {7, 9} becomes [7, 9] as boxed Longs.
	 */
	private List<Long> createUnmodiableIDList(long[] ids) {
		List<Long> result = new ArrayList<Long>();
		for (int i = 0; ids != null && i < ids.length; i++) {
			result.add(ids[i]);
		}		
		return Collections.unmodifiableList(result);
		
	}
	
	/* (non-Javadoc)
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.CardKey#getInfo()
	 */
	public OCFCertificateInfo getInfo() {
		// Neither locks nor checks disposal, and disposeInt never clears info, so this returns the
		// constructor's value even after disposal.
		return info;
	}
	
	/* (non-Javadoc)
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.CardKey#getKey()
	 */
	public OCFPrivateKey getKey() {
		synchronized (this) {
			if (super.isDisposed()) return null;			
			// The private key comes from the certificate bag of info; with no info there is no
			// bag, and the result is null.
			OCFCertificateBag bag = getCertificateBag();
			return bag != null ? bag.getPrivateKey() : null;
		}
	}
	
	/* (non-Javadoc)
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.CardKey#getPinList()
	 */
	public List<CardPin> getPinList() {
		synchronized (this) {
			if (super.isDisposed()) return null;
			if (pinList == null) {
				pinList = new ArrayList<CardPin>();
				// The view is made before filling; it reflects the backing list, so it shows every
				// PIN added below.
				unmodifiablePinList = Collections.unmodifiableList(pinList);
				for (int i = 0; idOfPins != null && i < idOfPins.length; i++) {
					// Each ID is resolved through the card in array order, so position i of the
					// list matches idOfPins[i].
					CardPin pin = super.getCard().getPinByID(idOfPins[i], 1);
					pinList.add(pin);
				}
			}
			return unmodifiablePinList;
		}
	}
	
	/* (non-Javadoc)
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.CardKey#getCertificateBag()
	 */
	public OCFCertificateBag getCertificateBag() {
		synchronized (this) {
			if (super.isDisposed()) return null;
			if (info != null)
				return info.getCertificateBag();		
			return null;
		}
	}

	@Override
	protected boolean disposeInt() {
		synchronized (this) {
			if (super.isDisposed()) return false;
						
			idOfPins = null;
			idOfCertificateChainFiles = null;
			idOfAttributeCertificateFiles = null;
		    
			keyID = null;
			
			// Views handed out earlier wrap the lists cleared below, so anyone still holding one
			// of those views sees it become empty.
			unmodifiablePinList = null;
			unmodifiableCertificateChainFileList = null;
			unmodifiableAttributeCertificateList = null;
			if (pinList != null) pinList.clear();
			pinList = null;
			
			if (certificateChainFileList != null) certificateChainFileList.clear();
			certificateChainFileList = null;
			
			if (attributeCertificateFileList != null) attributeCertificateFileList.clear();
			attributeCertificateFileList = null;		
			return true;
		}
	}

	public List<Long> getIDofPinList() {
		return idOfPinList;
	}

	public List<Long> getIDofCertificateChainFileList() {
		return idOfCertificateChainFilesList;
	}

	public KeyID getKeyID() {
		synchronized (this) {
			if (super.isDisposed()) return null;
			return keyID;
		}
	}

	public List<CardFile> getAttributeCertificateList() {
		synchronized (this) {
			if (super.isDisposed()) return null;
			// Built on the first call from the attribute-certificate IDs, in array order, with the
			// same view-before-fill pattern as getPinList.
			if (attributeCertificateFileList == null) {
				attributeCertificateFileList = new ArrayList<CardFile>();
				unmodifiableAttributeCertificateList = Collections.unmodifiableList(attributeCertificateFileList);
				for (int i = 0; idOfAttributeCertificateFiles != null && i < idOfAttributeCertificateFiles.length; i++) {
					CardFile cerFile = super.getCard().getFileByID(idOfAttributeCertificateFiles[i], 1);
					attributeCertificateFileList.add(cerFile);
				}
			}
			
			return unmodifiableAttributeCertificateList;
		}
	}

	public List<CardFile> getCertificateChainList() {
		synchronized (this) {
			if (super.isDisposed()) return null;
			// Same lazy pattern for the certificate-chain IDs; with the shorter constructors this
			// resolves the single ID -1.
			if (certificateChainFileList == null) {
				certificateChainFileList = new ArrayList<CardFile>();
				unmodifiableCertificateChainFileList = Collections.unmodifiableList(certificateChainFileList);
				for (int i = 0; idOfCertificateChainFiles != null && i < idOfCertificateChainFiles.length; i++) {
					CardFile cerFile = super.getCard().getFileByID(idOfCertificateChainFiles[i], 1);
					certificateChainFileList.add(cerFile);
				}
			}
			
			return unmodifiableCertificateChainFileList;
		}
	}

	public List<Long> getIDofAttributeCertificateFilesList() {
		return idOfAttributeCertificateFilesList;
	}

	public GovCS.ResultObject authentify(byte[] _hashValue, char[] _pin, String _hashAlgorithm, AlgorithmParameters algorithmParameters) throws WrongPinException, RetryCounterExpiredException, NotYetInitializedException, ResponseCodeException, CardTerminalException, OperationCancelledException {
		// The monitor is held for the whole card operation, so concurrent authenticate, decrypt
		// and sign calls on this key run one after another; a disposed key returns null without
		// calling GovCS.
		synchronized (this) {
			if (super.isDisposed()) return null;
			return cs.authentify(info, _hashValue, _pin, _hashAlgorithm,algorithmParameters);
		}
	}

	public GovCS.ResultObject decrypt(byte[] _encryptedBytes, char[] _pin, AlgorithmParameters algorithmParameters) throws WrongPinException, RetryCounterExpiredException, NotYetInitializedException, ResponseCodeException, OperationCancelledException {
		synchronized (this) {
			if (super.isDisposed()) return null;
			// Passes the stored info along with the ciphertext, PIN and parameters; unlike
			// authentify and signHash, this path declares no CardTerminalException.
			return cs.decrypt(info, _encryptedBytes, _pin, algorithmParameters);
		}
	}

	public GovCS.ResultObject signHash(byte[] _hashValue, char[] _pin, String _hashAlgorithm, AlgorithmParameters algorithmParameters) throws WrongPinException, RetryCounterExpiredException, NotYetInitializedException, ResponseCodeException, CardTerminalException, OperationCancelledException {
		synchronized (this) {
			if (super.isDisposed()) return null;
			return cs.signHash(info, _hashValue, _pin, _hashAlgorithm, algorithmParameters);
		}
	}
	
	public AlgorithmProvider<OCFPrivateKey> getAlgorithmProvider() {
		return algorithmProvider;
	}
	
	/**
	 * One-shot setter: a second call throws IllegalStateException, and the argument is checked
	 * with AssertUtil.notNull before the assignment, so a failed check leaves the field unset.
	 */
	public synchronized void setAlgorithmProvider(AlgorithmProvider<OCFPrivateKey> algorithmProvider) throws IllegalStateException, IllegalArgumentException {
		AssertUtil.notNull(algorithmProvider, "algorithm provider");
		if (this.algorithmProvider != null) {
			throw new IllegalStateException("algorithm provider already set");
		}
		this.algorithmProvider = algorithmProvider;
	}

	@Override
	public Algorithm<OCFPrivateKey, ?> getAlgorithm(UsageRelated.Usage usage, String algorithmName) throws IllegalArgumentException {
		return algorithmProvider.getAlgorithm(usage, algorithmName);
	}

	@Override
	public boolean isKeyAgreementRelated() {
		return algorithmProvider.isKeyAgreementRelated();
	}

	@Override
	public synchronized boolean isAlgorithmProviderSet() {
		return algorithmProvider != null;
	}

	@Override
	public boolean isMultiSign() {
		// An override applies only after initSignAttributes and only when it is non-null; for
		// example, initSignAttributes(true, null, 3) makes isStapleSign true and the counter 3,
		// while isMultiSign still asks GovCS.
		if (signInitialized && multiSign != null) return multiSign;
		return cs.isMultiSign();
	}

	@Override
	public boolean isStapleSign() {
		if (signInitialized && stapleSign != null) return stapleSign;
		return cs.isStapleSign();
	}

	@Override
	public Integer getStapleSignCounter() {
		if (signInitialized && stapleSignCounter != null) return stapleSignCounter;
		return cs.getStapleSignCounter();
	}

	@Override
	public synchronized void initSignAttributes(Boolean pStapleSign, Boolean pMultiSign, Integer pStapleSignCounter) throws IllegalStateException, IllegalArgumentException {
		// Allowed once per object, even when all three arguments are null; in that case every sign
		// getter keeps asking GovCS.
		if (signInitialized) throw new IllegalStateException("CardKey's sign attributes already initialized");
		
		multiSign = pMultiSign;
		stapleSign = pStapleSign;
		stapleSignCounter = pStapleSignCounter;
		
		signInitialized = true;	
		
	}
	
}
