/*
 * Describes one certificate held on a smart card: where its certificate file, private key and PIN
 * live, its place in a chain (user, CA, root), its usage derived from X.509 key-usage bits, and
 * any attribute certificates. The object is built in one of two ways: from file references, a key
 * id and a PIN id given directly, or from registry ids that init() later resolves through
 * CardObjectRegistryImpl into Card, CardFile, CardKey and CardPin objects. Once those objects are
 * resolved, the getters prefer them over the stored references. setX509Certificate fills in usage
 * and qualified usage only where they are still unset. Attribute-certificate slots are sized at
 * construction, and the setters check counts against them. The nested Usage, QualifiedUsage and
 * ChainEntry classes are string-keyed constant sets registered in static maps.
 */
package de.dalrefen.gov2.jca_provider.ocf;

import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.OCFCertificateBag;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.ocf.cards.FileReference;
import de.dalrefen.gov2.jca_provider.ocf.cards.KeyID;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;
import de.dalrefen.gov2.jca_provider.ocf.model.CardFile;
import de.dalrefen.gov2.jca_provider.ocf.model.CardKey;
import de.dalrefen.gov2.jca_provider.ocf.model.CardPin;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectRegistryImpl;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;


/**
 * Mutable holder. getKeyID, getPinID, getPrivateKey and init synchronize on this, and getLocation
 * is a synchronized method; the other accessors take no lock.
 */
public class OCFCertificateInfo implements IOCFCertificateInfo{

    private static final Log LOG = LogFactory.getLog(OCFCertificateInfo.class);



    /**
     * Bit flags with distinct values, so getCardUsage can OR them without losing information and
     * convert can test each bit separately.
     */
    @Deprecated
    public static final int CARD_USAGE_SIGNATURE =   0x01;
    @Deprecated
    public static final int CARD_USAGE_ENCRYPTION =  0x02;
    @Deprecated
    public static final int CARD_USAGE_AUTHENTIFICATION = 0x04;


    /**
     * Positions in the boolean array returned by X509Certificate.getKeyUsage, read by
     * QualifiedUsage.forKeyUsageFlags; positions 5 and 6 (certificate and CRL signing) are not
     * checked.
     */
    private static final int KEY_USAGE_FLAG_INDEX_DIGITAL_SIGNATURE = 0;
    private static final int KEY_USAGE_FLAG_INDEX_NON_REPUDIATION = 1;
    private static final int KEY_USAGE_FLAG_INDEX_KEY_ENCIPHERMENT = 2;
    private static final int KEY_USAGE_FLAG_INDEX_DATA_ENCIPHERMENT = 3;
    private static final int KEY_USAGE_FLAG_INDEX_KEY_AGREEMENT = 4;
    private static final int KEY_USAGE_FLAG_INDEX_ENCIPHER_ONLY = 7;
    private static final int KEY_USAGE_FLAG_INDEX_DECIPHER_ONLY = 8;

    private X509Certificate certificate;
    private String alias; 
    /**
     * Three parallel arrays indexed by attribute-certificate position: file entries, parsed
     * certificates and their encodings; all are null when no attribute certificates are expected.
     */
    private FileEntry[] attribute_certificate_files;
    private Certificate[] attribute_certificates;
    private byte[][] attribute_certificates_byte_arrays;

    private String name;

    /**
     * Resolved card objects; they stay null until init looks them up, except card, which one
     * constructor sets directly.
     */
    private Card card = null;
    private CardPin pin = null;
    private CardKey key = null;
    private CardFile cerFile = null;

    private OCFCertificateBag certificateBag;
    private final OCFCertificateInfo oldInfo = null;

