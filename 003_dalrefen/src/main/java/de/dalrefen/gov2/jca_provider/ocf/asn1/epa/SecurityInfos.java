/*
 * Parses a DER-encoded SET of security info entries into typed wrapper objects grouped by
 * protocol, and resolves standard domain parameter IDs to elliptic-curve parameters. An instance
 * is built from bytes or filled through decode. update() then walks each SEQUENCE child, reads its
 * protocol OID and wraps the entry's own encoding in the matching inner class, and the getters
 * expose the results. Each wrapper reads its fields on demand through SecurityInfosPath constants
 * that are rooted at that entry's SEQUENCE, and caches the structured ones. The parsed fields are
 * the shared state: paceInfoList doubles as the "already parsed" flag, and a failed parse clears
 * every field.
 */
package de.dalrefen.gov2.jca_provider.ocf.asn1.epa;

import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.common.asn1.ASN1Encoder;
import de.dalrefen.common.asn1.ASN1Path;
import de.dalrefen.common.asn1.ASN1PathType;
import de.dalrefen.common.asn1.AbstractASN1Encoder;
import de.dalrefen.common.asn1.OID;
import de.dalrefen.common.constants.OIDConstants;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.teletrust.TeleTrusTNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;

/**
 * Parsed results live in the fields below. Lists collect every entry whose OID matches their
 * branch in update, while each single-valued field holds at most one entry.
 */
