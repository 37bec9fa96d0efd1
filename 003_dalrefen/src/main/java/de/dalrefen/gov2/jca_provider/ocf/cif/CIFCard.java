package de.dalrefen.gov2.jca_provider.ocf.cif;

import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.common.ArrayUtil;
import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.common.asn1.DigestInfo;
import de.dalrefen.common.asn1.HashAlgorithm;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinDeactivatedException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.cards.CardChannelManager;
import de.dalrefen.gov2.jca_provider.ocf.cards.FileReference;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.ISO247273CardService;
import de.dalrefen.gov2.jca_provider.ocf.cards.ISO247273TemplateEngine;
import de.dalrefen.gov2.jca_provider.ocf.cards.KeyID;
import de.dalrefen.gov2.jca_provider.ocf.cards.iso24737.ApplicationPurpose;
import de.dalrefen.gov2.jca_provider.ocf.cards.iso24737.CardPurpose;
import de.dalrefen.gov2.jca_provider.ocf.cards.iso24737.FilePurpose;
import de.dalrefen.gov2.jca_provider.ocf.cards.iso24737.KeyPurpose;
import de.dalrefen.gov2.jca_provider.ocf.cards.iso24737.Phase;
import de.dalrefen.gov2.jca_provider.ocf.cards.iso24737.PinPurpose;
import de.dalrefen.gov2.jca_provider.ocf.cards.iso24737.Purpose;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;
import de.dalrefen.gov2.jca_provider.ocf.model.CardApplication;
import de.dalrefen.gov2.jca_provider.ocf.model.CardFile;
import de.dalrefen.gov2.jca_provider.ocf.model.CardKey;
import de.dalrefen.gov2.jca_provider.ocf.model.CardObject;
import de.dalrefen.gov2.jca_provider.ocf.model.CardObjectManager;
import de.dalrefen.gov2.jca_provider.ocf.model.CardPin;
import de.dalrefen.gov2.jca_provider.ocf.model.Disposeable;
import de.dalrefen.gov2.jca_provider.ocf.model.Terminal;
import de.dalrefen.gov2.jca_provider.ocf.model.Type;
import de.dalrefen.gov2.jca_provider.ocf.model.TypedType;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardApplicationImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardFileImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardKeyImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectManagerImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectRegistryImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardPinImpl;

import iso.std.iso_iec._24727.tech.schema.AlgorithmInfoType;
import iso.std.iso_iec._24727.tech.schema.ApplicationCapabilitiesType;
import iso.std.iso_iec._24727.tech.schema.CardApplicationType;
import iso.std.iso_iec._24727.tech.schema.CardCallType;
import iso.std.iso_iec._24727.tech.schema.CardInfoType;
import iso.std.iso_iec._24727.tech.schema.CertificateRefType;
import iso.std.iso_iec._24727.tech.schema.ConclusionType;
import iso.std.iso_iec._24727.tech.schema.CryptoKeyInfoType;
import iso.std.iso_iec._24727.tech.schema.CryptoMarkerType;
import iso.std.iso_iec._24727.tech.schema.DIDInfoType;
import iso.std.iso_iec._24727.tech.schema.DIDMarkerType;
import iso.std.iso_iec._24727.tech.schema.DIDScopeType;
import iso.std.iso_iec._24727.tech.schema.DataMaskType;
import iso.std.iso_iec._24727.tech.schema.DataSetInfoType;
import iso.std.iso_iec._24727.tech.schema.DifferentialIdentityType;
import iso.std.iso_iec._24727.tech.schema.KeyRefType;
import iso.std.iso_iec._24727.tech.schema.MatchingDataType;
import iso.std.iso_iec._24727.tech.schema.MatchingRuleType;
import iso.std.iso_iec._24727.tech.schema.PasswordAttributesType;
import iso.std.iso_iec._24727.tech.schema.PasswordTypeType;
import iso.std.iso_iec._24727.tech.schema.ResponseAPDUType;
import iso.std.iso_iec._24727.tech.schema.StateInfoType;
import iso.std.iso_iec._24727.tech.schema.StateType;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oasis.names.tc.dss._1_0.core.schema.AnyType;

import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Card service driven by a CIF. It builds the card object model from the CIF, and the card
 * commands it issues come from the template engine.
 */