    /**
     * Registry ids used by init; -1 means unset, and init then skips the PIN and key lookups but
     * still looks up the certificate file.
     */
    private long idOfCard = -1;
    private long idOfPin = -1;
    private long idOfCerFile = -1;
    private long idOfKey = -1;
    /**
     * Registry ids of the attribute-certificate files, resolved in init into
     * attributeCertificateFiles at the same indexes.
     */
    private long[] idsOfAttributeCertificateFiles;
    private CardFile[] attributeCertificateFiles;

    
    /**
     * Registry-id mode: no card objects are touched here, so getPin, getKey and getCerFile return
     * null, and the reference getters return null or 0, until init() has run.
     */
    public OCFCertificateInfo(long idOfCard, long idOfPin, long idOfCerFile, long idOfKey, ChainEntry _chainentry, Usage _usage, long[] idsOfAttributeCertificateFiles) {
	this.idOfCard = idOfCard;
        this.idOfPin = idOfPin;
        this.idOfCerFile = idOfCerFile ;
        this.idOfKey = idOfKey ;
        initChainAndAttrCerts(_chainentry, _usage, idsOfAttributeCertificateFiles);
    }


        /**
         * User chain entry, no references, PIN id 0, usage left null so that setUsages can derive
         * it later from a certificate.
         */
        public OCFCertificateInfo() {
            // The (byte) cast selects the overload whose PIN id parameter is a byte.
            this(null, null, null, (byte) 0, ChainEntry.USER);
        }

	/**
	 * Usage is assigned after delegation because the delegated constructor passes a null usage;
	 * setting card here lets init skip the registry lookup of the card.
	 */
	public OCFCertificateInfo(Card _card, Usage _usage, ChainEntry _chainEntry) {
		this(null, null, null, (byte) 0, _chainEntry);
		this.usage = _usage;
		this.card = _card;
		this.key_id = new KeyID("ffffffff");
	}
        
        /**
         * Usage stays null here and is filled by setUsages once a certificate is set; the int
         * card-usage argument is not stored.
         */
        @Deprecated
        public OCFCertificateInfo(FileReference _directory,FileReference _file, KeyID _key_id, byte _pin_id, int _cardUsage, ChainEntry _chainentry) {
            this(_directory, _file, _key_id, _pin_id, _chainentry);

        }
        
        @Deprecated
        public OCFCertificateInfo(FileReference _directory,FileReference _file, KeyID _key_id, byte _pin_id, int _cardUsage) {

            this(_directory, _file, _key_id, _pin_id, ChainEntry.USER);
        }


         @Deprecated
	 public OCFCertificateInfo(FileReference _directory, FileReference _file, KeyID _key_id, byte _pin_id, ChainEntry _chainentry) {

	     // The (Usage) cast picks the Usage overload over the String-name overload, which has the
	     // same number of parameters.
	     this(_directory, _file,_key_id,_pin_id,_chainentry,(Usage)null);
	 }	

	 public OCFCertificateInfo(FileReference _directory, FileReference _file, KeyID _key_id, byte _pin_id, ChainEntry _chainentry, String name) {

	     // getName reports the key or certificate-file name, not this stored field.
	     this(_directory, _file,_key_id,_pin_id,_chainentry,(Usage)null);
             this.name = name;
	 }	
	
    /**
     * Reference-mode location, read by the getters whenever the matching card object is null.
     * Field initializers run before each constructor body, so these defaults never overwrite the
     * values assigned by the constructors.
     */
    private FileReference directory = null;
    private FileReference file = null;
    private KeyID key_id = null;
    private byte pin_id = 0x00;

        public OCFCertificateInfo(FileReference _directory, FileReference _file, KeyID _key_id, byte _pin_id, ChainEntry _chainentry, Usage _usage) {
	    this(_directory, _file, _key_id, _pin_id, _chainentry, _usage, null);
        }

	public OCFCertificateInfo(FileReference _directory, FileReference _file, KeyID _key_id,
			byte _pin_id, ChainEntry _chainentry, Usage _usage, FileEntry[] _attribute_certificate_files) {
            this.directory = _directory;
            this.file = _file;
            this.key_id = _key_id;
            this.pin_id = _pin_id;
            initChainAndAttrCerts(_chainentry, _usage, _attribute_certificate_files);
        }

        /**
         * chainentry must be assigned before initAttributeCertificates, because that method checks
         * it to decide whether attribute certificates are allowed.
         */
        private void initChainAndAttrCerts(ChainEntry _chainentry, Usage _usage, FileEntry[] _attribute_certificate_files) {
            this.chainentry = _chainentry;
            this.usage  = _usage;
            initAttributeCertificates(_attribute_certificate_files);
        }
	