public class SecurityInfos extends AbstractASN1Encoder implements
		OIDConstants {

	/**
	 * Besides holding PACE entries, this field marks whether parsing has run: update parses only
	 * while it is null, and resetParsedState sets it back to null so that a failed parse is tried
	 * again on the next update.
	 */
	private List<PACEInfo> paceInfoList = null;
	private List<PACEDomainParameterInfo> paceDomainParameterInfoList = null;
	private List<ChipAuthenticationInfo> chipAuthenticationInfoList = null;
	private List<ChipAuthenticationDomainParameterInfo> chipAuthenticationDomainParameterInfoList = null;
	private List<ChipAuthenticationPublicKeyInfo> chipAuthenticationPublicKeyInfoList = null;
	private List<TerminalAuthenticationInfo> terminalAuthenticationList = null;
	private List<RestrictedIdentificationInfo> restrictedIdentificationInfoList = null;
	/**
	 * Single-valued: if two entries carry a matching OID, the later one replaces the earlier one
	 * without error.
	 */
	private RestrictedIdentificationDomainParameterInfo restrictedIdentificationDomainParameterInfo = null;
	/**
	 * Unlike the other single-valued fields, a second card info locator entry is rejected with
	 * IllegalArgumentException during parsing.
	 */
	private CardInfoLocator cardInfoLocator = null;
	private EIDSecurityInfo eIDSecurityInfo = null;
	private PrivilegedTerminalInfo privilegedTerminalInfo = null;	

	
	/**
	 * Creates an empty instance; content is supplied later, for example through decode.
	 */
	public SecurityInfos() {
		super();
	}

	/**
	 * Hands the bytes to the base encoder. PrivilegedTerminalInfo uses this constructor to read
	 * its nested set of entries.
	 */
	public SecurityInfos(byte[] encoded) throws IOException {
		super(encoded);
	}


	/**
	 * Narrows the inherited lookup to SecurityInfosPath constants. Any other ASN1Path subclass is
	 * refused with IllegalArgumentException before the base lookup runs. A null path is refused
	 * too, because Class.isInstance(null) returns false.
	 */
	public ASN1 getChildElementByPath(ASN1Path path) throws IOException {
		if (!SecurityInfosPath.class.isInstance(path)) {
			throw new IllegalArgumentException("only EFCardAccessPart permitted");
		}
		return super.getChildElementByPath(path);
	}

	/**
	 * Typed variant: the parameter type already restricts the path, so no runtime check is needed
	 * before delegating.
	 */
	public ASN1 getEFCardAccessPart(SecurityInfosPath path) throws IOException {
		return super.getChildElementByPath(path);
	}

	/**
	 * Copies the content of the argument into this instance and returns this, not a new object. A
	 * null argument returns null and leaves this instance untouched.
	 */
	public ASN1 decode(ASN1 encoded) {
		if (encoded == null) {
			return null;
		}
		super.copy(encoded);
		return this;
	}

	/**
	 * The base update runs first, so the element tree that getChildElementsByTag reads is current
	 * before the entries are classified.
	 */
	protected void update() throws IllegalStateException,
			IllegalArgumentException {
		super.update();
		// Parses only once. Later calls skip classification until resetParsedState clears the
		// flag.
		if (null == paceInfoList) {
			// now parse ASN.1
			try {
				// All lists are created before the loop. An input with no matching entries
				// therefore yields empty lists rather than null, while the single-valued fields
				// stay null.
				paceInfoList = new ArrayList<PACEInfo>();
				paceDomainParameterInfoList = new ArrayList<PACEDomainParameterInfo>();
				chipAuthenticationInfoList = new ArrayList<ChipAuthenticationInfo>();
				chipAuthenticationDomainParameterInfoList = new ArrayList<ChipAuthenticationDomainParameterInfo>();
				chipAuthenticationPublicKeyInfoList = new ArrayList<ChipAuthenticationPublicKeyInfo>();
				terminalAuthenticationList = new ArrayList<TerminalAuthenticationInfo>();
				restrictedIdentificationInfoList = new ArrayList<RestrictedIdentificationInfo>();
				// Visits each child whose tag equals SECURITY_INFO's tag (SEQUENCE, 0x30). Each
				// wrapper receives that child's full encoding, so its own paths, which have null
				// parents, start at this SEQUENCE.
				for (ASN1 securityInfo : getChildElementsByTag(SecurityInfosPath.SECURITY_INFO.getTag())) {
					// The protocol is the first OID inside the entry. The cast works because
					// SECURITY_INFO_PROTOCOL registers OID.class as its encoder.
					OID protocolOID = (OID) securityInfo
							.getChildElementByPath(SecurityInfosPath.SECURITY_INFO_PROTOCOL);
					// The sixteen PACE protocol OIDs, DH and ECDH in the GM and IM variants with
					// 3DES and three AES key sizes, are kept as PACEInfo. The bare DH_GM and
					// ECDH_GM OIDs belong to the next branch instead.
					if (protocolOID.equals(OID_PACE_DH_GM_3DES_CBC_CBC)
							|| protocolOID.equals(OID_PACE_DH_GM_AES_CBC_CMAC_128)
							|| protocolOID.equals(OID_PACE_DH_GM_AES_CBC_CMAC_192)
							|| protocolOID.equals(OID_PACE_DH_GM_AES_CBC_CMAC_256)
							|| protocolOID.equals(OID_PACE_ECDH_GM_3DES_CBC_CBC)
							|| protocolOID.equals(OID_PACE_ECDH_GM_AES_CBC_CMAC_128)
							|| protocolOID.equals(OID_PACE_ECDH_GM_AES_CBC_CMAC_192)
							|| protocolOID.equals(OID_PACE_ECDH_GM_AES_CBC_CMAC_256)
							|| protocolOID.equals(OID_PACE_DH_IM_3DES_CBC_CBC)
							|| protocolOID.equals(OID_PACE_DH_IM_AES_CBC_CMAC_128)
							|| protocolOID.equals(OID_PACE_DH_IM_AES_CBC_CMAC_192)
							|| protocolOID.equals(OID_PACE_DH_IM_AES_CBC_CMAC_256)
							|| protocolOID.equals(OID_PACE_ECDH_IM_3DES_CBC_CBC)
							|| protocolOID.equals(OID_PACE_ECDH_IM_AES_CBC_CMAC_128)
							|| protocolOID.equals(OID_PACE_ECDH_IM_AES_CBC_CMAC_192)
							|| protocolOID.equals(OID_PACE_ECDH_IM_AES_CBC_CMAC_256)) {
						paceInfoList.add(new PACEInfo(securityInfo
								.getEncoded()));
					} else if (protocolOID.equals(OID_PACE_DH_GM)
							|| protocolOID.equals(OID_PACE_ECDH_GM)) {
						paceDomainParameterInfoList
								.add(new PACEDomainParameterInfo(securityInfo
										.getEncoded()));
					} else if (protocolOID.equals(OID_CA_DH_3DES_CBC_CBC) 
							|| protocolOID.equals(OID_CA_DH_AES_CBC_CMAC_128)
							|| protocolOID.equals(OID_CA_DH_AES_CBC_CMAC_192)
							|| protocolOID.equals(OID_CA_DH_AES_CBC_CMAC_256)
							|| protocolOID.equals(OID_CA_ECDH_3DES_CBC_CBC) 
							|| protocolOID.equals(OID_CA_ECDH_AES_CBC_CMAC_128)
							|| protocolOID.equals(OID_CA_ECDH_AES_CBC_CMAC_192)
							|| protocolOID.equals(OID_CA_ECDH_AES_CBC_CMAC_256)) {
						// The eight chip authentication protocol OIDs, DH or ECDH with 3DES or
						// AES, are collected here. The bare CA_DH and CA_ECDH OIDs go to the
						// domain parameter list below.
						chipAuthenticationInfoList
								.add(new ChipAuthenticationInfo(securityInfo
										.getEncoded()));
					} else if (protocolOID.equals(OID_CA_DH)
							|| protocolOID.equals(OID_CA_ECDH)) {
						chipAuthenticationDomainParameterInfoList
								.add(new ChipAuthenticationDomainParameterInfo(
										securityInfo.getEncoded()));
					} else if (protocolOID.equals(OID_PK_DH)
							|| protocolOID.equals(OID_PK_ECDH)) {
						// Public key entries are identified by the PK_DH and PK_ECDH OIDs, not by
						// the CA OIDs.
						chipAuthenticationPublicKeyInfoList
								.add(new ChipAuthenticationPublicKeyInfo(
										securityInfo.getEncoded()));
					} else if (protocolOID.equals(OID_TA)) {
						terminalAuthenticationList
								.add(new TerminalAuthenticationInfo(securityInfo
										.getEncoded()));
					} else if (protocolOID.equals(OID_RI_DH_SHA_1)
							|| protocolOID.equals(OID_RI_DH_SHA_224)
							|| protocolOID.equals(OID_RI_DH_SHA_256)
							|| protocolOID.equals(OID_RI_ECDH_SHA_1)
							|| protocolOID.equals(OID_RI_ECDH_SHA_224)
							|| protocolOID.equals(OID_RI_ECDH_SHA_256)) {
						// Six restricted identification OIDs (DH or ECDH, each with three hash
						// variants) are collected as a list, whereas their domain parameter entry
						// is single-valued.
						restrictedIdentificationInfoList
								.add(new RestrictedIdentificationInfo(
										securityInfo.getEncoded()));
					} else if (protocolOID.equals(OID_RI_DH)
							|| protocolOID.equals(OID_RI_ECDH)) {
						restrictedIdentificationDomainParameterInfo = new RestrictedIdentificationDomainParameterInfo(
								securityInfo.getEncoded());
					} else if (protocolOID.equals(OID_CIL)) {
						if (cardInfoLocator != null) {
							throw new IllegalArgumentException(
									"incorrect ASN.1 object");
						}
						// Stored only after the duplicate check above, so the first locator stays
						// in place until the exception triggers the reset.
						cardInfoLocator = new CardInfoLocator(securityInfo
								.getEncoded());
					} else if (protocolOID.equals(OID_ESI)) {
						// Like the RI domain parameters, a repeated eID entry silently replaces
						// the earlier one.
						eIDSecurityInfo = new EIDSecurityInfo(securityInfo
								.getEncoded());
					} else if (protocolOID.equals(OID_PTI)) {
						// Constructing PrivilegedTerminalInfo parses its nested set immediately.
						// Errors inside that nested set therefore surface here and reset this
						// object as well.
						privilegedTerminalInfo = new PrivilegedTerminalInfo(
								securityInfo.getEncoded());
					}
				}
			} catch (IllegalArgumentException e) {
				// Resets before rethrowing so that no partial results from entries earlier in the
				// loop remain visible, and so that the next update parses again.
				resetParsedState();
				throw e;
			} catch (IOException e) {
				// IOException is not declared by update, so it is turned into
				// IllegalArgumentException. Callers see only this message; the original exception
				// is not attached.
				resetParsedState();
				throw new IllegalArgumentException(
						"incompatible ASN.1 object");
			}
		}
	}

	/**
	 * Returns every parsed field to its pre-parse null state. All eleven fields are cleared
	 * because any of them may already have been filled by earlier entries when the failure
	 * occurred.
	 */
	private void resetParsedState() {
		paceInfoList = null;
		paceDomainParameterInfoList = null;
		chipAuthenticationInfoList = null;
		chipAuthenticationDomainParameterInfoList = null;
		chipAuthenticationPublicKeyInfoList = null;
		terminalAuthenticationList = null;
		restrictedIdentificationInfoList = null;
		restrictedIdentificationDomainParameterInfo = null;
		cardInfoLocator = null;
		eIDSecurityInfo = null;
		privilegedTerminalInfo = null;
	}

	/**
	 * Returns the internal list itself, not a copy, so changes made by a caller alter this object.
	 * The result is null before update has parsed and after a failed parse; the other getters
	 * below behave the same way.
	 */
	public List<PACEInfo> getPACEInfo() {
		return paceInfoList;
	}

	public List<PACEDomainParameterInfo> getPACEDomainParameterInfo() {
		return paceDomainParameterInfoList;
	}

	public List<ChipAuthenticationInfo> getChipAuthenticationInfo() {
		return chipAuthenticationInfoList;
	}

	public List<ChipAuthenticationDomainParameterInfo> getChipAuthenticationDomainParameterInfo() {
		return chipAuthenticationDomainParameterInfoList;
	}

	public List<ChipAuthenticationPublicKeyInfo> getChipAuthenticationPublicKeyInfo() {
		return chipAuthenticationPublicKeyInfoList;
	}

	public List<TerminalAuthenticationInfo> getTerminalAuthenticationInfo() {
		return terminalAuthenticationList;
	}

	public List<RestrictedIdentificationInfo> getRestrictedIdentificationInfo() {
		return restrictedIdentificationInfoList;
	}

	/**
	 * Null when no RI domain parameter entry was present, as well as before parsing.
	 */
	public RestrictedIdentificationDomainParameterInfo getRestrictedIdentificationDomainParameterInfo() {
		return restrictedIdentificationDomainParameterInfo;
	}

	public CardInfoLocator getCardInfoLocator() {
		return cardInfoLocator;
	}

	public EIDSecurityInfo getEIDSecurityInfo() {
		return eIDSecurityInfo;
	}

	public PrivilegedTerminalInfo getPrivilegedTerminalInfo() {
		return privilegedTerminalInfo;
	}

	/**
	 * Common base of the protocol entry wrappers. Each instance holds one entry's own encoding, so
	 * subclass paths with null parents resolve against that entry's SEQUENCE. The class is
	 * non-static, so it can only be created through a SecurityInfos instance.
	 */
	abstract class SecurityInfo extends ASN1 {

		public SecurityInfo(byte[] encoded) throws IOException {
			super(encoded);
		}

		/**
		 * Final, so every entry type reads its protocol OID through the same path.
		 */
		public final ASN1 getProtocol() throws IOException {
			return super
					.getChildElementByPath(SecurityInfosPath.SECURITY_INFO_PROTOCOL);
		}
	}

	/**
	 * Wraps one PACE entry: protocol OID, version INTEGER and an optional parameter ID INTEGER.
	 */
	public class PACEInfo extends SecurityInfo {
		public PACEInfo(byte[] encoded) throws IOException {
			super(encoded);
		}

		public ASN1 getVersion() throws IOException {
			return super
					.getChildElementByPath(SecurityInfosPath.PACE_INFO_VERSION);
		}

		/**
		 * The parameter ID is the second INTEGER (index 1 under tag 02). When it is absent the
		 * result is null, which toString prints as "not given".
		 */
		public ASN1 getParameterID() throws IOException {
			return super
					.getChildElementByPath(SecurityInfosPath.PACE_INFO_PARAMETER_ID);
		}

		/**
		 * Prints protocol and version as hex of their raw value bytes. Any IOException from a
		 * lookup becomes IllegalStateException, because toString cannot throw checked exceptions.
		 */
		public String toString() {
			String str = "\nPACEInfo: ";
			ASN1 asn1;
			try {
				str += "\n-- protocol " + HexUtil.hexify(getProtocol().getValue());
				str += "\n-- version " + HexUtil.hexify(getVersion().getValue());
				asn1 = getParameterID();
			} catch (IOException e) {
				throw new IllegalStateException("can not convert to String");
			}
			str += "\n-- parameter ID "
					+ (asn1 != null ? HexUtil.hexify(asn1.getValue())
							: "not given");
			return str;
		}
	}

	/**
	 * Wraps a PACE domain parameter entry: an AlgorithmIdentifier SEQUENCE followed by an optional
	 * parameter ID INTEGER.
	 */
	public class PACEDomainParameterInfo extends DomainParameterInfo {
		public PACEDomainParameterInfo(byte[] encoded) throws IOException {
			super(encoded);
		}

		/**
		 * Built on first call and cached in the inherited domainParameter field; later calls
		 * return the same object.
		 */
		public AlgorithmIdentifier getDomainParameter() throws IOException {
			if (null == domainParameter) {
				domainParameter = new AlgorithmIdentifier(
						super.getChildElementByPath(
								SecurityInfosPath.PACE_DOMAIN_PARAMETER_INFO_DOMAIN_PARAMETER)
								.getEncoded());
			}
			return domainParameter;
		}

		/**
		 * The parameter ID is the first INTEGER (index 0), because the preceding domain parameter
		 * is a SEQUENCE and does not count among tag 02 siblings.
		 */
		public ASN1 getParameterID() throws IOException {
			return super
					.getChildElementByPath(
							SecurityInfosPath.PACE_DOMAIN_PARAMETER_INFO_PARAMETER_ID);
		}

		public String toString() {
			String str = "PACEDomainParameterInfo: ";
			ASN1 asn1;
			try {
				str += "\n-- protocol " + HexUtil.hexify(getProtocol().getValue());
				// Appends the AlgorithmIdentifier's own multi-line text.
				str += getDomainParameter();
				asn1 = getParameterID();
			} catch (IOException e) {
				throw new IllegalStateException("can not convert to String");
			}
			str += "\n-- parameter ID "
					+ (asn1 != null ? HexUtil.hexify(asn1.getValue())
							: "not given");
			return str;
		}
	}

	/**
	 * Wraps a chip authentication entry: protocol OID, version INTEGER and an optional key ID
	 * INTEGER.
	 */
	public class ChipAuthenticationInfo extends SecurityInfo {
		public ChipAuthenticationInfo(byte[] encoded) throws IOException {
			super(encoded);
		}

		public ASN1 getVersion() throws IOException {
			return super
					.getChildElementByPath(SecurityInfosPath.CHIP_AUTHENTICATION_INFO_VERSION);
		}

		/**
		 * The key ID is the second INTEGER after the version. It is null when absent.
		 */
		public ASN1 getKeyID() throws IOException {
			return super
					.getChildElementByPath(SecurityInfosPath.CHIP_AUTHENTICATION_INFO_KEY_ID);
		}

		public String toString() {
			String str = "ChipAuthenticationInfo: ";
			ASN1 asn1;
			try {
				str += "\n-- protocol " + HexUtil.hexify(getProtocol().getValue());
				str += "\n-- version " + HexUtil.hexify(getVersion().getValue());
				asn1 = getKeyID();
			} catch (IOException e) {
				throw new IllegalStateException("can not convert to String");
			}
			str += "\n-- key ID "
					+ (asn1 != null ? HexUtil.hexify(asn1.getValue())
							: "not given");
			return str;
		}
	}

	/**
	 * Wraps a chip authentication public key entry: a SubjectPublicKeyInfo SEQUENCE and an
	 * optional key ID.
	 */
	public class ChipAuthenticationPublicKeyInfo extends SecurityInfo {
		private SubjectPublicKeyInfo chipAuthenticationPublicKey = null;

		public ChipAuthenticationPublicKeyInfo(byte[] encoded) throws IOException {
			super(encoded);
		}

		/**
		 * Built on first call and cached in chipAuthenticationPublicKey.
		 */
		public SubjectPublicKeyInfo getChipAuthenticationPublicKey()
				throws IOException {
			if (null == chipAuthenticationPublicKey) {
				chipAuthenticationPublicKey = new SubjectPublicKeyInfo(
						super.getChildElementByPath(
								SecurityInfosPath.CHIP_AUTHENTICATION_PUBLIC_KEY_INFO_CHIP_AUTHENTICATION_PUBLIC_KEY)
								.getEncoded());
			}
			return chipAuthenticationPublicKey;
		}

		/**
		 * Index 0 is correct here: the public key is a SEQUENCE, so the key ID is the first
		 * INTEGER.
		 */
		public ASN1 getKeyID() throws IOException {
			return super
					.getChildElementByPath(
							SecurityInfosPath.CHIP_AUTHENTICATION_PUBLIC_KEY_INFO_KEY_ID);
		}

		public String toString() {
			String str = "ChipAuthenticationPublicKeyInfo: ";
			ASN1 asn1;
			try {
				str += "\n-- protocol " + HexUtil.hexify(getProtocol().getValue());
				str += getChipAuthenticationPublicKey();
				asn1 = getKeyID();
			} catch (IOException e) {
				throw new IllegalStateException("can not convert to String");
			}
			str += "\n-- key ID "
					+ (asn1 != null ? HexUtil.hexify(asn1.getValue())
							: "not given");
			return str;
		}
	}

	/**
	 * Wraps an X.509-style SubjectPublicKeyInfo: an AlgorithmIdentifier SEQUENCE followed by the
	 * key as a BIT STRING.
	 */
	public class SubjectPublicKeyInfo extends ASN1 {
		private AlgorithmIdentifier algorithm = null;

		public SubjectPublicKeyInfo(byte[] encoded) throws IOException {
			super(encoded);
		}

		/**
		 * Cached after the first successful lookup.
		 */
		public AlgorithmIdentifier getAlgorithm() throws IOException {
			if (null == algorithm) {
				algorithm = new AlgorithmIdentifier(super
						.getChildElementByPath(
								SecurityInfosPath.SUBJECT_PUBLIC_KEY_INFO_ALGORITHM)
						.getEncoded());
			}
			return algorithm;
		}

		/**
		 * The key is the first BIT STRING child (tag 03).
		 */
		public ASN1 getSubjectPublicKey() throws IOException {
			return super
					.getChildElementByPath(SecurityInfosPath.SUBJECT_PUBLIC_KEY_INFO_SUBJECT_PUBLIC_KEY);
		}

		public String toString() {
			String str = "\n-- SubjectPublicKeyInfo: ";
			try {
				str += getAlgorithm();
				str += "\n---- public key: "
						+ (HexUtil.hexify(getSubjectPublicKey().getValue()));
			} catch (IOException e) {
				throw new IllegalStateException("can not convert to String");
			}
			return str;
		}
	}

	/**
	 * Static, unlike most wrappers here, so it can be built without an enclosing SecurityInfos
	 * instance.
	 */
	public static class AlgorithmIdentifier extends ASN1 {
		public AlgorithmIdentifier(byte[] encoded) throws IOException {
			super(encoded);
		}

		public ASN1 getAlgorithm() throws IOException {
			return super
					.getChildElementByPath(SecurityInfosPath.ALGORITHM_IDENTIFIER_ALGORITHM);
		}

		/**
		 * Tries SEQUENCE parameters first and falls back to an INTEGER parameter ID. Explicit
		 * parameters yield the SEQUENCE; only an ID yields the INTEGER; neither yields null.
		 */
		public ASN1 getParameters() throws IOException {
			ASN1 asn1 = super
					.getChildElementByPath(SecurityInfosPath.ALGORITHM_IDENTIFIER_PARAMETERS);
			if (asn1 == null) {
				asn1 = super
						.getChildElementByPath(SecurityInfosPath.ALGORITHM_IDENTIFIER_PARAMETER_ID);
			}
			return asn1;
		}

		public String toString() {
			String str = "\n-- AlgorithmIdentifier: ";
			ASN1 asn1;
			try {
				str += "\n---- algorithm "
						+ (HexUtil.hexify(getAlgorithm().getValue()));
				asn1 = getParameters();
			} catch (IOException e) {
				throw new IllegalStateException("can not convert to String");
			}
			str += "\n---- parameters "
					+ (asn1 != null ? HexUtil.hexify(asn1.getValue())
							: "not given");
			return str;
		}
	}

	/**
	 * Marker type letting callers hold either an ID-only reference or a parsed domain parameter
	 * entry.
	 */
	public static interface GeneralDomainParameterInfo {
	}
	
	/**
	 * Refers to standardized domain parameters by number alone, without encoded parameters.
	 */
	public static class StandardDomainParameterInfo implements GeneralDomainParameterInfo {
		private Integer dpiID = null;
		
		public StandardDomainParameterInfo(Integer dpiID) throws IllegalArgumentException {
			AssertUtil.notNull(dpiID, "domain parameter ID");
			// Accepts only IDs from MIN_DOMAIN_PARAMETER_ID to MAX_DOMAIN_PARAMETER_ID: 13 is
			// stored, while 7 or 19 throws. Each ID in this range has an entry in
			// DOMAIN_PARAMETER_MAP.
			if (dpiID < MIN_DOMAIN_PARAMETER_ID || dpiID > MAX_DOMAIN_PARAMETER_ID) throw new IllegalArgumentException("unknown domain parameter ID");
			this.dpiID = dpiID;
		}
		
		public Integer getdpiID() {
			return dpiID;
		}
	}
	
	/**
	 * Shared base of the PACE, chip authentication and RI domain parameter entries.
	 */
	public abstract class DomainParameterInfo extends SecurityInfo implements GeneralDomainParameterInfo {
		/**
		 * Lazily filled cache, shared by the subclasses' getDomainParameter implementations.
		 */
		protected AlgorithmIdentifier domainParameter = null;

		public DomainParameterInfo(byte[] encoded) throws IOException {
			super(encoded);
		}

		abstract public AlgorithmIdentifier getDomainParameter()
				throws IOException;
	}

	/**
	 * Wraps an RI domain parameter entry: protocol OID and an AlgorithmIdentifier SEQUENCE.
	 */
	public class RestrictedIdentificationDomainParameterInfo extends
			DomainParameterInfo {
		public RestrictedIdentificationDomainParameterInfo(byte[] encoded)
				throws IOException {
			super(encoded);
		}

		/**
		 * Built on first call and cached in the inherited field.
		 */
		public AlgorithmIdentifier getDomainParameter() throws IOException {
			if (null == domainParameter) {
				domainParameter = new AlgorithmIdentifier(super
						.getChildElementByPath(
								SecurityInfosPath.RESTRICTED_IDENTIFICATION_DOMAIN_PARAMETER_INFO_DOMAIN_PARAMETER)
						.getEncoded());
			}
			return domainParameter;
		}

		public String toString() {
			String str = "RestrictedIdentificationDomainParameterInfo: ";
			try {
				str += "\n-- protocol " + HexUtil.hexify(getProtocol().getValue());
				str += getDomainParameter();
			} catch (IOException e) {
				throw new IllegalStateException("can not convert to String");
			}
			return str;
		}
	}

	/**
	 * Wraps a chip authentication domain parameter entry: an AlgorithmIdentifier SEQUENCE and an
	 * optional key ID.
	 */
	public class ChipAuthenticationDomainParameterInfo extends
			DomainParameterInfo {
		public ChipAuthenticationDomainParameterInfo(byte[] encoded)
				throws IOException {
			super(encoded);
		}

		/**
		 * Cached after the first call.
		 */
		public AlgorithmIdentifier getDomainParameter() throws IOException {
			if (null == domainParameter) {
				domainParameter = new AlgorithmIdentifier(
						super.getChildElementByPath(
								SecurityInfosPath.CHIP_AUTHENTICATION_DOMAIN_PARAMETER_INFO_DOMAIN_PARAMETER)
								.getEncoded());
			}
			return domainParameter;
		}

		/**
		 * The key ID is the first INTEGER, because the domain parameter preceding it is a
		 * SEQUENCE.
		 */
		public ASN1 getKeyID() throws IOException {
			return super
					.getChildElementByPath(
							SecurityInfosPath.CHIP_AUTHENTICATION_DOMAIN_PARAMETER_INFO_KEY_ID);
		}

		public String toString() {
			String str = "ChipAuthenticationDomainParameterInfo: ";
			ASN1 asn1;
			try {
				str += "\n-- protocol " + HexUtil.hexify(getProtocol().getValue());
				str += getDomainParameter();
				asn1 = getKeyID();
			} catch (IOException e) {
				throw new IllegalStateException("can not convert to String");
			}
			str += "\n-- key ID "
					+ (asn1 != null ? HexUtil.hexify(asn1.getValue())
							: "not given");
			return str;
		}
	}

	/**
	 * Wraps a terminal authentication entry: version INTEGER and an optional second element.
	 */
	public class TerminalAuthenticationInfo extends SecurityInfo {
		public TerminalAuthenticationInfo(byte[] encoded) throws IOException {
			super(encoded);
		}

		public ASN1 getVersion() throws IOException {
			return super
					.getChildElementByPath(SecurityInfosPath.TERMINAL_AUTHENTICATION_INFO_VERSION);
		}

		/**
		 * Resolved as the second tag 02 element (index 1). It is null when absent, which toString
		 * reports as "not given".
		 */
		public ASN1 getEFCVCA() throws IOException {
			return super
					.getChildElementByPath(SecurityInfosPath.TERMINAL_AUTHENTICATION_INFO_EFCVCA);
		}

		public String toString() {
			String str = "TerminalAuthenticationInfo: ";
			ASN1 asn1;
			try {
				str += "\n-- protocol " + HexUtil.hexify(getProtocol().getValue());
				str += "\n-- version " + HexUtil.hexify(getVersion().getValue());
				asn1 = getEFCVCA();
			} catch (IOException e) {
				throw new IllegalStateException("can not convert to String");
			}
			str += "\n-- efCVCA "
					+ (asn1 != null ? HexUtil.hexify(asn1.getValue())
							: "not given");
			return str;
		}
	}

	/**
	 * Wraps a restricted identification entry: a ProtocolParams SEQUENCE and an optional maximum
	 * key length INTEGER.
	 */
	public class RestrictedIdentificationInfo extends SecurityInfo {
		public RestrictedIdentificationInfo(byte[] encoded) throws IOException {
			super(encoded);
		}

		/**
		 * Cache for getParams, filled on first call.
		 */
		private ProtocolParams params = null;

		/**
		 * The first INTEGER directly under the entry; ProtocolParams' own INTEGERs sit one level
		 * deeper and are not counted.
		 */
		public ASN1 getMaxKeyLen() throws IOException {
			return super
					.getChildElementByPath(SecurityInfosPath.RESTRICTED_IDENTIFICATION_INFO_MAXKEYLEN);
		}

		public ProtocolParams getParams() throws IOException {
			if (null == params) {
				params = new ProtocolParams(
						super.getChildElementByPath(
								SecurityInfosPath.RESTRICTED_IDENTIFICATION_INFO_PARAMS)
								.getEncoded());
			}
			return params;
		}

		public String toString() {
			String str = "RestrictedIdentificationInfo: ";
			ASN1 asn1;
			try {
				str += "\n-- protocol " + HexUtil.hexify(getProtocol().getValue());
				str += getParams();
				asn1 = getMaxKeyLen();
			} catch (IOException e) {
				throw new IllegalStateException("can not convert to String");
			}
			str += "\n-- maxKeyLen "
					+ (asn1 != null ? HexUtil.hexify(asn1.getValue())
							: "not given");
			return str;
		}
	}

	/**
	 * Wraps the inner parameter SEQUENCE: version INTEGER, key ID INTEGER and an authorizedOnly
	 * BOOLEAN.
	 */
	public class ProtocolParams extends ASN1 {
		public ProtocolParams(byte[] encoded) throws IOException {
			super(encoded);
		}

		public ASN1 getVersion() throws IOException {
			return super
					.getChildElementByPath(SecurityInfosPath.PROTOCOL_PARAMS_VERSION);
		}

		public ASN1 getKeyID() throws IOException {
			return super
					.getChildElementByPath(SecurityInfosPath.PROTOCOL_PARAMS_KEYID);
		}

		/**
		 * The BOOLEAN (tag 01) is the first of its tag, so its index is 0 although it is the third
		 * field.
		 */
		public ASN1 getAuthorizedOnly() throws IOException {
			return super
					.getChildElementByPath(SecurityInfosPath.PROTOCOL_PARAMS_AUTHORIZEDONLY);
		}

		public String toString() {
			String str = "\n-- ProtocolParams: ";
			try {
				str += "\n---- version " + (HexUtil.hexify(getVersion().getValue()));
				str += "\n---- keyID " + (HexUtil.hexify(getKeyID().getValue()));
				str += "\n---- authorizedOnly "
						+ (HexUtil.hexify(getAuthorizedOnly().getValue()));
			} catch (IOException e) {
				throw new IllegalStateException("can not convert to String");
			}
			return str;
		}
	}

	/**
	 * Wraps the eID entry: a security object SEQUENCE and an optional version SEQUENCE.
	 */
	public class EIDSecurityInfo extends SecurityInfo {
		private EIDSecurityObject eidSecurityObject = null;
		private EIDVersionInfo eidVersionInfo = null;

		public EIDSecurityInfo(byte[] encoded) throws IOException {
			super(encoded);
		}

		/**
		 * Built on first call and cached.
		 */
		public EIDSecurityObject getEIDSecurityObject() throws IOException {
			if (null == eidSecurityObject) {
				eidSecurityObject = new EIDSecurityObject(
						super.getChildElementByPath(
								SecurityInfosPath.EID_SECURITY_INFO_OBJECT)
								.getEncoded());
			}
			return eidSecurityObject;
		}

		/**
		 * Optional: when the second SEQUENCE is absent the result stays null, and the lookup is
		 * repeated on every call instead of being cached.
		 */
		public EIDVersionInfo getEIDVersionInfo() throws IOException {
			if (null == eidVersionInfo) {
				ASN1 versionPart = super.getChildElementByPath(
						SecurityInfosPath.EID_SECURITY_INFO_VERSION);
				if (versionPart != null) {
					eidVersionInfo = new EIDVersionInfo(versionPart.getEncoded());
				}
			}
			return eidVersionInfo;
		}

		public String toString() {
			String str = "eIDSecurityInfo: ";
			EIDVersionInfo versionInfo;
			try {
				str += getEIDSecurityObject();
				versionInfo = getEIDVersionInfo();
			} catch (IOException e) {
				throw new IllegalStateException("can not convert to String");
			}
			// Leaves the version out entirely when it is absent.
			str += (versionInfo != null ? versionInfo : "");
			return str;
		}
	}

	/**
	 * Wraps the security object: a hash AlgorithmIdentifier and a SEQUENCE of data group hashes.
	 */
	public class EIDSecurityObject extends ASN1 {
		private AlgorithmIdentifier hashAlgorithm = null;
		private List<DataGroupHash> dataGroupHashValues = null;

		public EIDSecurityObject(byte[] encoded) throws IOException {
			super(encoded);
		}

		public AlgorithmIdentifier getHashAlgorithm() throws IOException {
			if (null == hashAlgorithm) {
				hashAlgorithm = new AlgorithmIdentifier(
						super.getChildElementByPath(
								SecurityInfosPath.EID_SECURITY_INFO_OBJECT_HASH_ALG)
								.getEncoded());
			}
			return hashAlgorithm;
		}

		/**
		 * On first call it wraps the second SEQUENCE in an ASN1 to iterate its children, turning
		 * each child into a DataGroupHash. The list is then cached, so a sequence with no children
		 * yields an empty list.
		 */
		public List<DataGroupHash> getDataGroupHashValues() throws IOException {
			if (null == dataGroupHashValues) {
				dataGroupHashValues = new ArrayList<DataGroupHash>();
				ASN1 dataGroupHashValuesParts = new ASN1(
						super.getChildElementByPath(
								SecurityInfosPath.EID_SECURITY_INFO_OBJECT_HASH_VALUES));
				for (ASN1 asn1 : dataGroupHashValuesParts
						.getChildElements()) {
					dataGroupHashValues.add(new DataGroupHash(asn1
							.getEncoded()));
				}
			}
			return dataGroupHashValues;
		}

		public String toString() {
			String str = "\n-- EIDSecurityObject: ";
			try {
				str += "\n---- hashAlgorithm "
						+ (HexUtil.hexify(getHashAlgorithm().getValue()));
				for (DataGroupHash dataGroupHash : getDataGroupHashValues()) {
					str += dataGroupHash;
				}
			} catch (IOException e) {
				throw new IllegalStateException("can not convert to String");
			}
			return str;
		}
	}

	/**
	 * One data group hash entry: an INTEGER number and the hash as an OCTET STRING.
	 */
	public class DataGroupHash extends ASN1 {
		public DataGroupHash(byte[] encoded) throws IOException {
			super(encoded);
		}

		public ASN1 getDataGroupNumber() throws IOException {
			return super
					.getChildElementByPath(SecurityInfosPath.DATA_GROUP_HASH_NUMBER);
		}

		public ASN1 getDataGroupHashValue() throws IOException {
			return super
					.getChildElementByPath(SecurityInfosPath.DATA_GROUP_HASH_VALUE);
		}

		public String toString() {
			String str = "\n---- dataGroupHash: ";
			try {
				str += "\n------ dataGroupNumber "
						+ (HexUtil.hexify(getDataGroupNumber().getValue()));
				str += "\n------ dataGroupHashValue "
						+ (HexUtil.hexify(getDataGroupHashValue()
								.getValue()));
			} catch (IOException e) {
				throw new IllegalStateException("can not convert to String");
			}
			return str;
		}
	}

	/**
	 * Holds two PrintableString values: the eID version first, then the Unicode version.
	 */
	public class EIDVersionInfo extends ASN1 {
		public EIDVersionInfo(byte[] encoded) throws IOException {
			super(encoded);
		}

		public ASN1 getEIDVersion() throws IOException {
			return super
					.getChildElementByPath(SecurityInfosPath.EID_SECURITY_INFO_VERSION_EID);
		}

		public ASN1 getUnicodeVersion() throws IOException {
			return super
					.getChildElementByPath(SecurityInfosPath.EID_SECURITY_INFO_VERSION_UNICODE);
		}

		public String toString() {
			String str = "\n-- EIDVersionInfo: ";
			try {
				str += "\n---- eIDVersion "
						+ (HexUtil.hexify(getEIDVersion().getValue()));
				str += "\n---- unicodeVersion "
						+ (HexUtil.hexify(getUnicodeVersion().getValue()));
			} catch (IOException e) {
				throw new IllegalStateException("can not convert to String");
			}
			return str;
		}

	}

	/**
	 * Wraps a privileged terminal entry, whose payload is a nested SET of further security infos.
	 */
	public class PrivilegedTerminalInfo extends SecurityInfo {
		private SecurityInfos privilegedTerminalInfos = null;

		public PrivilegedTerminalInfo(byte[] encoded) throws IOException {
			super(encoded);
			// The nested set is parsed eagerly in the constructor, so a malformed nested set fails
			// construction and with it the outer parse.
			byte[] encodedSecurityInfos = super.getChildElementByPath(
					SecurityInfosPath.PRIVILEGED_TERMINAL_INFO_PT_INFOS).getEncoded();
			SecurityInfos securityInfos = new SecurityInfos(encodedSecurityInfos);
			// decode copies the object into itself and returns it, so the result is the same
			// instance. A nested PrivilegedTerminalInfo inside would be parsed recursively the
			// same way.
			privilegedTerminalInfos = (SecurityInfos) securityInfos.decode(securityInfos);
		}

		public SecurityInfos getPrivilegedTerminalInfos() {
			return privilegedTerminalInfos;
		}

		public String toString() {
			String str = "PrivilegedTerminalInfo: ";
			try {
				str += "\n-- protocol " + HexUtil.hexify(getProtocol().getValue());
				// Appends the nested SecurityInfos' string form.
				str += "\n-- privilegedTerminalInfos " + getPrivilegedTerminalInfos();
			} catch (IOException e) {
				throw new IllegalStateException("can not convert to String");
			}
			return str;
		}
	}

	/**
	 * Wraps a card info locator entry: an IA5String URL and an optional SEQUENCE.
	 */
	public class CardInfoLocator extends SecurityInfo {
		public CardInfoLocator(byte[] encoded) throws IOException {
			super(encoded);
		}

		public ASN1 getURL() throws IOException {
			return super
					.getChildElementByPath(SecurityInfosPath.CARD_INFO_LOCATOR_URL);
		}

		public ASN1 getEFCardInfo() throws IOException {
			return super
					.getChildElementByPath(SecurityInfosPath.CARD_INFO_LOCATOR_EFCARDINFO);
		}

		/**
		 * The URL is printed as hex of its raw bytes rather than as text.
		 */
		public String toString() {
			String str = "CardInfoLocator: ";
			ASN1 asn1;
			try {
				str += "\n-- protocol " + HexUtil.hexify(getProtocol().getValue());
				str += "\n-- url " + (HexUtil.hexify(getURL().getValue()));
				asn1 = getEFCardInfo();
			} catch (IOException e) {
				throw new IllegalStateException("can not convert to String");
			}
			str += "\n-- efCardInfo "
					+ (asn1 != null ? HexUtil.hexify(asn1.getValue())
							: "not given");
			return str;
		}
	}
	
	/**
	 * Paths are described by a name, a tag as a hex string, an index that selects among siblings
	 * sharing that tag (0 for the first, 1 for the second) and a parent. A null parent means the
	 * root of the object the path is evaluated on. Static fields initialize in textual order, so
	 * each constant must appear after its parent, or the parent would still be null.
	 */
	public static class SecurityInfosPath extends ASN1Path {
		public SecurityInfosPath(String name, String tagByteString, int index,
				ASN1Path parent, Class<? extends ASN1Encoder> encoder)
				throws IllegalArgumentException {
			super(name, tagByteString, index, parent, encoder);
		}

		public SecurityInfosPath(String name, BigInteger tag, int index,
				ASN1Path parent, Class<? extends ASN1Encoder> encoder)
				throws IllegalArgumentException {
			// This variant always passes ASN1PathType.NO_INFORMATION as the path type.
			super(name, tag, index, parent, encoder, ASN1PathType.NO_INFORMATION);
		}
		
		public SecurityInfosPath(String name, BigInteger tag, int index,
				ASN1Path parent) {
			super(name, tag, index, parent);
		}

		public SecurityInfosPath(String name, byte[] tagBytes, int index,
				ASN1Path parent, Class<? extends ASN1Encoder> encoder)
				throws IllegalArgumentException {
			super(name, tagBytes, index, parent, encoder);
		}

		public SecurityInfosPath(String name, byte[] tagBytes, int index,
				ASN1Path parent) {
			super(name, tagBytes, index, parent);
		}
		
		public SecurityInfosPath(String name, String tagByteString, int index, ASN1Path parent) {
			super(name, tagByteString, index, parent);
		}

		/**
		 * Root SET of the entry list, decoded with this class.
		 */
		public final static SecurityInfosPath EF_CARD_ACCESS = new SecurityInfosPath(
				"EF_CARD_ACCESS", "31", 0, null, SecurityInfos.class);
		/**
		 * Package-private; update reads only its tag, and SECURITY_INFO_PROTOCOL uses it as
		 * parent.
		 */
		final static SecurityInfosPath SECURITY_INFO = new SecurityInfosPath(
				"SECURITY_INFO", "30", 0, null);
		public final static SecurityInfosPath SECURITY_INFO_PROTOCOL = new SecurityInfosPath(
				"SECURITY_INFO_PROTOCOL", "06", 0, SECURITY_INFO, OID.class);
		public final static SecurityInfosPath TERMINAL_AUTHENTICATION_INFO = new SecurityInfosPath(
				"TERMINAL_AUTHENTICATION_INFO", "30", 0, null);
		public final static SecurityInfosPath TERMINAL_AUTHENTICATION_INFO_VERSION = new SecurityInfosPath(
				"TERMINAL_AUTHENTICATION_INFO_VERSION", "02", 0,
				TERMINAL_AUTHENTICATION_INFO);
		/**
		 * Second INTEGER under the terminal authentication root.
		 */
		public final static SecurityInfosPath TERMINAL_AUTHENTICATION_INFO_EFCVCA = new SecurityInfosPath(
				"TERMINAL_AUTHENTICATION_INFO_EFCVCA", "02", 1,
				TERMINAL_AUTHENTICATION_INFO);
		public final static SecurityInfosPath CHIP_AUTHENTICATION_INFO = new SecurityInfosPath(
				"CHIP_AUTHENTICATION_INFO", "30", 0, null);
		public final static SecurityInfosPath CHIP_AUTHENTICATION_INFO_VERSION = new SecurityInfosPath(
				"CHIP_AUTHENTICATION_INFO_VERSION", "02", 0,
				CHIP_AUTHENTICATION_INFO);
		public final static SecurityInfosPath CHIP_AUTHENTICATION_INFO_KEY_ID = new SecurityInfosPath(
				"CHIP_AUTHENTICATION_KEY_ID", "02", 1, CHIP_AUTHENTICATION_INFO);
		private final static SecurityInfosPath PACE_INFO = new SecurityInfosPath(
				"PACE_INFO", "30", 0, null);
		public final static SecurityInfosPath PACE_INFO_VERSION = new SecurityInfosPath(
				"PACE_INFO_VERSION", "02", 0, PACE_INFO);
		public final static SecurityInfosPath PACE_INFO_PARAMETER_ID = new SecurityInfosPath(
				"PACE_INFO_PARAMETER_ID", "02", 1, PACE_INFO);
		private final static SecurityInfosPath PRIVILEGED_TERMINAL_INFO = new SecurityInfosPath(
				"PRIVILEGED_TERMINAL_INFO", "30", 0, null);
		/**
		 * Nested SET inside a privileged terminal entry.
		 */
		public final static SecurityInfosPath PRIVILEGED_TERMINAL_INFO_PT_INFOS = new SecurityInfosPath(
				"PRIVILEGED_TERMINAL_INFO_PT_INFOS", "31", 0, PRIVILEGED_TERMINAL_INFO);
		private final static SecurityInfosPath CARD_INFO_LOCATOR = new SecurityInfosPath(
				"CARD_INFO_LOCATOR", "30", 0, null);
		/**
		 * IA5String, tag 0x16.
		 */
		public final static SecurityInfosPath CARD_INFO_LOCATOR_URL = new SecurityInfosPath(
				"CARD_INFO_LOCATOR_URL", "16", 0, CARD_INFO_LOCATOR);
		public final static SecurityInfosPath CARD_INFO_LOCATOR_EFCARDINFO = new SecurityInfosPath(
				"CARD_INFO_LOCATOR_EFCARDINFO", "30", 0, CARD_INFO_LOCATOR);
		private final static SecurityInfosPath CHIP_AUTHENTICATION_DOMAIN_PARAMETER_INFO = new SecurityInfosPath(
				"CHIP_AUTHENTICATION_DOMAIN_PARAMETER_INFO", "30", 0,
				null);
		public final static SecurityInfosPath CHIP_AUTHENTICATION_DOMAIN_PARAMETER_INFO_DOMAIN_PARAMETER = new SecurityInfosPath(
				"CHIP_AUTHENTICATION_DOMAIN_PARAMETER_INFO_DOMAIN_PARAMETER",
				"30", 0, CHIP_AUTHENTICATION_DOMAIN_PARAMETER_INFO);
		public final static SecurityInfosPath CHIP_AUTHENTICATION_DOMAIN_PARAMETER_INFO_KEY_ID = new SecurityInfosPath(
				"CHIP_AUTHENTICATION_DOMAIN_PARAMETER_INFO_KEY_ID", "02", 0,
				CHIP_AUTHENTICATION_DOMAIN_PARAMETER_INFO);
		private final static SecurityInfosPath PACE_DOMAIN_PARAMETER_INFO = new SecurityInfosPath(
				"PACE_DOMAIN_PARAMETER_INFO", "30", 0, null);
		public final static SecurityInfosPath PACE_DOMAIN_PARAMETER_INFO_DOMAIN_PARAMETER = new SecurityInfosPath(
				"PACE_DOMAIN_PARAMETER_INFO_DOMAIN_PARAMETER", "30", 0,
				PACE_DOMAIN_PARAMETER_INFO);
		public final static SecurityInfosPath PACE_DOMAIN_PARAMETER_INFO_PARAMETER_ID = new SecurityInfosPath(
				"PACE_DOMAIN_PARAMETER_INFO_PARAMETER_ID", "02", 0,
				PACE_DOMAIN_PARAMETER_INFO);
		private final static SecurityInfosPath CHIP_AUTHENTICATION_PUBLIC_KEY_INFO = new SecurityInfosPath(
				"CHIP_AUTHENTICATION_PUBLIC_KEY_INFO", "30", 0, null);
		public final static SecurityInfosPath CHIP_AUTHENTICATION_PUBLIC_KEY_INFO_CHIP_AUTHENTICATION_PUBLIC_KEY = new SecurityInfosPath(
				"CHIP_AUTHENTICATION_PUBLIC_KEY_INFO_PUBLIC KEY", "30", 0,
				CHIP_AUTHENTICATION_PUBLIC_KEY_INFO);
		public final static SecurityInfosPath CHIP_AUTHENTICATION_PUBLIC_KEY_INFO_KEY_ID = new SecurityInfosPath(
				"CHIP_AUTHENTICATION_PUBLIC_KEY_INFO_KEY_ID", "02", 0,
				CHIP_AUTHENTICATION_PUBLIC_KEY_INFO);
		private final static SecurityInfosPath SUBJECT_PUBLIC_KEY_INFO = new SecurityInfosPath(
				"SUBJECT_PUBLIC_KEY_INFO", "30", 0, null);
		public final static SecurityInfosPath SUBJECT_PUBLIC_KEY_INFO_ALGORITHM = new SecurityInfosPath(
				"SUBJECT_PUBLIC_KEY_INFO_ALGORITHM", "30", 0,
				SUBJECT_PUBLIC_KEY_INFO);
		/**
		 * BIT STRING, tag 03.
		 */
		public final static SecurityInfosPath SUBJECT_PUBLIC_KEY_INFO_SUBJECT_PUBLIC_KEY = new SecurityInfosPath(
				"SUBJECT_PUBLIC_KEY_INFO_SUBJECT_PUBLIC KEY", "03", 0,
				SUBJECT_PUBLIC_KEY_INFO);
		private final static SecurityInfosPath ALGORITHM_IDENTIFIER = new SecurityInfosPath(
				"ALGORITHM_IDENTIFIER", "30", 0, null);
		public final static SecurityInfosPath ALGORITHM_IDENTIFIER_ALGORITHM = new SecurityInfosPath(
				"ALGORITHM_IDENTIFIER_ALGORITHM", "06", 0,
				ALGORITHM_IDENTIFIER);
		public final static SecurityInfosPath ALGORITHM_IDENTIFIER_PARAMETERS = new SecurityInfosPath(
				"ALGORITHM_IDENTIFIER_PARAMETERS", "30", 0,
				ALGORITHM_IDENTIFIER);
		/**
		 * Fallback used by getParameters when there is no SEQUENCE.
		 */
		public final static SecurityInfosPath ALGORITHM_IDENTIFIER_PARAMETER_ID = new SecurityInfosPath(
				"ALGORITHM_IDENTIFIER_PARAMETER_ID", "02", 0,
				ALGORITHM_IDENTIFIER);
		private final static SecurityInfosPath RESTRICTED_IDENTIFICATION_INFO = new SecurityInfosPath(
				"RESTRICTED_IDENTIFICATION_INFO", "30", 0, null);
		public final static SecurityInfosPath RESTRICTED_IDENTIFICATION_INFO_PARAMS = new SecurityInfosPath(
				"RESTRICTED_IDENTIFICATION_INFO_PARAMS", "30", 0,
				RESTRICTED_IDENTIFICATION_INFO);
		public final static SecurityInfosPath RESTRICTED_IDENTIFICATION_INFO_MAXKEYLEN = new SecurityInfosPath(
				"RESTRICTED_IDENTIFICATION_INFO_MAXKEYLEN", "02", 0,
				RESTRICTED_IDENTIFICATION_INFO);
		private final static SecurityInfosPath RESTRICTED_IDENTIFICATION_DOMAIN_PARAMETER_INFO = new SecurityInfosPath(
				"RESTRICTED_IDENTIFICATION_DOMAIN_PARAMETER_INFO", "30", 0,
				null);
		public final static SecurityInfosPath RESTRICTED_IDENTIFICATION_DOMAIN_PARAMETER_INFO_DOMAIN_PARAMETER = new SecurityInfosPath(
				"RESTRICTED_IDENTIFICATION_DOMAIN_PARAMETER_INFO_DOMAIN_PARAMETER",
				"30", 0, RESTRICTED_IDENTIFICATION_DOMAIN_PARAMETER_INFO);
		private final static SecurityInfosPath PROTOCOL_PARAMS = new SecurityInfosPath(
				"PROTOCOL_PARAMS", "30", 0, null);
		public final static SecurityInfosPath PROTOCOL_PARAMS_VERSION = new SecurityInfosPath(
				"PROTOCOL_PARAMS_VERSION", "02", 0, PROTOCOL_PARAMS);
		public final static SecurityInfosPath PROTOCOL_PARAMS_KEYID = new SecurityInfosPath(
				"PROTOCOL_PARAMS_KEYID", "02", 1, PROTOCOL_PARAMS);
		public final static SecurityInfosPath PROTOCOL_PARAMS_AUTHORIZEDONLY = new SecurityInfosPath(
				"PROTOCOL_PARAMS_AUTHORIZEDONLY", "01", 0, PROTOCOL_PARAMS);
		public final static SecurityInfosPath EID_SECURITY_INFO = new SecurityInfosPath(
				"EID_SECURITY_INFO", "30", 0, null);
		public final static SecurityInfosPath EID_SECURITY_INFO_OBJECT = new SecurityInfosPath(
				"EID_SECURITY_INFO_OBJECT", "30", 0, EID_SECURITY_INFO);
		public final static SecurityInfosPath EID_SECURITY_INFO_OBJECT_HASH_ALG = new SecurityInfosPath(
				"EID_SECURITY_INFO_OBJECT_HASH_ALG", "30", 0,
				EID_SECURITY_INFO_OBJECT);
		/**
		 * The second SEQUENCE inside the security object; the first is the hash algorithm.
		 */
		public final static SecurityInfosPath EID_SECURITY_INFO_OBJECT_HASH_VALUES = new SecurityInfosPath(
				"EID_SECURITY_INFO_OBJECT_HASH_VALUES", "30", 1,
				EID_SECURITY_INFO_OBJECT);
		/**
		 * The second SEQUENCE under the eID root; the first is the security object.
		 */
		public final static SecurityInfosPath EID_SECURITY_INFO_VERSION = new SecurityInfosPath(
				"EID_SECURITY_INFO_VERSION", "30", 1, EID_SECURITY_INFO);
		/**
		 * PrintableString, tag 0x13; the two version strings are told apart by index.
		 */
		public final static SecurityInfosPath EID_SECURITY_INFO_VERSION_EID = new SecurityInfosPath(
				"EID_SECURITY_INFO_VERSION_EID", "13", 0,
				EID_SECURITY_INFO_VERSION);
		public final static SecurityInfosPath EID_SECURITY_INFO_VERSION_UNICODE = new SecurityInfosPath(
				"EID_SECURITY_INFO_VERSION_UNICODE", "13", 1,
				EID_SECURITY_INFO_VERSION);
		public final static SecurityInfosPath DATA_GROUP_HASH = new SecurityInfosPath(
				"DATA_GROUP_HASH", "30", 0, null);
		public final static SecurityInfosPath DATA_GROUP_HASH_NUMBER = new SecurityInfosPath(
				"DATA_GROUP_HASH_NUMBER", "02", 0, DATA_GROUP_HASH);
		/**
		 * OCTET STRING, tag 04.
		 */
		public final static SecurityInfosPath DATA_GROUP_HASH_VALUE = new SecurityInfosPath(
				"DATA_GROUP_HASH_VALUE", "04", 0, DATA_GROUP_HASH);
	}
	
	/**
	 * Filled once by the static block below and never changed afterwards in the code shown.
	 */
	private static final Map<Integer, X9ECParameters> DOMAIN_PARAMETER_MAP = new HashMap<Integer, X9ECParameters>();

	// Maps the standardized domain parameter IDs to their elliptic curves.
	static {
		DOMAIN_PARAMETER_MAP.put(8, SECNamedCurves.getByName("secp192r1"));
		DOMAIN_PARAMETER_MAP.put(9, TeleTrusTNamedCurves
				.getByName("brainpoolp192r1"));
		DOMAIN_PARAMETER_MAP.put(10, SECNamedCurves.getByName("secp224r1"));
		DOMAIN_PARAMETER_MAP.put(11, TeleTrusTNamedCurves
				.getByName("brainpoolp224r1"));
		DOMAIN_PARAMETER_MAP.put(12, SECNamedCurves.getByName("secp256r1"));
		DOMAIN_PARAMETER_MAP.put(13, TeleTrusTNamedCurves
				.getByName("brainpoolp256r1"));
		DOMAIN_PARAMETER_MAP.put(14, TeleTrusTNamedCurves
				.getByName("brainpoolp320r1"));
		DOMAIN_PARAMETER_MAP.put(15, SECNamedCurves.getByName("secp384r1"));
		DOMAIN_PARAMETER_MAP.put(16, TeleTrusTNamedCurves
				.getByName("brainpoolp384r1"));
		DOMAIN_PARAMETER_MAP.put(17, TeleTrusTNamedCurves
				.getByName("brainpoolp512r1"));
		DOMAIN_PARAMETER_MAP.put(18, SECNamedCurves.getByName("secp521r1"));
	}
	
	/**
	 * Returns a read-only view, so callers cannot modify the shared table.
	 */
	public static Map<Integer, X9ECParameters> getDomainParameterMap() {
		return Collections.unmodifiableMap(DOMAIN_PARAMETER_MAP);
	}

	/**
	 * Compile-time constants matching the lowest and highest keys of DOMAIN_PARAMETER_MAP (8 to
	 * 18, eleven entries). StandardDomainParameterInfo can use them even though they are declared
	 * later.
	 */
	public static final int MIN_DOMAIN_PARAMETER_ID = 8;
	public static final int MAX_DOMAIN_PARAMETER_ID = 18;
}