public class CIFCard extends GovCS implements
		ISO247273CardService<CardInfoType, CardApplicationType, DataSetInfoType, DIDInfoType, DIDInfoType, CardObject<?>> {
	
	public static final String CIF_PACKAGE_NAME = "iso.std.iso_iec._24727.tech.schema";
	
	private static final int	KEY_USAGE_FLAG_INDEX_DIGITAL_SIGNATURE		= 0;

	private static final int	KEY_USAGE_FLAG_INDEX_NON_REPUDIATION		= 1;


	private static final Log		log	= LogFactory.getLog(
												CIFCard.class);

	/**
	 * Set by the constructor to the default CIF engine. Every create*Template method delegates to
	 * it with an unchecked cast of the result.
	 */
	private ISO247273TemplateEngine<CardInfoType, CardApplicationType, DataSetInfoType, DIDInfoType, DIDInfoType, CardObject<?>> engine = null;

	/**
	 * Maps PIN DID names joined with CIF state names to retry counts. A name without a counter in
	 * the CIF maps to -1.
	 */
	private final Map<String, Integer> pinStateMap = new HashMap<String, Integer>();
	
	private boolean isTrustworthySigned = false;
	
	
	@Override
	public List<CommandAPDU> createApplicationTemplate(ApplicationPurpose purpose,
			Phase phase, CardApplicationType application, Object parameters)
			throws IllegalArgumentException {
		return engine.createApplicationTemplate(purpose,
				phase, application, parameters);
	}


	@Override
	public List<CommandAPDU> createCardTemplate(CardPurpose purpose, Phase phase,
			CardInfoType card, Object parameters) throws IllegalArgumentException {
		return engine.createCardTemplate(purpose, phase, card,
				parameters);
	}


	@Override
	public List<CommandAPDU> createObjectTemplate(Purpose purpose, Phase phase,
			CardObject<?> cardObject, Object parameters)
			throws IllegalArgumentException {
		return engine.createObjectTemplate(purpose, phase,
				cardObject, parameters);
	}


	@Override
	public List<CommandAPDU> createFileTemplate(FilePurpose purpose, Phase phase,
			DataSetInfoType file, Object parameters) throws IllegalArgumentException {
		return engine.createFileTemplate(purpose, phase, file,
				parameters);
	}


	@Override
	public List<CommandAPDU> createKeyTemplate(KeyPurpose purpose, Phase phase,
			DIDInfoType key, Object parameters) throws IllegalArgumentException {
		return engine.createKeyTemplate(purpose, phase, key,
				parameters);
	}


	@Override
	public List<CommandAPDU> createPinTemplate(PinPurpose purpose, Phase phase,
			DIDInfoType pin, Object parameters) throws IllegalArgumentException {
		return engine.createPinTemplate(purpose, phase,
				pin, parameters);
	}
	
	private CardInfoType cif = null;
	
	public CIFCard() {
	    engine = DefaultCIFTemplateEngine.getDefault();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected Card createCardInt(Terminal terminal, int slotID) {
		// Returns null until initialize has supplied a CIF with application capabilities.
		if ((cif == null)
				|| (cif.getApplicationCapabilities() == null)) {
			return null;
		} else {
			Map<String, Long> fileMap = new HashMap<String, Long>();
			List<String> usedFiles = new ArrayList<String>();
			Map<String, Long> pinMap = new HashMap<String, Long>();
			Map<String, Long> keyMap = new HashMap<String, Long>();
			
			long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
			// ID bases are kept apart by 1000000: applications start at 1000000, PINs at 2000000,
			// files at 3000000 and keys at 4000000. For example, three PINs get 2000000, 2000001
			// and 2000002. The ranges stay separate only while each count stays below 1000000.
			long idOfAppl = 1000000L;
			long idOfFile = 3000000L;
			long idOfPin = 2000000L;
			long idOfKey = 4000000L;
			
			ApplicationCapabilitiesType applications = cif
					.getApplicationCapabilities();
			// First run of the loop to populate the created maps
			for (CardApplicationType cifAppl : applications
					.getCardApplication()) {
				for (DIDInfoType didInfo : cifAppl.getDIDInfo()) {
					DIDMarkerType marker = didInfo.getDifferentialIdentity()
							.getDIDMarker();
					if (marker.getPinCompareMarker() != null) {
						String didName = didInfo.getDifferentialIdentity()
								.getDIDName();
						pinMap.put(didName, idOfPin++);
					} else if (marker.getCryptoMarker() != null) {
						String didName = didInfo.getDifferentialIdentity()
								.getDIDName();
						keyMap.put(didName, idOfKey++);
						CertificateRefType crt = findInElements(marker
								.getCryptoMarker().getAny(),
								CertificateRefType.class);
						if (crt != null) {
							usedFiles.add(crt.getDataSetName());
						}
					}
				}
				for (DataSetInfoType dataSet : cifAppl.getDataSetInfo()) {
					String dataSetName = dataSet.getDataSetName();
					fileMap.put(dataSetName, idOfFile++);
				}
			}
			CardApplication firstAppl = null;
			for (CardApplicationType cifAppl : applications
					.getCardApplication()) {
				List<CardKey> cardKeyList = new ArrayList<CardKey>();
				List<CardPin> cardPinList = new ArrayList<CardPin>();
				List<CardFile> cardFileList = new ArrayList<CardFile>();
				String supportedOperationsAppl = "";
				for (DIDInfoType didInfo : cifAppl.getDIDInfo()) {
					DIDMarkerType marker = didInfo.getDifferentialIdentity()
							.getDIDMarker();
					if (marker.getPinCompareMarker() != null) {
						String pinName = didInfo.getDifferentialIdentity()
								.getDIDName();
						List<Long> keyList = new ArrayList<Long>();
						// A key belongs to this PIN when the first access rule of its crypto DID
						// names this PIN as the DID authentication. Every crypto DID in every
						// application must carry such a first rule, and later rules are never
						// consulted.
						for (CardApplicationType appl : applications
								.getCardApplication()) {
							for (DIDInfoType di : appl.getDIDInfo()) {
								DifferentialIdentityType did = di
										.getDifferentialIdentity();
								if (did.getDIDMarker().getCryptoMarker() != null) {
									String keyPinName = di.getDIDACL()
											.getAccessRule().get(0)
											.getSecurityCondition()
											.getDIDAuthentication()
											.getDIDName();
									if (pinName.equals(keyPinName)) {
										keyList.add(keyMap.get(did
												.getDIDName()));
									}
								}
							}
						}
						KeyRefType krt = findInElements(marker
								.getPinCompareMarker().getAny(),
								KeyRefType.class);
						byte pinRef = krt.getKeyRef()[0];
						if (didInfo.getDifferentialIdentity().getDIDScope() == DIDScopeType.LOCAL) {
							// DIDs with local scope get the top bit set, for example 0x03 becomes
							// 0x83. Global DIDs keep the stored reference unchanged.
							pinRef |= (byte) 0x80;
						}
						CardPin pin = new CardPinImpl(
								Disposeable.NO_LOCK,
								pinName,
								pinMap.get(pinName),
								CardPin.CardPinTypeEnum.UNKNOWN.getType(),
								null,
								idOfCard,
								idOfAppl,
								terminal.getID(),
								slotID,
								this,
								CardObjectRegistryImpl.getInstance(),
								pinRef,
								ArrayUtil.to(keyList.toArray(new Long[keyList.size()])));
						
						pin.setCifNode(didInfo);
						cardPinList.add(pin);
					} else if (marker.getCryptoMarker() != null) {
						long keyID = keyMap.get(didInfo
								.getDifferentialIdentity().getDIDName());
						// The DID named in the first access rule must be a PIN-compare DID in some
						// application, because the looked-up ID is unboxed to a long.
						long pinID = pinMap
								.get(didInfo.getDIDACL().getAccessRule()
										.get(0).getSecurityCondition()
										.getDIDAuthentication().getDIDName());
						CertificateRefType crt = findInElements(marker
								.getCryptoMarker().getAny(),
								CertificateRefType.class);
						if (crt != null) {
							String certName = crt.getDataSetName();
							// The referenced certificate data set must exist in some application,
							// because its ID is unboxed to a long.
							long fileID = fileMap.get(certName);
							
							KeyID keyRefID = null;
							try {
								CryptoKeyInfoType ckit = findInElements(
										marker.getCryptoMarker().getAny(),
										CryptoKeyInfoType.class);
								byte keyRef = ckit.getKeyRef().getKeyRef()[0];
								if (didInfo.getDifferentialIdentity()
										.getDIDScope() == DIDScopeType.LOCAL) {
									keyRef |= (byte) 0x80;
								}
								// The key ID is the hex form of the possibly scope-flagged key
								// reference.
								keyRefID = new KeyID(HexUtil.hexify(keyRef));
							} catch (NullPointerException e) {
								// Without a CryptoKeyInfoType no key is created
								continue;
							}
							String supportedOperations = "";
							AlgorithmInfoType ait = findInElements(marker
									.getCryptoMarker().getAny(),
									AlgorithmInfoType.class);
							for (String op : ait.getSupportedOperations()) {
								// Operation names are joined without a separator and later tested
								// with contains. For example, "Compute-signatureDecipher" yields
								// usage SIG, because signature is tested first.
								supportedOperations += op;
							}
							// The application type is the union of the operations of all keys
							// built in this application.
							supportedOperationsAppl += supportedOperations;

							OCFCertificateInfo info = new OCFCertificateInfo(
									idOfCard, pinID, fileID, keyID,
									OCFCertificateInfo.ChainEntry.UNKNOWN,
									createUsage(supportedOperations), null);

							CardKey key = new CardKeyImpl(
									Disposeable.NO_LOCK,
									didInfo.getDifferentialIdentity()
											.getDIDName(),
									keyID,
									createKeyType(supportedOperations),
									null,
									idOfCard,
									idOfAppl,
									terminal.getID(),
									slotID,
									this,
									CardObjectRegistryImpl.getInstance(),
									info,
									fileID,
									pinID,
									keyRefID);
							
							key.setCifNode(didInfo);
							cardKeyList.add(key);
						}
					}
				}
				// application referenced by its identifier
				FileReference applRef = new FileReference(
						SELECT_P1_VIA_FILENAME,
						HexUtil.hexify(cifAppl
								.getApplicationIdentifier()));
				for (DataSetInfoType dsi : cifAppl.getDataSetInfo()) {
					FileReference fileRef = null;
					byte[] efIDOrPath = dsi.getDataSetPath().getEfIdOrPath();
					if (efIDOrPath != null) {
						// A null path skips the data set entirely. Other lengths, meaning fewer
						// than 2 bytes or an odd count above 2, leave fileRef null, and the
						// FileEntry is still built with it.
						if (efIDOrPath.length == 2) {
							// plain file identifier
							fileRef = new FileReference(
									SELECT_P1_CHILD_FILE,
									HexUtil.hexify(efIDOrPath));
						} else if ((efIDOrPath.length > 2)
								&& ((efIDOrPath.length % 2) == 0)) {
							if ((efIDOrPath[0] == (byte) 0x3f)
									&& (efIDOrPath[1] == (byte) 0x00)) {
								// path starting at the MF (3F00)
								fileRef = new FileReference(
										SELECT_P1_VIA_PATH_ABSOLUTE,
										HexUtil.hexify(efIDOrPath));
							} else {
								// any other path
								fileRef = new FileReference(
										SELECT_P1_VIA_PATH_RELATIVE,
										HexUtil.hexify(efIDOrPath));
							}
						}

						FileEntry fe = new FileEntry(applRef, fileRef);
						// usedFiles already holds the certificate data sets referenced by keys in
						// every application, so only data sets no key references are built as
						// standalone certificate entries.
						if (usedFiles.contains(dsi.getDataSetName())) {
							CardFile file = new CardFileImpl(
									dsi.getDataSetName(),
									fileMap.get(dsi.getDataSetName()),
									CardFile.CardFileTypeEnum.UNKNOWN
											.getType(),
									fe,
									idOfCard,
									idOfAppl,
									terminal.getID(),
									slotID,
									this,
									CardObjectRegistryImpl.getInstance());
							
							file.setCifNode(dsi);
							cardFileList.add(file);
						} else {
							// Data sets not used as key certificates become standalone certificate
							// files, with -1 in place of the PIN and key IDs and usage UNK.
							OCFCertificateInfo info = new OCFCertificateInfo(
									idOfCard,
									-1,
									fileMap.get(dsi.getDataSetName()),
									-1,
									OCFCertificateInfo.ChainEntry.UNKNOWN,
									OCFCertificateInfo.Usage.UNK,
									null);
							CardFile file = new CardFileImpl(
									Disposeable.NO_LOCK, dsi.getDataSetName(),
									fileMap.get(dsi.getDataSetName()),
									CardFile.CardFileTypeEnum.UNKNOWN
											.getType(),
									fe,
									idOfCard,
									idOfAppl,
									terminal.getID(),
									slotID,
									this,
									CardObjectRegistryImpl.getInstance(), -1,
									info);
							file.setCifNode(dsi);
							cardFileList.add(file);
						}
					}
				}
				CardObjectManager managerApp = new CardObjectManagerImpl(
						idOfAppl);
				CardApplication application = new CardApplicationImpl(
						cifAppl.getApplicationName(),
						idOfAppl,
						createApplicationType(supportedOperationsAppl),
						new FileEntry(applRef, applRef), 
						managerApp,
						idOfCard, 
						(firstAppl == null) ? 0 : 1000000L, 
								terminal.getID(), 
								slotID, 
								this, 
								CardObjectRegistryImpl.getInstance());
				application.setCifNode(cifAppl);
				for (CardKey k : cardKeyList) {
					application.putKey(k);
				}
				for (CardPin p : cardPinList) {
					application.putPin(p);
				}
				for (CardFile f : cardFileList) {
					application.putFile(f);
				}
				if (firstAppl == null) {
					firstAppl = application;
				} else {
					firstAppl.putApplication(application);
				}
				idOfAppl++;
			}
			// The card wraps the root application, and the CIF is attached unchanged.
			Card c = new CardImpl(getDisplayName(), idOfCard, super.getCard(), firstAppl, 
			        terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
			c.setCif(cif);
			return c;
		}
	}


	private static OCFCertificateInfo.Usage createUsage(final String supportedOperations) {
		// The checks run in order, so a key that both signs and deciphers is reported as SIG.
		if (supportedOperations.contains("Compute-signature")) {
			return OCFCertificateInfo.Usage.SIG;
		} else if (supportedOperations.contains("Encipher") || 
				supportedOperations.contains("Decipher")) {
			return OCFCertificateInfo.Usage.ENC;
		} else {
			return OCFCertificateInfo.Usage.UNK;
		}
	}


	private static Type createKeyType(final String supportedOperations) {
		List<Type> typeList = new ArrayList<Type>();
		if (supportedOperations.contains("Compute-signature")) {
			typeList.add(CardKey.CardKeyTypeEnum.SIGNATURE.getType());
		}
		if (supportedOperations.contains("Encipher")) {
			typeList.add(CardKey.CardKeyTypeEnum.ENCRYPTION.getType());
		}
		if (supportedOperations.contains("Decipher")) {
			typeList.add(CardKey.CardKeyTypeEnum.DECRYPTION.getType());
		}
		
		// The types are combined as bits. No recognized operation gives an empty combination.
		return TypedType.TypedTypeEnum.BIT.combineTypes(
				typeList.toArray(new Type[typeList.size()]));
	}


	private static Type createApplicationType(final String supportedOperations) {
		List<Type> typeList = new ArrayList<Type>();
		if (supportedOperations.contains("Compute-signature")) {
			typeList.add(CardApplication.CardApplicationTypeEnum.SIGNATURE.getType());
		}
		if (supportedOperations.contains("Encipher")) {
			typeList.add(CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType());
		}
		if (supportedOperations.contains("Decipher")) {
			typeList.add(CardApplication.CardApplicationTypeEnum.DECRYPTION.getType());
		}
		return TypedType.TypedTypeEnum.BIT.combineTypes(
				typeList.toArray(new Type[typeList.size()]));
	}


	@Override
	protected OCFCertificateInfo[] createCertificateInfos() {
		// Returns null. createCardInt builds the certificate infos per key and per file instead.
		return null;
	}


	@Override
	protected final CommandAPDU createMSECommand(CardChannel _channel,
			OCFCertificateInfo _info, int _type, String _hashAlgorithm,
			AlgorithmParameters algorithmParameters)
			throws InvalidCardChannelException, CardTerminalException,
			ResponseCodeException {
		return null;
	}


	@Override
	protected byte[] getHistoricals() {
		return null;
	}


	@Override
	protected String getIssuerConstant() {
		return null;
	}


	@Override
	public synchronized int getRetryCount(OCFCertificateInfo _info)
			throws NotYetInitializedException, RetryCounterExpiredException,
			PinDeactivatedException {
		return getRetryCount(_info.getPin());
	}


	@Override
	public synchronized int getRetryCount(CardPin _pin)
	        throws NotYetInitializedException, RetryCounterExpiredException,
	        PinDeactivatedException {
	    
	    // Channel, terminal, response and argument errors are printed and turn into -1.
	    // NotYetInitialized, retry-expired and deactivated exceptions still reach the caller. The
	    // channel is always released.
	    CardChannelManager cardChannelManager = new CardChannelManager();
	    try {
	        CardChannel channel = cardChannelManager.init(this);
	        return getRetryCount(channel, _pin);
	    } catch (InvalidCardChannelException e) {
	        e.printStackTrace();
	    } catch (CardTerminalException e) {
	        e.printStackTrace();
	    } catch (ResponseCodeException e) {
	        e.printStackTrace();
	    } catch (IllegalArgumentException e) {
	        e.printStackTrace();
	    } finally {
	        cardChannelManager.destroy();
	    }
	    return -1;
	}


	@Override
	protected int getRetryCount(CardChannel _channel, CardPin pin)
	        throws RetryCounterExpiredException, NotYetInitializedException, 
	        InvalidCardChannelException, CardTerminalException, 
	        ResponseCodeException, PinDeactivatedException, 
	        IllegalArgumentException {
	    
	    AssertUtil.notNull(_channel, "channel");
	    AssertUtil.notNull(pin, "pin");

	    StateInfoType sit = findInElements(
	            pin.getCifNode().getDifferentialIdentity().getDIDMarker()
	                    .getPinCompareMarker().getAny(), 
	            StateInfoType.class);
	    
	    if (sit == null) {
	        throw new IllegalArgumentException("required data not available");
	    }

	    // Retry counters come from the CIF, not from the card, and are loaded only once per PIN
	    // and state name. The map is keyed by the PIN's DID name and the state name, so only
	    // the first state's name decides whether the PIN's states are loaded again.
	    String pinKey = pin.getCifNode().getDifferentialIdentity().getDIDName() + "/";
	    if (!pinStateMap.containsKey(pinKey + sit.getState().get(0).getStateName())) {
	        for (StateType state : sit.getState()) {
	            BigInteger rc = state.getRetryCounter();
	            if (rc != null) {
	                pinStateMap.put(pinKey + state.getStateName(), rc.intValue());
	            } else {
	                // This is necessary to see that the state was 
	                // already looked up. Another kind of flag would be 
	                // better, though.
	                pinStateMap.put(pinKey + state.getStateName(), -1);
	            }
	        }
	    }
	    if (sit.getStateRecognition() != null) {
	        // The card is used only to recognize which named state the PIN is in. The retry count
	        // returned is the value stored for that name.
	        String stateName = detectPinState(_channel,
	                sit.getStateRecognition().getCardCall());
	        if ((stateName != null) && pinStateMap.containsKey(pinKey + stateName)) {
	            return pinStateMap.get(pinKey + stateName);
	        }
	    }
	    return -1;
	}

	
	@Override
	protected int getRetryCount(CardChannel _channel, OCFCertificateInfo _info)
	        throws RetryCounterExpiredException, NotYetInitializedException,
	        InvalidCardChannelException, CardTerminalException,
	        ResponseCodeException, PinDeactivatedException {
	    return getRetryCount(_channel, _info.getPin());
	}


	private static String detectPinState(final CardChannel channel,
			final List<CardCallType> callList)
			throws CardTerminalException,
			IllegalArgumentException {
		AssertUtil.notNull(channel, 
				"card channel");
		AssertUtil.notNullOrEmpty(callList, 
				"list of card calls");
		// Calls run in order. For each call, the first expected response that matches decides. A
		// match with a conclusion ends the search with that conclusion's state. A match without
		// one moves on to the next call. A call with no matching response ends the search with
		// null, and so does running out of calls.
		for (CardCallType call : callList) {
			byte[] cmdBytes = call.getCommandAPDU();
			CommandAPDU cmd = new CommandAPDU(cmdBytes);
			ResponseAPDU res = channel.sendCommandAPDU(cmd);

			boolean match = false;
			for (ResponseAPDUType expectedRes : call.getResponseAPDU()) {
				if (matchResponse(res, expectedRes)) {
					if (expectedRes.getConclusion() != null) {
						return followConclusion(channel,
								expectedRes.getConclusion());
					} else {
						match = true;
						break;
					}
				} else {
					continue;
				}
			}
			if (!match) {
				return null;
			}
		}
		return null;
	}


	private static String followConclusion(final CardChannel channel,
			final ConclusionType conclusion)
			throws CardTerminalException,
			IllegalArgumentException {
		AssertUtil.notNull(channel, "card channel");
		AssertUtil.notNull(conclusion, "conclusion");

		if (conclusion.getRecognizedState() != null) {
			return ((StateType) conclusion.getRecognizedState()).getStateName();
		}
		if (conclusion.getCardCall() != null) {
			return detectPinState(channel, conclusion.getCardCall());
		}

		// A conclusion with neither a recognized state nor a further card call yields the empty
		// string rather than null.
		return "";
	}


	@Override
	public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
		List<String> list = new ArrayList<String>();
		if (_info == null) return list;
		
		X509Certificate x509certificate = _info.getX509Certificate();
		if (x509certificate == null) return list;
		
		boolean[] keyUsage = x509certificate.getKeyUsage();
		if (keyUsage == null) return list;
		// Indices 0 and 1 of X509Certificate.getKeyUsage are digitalSignature and nonRepudiation.
		// Without either of them, no hash algorithm is offered.
		if (!keyUsage[KEY_USAGE_FLAG_INDEX_DIGITAL_SIGNATURE] &&
				!keyUsage[KEY_USAGE_FLAG_INDEX_NON_REPUDIATION]) return list;
		
		CardKey ck = _info.getKey();
		if (ck != null) {
			if (ck.getCifNode() != null &&
					ck.getCifNode().getDifferentialIdentity() != null &&
					ck.getCifNode().getDifferentialIdentity().getDIDMarker() != null &&
					ck.getCifNode().getDifferentialIdentity().getDIDMarker().getCryptoMarker() != null) {
				CryptoMarkerType cm = ck.getCifNode().getDifferentialIdentity()
						.getDIDMarker().getCryptoMarker();
				
				AlgorithmInfoType ait = findInElements(
							cm.getAny(), 
							AlgorithmInfoType.class);
				String cardAlgRef = HexUtil.hexify(ait.getCardAlgRef());
				String hashAlgRef = HexUtil.hexify(ait.getHashAlgRef());

				// the first digit of the hash algorithm reference selects the hash
				if (cardAlgRef.length() == 2 && hashAlgRef.length() == 2) {
					if (hashAlgRef.startsWith("1"))
						list.add("SHA1");
					else if (hashAlgRef.startsWith("2"))
						list.add("RIPEMD160");
					else if (hashAlgRef.startsWith("3"))
						list.add("SHA224");
					else if (hashAlgRef.startsWith("4"))
						list.add("SHA256");
					else if (hashAlgRef.startsWith("5"))
						list.add("SHA384");
					else if (hashAlgRef.startsWith("6"))
						list.add("SHA512");
				}
			}
		}
		return list;
	}
	
	
	/**
	 * Initializes this service.
	 * @param scheduler a scheduler
	 * @param smartcard card representation
	 * @param blocking passed on to the base initialization
	 * @param signed is the CIF trustworthy or not?
	 * @param cif CIF to use for the card initialization; will *not*
	 * be defensively cloned but used as provided, so if any changes
	 * are made to the CIF after calling this, they may or likely will
	 * influence the operation of this object!
	 */
	public void initialize(CardServiceScheduler scheduler, SmartCard smartcard, boolean blocking,
			final boolean signed, final CardInfoType cif) 
			throws CardServiceException {
		
		super.initialize(scheduler, smartcard, blocking);
		isTrustworthySigned = signed;
		this.cif = cif;
	}



	@Override
	public String getDisplayName() {
		if (cif != null) {
			try {
				// A null anywhere along the name chain yields the fixed no-name text.
				return "CIFCard: " + 
					cif.getCardType().
						getCardTypeName().get(0).
							getValue();
			} catch (NullPointerException npe) {
				return "CIFCard: no name in CIF";
			}
		}
		return "CIFCard: not yet initialized";
		
	}


	@Override
	protected String getOSName() {
		return "(unknown OS)";
	}


	@Override
	public <T> List<T> executeTemplate(List<CommandAPDU> template,
			Class<T> resultClass)
			throws IllegalArgumentException, CardTerminalException,
			CardServiceException, Exception {
		// currently only support result class ResponseAPDU
		if (!ResponseAPDU.class.equals(resultClass)) {
			throw new IllegalArgumentException("not supported result class");
		}
		CardChannelManager cm = new CardChannelManager();
		List<T> resultList = new ArrayList<T>();
		ResponseAPDU result = null;
		
		try {
			CardChannel channel = cm.init(this);
			for (CommandAPDU cmd : template) {
				log.debug("CMD: " + cmd);
				result = channel.sendCommandAPDU(cmd);
				log.debug("RESP: " + result);
				resultList.add(resultClass.cast(result));
				// The list keeps the response that stopped the loop, so callers read its last
				// element to get the final status. Commands after the first status word other than
				// 0x9000 are never sent.
				if (result.sw() != NO_ERROR)
					break;
			}
		} finally {
			// The channel is released even when sending throws.
			cm.destroy();
		}

		return resultList;
	}

	
	@Override
	protected void selectFile(CardChannel _channel,
			OCFCertificateInfo _info, boolean _selectFile)
			throws ResponseCodeException, InvalidCardChannelException,
			CardTerminalException {
		if (_info != null) {
			CardFile cf = _info.getCerFile();
			// Select application
			List<CommandAPDU> selectApplicationTemplate = 
					createApplicationTemplate(ApplicationPurpose.SELECT, 
							Phase.EXECUTE_OPERATION, 
							cf.getParentApplication().getCifNode(), 
							null);
			try {
				// Execution errors are passed to the caller before the file select below runs.
				executeTemplate(selectApplicationTemplate, ResponseAPDU.class);
			} catch (Exception e) {
				rethrow(e);
			}
			
			// The file is selected only after its parent application, and only when requested.
			if (_selectFile) {
				// Select the certificate file
				List<CommandAPDU> selectFileTemplate = createFileTemplate(
						FilePurpose.SELECT, 
						Phase.EXECUTE_OPERATION, 
						cf.getCifNode(), 
						null);
				
				try {
					executeTemplate(selectFileTemplate, ResponseAPDU.class);
				} catch (Exception e) {
					rethrow(e);
				}
			}
		}
		// Runs even when _info is null.
		setChannelState(_channel, _info);
	}
	

	/** Attempts to get a Node object according to the specified parameters.<br/>
     * 
     * @param anyType The AnyType object from which to retrieve the data.<br/>
     * @param name The name of the Node to look for.<br/>
     * @param minIndex The minimum index to use (Optional).<br/>
     * @param maxIndex The maximum index to use (Optional).<br/>
     * @return The Node object if found, null if not.
     */
    public static Node getNode(AnyType anyType, String name, Integer minIndex, Integer maxIndex) {
        if (anyType == null)
            return null;
        else
            return getNode(anyType.getAny(), name, minIndex, maxIndex);
    }

    /** Attempts to get a Node object according to the specified parameters.<br/>
     * 
     * @param anyType The AnyType object from which to retrieve the data.<br/>
     * @param index The index of the Node to retrieve.<br/>
     * @return The Node object if found, null if not.
     * @throws IllegalArgumentException In case index &lt; 0
     */
    public static Node getNode(AnyType anyType, int index) throws IllegalArgumentException {
        if (anyType == null)
            return null;
        else return getNode(anyType.getAny(), index);
    }

    /** Attempts to get a Node object according to the specified parameters.<br/>
     * 
     * @param objectList The List of objects from which to retrieve the data.<br/>
     * @param name The name of the Node to look for.<br/>
     * @param minIndex The minimum index to use (Optional).<br/>
     * @param maxIndex The maximum index to use (Optional).<br/>
     * @return The Node object if found, null if not.
     */
    public static Node getNode(List<Object> objectList, String name, Integer minIndex, Integer maxIndex) {
        if (name == null || name.length() == 0)
            return null;
        if (objectList == null || objectList.size() == 0)
            return null;

        if (minIndex == null)
            minIndex = 0;

        if (maxIndex == null)
            maxIndex = objectList.size();

        if (minIndex > maxIndex)
            return null;

        Object obj = null;
        Node node = null;
        // The range is half-open, [minIndex, maxIndex), for example 1 and 3 check indices 1 and 2.
        // Null bounds mean the whole list, and equal bounds find nothing. Entries that are not
        // Nodes are skipped, and the first name match wins.
        for (int i = minIndex; i < maxIndex; i++) {
            obj = objectList.get(i);

            if (obj == null || Node.class.isInstance(obj) == false)
                continue;

            node = Node.class.cast(obj);

            if (node.getNodeName().equals(name))
                return node;
        }

        return null;
    }

    /** Attempts to get a Node object according to the specified parameters.<br/>
     * 
     * @param objectList The List of objects from which to retrieve the data.<br/>
     * @param index The index of the Node to retrieve.<br/>
     * @return The Node object if found, null if not.
     * @throws IllegalArgumentException In case index &lt; 0
     */
    public static Node getNode(List<Object> objectList, int index) throws IllegalArgumentException {
        if (index < 0)
            throw new IllegalArgumentException("invalid index: " + index);
        if (objectList == null || objectList.size() == 0)
            return null;

        if (index >= objectList.size())
            return null;

        Object obj = objectList.get(index);

        if (obj == null || Node.class.isInstance(obj) == false)
            return null;

        return Node.class.cast(obj);
    }

    /** Attempts to get a Node object according to the specified parameters.<br/>
     * 
     * @param nl The NodeList from which to retrieve the data.<br/>
     * @param name The name of the Node to look for.<br/>
     * @param minIndex The minimum index to use (Optional).<br/>
     * @param maxIndex The maximum index to use (Optional).<br/>
     * @return The Node object if found, null if not.
     */
    public static Node getNode(NodeList nl, String name, Integer minIndex, Integer maxIndex) {
        if (name == null || name.length() == 0)
            return null;
        if (nl == null || nl.getLength() == 0)
            return null;

        if (minIndex == null)
            minIndex = 0;

        if (maxIndex == null)
            maxIndex = nl.getLength();

        if (minIndex > maxIndex)
            return null;

        Node node = null;
        // Same half-open range over the NodeList, and the first name match wins.
        for (int i = minIndex; i < maxIndex; i++) {
            node = nl.item(i);

            if (nl.item(i).getNodeName().equals(name))
                return node;
        }

        return null;
    }

    /** Attempts to get a Node object according to the specified parameters.<br/>
     * 
     * @param nl The NodeList from which to retrieve the data.<br/>
     * @param index The index of the Node to retrieve.<br/>
     * @return The Node object if found, null if not.
     * @throws IllegalArgumentException In case index &lt; 0
     */
    public static Node getNode(NodeList nl, int index) throws IllegalArgumentException {
        if (index < 0)
            throw new IllegalArgumentException("invalid index: " + index);
        if (nl == null || nl.getLength() == 0)
            return null;

        if (index >= nl.getLength())
            return null;

        return nl.item(index);
    }

    /** Attempts to get an Element object according to the specified parameters.<br/>
     * 
     * @param elementList The List from which to retrieve the data.<br/>
     * @param name The name of the Element to look for.<br/>
     * @param minIndex The minimum index to use (Optional).<br/>
     * @param maxIndex The maximum index to use (Optional).<br/>
     * @return The Element object if found, null if not.
     */
    public static Element getElement(List<Element> elementList, String name, Integer minIndex, Integer maxIndex) {
        if (elementList == null || elementList.size() == 0)
            return null;

        if (name == null || name.length() == 0)
            return null;

        if (minIndex == null)
            minIndex = 0;

        if (maxIndex == null)
            maxIndex = elementList.size();

        if (minIndex > maxIndex)
            return null;

        Element element = null;
        // Same half-open [minIndex, maxIndex) range as the Node lookups, and the first name match
        // wins.
        for (int i = minIndex; i < maxIndex; i++) {
            element = elementList.get(i);

            if (element.getNodeName().equals(name))
                return element;
        }

        return null;
    }

    /** Attempts to get an Element object according to the specified parameters.<br/>
     * 
     * @param elementList The List from which to retrieve the data.<br/>
     * @param index The index of the Element to retrieve.<br/>
     * @return The Element object if found, null if not.
     * @throws IllegalArgumentException In case index &lt; 0
     */
    public static Element getElement(List<Element> elementList, int index) throws IllegalArgumentException {
        if (index < 0)
            throw new IllegalArgumentException("invalid index: " + index);
        if (elementList == null || elementList.size() == 0)
            return null;

        if (index >= elementList.size())
            return null;

        return elementList.get(index);
    }

    /** Attempts to get a Node object following the specified path.
     * 
     * @param elementList The List from which to retrieve the data.
     * @param path The path to retrieve.
     * 
     * @return The Node object if found, otherwise null.
     * 
     */
    public static Node getNode(List<Element> elementList, String[] path) {
        if (elementList == null || elementList.size() == 0)
            return null;

        if (path == null || path.length == 0)
            return null;

        // The first path segment is matched among the elements. Each later segment is matched
        // among the child nodes of the previous match, for example {"a","b"} finds child b of
        // element a. The result is null as soon as a segment is missing.
        Node node = getElement(elementList, path[0], null, null);
        for (int i = 1; node != null && i < path.length; i++) {
            node = getNode(node.getChildNodes(), path[i], null, null);
        }
        return node;
    }

	@Override
	protected ResultObject readSelectedFile(CardChannel _channel, int _offset,
			int _length) throws ResponseCodeException,
			InvalidCardChannelException, CardTerminalException {
		
		// For first: get length of the file
		List<CommandAPDU> readLength = createFileTemplate(FilePurpose.READ, 
				Phase.PREPARE_OPERATION, null, null);
		
		List<ResponseAPDU> readLengthResponse = null;
		try {
			readLengthResponse = executeTemplate(readLength, ResponseAPDU.class);
		} catch (Exception e1) {
			rethrow(e1);
		}

		byte[] responseData = readLengthResponse.get(0).data();
		// The preparing read must return at least 5 bytes, or an IllegalArgumentException is
		// thrown with the hex of the data.
		if ((responseData == null) || (responseData.length < 5)) {
			throw new IllegalArgumentException(
					resources.getString("insufficient_data") +
					HexUtil.hexify(responseData));
		}
		int fileSize = 0;
		
		// Length in ASN.1 long form (0x8n followed by n length bytes, at most
		// two of them are evaluated); tag and length bytes are added to the size.
		if ((responseData[0] != (byte) 0xff) && ((responseData[1] & 0x80) != 0)) {
			int length = responseData[1] & 0x7f;
			length = Math.min(length, 2);
			log.debug("fst 10 bytes: " + HexUtil.hexify(responseData));
			for (int j = 0; j < length; j++) {
				fileSize <<= 8;
				fileSize += responseData[2 + j] & 0xff;
			}
			fileSize += (2 + length);
		}

		if (fileSize == 0) {
			return null;
		}
		log.debug("cert size: " + fileSize);
		// a length of GENERAL_READ_FULLY requests the whole file
		boolean readFully = _length == GENERAL_READ_FULLY;
		
		int bytesToRead = (readFully) ? fileSize :_length;
		
		Integer[] parameters = new Integer[] {_offset, bytesToRead};
		
		List<CommandAPDU> read = createFileTemplate(FilePurpose.READ, 
				Phase.EXECUTE_OPERATION, null, parameters);
		
		List<ResponseAPDU> readResponseList = null;
		try {
			readResponseList = executeTemplate(read, ResponseAPDU.class);
		} catch (Exception e) {
			rethrow(e);
		}
		
		byte[] fileBytes = new byte[] {};

		for (ResponseAPDU r : readResponseList) {
		    // Data from all responses is concatenated in order. The result code comes from the
		    // last response only.
		    fileBytes = ByteUtil.combine(fileBytes, r.data());
		}
		
		GovCS.ResultObject ro = new GovCS.ResultObject();
		ro.setResultCode(readResponseList.get(readResponseList.size() - 1).sw());
		ro.setResultData(fileBytes);

		String hashString = "- no hash generated -";
		try {
			MessageDigest md = MessageDigest.getInstance("SHA1", "BC");
			hashString = HexUtil.hexify(md.digest(fileBytes));
		} catch (Throwable t) {
			// the hash is only used for logging
		}
		
		log.debug("cert size: " + fileSize);
		log.debug("read bytes length: " + fileBytes.length);
		log.debug("sha1 of read bytes: " + hashString);
		
		return ro;
	}
	

	/**
	 * Computes the digital signature on a given hash value with the certificate
	 * identified by the given certificate information.
	 * 
	 * @param _channel
	 *            A channel to access the card.
	 * @param _info
	 *            A certificate information identifying the certificate to use
	 *            for signing.
	 * @param _hashValue
	 *            The hash value.
	 * @param _hashAlgorithm
	 *            The name of the hash algorithm used to create the hash value.
	 * @return A <code>ResultObject</code> holding the status word and data of
	 * the last response.
	 * @throws InvalidCardChannelException
	 *             Thrown when an invalid <code>CardChannel</code> was passed.
	 * @throws CardTerminalException
	 *             Thrown when a card terminal independent exception occurred.
	 * @throws ResponseCodeException
	 *             Thrown when a card response code is not successful.
	 * @throws OperationCancelledException
	 *             Thrown when the operation was cancelled.
	 */
	@Override
	protected final ResultObject signHash(CardChannel _channel, OCFCertificateInfo _info,
			byte[] _hashValue, String _hashAlgorithm, AlgorithmParameters _algorithmParameters)
			throws InvalidCardChannelException, 
				CardTerminalException, 
				ResponseCodeException,
				OperationCancelledException {
		
	    log.debug("usesASN1HeaderWithSignHash=" + 
	            usesASN1HeaderWithSignHash());
	    if (_hashValue != null) {
	        // This class returns false here, so the raw hash goes to the template. A subclass
	        // returning true sends a DigestInfo encoding for the named algorithm instead. If that
	        // encoding fails, the error is logged and the unwrapped hash is sent.
	        if (usesASN1HeaderWithSignHash()) {
        	    try {
    	    		_hashValue = new DigestInfo(
    	    			    HashAlgorithm.Algorithm.getAlgorithmByName(
                                _hashAlgorithm), 
    	    	     		_hashValue).getEncoded();
    	    		log.debug("pkcs#1=" + 
                            HexString.hexify(_hashValue));
        	    } catch (Exception ex) {
        	        log.error("", ex);
        	    }
	        }
	    }
	    List<CommandAPDU> signCommands = createKeyTemplate(KeyPurpose.SIGNATURE, 
				Phase.EXECUTE_OPERATION, 
				_info.getKey().getCifNode(), 
				_hashValue);
		
		List<ResponseAPDU> responseList = null;
		try {
			responseList = executeTemplate(signCommands, ResponseAPDU.class);
		} catch (Exception e) {
			rethrow(e);
		}
		// The result holds the status word and data of the last response, which is the first one
		// that failed if executeTemplate stopped early.
		ResponseAPDU finalResponse = responseList.get(responseList.size() - 1);
		ResultObject ro = new ResultObject();
		ro.setResultCode(finalResponse.sw());
		ro.setResultData(finalResponse.data());
		return ro;
	}


	@Override
	public int getPasswordBlockLength(OCFCertificateInfo _info) {
	    PasswordAttributesType pa = findInElements(_info.getPin().getCifNode()
                .getDifferentialIdentity()
                .getDIDMarker()
                .getPinCompareMarker()
                .getAny(), PasswordAttributesType.class);
	    // Unlike the maximum length and the pad character, the presence of the attributes alone
	    // selects the CIF value here, so the stored length must be set.
	    if (pa != null) {
	        return pa.getStoredLength().intValue();
	    }
		return super.getPasswordBlockLength(_info);
	}
	
	@Override
	public int getMaxPINLength(OCFCertificateInfo _info) {
	    PasswordAttributesType pa = findInElements(_info.getPin().getCifNode()
	            .getDifferentialIdentity()
	            .getDIDMarker()
	            .getPinCompareMarker()
	            .getAny(), PasswordAttributesType.class);
	    if ((pa != null) && (pa.getMaxLength() != null)) {
	        return pa.getMaxLength().intValue();
	    }
		return super.getMaxPINLength(_info);
	}
	

	@Override
	public int getMinPINLength(OCFCertificateInfo _info) {
	    PasswordAttributesType pa = findInElements(_info.getPin().getCifNode()
	            .getDifferentialIdentity()
	            .getDIDMarker()
	            .getPinCompareMarker()
	            .getAny(), PasswordAttributesType.class);
	    // Here too the attributes alone select the CIF value, so the minimum length must be set.
	    if (pa != null) {
	        return pa.getMinLength().intValue();
	    }
		return super.getMinPINLength(_info);
	}


	@Override
	public byte getPasswordBlockFiller(OCFCertificateInfo _info) {
	    PasswordAttributesType pa = findInElements(_info.getPin().getCifNode()
	            .getDifferentialIdentity()
	            .getDIDMarker()
	            .getPinCompareMarker()
	            .getAny(), PasswordAttributesType.class);
	    if ((pa != null) && (pa.getPadChar() != null)) {
	        // Only the first byte of the CIF pad character is used.
	        return pa.getPadChar()[0];
	    }
		return super.getPasswordBlockFiller(_info);
	}


    @Override
    public PinEncoder getPinEncoder(OCFCertificateInfo _info) {
        PasswordAttributesType pa = findInElements(_info.getPin().getCifNode()
                .getDifferentialIdentity()
                .getDIDMarker()
                .getPinCompareMarker()
                .getAny(), PasswordAttributesType.class);
        if (pa != null) {
            PasswordTypeType pwdType = pa.getPwdType();
            // Password types without an encoder fall back to the GovCS encoder.
            PinEncoder encoder = getEncoderFromPasswordType(pwdType);
            if (encoder != null) {
                return encoder;
            }
        }
        return super.getPinEncoder(_info);
    }
	
	@Override
	protected boolean usesASN1HeaderWithSignHash() {
	    return false;
	}
	
	/**
	 * Creates the {@link CommandAPDU} for verifying the given 
	 * <code>_pin</code> from the CIF PIN template of the given 
	 * <code>_info</code>, falling back to the GovCS default.
	 * 
	 * @param _info
	 * @param _pin
	 * @return the verify command
	 */
	@Override
	protected CommandAPDU createVerifyPasswordCommand(OCFCertificateInfo _info, char[] _pin) {
		List<CommandAPDU> verifyCommand = createPinTemplate(PinPurpose.VERIFY, 
				Phase.EXECUTE_OPERATION, 
				_info.getPin().getCifNode(), 
				_pin);

		// Only a template of exactly one command is used. A null, empty or multi-command template
		// falls back to the GovCS default.
		if ((verifyCommand != null) && 
				(verifyCommand.size() == 1)) {
			return verifyCommand.get(0);
		}
		return super.createVerifyPasswordCommand(_info, _pin);
	}

	
	
	/*
	 * Some helper methods
	 */
	
	private static void rethrow(final Exception e)
			throws ResponseCodeException, InvalidCardChannelException,
			CardTerminalException {
		if (e instanceof ResponseCodeException) {
			throw (ResponseCodeException) e;
		}
		if (e instanceof InvalidCardChannelException) {
			throw (InvalidCardChannelException) e;
		}
		if (e instanceof CardTerminalException) {
			throw (CardTerminalException) e;
		}
		if (e instanceof RuntimeException) {
			throw (RuntimeException) e;
		}
		throw new IllegalStateException(e);
	}
	
	public static boolean unsafeCommand(final byte[] commandBytes) 
		throws IllegalArgumentException {
		AssertUtil.notNull(commandBytes, "command bytes");
		if (commandBytes.length < 4) {
			throw new IllegalArgumentException("command bytes too short");
		}
		int insByte =  commandBytes[1];
		// Returns true only when the INS byte is one of these five values and the top three bits
		// of the CLA byte are zero.
		if (!((insByte == CMD_INS_VERIFY_PASSWORD) ||
				(insByte == 0x21) ||
				(insByte == CMD_INS_MANAGE_SECURITY_ENVIRONMENT) ||
				(insByte == CMD_INS_CHANGE_PASSWORD) ||
				(insByte == 0x2c))) {
			return false;
		}
		if ((commandBytes[0] & 0xe0) != 0) {
			return false;
		}
		return true;
	}
	
	public static boolean matchResponse(final ResponseAPDU actual, 
			final ResponseAPDUType target) 
		throws IllegalArgumentException {
		
		AssertUtil.notNull(actual, "response APDU");
		AssertUtil.notNull(target, "expected response");
		
		byte[] cifResponseCode = target.getTrailer();
		// The CIF trailer must be exactly two bytes, or an IllegalArgumentException is thrown.
		// Both status bytes must equal the actual SW1 and SW2.
		if (cifResponseCode.length != 2) {
			throw new IllegalArgumentException("required data not present");
		}
		if ((cifResponseCode[0] != actual.sw1()) ||
				(cifResponseCode[1] != actual.sw2())) {
			return false;
		}
		DataMaskType cifBody = target.getBody();
		// Without a body, the status word alone decides. With a body, the response needs data, and
		// a parse failure counts as no match.
		if (cifBody == null) {
			return true;
		}
		if (actual.data() == null) {
			return false;
		}
		try {
			return checkDataMaskType(actual.data(), cifBody);
		} catch (IOException ioe) {
			return false;
		}
	}
	
	private static boolean checkDataMaskType(byte[] cardBytes,
			final DataMaskType cifDataMask) 
		throws IOException {
		
		byte[] tag = cifDataMask.getTag();
		// With a tag, the card bytes are wrapped as an ASN1 object with tag 48 so their children
		// can be searched. The value of the first child with that tag replaces the bytes, and no
		// such child means no match.
		if (tag != null) {
			ASN1 data = new ASN1(
					(byte) 48, 
					cardBytes);
			
			ASN1[] children = data.getChildElementsByDTagBytes(
					tag);
			if ((children == null) || (children.length == 0)) {
				return false;
			}
			cardBytes = children[0].getValue();
		}
		// The recursion descends through nested data objects until a mask with matching data is
		// reached.
		if (cifDataMask.getMatchingData() != null) {
			return checkMatchingDataType(cardBytes, 
					cifDataMask.getMatchingData());
		} 
		return checkDataMaskType(cardBytes, 
				cifDataMask.getDataObject());
	}
	
	
	private static boolean checkMatchingDataType(byte[] cardBytes,
			final MatchingDataType cifMatchingData) {
		
		// Steps apply in this order: offset, then length on the shifted bytes, then mask, then
		// rule. For example, offset 2 and length 3 on 8 bytes compare bytes 2 to 4. Offset and
		// length arrays are read as big-endian BigIntegers.
		if (cifMatchingData.getOffset() != null) {
			cardBytes = ByteUtil.subbytes(cardBytes, (new BigInteger(
					cifMatchingData.getOffset()).intValue()));
		}
		if (cifMatchingData.getLength() != null) {
			cardBytes = ByteUtil.subbytes(cardBytes, 
					0, 
					(new BigInteger(
							cifMatchingData.getLength()).intValue()));
		}
		if (cifMatchingData.getMask() != null) {
			ByteUtil.and(cardBytes, cifMatchingData.getMask());
		}
		MatchingRuleType mrt = cifMatchingData.getMatchingRule();
		// A missing matching rule means EQUALS.
		if (mrt == null) {
			mrt = MatchingRuleType.EQUALS;
		}
		
		byte[] targetValue = cifMatchingData.getMatchingValue();
		if ((mrt == MatchingRuleType.EQUALS) &&
				ByteUtil.equals(cardBytes, targetValue)) {
			return true;
		}
		if ((mrt == MatchingRuleType.CONTAINS) &&
				ArrayUtil.contains(cardBytes, targetValue)) {
			return true;
		}
		return false;
	}
	
	public static <T> T findInElements(final List<Element> elements,
			final Class<T> clazz)
			throws IllegalArgumentException {
		// The list must not be null or empty. Every element must be a JAXBWrapperElement. The
		// class match is exact, so subclasses are not found. The first match wins, and null is
		// returned when nothing matches.
		AssertUtil.notNullOrEmpty(elements, 
				"element list");
		AssertUtil.notNull(clazz, 
				"class");

		T ret = null;

		for (int i = 0; i < elements.size(); i++) {
			Object found = ((JAXBWrapperElement) 
					elements.get(i)).getInnerParsedType();
			if (found.getClass() == clazz) {
				ret = clazz.cast(found);
				break;
			}
		}

		return ret;
	}

	
	public static PinEncoder getEncoderFromPasswordType(final PasswordTypeType pwdType) {
	    if (pwdType == PasswordTypeType.ISO_9564_1) {
            return PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK;
        } else if (pwdType == PasswordTypeType.ASCII_NUMERIC) {
            return PinEncoder.ENCODER_T50;
        } else if (pwdType == PasswordTypeType.BCD) {
            return PinEncoder.ENCODER_BCD;
        } else {
            // A null result, including for a null type, lets callers fall back to their default
            // encoder.
            return null;
        }
	}
}