        /**
         * Only user entries may carry attribute certificates. For example, a CA entry with one
         * file entry throws, while a user entry with two file entries gets slot arrays of length
         * two.
         */
        private void initAttributeCertificates(FileEntry[] _attribute_certificate_files) {
            if(this.chainentry != ChainEntry.USER && _attribute_certificate_files !=null && _attribute_certificate_files.length > 0){
                throw new IllegalArgumentException("only attribute certificates expected for user certificate");
            }
            // File entries are copied; the other slots are sized to the file list and filled later
            // by the setters. A null or empty list leaves all arrays null, meaning none are expected.
            if(this.chainentry == ChainEntry.USER && _attribute_certificate_files !=null && _attribute_certificate_files.length > 0){
                // Shallow copy of the array, so later changes to the caller's array do not alter
                // these slots.
                attribute_certificate_files = _attribute_certificate_files.clone();
                attribute_certificates = new Certificate[_attribute_certificate_files.length];
                attribute_certificates_byte_arrays = new byte[_attribute_certificate_files.length][];
            }
            else{
                attribute_certificate_files = null;
                attribute_certificates = null;
                attribute_certificates_byte_arrays = null;
            }
        }

        /**
         * Same ordering rule as the FileEntry variant: chain entry first, then the attribute
         * slots.
         */
        private void initChainAndAttrCerts(ChainEntry _chainentry, Usage _usage, long[] idsOfAttributeCertificateFiles) {
            this.chainentry = _chainentry;
            this.usage  = _usage;
            initAttributeCertificates(idsOfAttributeCertificateFiles);
        }

        /**
         * Id-based variant of the slot setup; it also allocates attributeCertificateFiles, which
         * init fills.
         */
        private void initAttributeCertificates(long[] idOfAttributeCertificateFiles) {
            if(this.chainentry != ChainEntry.USER && idOfAttributeCertificateFiles !=null && idOfAttributeCertificateFiles.length > 0){
                throw new IllegalArgumentException("only attribute certificates expected for user certificate");
            }
            if(this.chainentry == ChainEntry.USER && idOfAttributeCertificateFiles !=null && idOfAttributeCertificateFiles.length > 0){
                // The caller's array is kept by reference, so changes made to it before init are
                // seen when init resolves the ids.
                this.idsOfAttributeCertificateFiles = idOfAttributeCertificateFiles;
                attributeCertificateFiles = new CardFile[idOfAttributeCertificateFiles.length];
                // File entries start empty here and are filled by init from the resolved CardFile
                // objects.
                attribute_certificate_files = new FileEntry[idOfAttributeCertificateFiles.length];
                attribute_certificates = new Certificate[idOfAttributeCertificateFiles.length];
                attribute_certificates_byte_arrays = new byte[idOfAttributeCertificateFiles.length][];
            }
            else{
                this.idsOfAttributeCertificateFiles = null;
                attributeCertificateFiles = null;
                attribute_certificate_files = null;
                attribute_certificates = null;
                attribute_certificates_byte_arrays = null;
            }
        }
	
	@Override
	public void setX509Certificate(X509Certificate _certificate) {
            // A null certificate passes null flags, so any still-unset usage becomes UNK and
            // qualified usage becomes UNQUALIFIED.
            this.certificate = _certificate;
            setUsages(certificate == null ? null : certificate.getKeyUsage());
	}	

        /**
         * Fills only values that are still unset, so a usage given to a constructor or set by an
         * earlier call is never overwritten. For example, flags with only digitalSignature and
         * nonRepudiation set yield SIG and QUALIFIED.
         */
        @Override
        public void setUsages(boolean[] keyUsageFlags){
            if(usage == null){
                usage = keyUsageFlags == null ? Usage.UNK : Usage.forKU(keyUsageFlags);
            }
            if(qualifiedUsage == null){
                qualifiedUsage = keyUsageFlags == null ? QualifiedUsage.UNQUALIFIED : QualifiedUsage.forKeyUsageFlags(keyUsageFlags);
            }
        }
	
	@Override
	public X509Certificate getX509Certificate() {
		return this.certificate;
	}	

