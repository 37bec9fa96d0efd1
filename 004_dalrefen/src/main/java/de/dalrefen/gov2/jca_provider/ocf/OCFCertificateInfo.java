/*
 * Describes one certificate slot on a smart card: where its certificate file, key and PIN live,
 * its chain position, its usage class, and any attribute certificates of a user certificate. An
 * instance is built either from raw file references, a key ID and a PIN byte, or from registry IDs
 * that init() resolves through CardObjectRegistryImpl into card objects. Once they are resolved,
 * the directory, file, key and PIN getters answer from those objects. Setting the X509 certificate
 * derives usage and qualified usage from its key usage flags, unless they are already set. The
 * static match method compares an expected description with a found one, field by field.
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
import java.util.Objects;

import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OCFCertificateInfo implements IOCFCertificateInfo {

	/**
	 * Log text pieces shared by match and its helpers, so that the mismatch messages read alike.
	 */
	private static final String LOG_MESSAGE_PART_FOUND = ", found: ";
	private static final String LOG_MESSAGE_CHECK_KEY_ID_FALSE = "check KeyID: false";
	private static final Log LOG = LogFactory.getLog(OCFCertificateInfo.class);

	/**
	 * Legacy usage bits. getCardUsage ORs them together, so 4|2 = 6 means authentication plus
	 * encryption, and convert maps them back to key usage flags.
	 */
	@Deprecated
	public static final int CARD_USAGE_SIGNATURE = 1;
	@Deprecated
	public static final int CARD_USAGE_ENCRYPTION = 2;
	@Deprecated
	public static final int CARD_USAGE_AUTHENTIFICATION = 4;

	/**
	 * Indices into the boolean array returned by X509Certificate.getKeyUsage, matching the X.509
	 * KeyUsage bit positions; indices 5 and 6 are never read here.
	 */
	private static final int KEY_USAGE_FLAG_INDEX_DIGITAL_SIGNATURE = 0;
	private static final int KEY_USAGE_FLAG_INDEX_NON_REPUDIATION = 1;
	private static final int KEY_USAGE_FLAG_INDEX_KEY_ENCIPHERMENT = 2;
	private static final int KEY_USAGE_FLAG_INDEX_DATA_ENCIPHERMENT = 3;
	private static final int KEY_USAGE_FLAG_INDEX_KEY_AGREEMENT = 4;
	private static final int KEY_USAGE_FLAG_INDEX_ENCIPHER_ONLY = 7;
	private static final int KEY_USAGE_FLAG_INDEX_DECIPHER_ONLY = 8;

	/**
	 * Set only through setX509Certificate, which also fills the usage fields from it.
	 */
	private X509Certificate certificate;
	private String alias;
	private ChainEntry chainentry;
	/**
	 * These three arrays share one length when attribute certificates are expected for a user
	 * certificate, and are all null otherwise; the setters read a null attribute_certificates as
	 * none expected.
	 */
	private FileEntry[] attribute_certificate_files;
	private Certificate[] attribute_certificates;
	private byte[][] attribute_certificates_byte_arrays;

	/**
	 * usage may come from a constructor; otherwise both fields are filled by setUsages, which
	 * never overwrites a value already present.
	 */
	private Usage usage;
	private QualifiedUsage qualifiedUsage;

	/**
	 * Fixed set of chain positions, each registered by name at construction, so keyForName maps a
	 * stored name back to the same instance; an unknown name gives null.
	 */
	public static class ChainEntry {

		/**
		 * Must be declared before the constants: static fields initialize top to bottom, and each
		 * constructor puts itself into this map, which would still be null otherwise.
		 */
		private static final Map<String, ChainEntry> entries = new Hashtable<>();

		public static final ChainEntry USER = new ChainEntry("user");
		public static final ChainEntry CA = new ChainEntry("ca");
		public static final ChainEntry ROOT = new ChainEntry("root");
		public static final ChainEntry UNKNOWN = new ChainEntry("unknown");
		public static final ChainEntry ATTRIBUTE_USER = new ChainEntry("attribute_user");

		public final String name;

		private ChainEntry(String _name) {
			name = _name;
			entries.put(name, this);
		}

		@Override
		public String toString() {
			return name;
		}

		public static ChainEntry keyForName(String _name) {
			return entries.get(_name);
		}

	}

	/**
	 * Two canonical instances, looked up by name through valueOf; DEFAULT_USAGE is an alias of
	 * UNQUALIFIED, not a third registered value.
	 */
	public static final class QualifiedUsage {

		/**
		 * Has the same ordering need as in ChainEntry: the map must exist before the constants
		 * below register themselves.
		 */
		private static final Map<String, QualifiedUsage> map = new HashMap<>();

		public static final QualifiedUsage QUALIFIED = new QualifiedUsage("qualified");
		public static final QualifiedUsage UNQUALIFIED = new QualifiedUsage("unqualified");
		public static final QualifiedUsage DEFAULT_USAGE = QualifiedUsage.UNQUALIFIED;

		public final String name;

		private QualifiedUsage(String _name) {
			name = _name;
			map.put(name, this);
		}

		public static QualifiedUsage valueOf(String _name) {
			return map.get(_name);
		}

		/**
		 * Gives QUALIFIED only when digital signature and non-repudiation are set and key
		 * encipherment, data encipherment, key agreement, encipher-only and decipher-only are all
		 * clear; null gives UNQUALIFIED. Indices up to 8 are read, so a non-null array needs at
		 * least nine entries. Example: flags 0, 1 and 7 set give UNQUALIFIED, although Usage.forKU
		 * answers SIG for the same flags.
		 */
		public static QualifiedUsage forKeyUsageFlags(boolean[] keyUsageFlags) {
			QualifiedUsage result = DEFAULT_USAGE;
			if (keyUsageFlags == null) {
				result = UNQUALIFIED;
			} else if (keyUsageFlags[KEY_USAGE_FLAG_INDEX_DIGITAL_SIGNATURE]
					&& keyUsageFlags[KEY_USAGE_FLAG_INDEX_NON_REPUDIATION]
					&& !keyUsageFlags[KEY_USAGE_FLAG_INDEX_KEY_ENCIPHERMENT]
					&& !keyUsageFlags[KEY_USAGE_FLAG_INDEX_DATA_ENCIPHERMENT]
					&& !keyUsageFlags[KEY_USAGE_FLAG_INDEX_KEY_AGREEMENT]
					&& !keyUsageFlags[KEY_USAGE_FLAG_INDEX_ENCIPHER_ONLY]
					&& !keyUsageFlags[KEY_USAGE_FLAG_INDEX_DECIPHER_ONLY]) {
				result = QUALIFIED;
			}
			return result;
		}

	}

	/**
	 * Canonical usage values, registered by name for valueOf. GLO and EID through RFID are never
	 * returned by forKU, so they reach the usage field of this class only through a constructor
	 * argument.
	 */
	public static final class Usage {

		/**
		 * Declared first, for the same reason as in ChainEntry: each constructor registers itself
		 * here.
		 */
		private static final Map<String, Usage> map = new HashMap<>();

		public static final Usage AUT = new Usage("authentification");
		public static final Usage ENC = new Usage("encryption");
		public static final Usage AEN = new Usage("enc_auth");
		public static final Usage SIG = new Usage("signature");
		public static final Usage ASC = new Usage("sig_enc_auth");
		public static final Usage GLO = new Usage("global");

		public static final Usage EID = new Usage("eid");
		public static final Usage EID_CAN = new Usage("eid_can");
		public static final Usage EID_CAN_NOT_FORCED = new Usage("eid_can_not_forced");
		public static final Usage EID_PUK = new Usage("eid_puk");
		public static final Usage ESIGN = new Usage("esign");
		public static final Usage RFID = new Usage("rfid");

		public static final Usage UNK = new Usage("unknown");

		public final String name;

		private Usage(String _name) {
			name = _name;
			map.put(name, this);
		}

		public static Usage valueOf(String _name) {
			return map.get(_name);
		}

		/**
		 * Entscheidet Usage anhand des Keyusage Bitfeldes
		 *
		 * @param ku Keyusage Bitfeld
		 * @return Usage, UNK wenn keine Zuordnung möglich ist
		 */
		public static Usage forKU(boolean[] ku) {
			// Only indices 0 to 4 are read below, so a non-null array needs at least five entries.
			if (ku == null) {
				return UNK;
			}
			// The checks run in order and the first hit wins. This one is a signature key with
			// non-repudiation and no encryption-type bit; encipher-only and decipher-only are not
			// looked at.
			if (ku[KEY_USAGE_FLAG_INDEX_DIGITAL_SIGNATURE]
					&& ku[KEY_USAGE_FLAG_INDEX_NON_REPUDIATION]
					&& !ku[KEY_USAGE_FLAG_INDEX_KEY_ENCIPHERMENT]
					&& !ku[KEY_USAGE_FLAG_INDEX_DATA_ENCIPHERMENT]
					&& !ku[KEY_USAGE_FLAG_INDEX_KEY_AGREEMENT]) {
				return SIG;
			}
			// Both signature bits plus any of key encipherment, data encipherment or key
			// agreement; for example, flags 0, 1 and 2 give ASC.
			if (ku[KEY_USAGE_FLAG_INDEX_DIGITAL_SIGNATURE]
					&& ku[KEY_USAGE_FLAG_INDEX_NON_REPUDIATION]
					&& (ku[KEY_USAGE_FLAG_INDEX_KEY_ENCIPHERMENT]
					|| ku[KEY_USAGE_FLAG_INDEX_DATA_ENCIPHERMENT]
					|| ku[KEY_USAGE_FLAG_INDEX_KEY_AGREEMENT])) {
				return ASC;
			}
			// Digital signature without non-repudiation, plus an encryption-type bit; for example,
			// flags 0 and 4 give AEN.
			if (ku[KEY_USAGE_FLAG_INDEX_DIGITAL_SIGNATURE]
					&& !ku[KEY_USAGE_FLAG_INDEX_NON_REPUDIATION]
					&& (ku[KEY_USAGE_FLAG_INDEX_KEY_ENCIPHERMENT]
					|| ku[KEY_USAGE_FLAG_INDEX_DATA_ENCIPHERMENT]
					|| ku[KEY_USAGE_FLAG_INDEX_KEY_AGREEMENT])) {
				return AEN;
			}
			// Digital signature alone among bits 0 to 4 counts as authentication.
			if (ku[KEY_USAGE_FLAG_INDEX_DIGITAL_SIGNATURE]
					&& !ku[KEY_USAGE_FLAG_INDEX_NON_REPUDIATION]
					&& !ku[KEY_USAGE_FLAG_INDEX_KEY_ENCIPHERMENT]
					&& !ku[KEY_USAGE_FLAG_INDEX_DATA_ENCIPHERMENT]
					&& !ku[KEY_USAGE_FLAG_INDEX_KEY_AGREEMENT]) {
				return AUT;
			}
			// No signature bit but at least one encryption-type bit; for example, key agreement
			// alone gives ENC.
			if (!ku[KEY_USAGE_FLAG_INDEX_DIGITAL_SIGNATURE]
					&& !ku[KEY_USAGE_FLAG_INDEX_NON_REPUDIATION]
					&& (ku[KEY_USAGE_FLAG_INDEX_KEY_ENCIPHERMENT]
					|| ku[KEY_USAGE_FLAG_INDEX_DATA_ENCIPHERMENT]
					|| ku[KEY_USAGE_FLAG_INDEX_KEY_AGREEMENT])) {
				return ENC;
			}

			// Non-repudiation alone is also treated as a signature key. Anything left over, such
			// as an all-false array, falls through to UNK.
			if (!ku[KEY_USAGE_FLAG_INDEX_DIGITAL_SIGNATURE]
					&& ku[KEY_USAGE_FLAG_INDEX_NON_REPUDIATION]
					&& !ku[KEY_USAGE_FLAG_INDEX_KEY_ENCIPHERMENT]
					&& !ku[KEY_USAGE_FLAG_INDEX_DATA_ENCIPHERMENT]
					&& !ku[KEY_USAGE_FLAG_INDEX_KEY_AGREEMENT]) {
				return SIG;
			}
			return UNK;
		}

		@Override
		public String toString() {
			// super.toString() is Object's class name and hash code, so log lines from match show
			// the instance identity before the name.
			return super.toString() + " - " + name;
		}

	}

	/* Konstruktor zum delayed Init *************************************************************** */
	private String name = null;

	/**
	 * Card objects, either resolved by init() from the registry IDs below or, for the card, passed
	 * in directly. While cerFile, key or pin is null, the getters fall back to the raw references
	 * further down.
	 */
	private Card card = null;
	private CardPin pin = null;
	private CardKey key = null;
	private CardFile cerFile = null;

	/**
	 * Set once by setCertificateBag and read by getPrivateKey.
	 */
	private OCFCertificateBag certificateBag;

	/**
	 * Registry IDs, where -1 means not given. init() skips the PIN and key lookups at -1, but
	 * always looks up the certificate file, and the card when none was passed in.
	 */
	private long idOfCard = -1;
	private long idOfPin = -1;
	private long idOfCerFile = -1;
	private long idOfKey = -1;

	/**
	 * Filled only by the ID-based constructor. init() resolves each ID into
	 * attributeCertificateFiles and copies its entry into attribute_certificate_files at the same
	 * index.
	 */
	private long[] idsOfAttributeCertificateFiles;
	private CardFile[] attributeCertificateFiles;

	/**
	 * Cache for getLocation.
	 */
	private String location = null;

	private boolean isTest = false;

	/**
	 * ID-based construction touches nothing on the card. init() must run before getPin, getKey,
	 * getCerFile or getCard return resolved objects, and before the attribute certificate file
	 * entries are filled.
	 */
	public OCFCertificateInfo(long idOfCard, long idOfPin, long idOfCerFile, long idOfKey,
			final OCFCertificateInfo.ChainEntry _chainentry, final OCFCertificateInfo.Usage _usage,
			long[] idsOfAttributeCertificateFiles) {

		this.idOfCard = idOfCard;
		this.idOfPin = idOfPin;
		this.idOfCerFile = idOfCerFile;
		this.idOfKey = idOfKey;

		this.initChainAndAttrCerts(_chainentry, _usage, idsOfAttributeCertificateFiles);
	}

	public OCFCertificateInfo() {
		// Delegates down the reference-based chain with no references, PIN 0 and a user chain
		// position, so no attribute certificates are expected.
		this(null, null, null, (byte) 0, ChainEntry.USER);

	}

	public OCFCertificateInfo(Card _card, OCFCertificateInfo.Usage _usage, final OCFCertificateInfo.ChainEntry _chainEntry,
			byte _pin_id) {
		// Card-bound slot without file references: the card comes from the caller, and getKeyID
		// returns the fixed KeyID built below until a CardKey is resolved.
		this(null, null, null, _pin_id, _chainEntry);
		this.usage = _usage;
		this.card = _card;
		// Fixed KeyID from a constant string; match compares it by its ID bytes.
		this.key_id = new KeyID("ffffffff");
	}

	public OCFCertificateInfo(Card _card, OCFCertificateInfo.Usage _usage, final OCFCertificateInfo.ChainEntry _chainEntry) {
		// Same as the constructor above, with PIN ID 0.
		this(null, null, null, (byte) 0, _chainEntry);
		this.usage = _usage;
		this.card = _card;
		this.key_id = new KeyID("ffffffff");
	}

	@Deprecated
	public OCFCertificateInfo(FileReference _directory, FileReference _file, KeyID _key_id, final byte _pin_id, int _cardUsage,
			final OCFCertificateInfo.ChainEntry _chainentry) {
		this(_directory, _file, _key_id, _pin_id, _chainentry);
	}

	@Deprecated
	public OCFCertificateInfo(FileReference _directory, FileReference _file, KeyID _key_id, final byte _pin_id, int _cardUsage) {
		this(_directory, _file, _key_id, _pin_id, ChainEntry.USER);
	}

	@Deprecated
	public OCFCertificateInfo(FileReference _directory, FileReference _file, KeyID _key_id, final byte _pin_id,
			final OCFCertificateInfo.ChainEntry _chainentry) {
		// The cast to Usage selects the overload that takes a usage rather than a String name. A
		// null usage lets the first setX509Certificate or setUsages call decide it from the key
		// usage flags.
		this(_directory, _file, _key_id, _pin_id, _chainentry, (Usage) null);
	}

	public OCFCertificateInfo(FileReference _directory, FileReference _file, KeyID _key_id,
			final byte _pin_id, final OCFCertificateInfo.ChainEntry _chainentry, String name) {
		this(_directory, _file, _key_id, _pin_id, _chainentry, (Usage) null);
		this.name = name;
	}

	public OCFCertificateInfo(FileReference _directory, FileReference _file, KeyID _key_id,
			final byte _pin_id,
			final OCFCertificateInfo.ChainEntry _chainentry, final OCFCertificateInfo.Usage _usage) {
		// No attribute certificate files are passed, so the three attribute arrays end up null.
		this(_directory, _file, _key_id, _pin_id, _chainentry, _usage, null);
	}

	/**
	 * Raw references, used by the getters only while no CardFile, CardKey or CardPin has been
	 * resolved.
	 */
	private FileReference directory = null;
	private FileReference file = null;
	private KeyID key_id = null;
	private byte pin_id = 0;

	public OCFCertificateInfo(FileReference _directory, FileReference _file, KeyID _key_id,
			final byte _pin_id,
			final OCFCertificateInfo.ChainEntry _chainentry, final OCFCertificateInfo.Usage _usage,
			FileEntry[] _attribute_certificate_files) {
		directory = _directory;
		file = _file;
		key_id = _key_id;
		pin_id = _pin_id;
		// The chain entry is assigned inside this call before the attribute arrays are built,
		// because that step checks it.
		this.initChainAndAttrCerts(_chainentry, _usage, _attribute_certificate_files);
	}

	private void initChainAndAttrCerts(final OCFCertificateInfo.ChainEntry _chainentry, final OCFCertificateInfo.Usage _usage,
			FileEntry[] _attribute_certificate_files) {
		// chainentry must be set first, because initAttributeCertificates reads it to decide
		// whether attribute files are allowed.
		chainentry = _chainentry;
		usage = _usage;
		this.initAttributeCertificates(_attribute_certificate_files);
	}

	private void initAttributeCertificates(FileEntry[] _attribute_certificate_files) {

		// Attribute certificates belong only to a user certificate. A non-empty list for any other
		// chain position is rejected, while null or empty passes.
		if (chainentry != ChainEntry.USER && _attribute_certificate_files != null && _attribute_certificate_files.length > 0) {
			throw new IllegalArgumentException("only attribute certificates expected for user certificate");
		}

		// File entries are copied; the other slots start empty and are filled later. Null everywhere
		// is what the setters read as none expected.
		if (chainentry == ChainEntry.USER && _attribute_certificate_files != null && _attribute_certificate_files.length > 0) {
			attribute_certificate_files = _attribute_certificate_files.clone();
			attribute_certificates = new Certificate[_attribute_certificate_files.length];
			attribute_certificates_byte_arrays = new byte[_attribute_certificate_files.length][];
		} else {
			attribute_certificate_files = null;
			attribute_certificates = null;
			attribute_certificates_byte_arrays = null;
		}
	}

	private void initChainAndAttrCerts(final OCFCertificateInfo.ChainEntry _chainentry, final OCFCertificateInfo.Usage _usage,
			long[] idsOfAttributeCertificateFiles) {
		chainentry = _chainentry;
		usage = _usage;
		this.initAttributeCertificates(idsOfAttributeCertificateFiles);
	}

	private void initAttributeCertificates(long[] idOfAttributeCertificateFiles) {

		// Same rule as the FileEntry variant. Here the caller's ID array is kept itself, not
		// cloned, and the FileEntry slots stay null until init() fills them.
		if (chainentry != ChainEntry.USER && idOfAttributeCertificateFiles != null && idOfAttributeCertificateFiles.length > 0) {
			throw new IllegalArgumentException("only attribute certificates expected for user certificate");
		}

		if (chainentry == ChainEntry.USER && idOfAttributeCertificateFiles != null && idOfAttributeCertificateFiles.length > 0) {
			this.idsOfAttributeCertificateFiles = idOfAttributeCertificateFiles;
			this.attributeCertificateFiles = new CardFile[idOfAttributeCertificateFiles.length];
			attribute_certificate_files = new FileEntry[idOfAttributeCertificateFiles.length];
			attribute_certificates = new Certificate[idOfAttributeCertificateFiles.length];
			attribute_certificates_byte_arrays = new byte[idOfAttributeCertificateFiles.length][];
		} else {
			this.idsOfAttributeCertificateFiles = null;
			this.attributeCertificateFiles = null;
			attribute_certificate_files = null;
			attribute_certificates = null;
			attribute_certificates_byte_arrays = null;
		}
	}

	@Override
	public void setX509Certificate(X509Certificate _certificate) {
		certificate = _certificate;
		// A null certificate passes null flags, which sets any still-unset usage fields to UNK and
		// UNQUALIFIED.
		setUsages(certificate == null ? null : certificate.getKeyUsage());
	}

	@Override
	public void setUsages(boolean[] keyUsageFlags) {
		// The first value wins: a usage from a constructor or an earlier call is kept. Example:
		// flags 0 and 1 set with the rest clear yield SIG and QUALIFIED.
		if (usage == null) {
			usage = keyUsageFlags == null ? Usage.UNK : Usage.forKU(keyUsageFlags);
		}
		if (qualifiedUsage == null) {
			qualifiedUsage = keyUsageFlags == null ? QualifiedUsage.UNQUALIFIED
					: QualifiedUsage.forKeyUsageFlags(keyUsageFlags);
		}
	}

	@Override
	public X509Certificate getX509Certificate() {
		return certificate;
	}

	@Override
	public void setAttributeCertificates(Certificate[] _attribute_certificates) {

		// The order of the checks matters. Past the first three branches, attribute_certificates
		// is known to be non-null, so by the length check both arrays are non-null.
		if (chainentry != ChainEntry.USER) {
			return; // nothing todo (attribute certificates for intermediate and trust anchor certificates are ignored silently)
		} else if (attribute_certificates == null && (_attribute_certificates == null || _attribute_certificates.length == 0)) {
			return; // nothing todo (valid user certificate without attached attribute certificates)
		} else if (attribute_certificates == null && _attribute_certificates != null && _attribute_certificates.length > 0) {
			throw new IllegalArgumentException("no attribute certificates expected but set");
		} else if (attribute_certificates != null && _attribute_certificates == null) {
			throw new IllegalArgumentException("attribute certificates expected but not set");
		} else if (attribute_certificates.length < _attribute_certificates.length) {
			throw new IllegalArgumentException(
					"count of expected attribute certificates exceeds count of set certificates file references");
		}

		// The result always has the expected length, with missing trailing slots null. Example:
		// two expected and one given leaves the second slot null, while the encodings array gets
		// length one.
		this.attribute_certificates = Arrays.copyOf(_attribute_certificates, attribute_certificates.length);

		attribute_certificates_byte_arrays = new byte[_attribute_certificates.length][];

		for (int i = 0; i < _attribute_certificates.length; i++) {

			try {

				// An encoding failure leaves that slot null instead of failing the whole call.
				attribute_certificates_byte_arrays[i] = _attribute_certificates[i].getEncoded();

			} catch (CertificateEncodingException _e) { // ignore
			}
		}
	}

	@Override
	public void setAttributeCertificatesByteArrays(byte[][] _attribute_certificates_byte_arrays) {

		// Same checks as setAttributeCertificates, keyed on attribute_certificates rather than on
		// the encodings, so the outcome depends only on whether attribute certificates are
		// expected.
		if (chainentry != ChainEntry.USER) {
			return; // nothing todo (attribute certificates for intermediate and trust anchor certificates are ignored silently)
		} else if (attribute_certificates == null
				&& (_attribute_certificates_byte_arrays == null || _attribute_certificates_byte_arrays.length == 0)) {
			return; // nothing todo (valid user certificate without attached attribute certificates)
		} else if (attribute_certificates == null && _attribute_certificates_byte_arrays != null
				&& _attribute_certificates_byte_arrays.length > 0) {
			throw new IllegalArgumentException("no attribute certificates expected but set");
		} else if (attribute_certificates != null && _attribute_certificates_byte_arrays == null) {
			throw new IllegalArgumentException("attribute certificates expected but not set");
		} else if (attribute_certificates.length < _attribute_certificates_byte_arrays.length) {
			throw new IllegalArgumentException(
					"count of expected attribute certificates exceeds count of set certificates file references");
		}

		// The outer array is new and sized to the input, but each inner byte array is the caller's
		// own, not a copy; attribute_certificates is left as it was.
		attribute_certificates_byte_arrays = new byte[_attribute_certificates_byte_arrays.length][];

		for (int i = 0; i < _attribute_certificates_byte_arrays.length; i++) {

			attribute_certificates_byte_arrays[i] = _attribute_certificates_byte_arrays[i];

		}
	}

	@Override
	public byte[][] getAttributeCertificatesByteArrays() {
		// Returns the internal array itself, unlike the two getters below, which hand out a new
		// array.
		return attribute_certificates_byte_arrays;
	}

	@Override
	public Certificate[] getAttributeCertificates() {

		// Null when no attribute certificates are expected; otherwise a new array whose
		// certificate elements are shared.
		Certificate[] result = null;

		if (attribute_certificates != null) {
			result = new Certificate[attribute_certificates.length];
			System.arraycopy(attribute_certificates, 0, result, 0, attribute_certificates.length);
		}

		return result;
	}

	@Override
	public FileEntry[] getAttributeCertificateFileEntries() {

		FileEntry[] result = null;

		if (attribute_certificate_files != null) {
			result = new FileEntry[attribute_certificate_files.length];
			System.arraycopy(attribute_certificate_files, 0, result, 0, attribute_certificate_files.length);
		}

		return result;
	}

	private boolean lockAlias = false;

	/**
	 * There is no unlock: once this is called, every later setAlias call is ignored for the life
	 * of the object.
	 */
	public void lockAlias() {
		lockAlias = true;
	}

	@Override
	public void setAlias(String _alias) {

		if (lockAlias) {
			// a locked alias keeps its current value
		} else {
			alias = _alias;
		}

	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public FileReference getDirectory() {
		// After init(), the certificate file's own entry takes precedence over the reference given
		// at construction.
		return cerFile != null ? cerFile.getEntry().getDirectory() : directory;
	}

	@Override
	public FileReference getFile() {
		return cerFile != null ? cerFile.getEntry().getFile() : file;
	}

	@Override
	public KeyID getKeyID() {
		// Locked on this, like init(), so a caller sees either the raw key ID or the resolved
		// key's ID, never a resolution still in progress.
		synchronized (this) {
			return key != null ? key.getKeyID() : key_id;
		}
	}

	@Override
	public byte getPinID() {
		synchronized (this) {
			// Same fallback for the PIN: the resolved CardPin's ID, otherwise the byte from
			// construction.
			return pin != null ? pin.getPinID() : pin_id;
		}
	}

	@Override
	public ChainEntry getChainEntry() {
		return chainentry;
	}

	@Override
	public Usage getUsage() {
		return usage;
	}

	@Override
	public QualifiedUsage getQualifiedUsage() {
		return qualifiedUsage;
	}

	/* CardUsage as bit field **************************************************************** */
	@Override
	@Deprecated
	public int getCardUsage() {
		// Legacy mapping, read directly from the certificate rather than from the usage field,
		// with the checks run in order. Example: flags 0 and 2 give 4|2 = 6, while any array with
		// non-repudiation set gives 1, whatever else is set.
		if (certificate != null) {
			final boolean[] ku = certificate.getKeyUsage();
			if (ku == null || ku.length == 0) {
				return 0;
			}
			if (ku[KEY_USAGE_FLAG_INDEX_NON_REPUDIATION]) {
				return CARD_USAGE_SIGNATURE;
			}
			if (ku[KEY_USAGE_FLAG_INDEX_DIGITAL_SIGNATURE] && (ku[KEY_USAGE_FLAG_INDEX_KEY_ENCIPHERMENT] || ku[KEY_USAGE_FLAG_INDEX_DATA_ENCIPHERMENT])) {
				return CARD_USAGE_AUTHENTIFICATION | CARD_USAGE_ENCRYPTION;
			}
			if (ku[KEY_USAGE_FLAG_INDEX_DIGITAL_SIGNATURE]) {
				return CARD_USAGE_AUTHENTIFICATION;
			}
			if (ku[KEY_USAGE_FLAG_INDEX_KEY_ENCIPHERMENT] || ku[KEY_USAGE_FLAG_INDEX_DATA_ENCIPHERMENT]) {
				return CARD_USAGE_ENCRYPTION;
			}
		}
		return 0; // usage: none
	}

	public static boolean[] convert(final int _cardUsage) {

		// Only indices 0 to 2 are set; the other five stay false. Example: convert(6) sets digital
		// signature and key encipherment and leaves non-repudiation false.
		final boolean[] result = new boolean[8];

		result[KEY_USAGE_FLAG_INDEX_DIGITAL_SIGNATURE] = (_cardUsage & CARD_USAGE_AUTHENTIFICATION) != 0;
		result[KEY_USAGE_FLAG_INDEX_NON_REPUDIATION] = (_cardUsage & CARD_USAGE_SIGNATURE) != 0;
		result[KEY_USAGE_FLAG_INDEX_KEY_ENCIPHERMENT] = (_cardUsage & CARD_USAGE_ENCRYPTION) != 0;

		return result;
	}

	@Override
	public OCFPrivateKey getPrivateKey() {
		synchronized (this) {
			// A bag that is not a key entry, or no bag at all, yields null.
			if (certificateBag != null && certificateBag.isKeyEntry()) {
				return certificateBag.getPrivateKey();
			} else {
				return null;
			}
		}
	}

	@Override
	public void setCertificateBag(final OCFCertificateBag certificateBag) {

		// Once a non-null bag is stored, later calls do nothing. The field is assigned before
		// DefaultBaseAlgorithmProviderBuilder.initCardKey receives this object, so that call
		// already sees the bag.
		if (this.certificateBag == null) {
			this.certificateBag = certificateBag;
			DefaultBaseAlgorithmProviderBuilder.initCardKey(this);
		}

	}

	@Override
	public void init() {
		synchronized (this) {
			// A resolved PIN is taken as the sign that resolution has already run. With idOfPin at
			// -1 the PIN stays null, so every call repeats the lookups.
			if (pin == null) {
				if (card == null) {
					// A card passed to a constructor is kept; otherwise it is fetched by idOfCard.
					card = CardObjectRegistryImpl.getInstance().getCardByID(idOfCard);
				}
				if (idOfPin != -1) {
					pin = card.getPinByID(idOfPin, 1);
				}
				cerFile = card.getFileByID(idOfCerFile, 1);
				if (idOfKey != -1) {
					key = card.getKeyByID(idOfKey, 1);
				}
				for (int i = 0; idsOfAttributeCertificateFiles != null && i < idsOfAttributeCertificateFiles.length; i++) {
					// Fills both parallel arrays at index i; initAttributeCertificates sized both
					// to match the ID array.
					attributeCertificateFiles[i] = card.getFileByID(idsOfAttributeCertificateFiles[i], 1);
					attribute_certificate_files[i] = attributeCertificateFiles[i].getEntry();
				}
			}
		}
	}

	@Override
	public CardPin getPin() {
		return pin;
	}

	@Override
	public CardKey getKey() {
		return key;
	}

	@Override
	public CardFile getCerFile() {
		return cerFile;
	}

	@Override
	public Card getCard() {
		return card;
	}

	@Override
	public OCFCertificateBag getCertificateBag() {
		return certificateBag;
	}

	@Override
	public String getName() {
		// Prefers the key's name, then the certificate file's name, and returns "?" when neither
		// has been resolved.
		return key != null ? key.getName() : cerFile != null ? cerFile.getName() : "?";
	}

	@Override
	public void initName(String name) {
	}

	public static boolean match(final OCFCertificateInfo infoExpected, final OCFCertificateInfo info) {
		// Each check runs only while all earlier ones passed, so only the first failing check is
		// logged at debug level. Chain entry and usage compare by identity, which works because
		// their instances are canonical. Alias, name, certificate and qualified usage are not
		// compared.
		boolean result = true;
		if (!matchFileReference(infoExpected.getDirectory(), info.getDirectory())) {
			LOG.debug("check directory: false");
			result = false;
		}
		if (result && !matchFileReference(infoExpected.getFile(), info.getFile())) {
			LOG.debug("check file: false");
			result = false;
		}
		if (result && !matchKeyID(infoExpected.getKeyID(), info.getKeyID())) {
			LOG.debug(LOG_MESSAGE_CHECK_KEY_ID_FALSE);
			result = false;
		}
		if (result && infoExpected.getPinID() != info.getPinID()) {
			LOG.debug("check PinID: false, expected: " + infoExpected.getPinID() + LOG_MESSAGE_PART_FOUND
					+ info.getPinID());
			result = false;
		}
		if (result && infoExpected.getChainEntry() != info.getChainEntry()) {
			LOG.debug("check ChainEntry: false");
			result = false;
		}
		if (result && infoExpected.getUsage() != info.getUsage()) {
			LOG.debug("check Usage: false, expected: " + infoExpected.getUsage() + LOG_MESSAGE_PART_FOUND
					+ info.getUsage());
			result = false;
		}
		return result;
	}

	private static boolean matchFileReference(final FileReference expected, final FileReference found) {
		// Two nulls match, and one null against a non-null fails. Two non-null references must
		// agree in both their reference bytes and their referenceType. The null checks come first,
		// so the later field reads never see a null found.
		boolean result = true;
		if (expected == null && found != null) {
			LOG.debug("check Reference: false");
			result = false;
		}
		if (result && expected != null && found == null) {
			LOG.debug("check Reference: false");
			result = false;
		}
		if (result && Objects.nonNull(expected) && !Arrays.equals(expected.reference, found.reference)) {
			LOG.debug("check Reference: false, expected: " + HexString.hexify(expected.reference) + LOG_MESSAGE_PART_FOUND
					+ HexString.hexify(found.reference));
			result = false;
		}
		if (result && Objects.nonNull(expected) && expected.referenceType != found.referenceType) {
			LOG.debug("check ReferenceType: false, expected type: " + expected.referenceType + ", found type: "
					+ found.referenceType);
			result = false;
		}
		return result;
	}

	private static boolean matchKeyID(final KeyID expected, final KeyID found) {
		// Same null rules as matchFileReference; two non-null IDs are equal when their getID byte
		// arrays are equal.
		boolean result = true;
		if (expected == null && found != null) {
			LOG.debug(LOG_MESSAGE_CHECK_KEY_ID_FALSE);
			result = false;
		}
		if (result && expected != null && found == null) {
			LOG.debug(LOG_MESSAGE_CHECK_KEY_ID_FALSE);
			result = false;
		}
		if (result && expected != null) {
			if (!Arrays.equals(expected.getID(), found.getID())) {
				LOG.debug("check KeyID: false, expected: " + expected + LOG_MESSAGE_PART_FOUND + found);
				result = false;
			}
		}
		return result;
	}

	/**
	 * Markiert,ob Zertifikat ein Testzertifikat ist
	 *
	 * @param isTest
	 */
	public void setTest(final boolean isTest) {
		this.isTest = isTest;
	}

	/**
	 * @return true, for test certificates
	 */
	public boolean isTest() {
		return isTest;
	}

	/**
	 * @return Speicherort für das Zertifikat
	 */
	public synchronized String getLocation() {

		// The first computed string is kept for the life of this object. Without a certificate
		// file, null is returned and nothing is kept.
		if (location != null) {
			return location;
		}

		final CardKey ck = getKey();
		final CardFile cf = getCerFile();

		if (cf == null) {
			return null;
		}

		if (location == null) {

			String result = "(";

			final FileEntry fe = cf.getEntry();

			// The key's application directory is prefixed only when a key is resolved and its
			// directory bytes differ from the certificate file's. That gives (app, dir, file) in
			// that case and (dir, file) otherwise, each part hexified.
			if (ck != null && !Arrays.equals(ck.getParentApplication().getFileEntry().getDirectory().reference, fe.getDirectory().reference)) {
				result += HexUtil.hexify(ck.getParentApplication().getFileEntry().getDirectory().reference) + ", ";
			}

			result += HexUtil.hexify(fe.getDirectory().reference);
			result += ", " + HexUtil.hexify(fe.getFile().reference);
			result += ")";

			location = result;
		}

		return location;
	}

	/**
	 * @return Name mit Infos zum Speicherort
	 */
	public String getNameString() {

		// With neither key nor file resolved, result stays null, and the concatenation below turns
		// it into the text null.
		String result = null;

		final CardKey ck = getKey();
		if (ck != null) {
			result = ck.getName() + " (key)";
		} else {
			final CardFile cf = getCerFile();
			if (cf != null) {
				result = cf.getName() + " (file)";
			}
		}

		// getLocation may also return null, which likewise appears as null after the comma.
		result += ", " + getLocation();

		return result;
	}

	/**
	 * Plain holder, set and read only through its two accessors.
	 */
	private String additionalMessage = null;

	public String getAdditionalMessage() {
		return additionalMessage;
	}

	public void setAdditionalMessage(String additionalMessage) {
		this.additionalMessage = additionalMessage;
	}
}