        /**
         * Ignored for non-user entries. Otherwise: none expected and none given is a no-op; none
         * expected but some given throws; slots expected but null given throws; more certificates
         * than slots throws. An empty array against existing slots passes all checks and leaves
         * every slot null.
         */
        @Override
        public void setAttributeCertificates(Certificate[] _attribute_certificates) {
            if(this.chainentry != ChainEntry.USER){
                return;
            }
            else{
                if(attribute_certificates == null && (_attribute_certificates == null || _attribute_certificates.length == 0)){
                    return;
                }
                else{
                    if(attribute_certificates == null && _attribute_certificates != null && _attribute_certificates.length > 0){
                        throw new IllegalArgumentException("no attribute certificates expected but set");
                    }
                    else{
                        if(attribute_certificates != null && _attribute_certificates == null){
                            throw new IllegalArgumentException("attribute certificates expected but not set");
                        }
                        else{
                            if(attribute_certificates.length < _attribute_certificates.length){
                                throw new IllegalArgumentException("count of expected attribute certificates exceeds count of set certificates file references");
                            }
                            else{
                                // Stores a copy padded to the declared count and rebuilds the encoded forms.
                                // A certificate that fails to encode leaves a null at its index.
                                attribute_certificates = Arrays.copyOf(_attribute_certificates, attribute_certificates.length);
                                // Sized to the given count, not the slot count. With three slots
                                // and two certificates, getAttributeCertificates returns three
                                // entries (the last null) and this array holds two.
                                attribute_certificates_byte_arrays = new byte[_attribute_certificates.length][];
                                for(int i = 0; i < _attribute_certificates.length; i++){
                                    try {
                                        attribute_certificates_byte_arrays[i] = _attribute_certificates[i].getEncoded();
                                    } catch (CertificateEncodingException e) {}
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Applies the same count checks against the certificate slots, but replaces only the
         * encoded forms and leaves the parsed certificates untouched. The outer array is new; the
         * inner byte arrays are shared with the caller.
         */
        @Override
        public void setAttributeCertificatesByteArrays(byte[][] _attribute_certificates_byte_arrays) {
            if(this.chainentry != ChainEntry.USER){
                return;
            }
            else{
                if(attribute_certificates == null && (_attribute_certificates_byte_arrays == null || _attribute_certificates_byte_arrays.length == 0)){
                    return;
                }
                else{
                    if(attribute_certificates == null && _attribute_certificates_byte_arrays != null && _attribute_certificates_byte_arrays.length > 0){
                        throw new IllegalArgumentException("no attribute certificates expected but set");
                    }
                    else{
                        if(attribute_certificates != null && _attribute_certificates_byte_arrays == null){
                            throw new IllegalArgumentException("attribute certificates expected but not set");
                        }
                        else{
                            if(attribute_certificates.length < _attribute_certificates_byte_arrays.length){
                                throw new IllegalArgumentException("count of expected attribute certificates exceeds count of set certificates file references");
                            }
                            else{
                                attribute_certificates_byte_arrays = new byte[_attribute_certificates_byte_arrays.length][];
                                for(int i = 0; i < _attribute_certificates_byte_arrays.length; i++){
                                    attribute_certificates_byte_arrays[i] = _attribute_certificates_byte_arrays[i];
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public byte[][] getAttributeCertificatesByteArrays() {
            // Returns the internal array itself, unlike the two getters below, which return fresh
            // copies.
            return attribute_certificates_byte_arrays;
        }
    
        /**
         * A fresh outer array, so callers cannot replace stored slots; null when no attribute
         * certificates are expected.
         */
        @Override
        public Certificate[] getAttributeCertificates() {
            Certificate[] result = null;
            if(attribute_certificates != null){
                result = new Certificate[attribute_certificates.length];
                System.arraycopy(attribute_certificates, 0, result, 0, attribute_certificates.length);
            }
            return result;
        }
        
        @Override
        public FileEntry[] getAttributeCertificateFileEntries() {
            FileEntry[] result = null;
            if(attribute_certificate_files != null){
                result = new FileEntry[attribute_certificate_files.length];
                System.arraycopy(attribute_certificate_files, 0, result, 0, attribute_certificate_files.length);
            }
            return result;
        }

	/**
	 * Once set, there is no way back: every later setAlias call is ignored.
	 */
	private boolean lockAlias = false;

	 public void lockAlias() {
		 lockAlias = true;
	 }
	
	@Override
	public void setAlias(String _alias) {
		if (lockAlias)
			return;
		this.alias = _alias;
	}

	@Override
	public String getAlias() {
		return this.alias;
	}
	
	@Override
	public FileReference getDirectory() {
		// Uses the resolved certificate file's entry after init; before that, or in reference
		// mode, it returns the constructor's directory.
		return this.cerFile != null ? this.cerFile.getEntry().getDirectory() : this.directory;
	}

	@Override
	public FileReference getFile() {
		return this.cerFile != null ? this.cerFile.getEntry().getFile() : this.file;
	}

	@Override
	public KeyID getKeyID() {
		// Locks on the same monitor as init, so a key written there is seen here.
		synchronized (this) {
		    return this.key != null ? this.key.getKeyID() : this.key_id;
		}
	}

	@Override
	public byte getPinID() {
		// Same lock as init, for the same reason as getKeyID.
		synchronized (this) {
		    return this.pin != null ? this.pin.getPinID() : this.pin_id;
		}
	}
	
	@Override
	public ChainEntry getChainEntry()
	{
		return chainentry;
	}

       @Override
       public Usage getUsage() {
		return usage;
	}

        @Override
        public QualifiedUsage getQualifiedUsage(){
            return qualifiedUsage;
    }
        
	/**
	 * @deprecated
	 * use getUsage
	 */
	@Override
        @Deprecated
	public int getCardUsage() {
            if(certificate != null){
		boolean[] ku = certificate.getKeyUsage();
                if(ku == null || ku.length == 0){
                    return 0x00;
                }
                if(ku[1]){
                    return CARD_USAGE_SIGNATURE;
                }
                if(ku[0] && (ku[2] || ku[3])){
                    return (CARD_USAGE_AUTHENTIFICATION | CARD_USAGE_ENCRYPTION);
                }
                if(ku[0]){
                    return CARD_USAGE_AUTHENTIFICATION;
                }
                if(ku[2] || ku[3]){
                    return CARD_USAGE_ENCRYPTION;
                }
            }
            return 0x00;
	}
        
        /**
         * Maps the flags back onto key-usage positions: authentication to digitalSignature (0),
         * signature to nonRepudiation (1), encryption to keyEncipherment (2). For example, 0x06
         * gives true at positions 0 and 2. dataEncipherment is never set, although getCardUsage
         * accepts it.
         */
        public static boolean[] convert(int _cardUsage) {
            boolean[] result = new boolean[8];
            result[0] = (_cardUsage & CARD_USAGE_AUTHENTIFICATION) != 0;
            result[1] = (_cardUsage & CARD_USAGE_SIGNATURE) != 0;
            result[2] = (_cardUsage & CARD_USAGE_ENCRYPTION) != 0;
            return result;
        }
	
	@Override
	public OCFPrivateKey getPrivateKey() {
		synchronized(this) {
                    // A private key is returned only when a bag is set and that bag is a key
                    // entry.
                    return this.certificateBag!=null && this.certificateBag.isKeyEntry() ? this.certificateBag.getPrivateKey() : null;
		}
	}

        /**
         * Only the first bag is kept and later calls are ignored; the bag is stored before
         * initCardKey is called, so that call can already reach it through this object.
         */
        @Override
        public void setCertificateBag(OCFCertificateBag certificateBag){
            if(this.certificateBag == null){
        	this.certificateBag = certificateBag;
                DefaultBaseAlgorithmProviderBuilder.initCardKey(this);
            }
        }
        
        /**
         * Resolves the registry ids into card objects under the object's lock. The guard checks
         * pin, so when no PIN id is set (-1) the pin stays null and the lookups run again on every
         * call.
         */
        @Override
	public void init() {
		synchronized(this) {
                    if(this.pin==null) {
                        if(this.card == null) {
                            this.card = CardObjectRegistryImpl.getInstance().getCardByID(this.idOfCard);
                        }
                        if (this.idOfPin != -1) {
                    	    this.pin = this.card.getPinByID(this.idOfPin, 1);
                        }
                	this.cerFile = this.card.getFileByID(this.idOfCerFile, 1);
                        if (this.idOfKey!=-1) {
                            this.key = this.card.getKeyByID(this.idOfKey, 1);
                        }
                        
                        // Fills both parallel arrays, so getAttributeCertificateFileEntries
                        // returns the resolved entries after init.
                        for(int i = 0; this.idsOfAttributeCertificateFiles != null && i < this.idsOfAttributeCertificateFiles.length; i++){
                            this.attributeCertificateFiles[i] = this.card.getFileByID(this.idsOfAttributeCertificateFiles[i], 1);
                            this.attribute_certificate_files[i] = this.attributeCertificateFiles[i].getEntry();
                        }
                    }
                }
	}

	@Override
	public CardPin getPin() {
		return this.pin;
	}

	@Override
	public CardKey getKey() {
		return this.key;
	}
	
	@Override
	public CardFile getCerFile() {
		return this.cerFile;
	}

	
	@Override
	public Card getCard() {
		return this.card;
	}

	@Override
	public OCFCertificateBag getCertificateBag() {
		return this.certificateBag;
	}
	
	@Override
	public String getName() {
		// Prefers the key's name, then the certificate file's name, and falls back to "?" when
		// neither has been resolved.
		return this.key != null ? this.key.getName() : this.cerFile != null ? this.cerFile.getName() : "?";
	}

	@Override
	public void initName(String name) {
	}
        
        /**
         * Compares directory, file, key id, PIN id, chain entry and usage in that order. Once one
         * check fails, the rest are skipped and only that failure is printed. Usage and ChainEntry
         * are compared by identity, which works because their constructors are private and only
         * the constants exist.
         */
        public static boolean match(OCFCertificateInfo infoExpected, OCFCertificateInfo info){
            boolean result = true;
            if(result && !matchFileReference(infoExpected.getDirectory(), info.getDirectory())){
                System.out.println("check directory: false");
                result = false;
            }
	    if(result && !matchFileReference(infoExpected.getFile(), info.getFile())){
		System.out.println("check file: false");
                result = false;
            }
        
	    if(result && !matchKeyID(infoExpected.getKeyID(), info.getKeyID())){
		System.out.println("check KeyID: false");
                result = false;
            }

	    if(result && infoExpected.getPinID() != info.getPinID()){
		System.out.println("check PinID: false, expected: " + infoExpected.getPinID() + ", found: " + info.getPinID());
                result = false;
            }
                
            if(result && infoExpected.getChainEntry() != info.getChainEntry()){
		System.out.println("check ChainEntry: false");
                result = false;
            }

	    if(result && infoExpected.getUsage() != info.getUsage()){
		System.out.println("check Usage: false, expected: " + infoExpected.getUsage() + ", found: " + info.getUsage());
                result = false;
            }
            
            return result;
        }
        
        /**
         * Two nulls match, while a null against a non-null does not; otherwise both the reference
         * bytes and the reference type must be equal.
         */
        private static boolean matchFileReference(FileReference expected, FileReference found){
            boolean result = true;
            if(result && expected == null && found != null){
		System.out.println("check Reference: false");
                result = false;
            }
            if(result && expected != null && found == null){
		System.out.println("check Reference: false");
                result = false;
                }
            if(result && expected != null && found != null && !Arrays.equals(expected.reference, found.reference)){
		System.out.println("check Reference: false, expected: " + HexString.hexify(expected.reference) + ", found: " + HexString.hexify(found.reference));
                result = false;
            }
	
	    if(result && expected != null && found != null && expected.referenceType != found.referenceType){
		System.out.println("check ReferenceType: false, expected type: " + expected.referenceType + ", found type: " + found.referenceType);
                result = false;
            }
            
            return result;
        }
        
        /**
         * Two nulls match; otherwise the byte arrays returned by getID must be equal.
         */
        private static boolean matchKeyID(KeyID expected, KeyID found){
            boolean result = true;
            if(result && expected == null && found != null){
		System.out.println("check KeyID: false");
                result = false;
            }
            if(result && expected != null && found == null){
		System.out.println("check KeyID: false");
                result = false;
            }
            
            if(result && expected != null && found != null && !Arrays.equals(expected.getID(), found.getID())){
		System.out.println("check KeyID: false, expected: " + expected + ", found: " + found);
                result = false;
            }            
            
            return result;
        }
        
        
    private boolean isTest = false;

    public void setTest(boolean isTest) {
	this.isTest = isTest;            
	}

    public boolean isTest() {
	return isTest;
    }

    

    private ChainEntry chainentry;

    private Usage usage;
    
    private QualifiedUsage qualifiedUsage;

    /**
     * Cached once built, so later changes to the key or file are not reflected.
     */
    private String location;

    /**
     * Builds a hex tuple "(directory, file)", prefixed with the key's application directory when
     * that differs from the certificate's directory, giving three parts. Returns null without
     * caching when no certificate file is resolved, so a call after init can still build it.
     */
    public synchronized String getLocation(){

	if(location != null){
	    return location;
	}
	CardKey ck = getKey();
	CardFile cf = getCerFile();
	if(cf == null) return null;
			
	if(this.location == null)
	{
	    String result = "(";
	    FileEntry fe = cf.getEntry();

	    if(ck!=null && !Arrays.equals(ck.getParentApplication().getFileEntry().getDirectory().reference, fe.getDirectory().reference)){
		result += HexUtil.hexify(ck.getParentApplication().getFileEntry().getDirectory().reference) + ", ";
	    }

	    result += HexUtil.hexify(fe.getDirectory().reference) + ", ";
	    result += HexUtil.hexify(fe.getFile().reference);

	    result += ")";
	    this.location = result;
	}
	return this.location;
    }

    /**
     * Labels the key name with " (key)", or else the file name with " (file)", then appends ", "
     * and getLocation().
     */
    public String getNameString(){
	String result = null;
	CardKey ck = getKey();
	if(ck != null){
	    result = (ck.getName() + " (key)");
	}
       else{
           CardFile cf = getCerFile();
	   if(cf != null){
	       result =  (cf.getName() + " (file)");
	   }
       }
	result += ", " + getLocation();
	return result;
    }

    private String additionalMessage = null;

    public String getAdditionalMessage(){ return additionalMessage; }
    public void   setAdditionalMessage(String additionalMessage){this.additionalMessage = additionalMessage;}

    /**
     * Instances register themselves in map from their constructor. Static fields initialize in
     * text order, so map must stay declared before the constants, or registration would hit a null
     * map.
     */
    public static final class QualifiedUsage {

        private static final Map<String,QualifiedUsage> map = new HashMap<String, QualifiedUsage>();

        public final static QualifiedUsage QUALIFIED = new QualifiedUsage("qualified");
        public final static QualifiedUsage UNQUALIFIED = new QualifiedUsage("unqualified");
        public final static QualifiedUsage DEFAULT_USAGE = UNQUALIFIED;

        public final String name;

        private QualifiedUsage(String _name) {
            name = _name;
            map.put(name, this);
        }

        /**
         * Returns null for names that were never registered.
         */
        public static final QualifiedUsage valueOf(String _name){
            return map.get(_name);
        }

        /**
         * QUALIFIED only when digitalSignature and nonRepudiation are set and keyEncipherment,
         * dataEncipherment, keyAgreement, encipherOnly and decipherOnly are all clear; any other
         * flag set gives UNQUALIFIED.
         */
        public static final QualifiedUsage forKeyUsageFlags(boolean[] keyUsageFlags) {
            QualifiedUsage result = DEFAULT_USAGE;
            if(keyUsageFlags == null){
                result = UNQUALIFIED;
            }
            else{
                if(
                        keyUsageFlags[KEY_USAGE_FLAG_INDEX_DIGITAL_SIGNATURE]
                        && keyUsageFlags[KEY_USAGE_FLAG_INDEX_NON_REPUDIATION]
                        && !keyUsageFlags[KEY_USAGE_FLAG_INDEX_KEY_ENCIPHERMENT]
                        && !keyUsageFlags[KEY_USAGE_FLAG_INDEX_DATA_ENCIPHERMENT]
                        && !keyUsageFlags[KEY_USAGE_FLAG_INDEX_KEY_AGREEMENT]
                        && !keyUsageFlags[KEY_USAGE_FLAG_INDEX_ENCIPHER_ONLY]
                        && !keyUsageFlags[KEY_USAGE_FLAG_INDEX_DECIPHER_ONLY]
                  ){
                    result = QUALIFIED;
                    
                }
            }
            return result;
        }
    }
    


    /**
     * Enumeration, um einen Kontext zu definieren, in dem das Zertifikat verwendet wird. 
     */
    public static final class Usage {

    	/**
    	 * Must precede the constants below for the same initialization-order reason as in
    	 * QualifiedUsage.
    	 */
    	private static final Map<String,Usage> map = new HashMap<String,Usage>();

	    public final static Usage AUT = new Usage ("authentification");
        public final static Usage ENC = new Usage ("encryption");
        public final static Usage AEN = new Usage ("enc_auth");
        public final static Usage SIG = new Usage ("signature");
        /*
         * ASC (ENC_AUTH_SIG) bedeutet eine globale Auswahl, bei der der Schluessel zum
         * signieren benutzt werden kann, aber auch die anderen Funktionen erbringen kann
         */
	    public final static Usage ASC = new Usage ("sig_enc_auth");
        public final static Usage GLO = new Usage ("global");
        public final static Usage EID = new Usage ("eid");
        public final static Usage EID_CAN = new Usage ("eid_can");
        public final static Usage EID_CAN_NOT_FORCED = new Usage ("eid_can_not_forced");
        public final static Usage EID_PUK = new Usage ("eid_puk");
        public final static Usage ESIGN = new Usage ("esign");
        public final static Usage RFID = new Usage ("rfid");

        public final static Usage UNK = new Usage ("unknown");
       
        public final String name;

        private Usage(String _name) {
            name =_name;
            map.put(name, this);
        }

        public static final Usage valueOf(String _name){
            return map.get(_name);
        }
        
        /**
         * 
         * @return <code>Usage.UNK</code>, wenn keine Information gespeichert ist, also ku == <code>null</code>
         */
        public static final Usage forKU(boolean[] ku){
            if(ku == null)
                return UNK;
            else
            if(ku[0] && ku[1] && !ku[2] && !ku[3] && !ku[4])
                return SIG;
            else
                if(ku[0] && ku[1] && (ku[2] || ku[3] || ku[4]))
                    return ASC;
                else
                    if(ku[0] && !ku[1] && (ku[2] || ku[3] || ku[4]))
                        return AEN;
                    else
                        if(ku[0] && !ku[1] && !ku[2] && !ku[3] && !ku[4])
                            return AUT;
                        else
                            if(!ku[0] && !ku[1] && (ku[2] || ku[3] || ku[4]))
                                return ENC;
                            else
                                if(!ku[0] && ku[1] && !ku[2] && !ku[3] && !ku[4])
                                    return SIG;
                                else
                                    return UNK;
        }
      
        @Override
        public String toString(){
            // Includes Object's identity string before the name, so its output cannot be passed
            // back to valueOf.
            return super.toString() + " - " + name;
        }

    }
    
   
    /**
     * Same self-registering constant pattern, backed by a Hashtable. toString returns the bare
     * name, so keyForName(entry.toString()) yields the same instance, and an unknown name yields
     * null.
     */
    public static class ChainEntry
    {
    
    	private static final Map<String,ChainEntry> entries = new Hashtable<String,ChainEntry>();	
    	
    	public final static ChainEntry USER = new ChainEntry ("user");
    	public final static ChainEntry CA = new ChainEntry ("ca");
    	public final static ChainEntry ROOT = new ChainEntry ("root");
    	public final static ChainEntry UNKNOWN = new ChainEntry ("unknown");
       	public final static ChainEntry ATTRIBUTE_USER = new ChainEntry("attribute_user");
    	
    	public final String name;
    	
        private ChainEntry(String _name) {
            name =_name;
            entries.put(name, this);
        }

    	@Override
    	public String toString() 
    	{
    		return name;
    	}

		public static ChainEntry keyForName(String _name) 
		{
			return entries.get(_name);
		}
    	
    }

}
