/*
 * Drives one card type on top of TCOSv2r3: it recognizes the card, builds its object model and
 * runs signing, decryption and authentication commands. readIssuerFromATR probes applications to
 * accept or reject the card, and createCardInt builds a master-file application holding up to two
 * sub-applications, gated by CardPerformanceSettings flags. Signing with key reference 84 runs
 * over secure messaging. getSMMaterial and installSMCommunication do an RSA mutual authentication
 * and derive session keys and a send sequence counter, kept in SMMaterial and cached in the
 * channel state. generateSecureMessagingCommand wraps each command and
 * getResponseFromSecureMessage unwraps its response, and both advance the same counter. The nested
 * ByteArray, TLV, INT and CryptoHelper classes supply the byte, length and DES arithmetic.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.tcos;

import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.common.asn1.DigestInfo;
import de.dalrefen.common.asn1.HashAlgorithm;
import de.dalrefen.gov2.jca_provider.OCFProvider;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinDeactivatedException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTimeoutException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooLongException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooShortException;
import de.dalrefen.gov2.jca_provider.ocf.ProgressSession;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.CardChannelManager;
import de.dalrefen.gov2.jca_provider.ocf.cards.CardPerformanceSettings;
import de.dalrefen.gov2.jca_provider.ocf.cards.ChannelState;
import de.dalrefen.gov2.jca_provider.ocf.cards.FileReference;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.KeyID;
import de.dalrefen.gov2.jca_provider.ocf.cards.MaxSignatureCountReachedException;
import de.dalrefen.gov2.jca_provider.ocf.channel.util.SSCIvParameterSpec;
import de.dalrefen.gov2.jca_provider.ocf.channel.util.SSCIvParameterSpecImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;
import de.dalrefen.gov2.jca_provider.ocf.model.CardApplication;
import de.dalrefen.gov2.jca_provider.ocf.model.CardFile;
import de.dalrefen.gov2.jca_provider.ocf.model.CardKey;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.DESParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;

public class NetKey30 extends TCOSv2r3
{
	/** The official name of this card. */
	protected static final String TELESEC_NETKEY_30 = "TeleSec NetKey 3.0 ";
	/** The logger for this class. */
	private static final Log LOG = LogFactory.getLog(NetKey30.class);
	/** The historical bytes of this card. */
	private static final byte[] HISTORICALS = HexString.parseHexString(
        "00 64 04 11 03 01 31 c0 73 f7 01 d0 00 90 00");
    /** Constant data from EF_GDO issuer. */
    static final String EF_GDO_ISSUER_CONSTANT = "5a 0a 89 49 01 73 30"; 
    
    /**
     * Card-side PIN reference of the PIN object that createCardInt builds for the master file;
     * resetApplicationKey passes the same value 0 when it queries the retry counter.
     */
    private static final byte GLOBAL_PINID = 0;
    /**
     * Registry id of the global PIN. createCardInt gives it to the master-file PIN, and
     * updateApplicationKeyForSM builds an OCFCertificateInfo from it so that verifyPassword
     * addresses that same PIN before a key import.
     */
    private static final long GLOBAL_PIN_ID = 2000001l;
	
	@Override
	protected byte[] getHistoricals()
	{
		return HISTORICALS;
	}
	
	@Override
	protected boolean historicalsEquals(byte[] _historicals)
	{
        // Compares by content with Arrays.equals, so a byte string one byte longer or shorter than
        // HISTORICALS is rejected even if it starts with it; a null argument also gives false.
        return Arrays.equals(getHistoricals(), _historicals);
	}
	
	@Override
	protected String getIssuerConstant()
	{
		return EF_GDO_ISSUER_CONSTANT;
	}

	@Override
	public String getDisplayName()
	{
		// The fixed card name comes first and already ends in a space, so the base-class name
		// follows after that space.
		return TELESEC_NETKEY_30 + super.getDisplayName();
	}
    
    /**
     * Runs the base-class issuer read unchanged. readIssuerFromATR calls this first and then
     * assigns its own result, so the base logic still runs its card exchange on every recognition
     * attempt.
     */
    protected String simpleReadIssuerFromATR(final CardChannel _channel)
    {
        return super.readIssuerFromATR(_channel);
    }    
	
	/**
	 * Decides whether this class handles the card. The result is null when either of the first two
	 * application selects succeeds, when the third fails, or when the third succeeds and child
	 * file 4331 can also be selected; these cases throw CardTerminalException, which the outer
	 * catch turns into null. Only a card with the third application and without 4331 reaches the
	 * record check. Any other failure also yields null, and the finally block reselects the master
	 * file.
	 */
	@Override
	protected String readIssuerFromATR(final CardChannel _channel)
	{
        String issuer = simpleReadIssuerFromATR(_channel);

        try
        {
            // cards with these applications are not handled by this class
            try
            {
                // Selection is by name, and only the status word decides; the response data is
                // never inspected.
                CommandAPDU cmd = APDUCommands.createSelectCommand(
                        SELECT_P1_VIA_FILENAME, SELECT_P2_NONE_REPLY, HexUtil.parse("d2760001050002"), GENERAL_LC_UNUSED);
                NetKey30.LOG.debug("SELECT AID CMD : " + HexString.hexify(cmd.getBuffer(), false));
                ResponseAPDU res = _channel.sendCommandAPDU(cmd);
                NetKey30.LOG.debug("SELECT AID RESP : " + HexString.hexify(res.getBuffer(), false));
                if (res.sw() == NO_ERROR)
                {
                    throw new CardTerminalException("new default NetKey 3.0");
                }
                else
                {
                    cmd = APDUCommands.createSelectCommand(
                            SELECT_P1_VIA_FILENAME, SELECT_P2_NONE_REPLY, HexUtil.parse("d2760001050001"), GENERAL_LC_UNUSED);
                    NetKey30.LOG.debug("SELECT AID CMD : "
                            + HexString.hexify(cmd.getBuffer(), false));
                    res = _channel.sendCommandAPDU(cmd);
                    NetKey30.LOG.debug("SELECT AID RESP : "
                            + HexString.hexify(res.getBuffer(), false));
                    if (res.sw() == NO_ERROR)
                    {
                        throw new CardTerminalException("new default NetKey 3.0");
                    }
                    else
                    {
                        cmd = APDUCommands.createSelectCommand(
                                SELECT_P1_VIA_FILENAME, SELECT_P2_NONE_REPLY, HexUtil.parse("d2760000030102"), GENERAL_LC_UNUSED);
                        NetKey30.LOG.debug("SELECT AID CMD : " + HexString.hexify(cmd.getBuffer(), false));
                        res = _channel.sendCommandAPDU(cmd);
                        NetKey30.LOG.debug("SELECT AID RESP : " + HexString.hexify(res.getBuffer(), false));
                        // This application must be present. If it is, child file 4331 is selected
                        // as well, and its presence again rejects the card, while its absence lets
                        // control fall through to the record check.
                        if (res.sw() == NO_ERROR)
                        {
                            cmd = APDUCommands.createSelectCommand(
                                    SELECT_P1_CHILD_FILE, SELECT_P2_NONE_REPLY, HexUtil.parse("4331"), GENERAL_LC_UNUSED);
                            NetKey30.LOG.debug("SELECT CER CMD : " + HexString.hexify(cmd.getBuffer(), false));
                            res = _channel.sendCommandAPDU(cmd);
                            NetKey30.LOG.debug("SELECT CER RESP : " + HexString.hexify(res.getBuffer(), false));
                            if (res.sw() == NO_ERROR)
                            {
                                throw new CardTerminalException("new default NetKey 3.0");
                            }
                        }
                        else
                        {
                            throw new CardTerminalException("new default NetKey 3.0");
                        }
                    }
                }
            }
            catch (CardTerminalException e)
            {
                // Rejection signals raised above must leave the probing block so that the outer
                // catch maps them to a null issuer; any other exception from the probes is
                // dropped, and the record check below still runs.
                throw e;
            }
            catch (Exception e)
            {
                // ignored
            }

            // The issuer check selects an application by name, then child file 5349, and reads
            // record 1. A failure in any of these steps lands in the outer catch and gives null.
            super.selectFile(_channel, new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"));
            super.selectFile(_channel, new FileReference(SELECT_P1_CHILD_FILE, "5349"));
            ResponseAPDU response = super.readRecord(_channel, 1);
            byte[] data = response.data();
            if (response.sw() == NO_ERROR || data == null || data.length >= 14)
            {
                // Only the last 14 bytes of the record count. For a 20-byte record, bytes 6 to 19
                // are copied; if all 14 are zero the issuer is null, otherwise
                // EF_GDO_ISSUER_CONSTANT. A record shorter than 14 bytes makes arraycopy throw,
                // which also ends in null.
                byte[] tail = new byte[14];
                System.arraycopy(data, data.length - tail.length, tail, 0, tail.length);
                byte[] compare = new byte[14];
                if (Arrays.equals(tail, compare))
                    issuer = null;
                else
                    issuer = EF_GDO_ISSUER_CONSTANT;
            }
            else
                issuer =  null;
        }
        catch(Exception e)
        {
            issuer = null;
        }
        finally
        {
            try
            {
                // Reselecting the master file runs on every exit path, including rejection. Its
                // own failure is ignored, so it never replaces the computed result.
                super.selectMasterFile(_channel);
            }
            catch(Exception e)
            {
            }
        }

        return issuer;
	}

	/**
	 * Builds the object tree for one card: a master-file application with id 1000000 holds the
	 * signature application, the combined application and the global PIN. Ids here follow fixed
	 * bands: 100000x for applications, 200000x for PINs, 300000x for files and 400000x for keys.
	 * Only the card id comes from the registry. Any exception is logged as fatal and null is
	 * returned instead of a partial tree.
	 */
	@Override
	protected Card createCardInt(Terminal terminal, int slotID)
	{
		try
		{
			long idOfCard = NetKey30.CARD_OBJECT_REGISTRY.createNewCardID();
            long idOfPin01 = GLOBAL_PIN_ID;
            
			long idOfMFApplication = 1000000L;


			// Each builder returns null when its settings flags are off, which the null checks
			// below rely on. Both receive the global PIN id, which the combined application's keys
			// and certificate infos refer to.
			CardApplication application01 = createSignApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPin01);
			CardApplication application02 = createEncDecAutApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPin01);

			FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
			FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
			
			byte pinID01 = GLOBAL_PINID;

			// The global PIN is handed key ids 4000002 to 4000006, which include the four ids
			// createEncDecAutApp may create. The signature key 4000001 is not among them; it has
			// its own PIN in createSignApp.
			CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK, "Globale PIN", idOfPin01, CardPin.CardPinTypeEnum.PIN.getType(),
				fileEntryMF, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinID01, new long[] {
					4000002L,
					4000003L,
					4000004L,
					4000005L,
					4000006L
				}
			);
			CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
			if(application01 != null)
			{
				mfManager.putApplication(application01);
			}
			if(application02 != null)
			{
				mfManager.putApplication(application02);
			}
			mfManager.putPin(pin01);

			// The master-file application has type UNKNOWN and is given its own id as the
			// parent-application id.
			CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntryMF, mfManager, 
				idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance()
			);
			// The card label is the display name, a dash and the registry id; for example, id 12
			// gives the display name followed by "-12".
			Card card = new CardImpl(getDisplayName()+"-"+String.valueOf(idOfCard), idOfCard, getCardTypeEnum().getType(), super.getCard(),
				mfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance()
			);
			return card;
		}
		catch(Exception e)
		{
			LOG.fatal("building card structure failed", e);
			return null;
		}
	}
	
	@Override
	protected Card.CardTypeEnum getCardTypeEnum()
	{
		return Card.CardTypeEnum.TELESEC_NETKEY30;
	}
	
	// QSIGN signature application
	private CardApplication createSignApp(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication, long idOfPinCH)
	{
		// Builds the application selected by name d27600006601. It holds one certificate file
		// c000, one key with card reference 84 and its own PIN, with reference 0x81 and id
		// 2000002. The key combines five signature type flags into one bit set. Reference 84 is
		// the key that signHash and createMSECommand single out, so signing with it goes through
		// secure messaging. Returns null when the signature-key setting is off.
		if(!CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30SignatureKey"))
		{
			return null;
		}

		long idOfApplication = 1000001L;

		long idOfPin01 = 2000002L;
		long idOfFile01 = 3000001L;
		long idOfKey01 = 4000001L;

		KeyID k01 = new KeyID("84");
		byte pinID01 = (byte)0x81;

		// application d27600006601
		FileReference dirRefQSIGN = new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601");

		// EF.C000
		FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c000");
		FileEntry fileEntry01 = new FileEntry(dirRefQSIGN, cerRef01);

		OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile01, idOfKey01,
			OCFCertificateInfo.ChainEntry.USER, null, null
		);

		// The PIN, the certificate file and the key share one FileEntry (this application and file
		// c000). The PIN is also given key id 4000001, tying it to the key below.
		CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK, "Signatur-PIN", idOfPin01, CardPin.CardPinTypeEnum.PIN.getType(),
			fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinID01, idOfKey01
		);

		CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
			fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(),
			idOfKey01
		);
		CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey", idOfKey01, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
				CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
				CardKey.CardKeyTypeEnum.EUROPEAN_QUALIFIED_SIGNATURE.getType(),
				CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType(),
				CardKey.CardKeyTypeEnum.ACCREDITED_SIGNATURE_SIGNATURE.getType(),
				CardKey.CardKeyTypeEnum.SIGNATURE.getType()
			}
		), fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this,
			CardObjectRegistryImpl.getInstance(), info01, idOfFile01, idOfPin01, k01
		);
		
		CardObjectManager manager = new CardObjectManagerImpl(idOfApplication);

		CardApplication application = new CardApplicationImpl("d27600006601", idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
				CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()
			}
		), fileEntry01, manager, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
		application.putPin(pin01);
		application.putFile(file01);
		application.putKey(key01);
		return application;
	}
	
	// signature, encryption and authentication application
	private CardApplication createEncDecAutApp(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication, long idOfPinCH)
	{
		// Builds the application selected by name d2760000030102 and adds one file/key pair per
		// enabled setting: reference 80 with file c000, 81 with c200, 82 with c500, and a fourth
		// key with file c201. Unlike the signature application, it creates no PIN; every key and
		// certificate info uses idOfPinCH, the global PIN id. It returns null only when all four
		// settings are off, so any application it returns holds at least one key.
		long idOfApplication = 1000002L;

		long idOfFile01 = 3000002L;
		long idOfFile02 = 3000003L;
		long idOfFile03 = 3000004L;
		long idOfFile04 = 3000005L;

		long idOfKey01 = 4000002L;
		long idOfKey02 = 4000003L;
		long idOfKey03 = 4000004L;
		long idOfKey04 = 4000005L;

		// These four flags are the same ones that guard the blocks below. A new key block needs
		// its flag added to this condition as well, or an application with only that key enabled
		// would be skipped.
		if(!CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30AdvancedSignatureKey")
				&&
				!CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30EncryptionKeyE4DecryptionKey")
				&&
				!CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30AuthenticationKey")
				&&
				!CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30SignatureKeyE4EncryptionKeyE4DecryptionKeyE4AuthenticationKey"))
		{
			return null;
		}

		// application d2760000030102
		FileReference dirRef = new FileReference(SELECT_P1_VIA_FILENAME, "d2760000030102");

		// EF.C000
		FileReference fileRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c000");
		FileEntry fileEntry01 = new FileEntry(dirRef, fileRef01);

		CardObjectManager manager = new CardObjectManagerImpl(idOfApplication);

		CardApplication application = new CardApplicationImpl("d2760000030102", idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
				CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType(),
				CardApplication.CardApplicationTypeEnum.DECRYPTION.getType(),
				CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType(),
				CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()
			}
		), fileEntry01, manager, idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());

		if(CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30AdvancedSignatureKey"))
		{
			KeyID k01 = new KeyID("80");

			OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile01, idOfKey01,
				OCFCertificateInfo.ChainEntry.USER, null, null
			);

			CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
				fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(),
				idOfKey01
			);
			CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "AdvancedSignatureKey", idOfKey01, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
					CardKey.CardKeyTypeEnum.ADVANCED_SIGNATURE.getType(),
					CardKey.CardKeyTypeEnum.SIGNATURE.getType()
				}
			), fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance(), info01, idOfFile01, idOfPinCH, k01
			);
			application.putFile(file01);
			application.putKey(key01);
		}
		if(CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30EncryptionKeyE4DecryptionKey"))
		{
			KeyID k02 = new KeyID("81");

			// EF.C200
			FileReference fileRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c200");
			FileEntry fileEntry02 = new FileEntry(dirRef, fileRef02);

			OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile02, idOfKey02,
				OCFCertificateInfo.ChainEntry.USER, null, null
			);

			CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK, "cerEnc", idOfFile02, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
				fileEntry02, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), 
				idOfKey02
			);

			CardKey key02 = new CardKeyImpl(Disposeable.NO_LOCK, "EncryptionKey/E4DecryptionKey", idOfKey02, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
					CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(),
					CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(),
					CardKey.CardKeyTypeEnum.ENCRYPTION.getType(),
					CardKey.CardKeyTypeEnum.DECRYPTION.getType()
				}
			), fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance(), info02, idOfFile02, idOfPinCH, k02
			);

			application.putFile(file02);
			application.putKey(key02);
		}
		if(CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30AuthenticationKey"))
		{
			KeyID k03 = new KeyID("82");

			// EF.C500
			FileReference fileRef03 = new FileReference(SELECT_P1_CHILD_FILE, "c500");
			FileEntry fileEntry03 = new FileEntry(dirRef, fileRef03);

			OCFCertificateInfo info03 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile03, idOfKey03,
				OCFCertificateInfo.ChainEntry.USER, null, null
			);

			CardFile file03 = new CardFileImpl(Disposeable.NO_LOCK, "cerAut", idOfFile03, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
				fileEntry03, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(),
				idOfKey03
			);

			CardKey key03 = new CardKeyImpl(Disposeable.NO_LOCK, "AuthenticationKey", idOfKey03, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
					CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(),
					CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(),
					CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_ENCRYPTION.getType()
				}
			), fileEntry03, idOfCard, idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance(), info03, idOfFile03, idOfPinCH, k03	
			);

			application.putFile(file03);
			application.putKey(key03);
		}
		if(CardPerformanceSettings.getInstance().getBooleanProperty("TeleSecNetKey30SignatureKeyE4EncryptionKeyE4DecryptionKeyE4AuthenticationKey"))
		{
			KeyID k04 = new KeyID("82");

			// EF.C201
			FileReference fileRef04 = new FileReference(SELECT_P1_CHILD_FILE, "c201");
			FileEntry fileEntry04 = new FileEntry(dirRef, fileRef04);

			OCFCertificateInfo info04 = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile04, idOfKey04,
				OCFCertificateInfo.ChainEntry.USER, null, null
			);

			CardFile file04 = new CardFileImpl(Disposeable.NO_LOCK, "cerEncSigAut", idOfFile04, CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
				fileEntry04, idOfCard, idOfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey04
			);

			CardKey key04 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey/E4EncryptionKey/E4DecryptionKey/E4AuthenticationKey", idOfKey04, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
					CardKey.CardKeyTypeEnum.SIGNATURE.getType(),
					CardKey.CardKeyTypeEnum.ADVANCED_SIGNATURE.getType(),
					CardKey.CardKeyTypeEnum.ENCRYPTION.getType(),
					CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
					CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(),
					CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_ENCRYPTION.getType()
				}
			), fileEntry04, idOfCard, idOfApplication, terminal.getID(), slotID, this,
				CardObjectRegistryImpl.getInstance(), info04, idOfFile04, idOfPinCH, k04	
			);
			application.putFile(file04);
			application.putKey(key04);
		}
		return application;
	}

	/**
	 * No certificate info is listed here; each key built in createSignApp and createEncDecAutApp
	 * carries its own OCFCertificateInfo.
	 */
	@Override
	public OCFCertificateInfo[] createCertificateInfos()
	{
		return new OCFCertificateInfo[] 
		{
		};
	}

	/**
	 * Left empty, so results pass through without any padding-byte adjustment by this class.
	 */
	@Override
	protected void adjustForPaddingByte(GovCS.ResultObject _ro)
	{
	}

	/**
	 * Prepares the security environment for an operation. Decryption gets no command (null).
	 * Authentication, and every other type for key reference 84 only, first sends the reset
	 * command 00 22 f3 01 directly, checking only that a response arrived. It then returns a set
	 * command whose data names the key under tag 84 and carries one byte under tag 80: 0a for
	 * authentication, 02 otherwise. Other keys in other operation types return null.
	 */
	@Override
	protected CommandAPDU createMSECommand(CardChannel _channel, OCFCertificateInfo _info, int _type,
			String _hashAlgorithm, AlgorithmParameters algorithmParameters
	)	throws 
			InvalidCardChannelException, CardTerminalException, ResponseCodeException
	{
		switch(_type)
		{
			case SE_DECRYPT:
			{
				return null;
			}
			
			case SE_AUTHENTIFY:
			{
                CommandAPDU cmd = null;
                ResponseAPDU res = null;

                // reset mse
                cmd = new CommandAPDU(HexString.parseHexString("0022f301"));
                NetKey30.LOG.debug("RESET MSE CMD : " + HexString.hexify(cmd.getBuffer(), false));
                res = _channel.sendCommandAPDU(cmd);
                if(res == null)
                {
                    throw new ResponseCodeException(resources.getString("no_response"));
                }
                NetKey30.LOG.debug("RESET MSE RES : " + HexString.hexify(res.getBuffer(), false));

                byte keyID[] = _info.getKeyID().getID();
                // The layout is 84, key length, key bytes, 80, 01 and one value byte, hence 5 plus
                // the key length; for key {0x82} the six bytes are 84 01 82 80 01 0a.
                byte data[] = new byte[5 + keyID.length];
                int index = 0;
                data[index++] = (byte)0x84;
                data[index++] = (byte)(keyID.length);
                System.arraycopy(keyID, 0, data, 2, keyID.length);
                index += keyID.length;
                data[index++] = (byte)0x80;
                data[index++] = (byte)0x01;
                data[index++] = (byte)0x0a;

                return APDUCommands.createManageSecurityEnvironmentCommand(
                        MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_ENCRYPTION_OPERATION, data);
			}

			default:
			{
				// The comparison uses the raw id bytes, so only a one-byte id 84 matches; a
				// two-byte id starting with 84 returns null.
				if(!Arrays.equals(_info.getKeyID().id, HexString.parseHexString("84")))
				{
					return null;
				}
				else
				{
	                CommandAPDU cmd = null;
	                ResponseAPDU res = null;

	                // reset mse
	                cmd = new CommandAPDU(HexString.parseHexString("0022f301"));
	                NetKey30.LOG.debug("RESET MSE CMD : " + HexString.hexify(cmd.getBuffer(), false));
	                res = _channel.sendCommandAPDU(cmd);
	                if(res == null)
	                {
	                    throw new ResponseCodeException(resources.getString("no_response"));
	                }
	                NetKey30.LOG.debug("RESET MSE RES : " + HexString.hexify(res.getBuffer(), false));

	                byte keyID[] = _info.getKeyID().getID();
	                byte data[] = new byte[5 + keyID.length];
	                int index = 0;
	                data[index++] = (byte)0x84;
	                data[index++] = (byte)(keyID.length);
	                System.arraycopy(keyID, 0, data, 2, keyID.length);
	                index += keyID.length;
	                data[index++] = (byte)0x80;
	                data[index++] = (byte)0x01;
	                data[index++] = (byte)0x02;

	                return APDUCommands.createManageSecurityEnvironmentCommand(
	                        MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data);
				}
			}
		}
	}

	/**
	 * Cryptograms under 256 bytes use the base-class command. Longer ones need the extended-length
	 * command built here: header 00 2a 80 86, a three-byte Lc covering the padding indicator plus
	 * the data, the indicator, the data, and a two-byte Le 01 00. For a 256-byte cryptogram the Lc
	 * is 257, encoded as 00 01 01, and the command is 4 + 3 + 1 + 256 + 2 = 266 bytes.
	 */
	@Override
	protected final CommandAPDU createDecryptCommand(final byte[] _encryptedBytes, final byte _paddingIndicator,
			AlgorithmParameters algorithmParameters
	)
	{
		if(_encryptedBytes != null && _encryptedBytes.length < 256)
		{
			return super.createDecryptCommand(_encryptedBytes, _paddingIndicator, algorithmParameters);
		}
		else
		{
			ByteArray ba = new ByteArray("00 2a 80 86");
			// ByteArray(long, int) writes the value big-endian in the given number of bytes; for
			// values below 65536 the first of the three bytes is 00, as an extended Lc requires.
			ba = ba.append(new ByteArray(_encryptedBytes.length + 1, 3));
			ba = ba.append(new ByteArray(new byte[] {_paddingIndicator}));
			ba = ba.append(new ByteArray(_encryptedBytes));
			ba = ba.append(new ByteArray("01 00"));

			return new CommandAPDU(ba.getData());
		}
	}

	/**
	 * Adds nothing but synchronization on this instance around the base-class call.
	 */
	@Override
	synchronized public GovCS.ResultObject decrypt(OCFCertificateInfo _info, byte[] _encryptedBytes, char[] _pin, 
			AlgorithmParameters algorithmParameters
	) throws 
			ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException,
			PinInputCancelledException, PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException,
			OperationCancelledException
	{
		return super.decrypt(_info, _encryptedBytes, _pin, algorithmParameters);
	}
	
	/**
	 * Runs the base-class decrypt, then strips the padding when the plaintext starts with 00 02.
	 * The scan starts at index 2 and stops at the first zero byte, and everything after it is the
	 * message. For example, 00 02 a1 b2 00 48 49 stops at index 4 and returns 48 49. Results
	 * shorter than 3 bytes, or with a different start, come back unchanged; a 00 02 block without
	 * a zero separator throws ResponseCodeException.
	 */
	@Override
	protected GovCS.ResultObject decrypt(final CardChannel _channel, final OCFCertificateInfo _info,
			final byte[] _encryptedBytes, AlgorithmParameters algorithmParameters
	)
		throws 	InvalidCardChannelException, ResponseCodeException, CardTerminalException,ResponseCodeException, OperationCancelledException
	{
		final GovCS.ResultObject ro = super.decrypt(_channel, _info, _encryptedBytes, algorithmParameters);
		
		// strip off a PKCS#1 block type 2 padding (00 02 ... 00)
		final byte[] resultBytes = (byte[]) ro.getResultData();
		if(resultBytes == null || resultBytes.length < 3)
		{
			return ro;
		}

		if(resultBytes[0] == 0x00 && resultBytes[1] == 0x02)
		{
			int i = 2;
			// The loop body is empty: it only moves i to the first 00 at or after index 2, or to
			// the array length if there is none.
			for(int count = resultBytes.length; i < count && resultBytes[i] != 0x00; i++)
			{
			}
			if(i >= resultBytes.length)
			{
				throw new ResponseCodeException("invalid PKCS#1 padding: no separator found");
			}
			// The separator at index i is skipped, so a separator in the last position yields an
			// empty result array rather than an error.
			final byte[] unpadded = new byte[resultBytes.length - i - 1];
			System.arraycopy(resultBytes, i + 1, unpadded, 0, unpadded.length);

			ro.setResultData(unpadded);
			return ro;
		}
		else
		{
			return ro;
		}
	}

	/**
	 * Reports true to the base class on every call.
	 */
	@Override
	protected boolean usesASN1HeaderWithAuthentify()
	{
		return true;
	}
	
	/**
	 * Builds one extended-length command carrying a 2048-bit block with type-1 padding: 00 2a 80
	 * 86, an extended Lc 00 01 01 for 257 bytes, the padding indicator, 00 01, 0xff filler, a 00
	 * separator, the hash and Le 01 00. The filler is never written byte by byte: Arrays.fill sets
	 * the whole buffer to 0xff first, and the index jumps over it. For a 35-byte hash the jump is
	 * 254 - 35 - 1 = 218, the separator lands at index 228, the hash fills 229 to 263, and the Le
	 * fills 264 and 265 of the 266-byte buffer.
	 */
	@Override
	protected final CommandAPDU createAuthentifyCommand(byte[] _hashValue, AlgorithmParameters algorithmParameters)
	{
		// Länge des Daten-Blocks
		final int blockSize = 2048 / 8 + 1;

		final byte store[] = new byte[7 + blockSize + 2];
		Arrays.fill(store, (byte)0xff);
		int i = 0;
		// Kommandodaten und CLA/INS/P1/P2 entsprechend aufbauen
		store[i++] = 0x00;
		store[i++] = 0x2a;
		store[i++] = (byte)0x80;
		store[i++] = (byte)0x86;

		store[i++] = (byte)0x00;
		store[i++] = (byte)((blockSize >> 8) & 0xff);
		store[i++] = (byte)((blockSize >> 0) & 0xff);

		store[i++] = getPaddingIndicator();
		store[i++] = 0x00;
		store[i++] = 0x01;

		// jetzt mit 0xff auffüllen
		final int blockLength = blockSize - 3;
		// The hash must be at most 253 bytes; otherwise this step would be negative and the
		// separator and hash would overwrite the bytes before it.
		i += blockLength - _hashValue.length - 1;

		// das Trennbyte
		store[i++] = 0x00;

		// der Hashwert muss direkt hinter das padding
		System.arraycopy(_hashValue, 0, store, i, _hashValue.length);
		i += _hashValue.length;

		final int resultLength = 256;
		store[i++] = (byte)((resultLength >> 8) & 0xff);
		store[i++] = (byte)((resultLength >> 0) & 0xff);

		return new CommandAPDU(store);
	}
	
	/**
	 * Key reference 81 gets an empty list and every other key the six names in the order shown;
	 * the id is compared through its hex text.
	 */
	@Override
	public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info)
	{
		final List c = new ArrayList();
		if(!"81".equals(HexString.hexify(_info.getKeyID().id)))
		{
			c.add("SHA1");
			c.add("RIPEMD160");
			c.add("SHA224");
			c.add("SHA384");
			c.add("SHA512");
			c.add("SHA256");
		}
		return c;
	}

	/**
	 * Signing with key reference 84 goes through secure messaging here, and every other key uses
	 * the base class. The order is fixed: optional DigestInfo wrap, channel setup, sign-counter
	 * check, retry count, session material (handshake or cache), application select when the
	 * channel was last used for another info, sign command 00 2a 9e 9a, unwrap, counter increase.
	 * The listed checked exceptions are rethrown. Any other Throwable, such as a crypto or
	 * handshake failure, is logged at debug level and yields a result with code 0 instead.
	 */
	@Override
	public final synchronized GovCS.ResultObject signHash(OCFCertificateInfo _info, byte[] _hashValue, char[] _pin,
			String _hashAlgorithm, AlgorithmParameters algorithmParameters
	)
			throws 
					WrongPinException, RetryCounterExpiredException, NotYetInitializedException, ResponseCodeException,
					CardTerminalException, OperationCancelledException
	{
		if(!Arrays.equals(_info.getKeyID().id, HexString.parseHexString("84")))
		{
			return super.signHash(_info, _hashValue, _pin, _hashAlgorithm, algorithmParameters);
		}

        LOG.debug("usesASN1HeaderWithSignHash=" + usesASN1HeaderWithSignHash());
        
		// If building the DigestInfo throws, the error is only logged and the bare hash is signed.
		if(_hashValue != null && usesASN1HeaderWithSignHash())
		{
			// we need to create the PKCS#1 metadata...
			try
			{
				_hashValue = (new DigestInfo(
						HashAlgorithm.Algorithm.getAlgorithmByName(_hashAlgorithm),
						_hashValue
					)).getEncoded();
                
                LOG.debug("pkcs#1=" + HexString.hexify(_hashValue));
			}
			catch(Exception ex)
			{
				NetKey30.LOG.error("", ex);
			}
		}
		
		final CardChannelManager cardChannelManager = new CardChannelManager();

		final ProgressSession session = new ProgressSession(2);
		session.setStepCount(6);
		// Nachricht, die angezeigt wird, wenn die Operation initialisiert wird
		session.setProgressMessage("init sign hash operation");
		if(this.progressSessionListener != null)
		{
			this.progressSessionListener.progressSessionWillStart(session);
			this.progressSessionListener.progressSessionStarted(session);
		}

		final GovCS.ResultObject ro = new GovCS.ResultObject();

		CardChannel channel = null;
		try
		{
			channel = cardChannelManager.init(this);
			boolean localTransaction = cardChannelManager.isTransactionLocallyStarted();
			try
			{
				// Zählen der Signaturen wird durchgeführt
				checkSignCounter(null, localTransaction);
			}
			catch(MaxSignatureCountReachedException e)
			{
				// When the limit is already reached, the channel is allocated and the card reset
				// before the exception leaves, so nothing is signed.
				cardChannelManager.allocate();
				resetCard(cardChannelManager.getCardChannel());
				throw e;
			}
			final int retryCount = getRetryCount(_info);

			// The material comes either from the channel cache, when the provider settings allow
			// it, or from a full handshake that also verifies _pin. Its keys and counters serve
			// both commands below.
			final SMMaterial material = this.getSMMaterial(_info, _pin, channel, session, retryCount);

			// The check compares object identity, so an equal but distinct OCFCertificateInfo
			// still causes the application to be reselected. After a successful select, the
			// channel state remembers this info so the step can be skipped next time.
			if(super.getChannelState(channel).getInfo() != _info)
			{
				CommandAPDU cmd = null;
				ResponseAPDU res = null;
				// Wrapped commands take an eight-byte zero ICV for data encryption and the
				// material's counters for the MAC. Every wrap and every unwrap advances those
				// counters, so this select must be unwrapped before the sign command is built.
				cmd = this.generateSecureMessagingCommand(
					(byte)0x00,					// CLA Byte
					(byte)0xa4,					// INS
					(byte)0x04,					// P1
					(byte)0x0c,					// P2
					HexString.parseHexString("d2 76 00 00 66 01"), // Data for APDU
					null, // no Le
					material.smKeyEnc,
					material.smKeyMAC,
					new ByteArray(new byte[8]),
					material.ssc,
					material.sscOld
				);
				NetKey30.LOG.debug("CMD : " + HexString.hexify(cmd.getBuffer()));
				res = channel.sendCommandAPDU(cmd);
				NetKey30.LOG.debug("RES : " + HexString.hexify(res.getBuffer()));
				this.assertEquals(res.sw(), NO_ERROR);
				res = this.getResponseFromSecureMessage(res, material);
				this.assertEquals(res.sw(), NO_ERROR);

				super.setChannelState(channel, _info);
			}

			fireProgressEvent(session, "sign the given hash value");

			// The hash, possibly wrapped as a DigestInfo, is the data, and the two-byte Le 00 00
			// makes generateSecureMessagingCommand produce the extended form.
			CommandAPDU cmd = this.generateSecureMessagingCommand(
				(byte)0x00,			// CLA Byte
				(byte)0x2a,			// INS
				(byte)0x9e,			// P1
				(byte)0x9a,			// P2
				_hashValue,			// Data for APDU
				new ByteArray("00 00"),	// Le for APDU
				material.smKeyEnc,
				material.smKeyMAC,
				new ByteArray(new byte[8]),
				material.ssc,
				material.sscOld
			);
			NetKey30.LOG.debug("CMD : " + HexString.hexify(cmd.getBuffer()));
			ResponseAPDU res = channel.sendCommandAPDU(cmd);
			NetKey30.LOG.debug("RES : " + HexString.hexify(res.getBuffer()));

			// The status is checked twice: first the outer status of the protected response, then
			// the status recovered from its data objects.
			this.assertEquals(res.sw(), NO_ERROR);
			
			res = this.getResponseFromSecureMessage(res, material);
			
			this.assertEquals(res.sw(), NO_ERROR);

			final byte[] signature = res.data();
			ro.setResultData(signature);
			ro.setResultCode(res.sw());
			// The unwrapped status was already checked above. If increasing the counter hits the
			// limit, the card is reset, but the signature already obtained is still returned.
			if(ro.getResultCode() == NO_ERROR)
			{
				fireProgressEvent(session, "operation finished!");
				try
				{
					// falls 'ne maximale Anzahl gesetzt ist und diese überschritten wird -> exception
					increaseAndCheckSignCounter(null, localTransaction);
				}
				catch(MaxSignatureCountReachedException e)
				{
					// reset card
					resetCard(channel);
				}
			}
			return ro;
		}
		catch(OperationCancelledException e)
		{
			throw e; // must not be eaten
		}
		catch(WrongPinException e)
		{
			throw e; // must not be eaten
		}
		catch(RetryCounterExpiredException e)
		{
			throw e; // must not be eaten
		}
		catch(NotYetInitializedException e)
		{
			throw e; // must not be eaten
		}
		catch(ResponseCodeException e)
		{
			throw e; // must not be eaten
		}
		catch(CardTerminalException e)
		{
			NetKey30.LOG.debug("", e);
			throw e; // must not be eaten
		}
		catch(Throwable ex)
		{
			NetKey30.LOG.debug("", ex);
			// The caller sees result code 0 rather than an exception for every failure not listed
			// above.
			ro.setResultCode(0);
			return ro;
		}
		finally
		{
			// The channel manager is released on every exit, and the progress session is driven to
			// its last step, so listeners see a completed run even after an error.
			cardChannelManager.destroy();
			if(this.progressSessionListener != null)
			{
				while(session.getCurrentStep() != session.getStepCount())
				{
					session.increaseCurrentStep();
				}
				session.setProgressMessage("done!");
				this.progressSessionListener.progressSessionWillStop(session);
				this.progressSessionListener.progressSessionStopped(session);
			}
		}
	}

    /**
     * Returns session material with derived keys. If the lookup already holds keys, the material
     * is returned as is. Otherwise installSMCommunication runs the handshake, and the keys are
     * derived from xorKey = ifdK2 XOR iccK (32 bytes each): smKeyEnc is the first 16 bytes of
     * SHA-1(xorKey || 00 00 00 01), and smKeyMAC the first 16 bytes of SHA-1(xorKey || 00 00 00
     * 02). A handshake that throws leaves no keys, so the next call starts over.
     */
    private SMMaterial getSMMaterial(final OCFCertificateInfo _info, final char[] _pin, final CardChannel _channel,
        final ProgressSession session, final int retryCount)
    	throws NotYetInitializedException, RetryCounterExpiredException, CardTerminalException,
        ResponseCodeException, NoSuchAlgorithmException, NoSuchProviderException,
        WrongPinException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException,
        SignatureException, KeyStoreException, CertificateException, IOException, ClassNotFoundException,
        InvalidCardChannelException, OperationCancelledException, PinDeactivatedException
    {
        fireProgressEvent(session, "get connection to the device");
        
        final SMMaterial material = getSMMaterial(
                _channel, session, Integer.valueOf(retryCount), null, _info, null);
        
        if(material.hasData())
        {
            return material;
        }
        
        // mutual authentication
        installSMCommunication(_channel, _info, _pin, material, session);

        material.xorKey = new ByteArray(material.ifdK2).xor(
                new ByteArray(material.iccK)).getData();

        material.smKeyEnc = new byte[16];
        MessageDigest md = MessageDigest.getInstance("SHA-1", "BC");
        md.update(material.xorKey);
        md.update(HexString.parseHexString("00000001"));
        byte[] digest = md.digest();
        System.arraycopy(digest, 0, material.smKeyEnc, 0, material.smKeyEnc.length);

        material.smKeyMAC = new byte[16];
        MessageDigest md2 = MessageDigest.getInstance("SHA-1", "BC");
        md2.update(material.xorKey);
        md2.update(HexString.parseHexString("00000002"));
        byte[] digest2 = md2.digest();
        System.arraycopy(digest2, 0, material.smKeyMAC, 0, material.smKeyMAC.length);

        // SSC looks like this: iccRND[4..7] + ifdPRND[4..7]
        material.ssc = new SSCIvParameterSpecImpl(new ByteArray(
                material.iccRND, 4, 4).append(
                        new ByteArray(material.ifdPRND, 4, 4)).data, false);

        // Both counters start from the same eight bytes: iccRND[4..7] followed by ifdPRND[4..7].
        // ssc feeds the MAC, and sscOld is a parallel copy that the wrap and unwrap steps advance
        // together with it.
        material.sscOld = new ByteArray(material.iccRND, 4, 4).append(
                new ByteArray(material.ifdPRND, 4, 4));

        // Storing the material lets later calls skip the handshake, but only when the other
        // overload's cache lookup is enabled by the provider settings.
        super.setChannelState(_channel, material);
        
        return material;
    }
    
	/**
	 * Starts a session. In server mode, or in client mode with staple signing, it returns material
	 * already cached in the channel state. Otherwise it creates new material holding only the
	 * retry count and iccID. iccID is the last 8 bytes read from EF 2F02 under the master file;
	 * for 12 bytes of content these are bytes 4 to 11. createCryptogram later hashes it into the
	 * external-authentication block.
	 */
	private SMMaterial getSMMaterial(
		final CardChannel channel,
		final ProgressSession session,
		Integer retryCount,
		final Byte pinID,
		final OCFCertificateInfo info,
		final CardPin cardPin)
		throws CardTerminalException, ResponseCodeException, InvalidCardChannelException,
			RetryCounterExpiredException, NotYetInitializedException
	{
		final String pinName = getPinNameForInfo(info);
		final SMMaterial material = new SMMaterial();

		if(OCFProvider.Settings.getInstance().isServerEnvironmentActive()
				|| (OCFProvider.Settings.getInstance().isClientEnvironmentActive() && isStapleSign()))
		{
			final ChannelState channelState = getChannelState(channel);
			final Object extra = channelState.getExtra();
			if(SMMaterial.class.isInstance(extra))
			{
				return (SMMaterial)extra;
			}
		}

		// Only an explicitly passed retryCount is stored. With a pinID, info or cardPin, the card
		// is asked for the counter, which sends commands, and material.retryCount stays -1.
		material.retryCount = -1;

		if(retryCount != null)
		{
			material.retryCount = retryCount;
		}
		else if(pinID != null)
		{
			retryCount = getRetryCount(pinName, channel, pinID.byteValue());
		}
		else if(info != null)
		{
			retryCount = getRetryCount(pinName, channel, info.getPinID());
		}
		else if(cardPin != null)
		{
			retryCount = getRetryCount(pinName, channel, cardPin.getPinID());
		}

		if(session != null)
		{
			fireProgressEvent(session, "select application on card");
		}
		// The master file is selected first so that the select of 2F02 by identifier starts from a
		// known directory.
		CommandAPDU cmd = new CommandAPDU(HexString.parseHexString("00 a4 00 0c")); // Select MF
		NetKey30.LOG.debug("CMD : " + HexString.hexify(cmd.getBuffer()));
		ResponseAPDU res = channel.sendCommandAPDU(cmd);
		NetKey30.LOG.debug("RES : " + HexString.hexify(res.getBuffer()));
		assertEquals(res.sw(), NO_ERROR);
		cmd = new CommandAPDU(HexString.parseHexString("00 a4 02 0c 02 2f 02")); // Select EF 2F02
		NetKey30.LOG.debug("CMD : " + HexString.hexify(cmd.getBuffer()));
		res = channel.sendCommandAPDU(cmd);
		NetKey30.LOG.debug("RES : " + HexString.hexify(res.getBuffer()));
		assertEquals(res.sw(), NO_ERROR);
		cmd = new CommandAPDU(HexString.parseHexString("00 b0 00 00 00"));
		NetKey30.LOG.debug("CMD : " + HexString.hexify(cmd.getBuffer()));
		res = channel.sendCommandAPDU(cmd);
		NetKey30.LOG.debug("RES : " + HexString.hexify(res.getBuffer()));
		assertEquals(res.sw(), NO_ERROR);
		byte b[] = res.data();
		material.iccID = new byte[8];
		// A response shorter than 8 bytes makes arraycopy throw, ending the session setup.
		System.arraycopy(b, b.length - 8, material.iccID, 0, 8);

		return material;
	}
	
	/**
	 * Gates the extra counter and MAC debug output. Nothing in this class assigns it, so those
	 * messages stay off.
	 */
	private static boolean detailLog = false;

	/**
	 * Unwraps a protected response. It collects the objects tagged 99 (status), 8E (MAC) and 87
	 * (cryptogram), advances both counters and verifies the MAC. It returns either the decrypted
	 * data plus the two status bytes or, without a cryptogram, the status alone. For example, data
	 * 99 02 90 00 8E 08 followed by eight MAC bytes gives a response with status 90 00 and no
	 * data.
	 */
	private ResponseAPDU getResponseFromSecureMessage(ResponseAPDU _res, SMMaterial _material)
	{
		final byte[] data = _res.data();

		TLV sw = new TLV();
		TLV mac = new TLV();
		TLV cryptogram = new TLV();

		// INT carries the position by reference so TLV lengths and readLength can move it. A later
		// object with the same tag replaces an earlier one.
		for(INT index = new INT(); index.i < data.length; )
		{
			final int tag = (data[index.i] & 0xff);
			if(tag == 0x99)
			{
				sw = new TLV(data, index.i);
				index.i += sw.length();
				continue;
			}
			else if(tag == 0x8e)
			{
				mac = new TLV(data, index.i);
				index.i += mac.length();
				continue;
			}
			else if(tag == 0x87)
			{
				cryptogram = new TLV(data, index.i);
				index.i += cryptogram.length();
				continue;
			}

			// Other tags are skipped: first the tag byte, then readLength consumes the length
			// field, and the value length it returns is added on top. For 85 03 aa bb cc the index
			// moves 1 + 1 + 3 = 5 bytes.
			index.i++;
			index.i += INT.readLength(data, index);
		}
		LOG.debug("        sw tag : " + sw.bytes());
		LOG.debug("       mac tag : " + mac.bytes());
		LOG.debug("cryptogram tag : " + cryptogram.bytes());

		// The counter advances before the MAC check because the MAC below uses the current ssc as
		// its initial value. The matching command wrap already advanced it once, so a command and
		// its response use consecutive values.
		_material.ssc.increaseSSC();
		// sscOld follows by increasing only its last byte, which wraps from 0xff to 0x00 without
		// carrying into the byte before.
		_material.sscOld.getData()[_material.sscOld.getLength() - 1]++;
		if(detailLog)
		{
			LOG.debug("SSC : " + HexUtil.hexify(_material.ssc.getIV()));
			LOG.debug("SSC (old): " + _material.sscOld);
		}
		// The MAC is checked whenever a cryptogram is present, so a cryptogram without a MAC fails
		// the check. Its input is the cryptogram object followed by the status object, with ISO
		// 7816-4 padding. A mismatch throws RuntimeException.
		if(cryptogram.dataLength() > 0)
		{
			// The MAC input is the full cryptogram object and the full status object, tags and
			// lengths included, not just their values.
			ByteArray toVerify = cryptogram.bytes().append(sw.bytes());
			toVerify = CryptoHelper.padISO7816_4(toVerify);
			LOG.debug("padded cryptogram to verify : " + toVerify);

			final ByteArray retailMAC = CryptoHelper.retailMAC(toVerify,
				new ByteArray(_material.smKeyMAC, 0, 8),
				new ByteArray(_material.smKeyMAC, 8, 8),
				new ByteArray(_material.ssc.getIV()));
			final boolean verified = Arrays.equals(mac.dataBytes(), retailMAC.getData());
			LOG.debug("verification " + (verified ? "successful" : "failed"));
			if(!verified)
			{
				throw new RuntimeException("seems to be corrupted");
			}
		}
		// The first value byte of the cryptogram is dropped before decryption, matching the 01
		// byte that createDataTag puts in front on the command side. Decryption uses a zero ICV
		// and removes the padding.
		if(cryptogram.dataLength() > 0 && _material.smKeyEnc != null)
		{
			ByteArray encrypted = new ByteArray(cryptogram.dataBytes());
			encrypted = encrypted.subArray(1, encrypted.getLength() - 1);

			final ByteArray plaintext = CryptoHelper.decryptCBCTripleDes(encrypted,
				new ByteArray(_material.smKeyEnc, 0, 8),
				new ByteArray(_material.smKeyEnc, 8, 8),
				new ByteArray("00 00 00 00 00 00 00 00"));
			// The status comes from the value of the 99 object, so the returned response ends with
			// exactly two status bytes after the plaintext.
			return new ResponseAPDU(plaintext.append(new ByteArray(sw.dataBytes())).getData());
		}
		else
		{
			ByteArray swResult = sw.bytes();
			// Without a cryptogram, a four-byte status object 99 02 xx xx is cut to xx xx; a
			// status object of any other size is kept whole, tag and length included.
			if(swResult.getLength() == 4)
			{
				swResult = swResult.subArray(2, 2);
			}
			return new ResponseAPDU(cryptogram.bytes().append(swResult).getData());
		}
	}
	
	/**
	 * Runs the handshake that fills the session material. It loads the fixed RSA key pair, imports
	 * its public part if the card's copy differs, reads the card's public key from records 1 and 2
	 * of EF 4570, selects application d27600006601 and verifies _pin. Internal authentication
	 * sends 8 random bytes each of ifdPRND and ifdID and checks the deciphered reply. Get
	 * challenge then supplies iccRND, and external authentication sends a cryptogram built from
	 * fresh ifdPRND2 and ifdK2. Each card response here is asserted to be NO_ERROR, so any refusal
	 * aborts with ResponseCodeException.
	 */
	private void installSMCommunication(final CardChannel channel, final OCFCertificateInfo _info,
			final char[] _pin, final SMMaterial material, final ProgressSession session)
		throws 
			NoSuchAlgorithmException, NoSuchProviderException, InvalidCardChannelException,
			ResponseCodeException, WrongPinException, RetryCounterExpiredException,
			NotYetInitializedException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException,
		BadPaddingException, SignatureException, KeyStoreException, CertificateException, IOException, ClassNotFoundException,
			OperationCancelledException, PinDeactivatedException
	{
        CommandAPDU cmd = null;
        ResponseAPDU res = null;

        KeyPair ifdKeyPair = getRSAKey();
        
        material.ifdPubKey = (RSAPublicKey)ifdKeyPair.getPublic();
        material.ifdPriKey = (RSAPrivateKey)ifdKeyPair.getPrivate();

        /** importieren des EF.KEY * */
        if(mustImportIntoCard(channel, material))
        {
        	// Reached only when the card's stored key differs or cannot be read.
        	// updateApplicationKeyForSM verifies the global PIN, here with a null PIN value,
        	// before it writes.
        	updateApplicationKeyForSM(channel, _info, null, material, null);
        }

        // select EF 4570
        cmd = new CommandAPDU(HexString.parseHexString("00 a4 02 0c 02 45 70"));
        NetKey30.LOG.debug("CMD : " + HexString.hexify(cmd.getBuffer()));
        res = channel.sendCommandAPDU(cmd);
        NetKey30.LOG.debug("RES : " + HexString.hexify(res.getBuffer()));
        assertEquals(res.sw(), NO_ERROR);

        // read public key
        cmd = new CommandAPDU(HexString.parseHexString("00 b2 01 04 00")); // get modulus
        NetKey30.LOG.debug("CMD : " + HexString.hexify(cmd.getBuffer()));
        res = channel.sendCommandAPDU(cmd);
        NetKey30.LOG.debug("RES : " + HexString.hexify(res.getBuffer()));
        assertEquals(res.sw(), NO_ERROR);
        // P2 04 addresses a record by the number in P1, so these two reads take records 1 and 2 of
        // the selected file.
        byte[] modulus = res.data();
        NetKey30.LOG.debug("icc pub key modulus  (" + modulus.length + ") : " + HexString.hexify(modulus));
        cmd = new CommandAPDU(HexString.parseHexString("00 b2 02 04 00")); // get exponent
        NetKey30.LOG.debug("CMD : " + HexString.hexify(cmd.getBuffer()));
        res = channel.sendCommandAPDU(cmd);
        NetKey30.LOG.debug("RES : " + HexString.hexify(res.getBuffer()));
        assertEquals(res.sw(), NO_ERROR);
        byte[] exponent = res.data();
        NetKey30.LOG.debug("icc pub key exponent (" + exponent.length + ") : " + HexString.hexify(exponent));
        // The modulus is read as unsigned, while the exponent goes through the signed BigInteger
        // constructor, which gives the same value as long as its first byte is below 0x80.
        material.iccPubKey = new MyRSAPublicKey(new BigInteger(1, modulus), new BigInteger(exponent));
        
        // select qsig
        cmd = new CommandAPDU(HexString.parseHexString("00 a4 04 0c 06 d2 76 00 00 66 01"));
        NetKey30.LOG.debug("CMD : " + HexString.hexify(cmd.getBuffer()));
        res = channel.sendCommandAPDU(cmd);
        NetKey30.LOG.debug("RES : " + HexString.hexify(res.getBuffer()));
        assertEquals(res.sw(), NO_ERROR);
        
        fireProgressEvent(session, "verify the corresponding password");
        
        super.verifyPassword(channel, _info, _pin, Integer.valueOf(material.retryCount));
        
        NetKey30.LOG.debug("internal authenticate");
        
        material.ifdPRND = new byte[8];
        material.ifdID = new byte[8];
        
        material.ifdPRND = new byte[8];
        new SecureRandom().nextBytes(material.ifdPRND);
        final String _ifdPRND = HexString.hexify(material.ifdPRND);
        
        material.ifdID = new byte[8];
        new SecureRandom().nextBytes(material.ifdID);
        final String _ifdID = HexString.hexify(material.ifdID);
        
        // 2. send "00 88" internal-authenticate-command to card
        cmd = new CommandAPDU(HexString.parseHexString("00 88 00 00 10 "+_ifdPRND+" "+_ifdID+" 80"));
        // Lc 0x10 covers the 16 random bytes, and Le 0x80 asks for 128 bytes, the size of the
        // cryptogram parsed below.
        res = channel.sendCommandAPDU(cmd);
        assertEquals(res.sw(), NO_ERROR);
        
        // 2.1 read the cryptogram returned by the card
        material.ifdPRND = HexString.parseHexString(_ifdPRND);
        material.ifdID = HexString.parseHexString(_ifdID);
        byte[] cryptogram = res.data();

        NetKey30.LOG.debug("cryptogram from card : (" + cryptogram.length + ") "
            + HexString.hexify(cryptogram));

        // interpretCryptogram applies two raw RSA operations. The block it returns must be 0x6a,
        // 74 bytes iccPRND, 32 bytes iccK, a 20-byte SHA-1 value and 0xbc, 128 bytes in total, and
        // the offsets below rely on that layout.
        byte[] iccSignature = interpretCryptogram(cryptogram, material.ifdPubKey, material.ifdPriKey,
                material.iccPubKey);
        
        NetKey30.LOG.debug("signed (" + iccSignature.length + ") " + HexString.hexify(iccSignature));
        
        // check signature
        material.iccPRND = new byte[74];
        System.arraycopy(iccSignature, 1, material.iccPRND, 0, material.iccPRND.length);
        
        material.iccK = new byte[32];
        System.arraycopy(iccSignature, 75, material.iccK, 0, material.iccK.length);
        
        byte h[] = new byte[20];
        System.arraycopy(iccSignature, 107, h, 0, h.length);
        
        MessageDigest md = MessageDigest.getInstance("SHA-1", "BC");
        md.update(material.iccPRND);
        md.update(material.iccK);
        md.update(material.ifdPRND);
        md.update(material.ifdID);
        // The block is accepted only if its hash equals SHA-1 over iccPRND, iccK, ifdPRND and
        // ifdID in that order, which ties the reply to the random values just sent. On a mismatch,
        // assertTrue throws ResponseCodeException with code 0.
        assertTrue(Arrays.equals(h, md.digest()));
        
        // 3. get-challenge
        NetKey30.LOG.debug("get challenge");
        // Le 08 requests 8 bytes. iccRND later seeds the counter and is hashed into the
        // external-authentication block.
        cmd = new CommandAPDU(HexString.parseHexString("00 84 00 00 08"));
        res = channel.sendCommandAPDU(cmd);
        assertEquals(res.sw(), NO_ERROR);
        // get the response
        material.iccRND = res.data(); // 8 byte length
        
        // 4. external authenticate
        NetKey30.LOG.debug("external authenticate");

        // ifdPRND2 (74 bytes) and ifdK2 (32 bytes) match the sizes of iccPRND and iccK, so the
        // outgoing block has the same 128-byte layout. ifdK2 is later XORed with iccK to form the
        // key seed.
        material.ifdPRND2 = new byte[74];
        new SecureRandom().nextBytes(material.ifdPRND2);
        material.ifdK2 = new byte[32]; // 32 byte Zufallszahl
        new SecureRandom().nextBytes(material.ifdK2);
        
        final byte[] m = createCryptogram(material);
        
        final byte[] bytes = new byte[5 + m.length];
        int i = 0;
        bytes[i++] = (byte)0x00; // CLA
        bytes[i++] = (byte)0x82; // INS
        bytes[i++] = (byte)0x00; // P1
        bytes[i++] = (byte)0x00; // P2
        // Lc is a single byte, so the cryptogram m must not exceed 255 bytes.
        bytes[i++] = (byte)m.length; // Ld
        System.arraycopy(m, 0, bytes, i, m.length); // data
        
        cmd = new CommandAPDU(bytes);
        NetKey30.LOG.debug("CMD : " + HexString.hexify(cmd.getBuffer()));
        res = channel.sendCommandAPDU(cmd);
        NetKey30.LOG.debug("RES : " + HexString.hexify(res.getBuffer()));
        assertEquals(res.sw(), NO_ERROR);
	}
	
	/**
	 * Writes the material's ifdPubKey into the card with the set command 00 22 81 a4, after
	 * verifying the global PIN. The data is 83 01 77 followed by a 7F49 object holding the modulus
	 * under tag 81 and the exponent under tag 82. installSMCommunication passes a null pin, and
	 * resetApplicationKey passes the caller's global PIN.
	 */
	private void updateApplicationKeyForSM(CardChannel channel, OCFCertificateInfo _info, FileEntry entry,
			SMMaterial material, char[] pin
	) throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException,
			CardTerminalException, OperationCancelledException, PinDeactivatedException
	{
		OCFCertificateInfo global = new OCFCertificateInfo(
			super.getCardObject().getCardID(), GLOBAL_PIN_ID, -1l, -1l, OCFCertificateInfo.ChainEntry.USER, OCFCertificateInfo.Usage.GLO, null);
		global.init();
		// The verification targets GLOBAL_PIN_ID through a freshly built info with usage GLO,
		// whatever key the caller is working with.
		verifyPassword(channel, global, pin);
        CommandAPDU cmd = null;
        ResponseAPDU res = null;
        
        byte[] modulus = material.ifdPriKey.getModulus().toByteArray();
        byte[] exponent = material.ifdPriKey.getPrivateExponent().toByteArray();
        modulus = material.ifdPubKey.getModulus().toByteArray();
        exponent = material.ifdPubKey.getPublicExponent().toByteArray();
        
        NetKey30.LOG.debug("ifd pub key modulus (" + modulus.length + ") : "
            + HexString.hexify(modulus));
        NetKey30.LOG.debug("ifd pub key exponent (" + exponent.length + ") : "
            + HexString.hexify(exponent));

        byte[] dataField = null;
        try
        {
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            // Tag 81 - modulus
            os.write((byte)0x81);
            // The modulus length always uses the 81 xx form. The first byte of toByteArray is
            // skipped, which assumes the two's-complement form begins with a sign byte, as it does
            // for a modulus whose top bit is set: 129 bytes become 81 81 80 and 128 value bytes.
            os.write((byte)0x81);
            os.write((byte)(modulus.length - 1));
            os.write(modulus, 1, modulus.length - 1); // drop leading zero byte
            
            // Tag 82 - public exponent
            os.write((byte)0x82);
            // The exponent uses a one-byte short length, so 01 00 01 becomes 82 03 01 00 01.
            os.write((byte)(exponent.length));
            os.write(exponent);

            dataField = os.toByteArray();
            os = new ByteArrayOutputStream();
            
            os.write((byte)0x83);
            os.write((byte)1);
            os.write(0x77);

            os.write(0x7f); // tag 7F49
            os.write(0x49); //
            os.write(0x81); //
            // The 7F49 object also uses the 81 xx form. With a 128-byte modulus and a three-byte
            // exponent, its content is 131 + 5 = 136 bytes, and the whole data field is 3 + 4 +
            // 136 = 143 bytes.
            os.write(dataField.length);
            os.write(dataField);

            dataField = os.toByteArray();
        }
        catch(Exception ex)
        {
        	NetKey30.LOG.error("", ex);
        }

        byte[] bytes = new byte[5 + dataField.length];
        int i = 0;
        bytes[i++] = (byte)0x00; // CLA
        bytes[i++] = (byte)0x22; // INS
        bytes[i++] = (byte)0x81; // P1
        bytes[i++] = (byte)0xa4; // P2
        // Lc is one byte, which the 143 bytes of the example above fit.
        bytes[i++] = (byte)(dataField.length); // Ld
        System.arraycopy(dataField, 0, bytes, i, dataField.length); // data

        cmd = new CommandAPDU(bytes);
        NetKey30.LOG.debug("CMD : " + HexString.hexify(cmd.getBuffer()));
        res = channel.sendCommandAPDU(cmd);
        NetKey30.LOG.debug("RES : " + HexString.hexify(res.getBuffer()));
        assertEquals(res.sw(), NO_ERROR);
	}

	/**
	 * Returns true when the card's stored key must be replaced: when EF 4500 cannot be selected,
	 * when record 5 or 6 cannot be read, or when the modulus in record 5 or the exponent in record
	 * 6 differs from ifdPubKey. Both values are read as unsigned, and false comes back only when
	 * both match.
	 */
	private boolean mustImportIntoCard(CardChannel channel, SMMaterial material)
		throws InvalidCardChannelException, CardTerminalException
	{
		CommandAPDU cmd = new CommandAPDU(HexString.parseHexString("00 a4 02 0c 02 45 00")); // select EF 4500
		NetKey30.LOG.debug("CMD : " + HexString.hexify(cmd.getBuffer()));
		ResponseAPDU res = channel.sendCommandAPDU(cmd);
		NetKey30.LOG.debug("RES : " + HexString.hexify(res.getBuffer()));
		if(res.sw() != NO_ERROR)
		{
			return true; // key must be updated...
		}
		
		cmd = new CommandAPDU(HexString.parseHexString("00 b2 05 04 00")); // get modulus
		res = channel.sendCommandAPDU(cmd);
		if(res.sw() != NO_ERROR)
		{
			return true; // key must be updated...
		}
		BigInteger modulus = new BigInteger(1, res.data());
		if(!modulus.equals(material.ifdPubKey.getModulus()))
		{
			return true; // key must be updated...
		}
		
		cmd = new CommandAPDU(HexString.parseHexString("00 b2 06 04 00")); // get exponent
		NetKey30.LOG.debug("CMD : " + HexString.hexify(cmd.getBuffer()));
		res = channel.sendCommandAPDU(cmd);
		NetKey30.LOG.debug("RES : " + HexString.hexify(res.getBuffer()));
		if(res.sw() != NO_ERROR)
		{
			return true; // key must be updated...
		}
		BigInteger exponent = new BigInteger(1, res.data());
		if(!exponent.equals(material.ifdPubKey.getPublicExponent()))
		{
			return true; // key must be updated...
		}
		
		return false;
	}

	/**
	 * Returns an RSA key pair built from the values embedded here, with the same values on every
	 * call. The public half comes from createRSAPublicKey. The private half is an anonymous
	 * RSAPrivateKey with no encoding, so it only serves code that reads its modulus and private
	 * exponent directly, as interpretCryptogram and rsaEncryptSunJCE do. The modulus is 128 bytes
	 * long, which matches the 128-byte blocks of the handshake.
	 */
	private KeyPair getRSAKey() throws
            NoSuchAlgorithmException, NoSuchProviderException, KeyStoreException,
            CertificateException, IOException, ClassNotFoundException
    {
		byte[] mod = HexString.parseHexString(
			"88 09 5f 18 43 6f da 69 f7 a0 78 e0 65 85 ab 15 " +
			"df b0 e6 8f 7a da 20 f6 d0 ef e7 5c 15 52 59 42 " +
			"2b 32 72 e8 a6 11 0b 63 87 ea c5 3e b9 ba 01 fb " +
			"9d e2 75 e5 cd 60 be 80 63 9c 3c cb 02 d0 28 3d " +
			"1f e4 c0 28 54 a7 1d 48 25 d0 a2 f4 f9 9a e6 1d " +
			"0c 75 86 9e dc 11 2f 80 2c 87 d0 16 55 f7 79 99 " +
			"5c c0 c4 d3 54 91 64 5b 0a 1d 30 0a 6d 1e 0e 4a " +
			"63 87 a5 0f 3f 59 10 2d f9 4d a0 3f 2a 36 2a dd");
		byte[] priE = HexString.parseHexString("<RSA_PRIVATE_EXPONENT_HEX>");
		byte[] pubE = HexString.parseHexString("01 00 01");
		
        final BigInteger modI = new BigInteger(1, mod);
		@SuppressWarnings("unused")
        final BigInteger pubI = new BigInteger(1, pubE);
		 PublicKey pubK = createRSAPublicKey(mod, pubE);
		final BigInteger priI = new BigInteger(1, priE);
		PrivateKey priK = new RSAPrivateKey()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public BigInteger getPrivateExponent()
			{
				return priI;
			}
			@Override
			public String getAlgorithm()
			{
				return "RSA";
			}
			@Override
			public byte[] getEncoded()
			{
				return null;
			}
			@Override
			public String getFormat()
			{
				return null;
			}
			@Override
			public BigInteger getModulus()
			{
				return modI;
			}
		};
		return new KeyPair(pubK, priK);
	}
	
	/**
	 * Wraps the modulus and exponent bytes, both read as unsigned, in an RSAPublicKey whose
	 * getEncoded and getFormat return null. Used for the fixed key and for the zero-filled key in
	 * resetApplicationKey.
	 */
	private RSAPublicKey createRSAPublicKey(byte[] mod, byte[] pubE)
	{
		final BigInteger modI = new BigInteger(1, mod);
		final BigInteger pubI = new BigInteger(1, pubE);
		RSAPublicKey pubK = new RSAPublicKey()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public String getAlgorithm()
			{
				return "RSA";
			}
			@Override
			public byte[] getEncoded()
			{
				return null;
			}
			@Override
			public String getFormat()
			{
				return null;
			}
			@Override
			public BigInteger getPublicExponent()
			{
				return pubI;
			}
			@Override
			public BigInteger getModulus()
			{
				return modI;
			}
		};
		return pubK;
	}
	
	/**
	 * Turns a failed check into ResponseCodeException with code 0 and the message APDUCommands
	 * gives for that code.
	 */
	private void assertTrue(boolean _equals)
		throws ResponseCodeException
	{
		if(!_equals)
		{
			throw new ResponseCodeException(0x0, APDUCommands.getSelectErrorMsg(0x0));
		}
	}
	
	/**
	 * Throws ResponseCodeException carrying the actual status word when it differs from the
	 * expected one; callers pass NO_ERROR as the second argument.
	 */
	private void assertEquals(int _sw, int _noError)
		throws ResponseCodeException
	{
		if(_sw != _noError)
		{
			throw new ResponseCodeException(_sw, APDUCommands.getSelectErrorMsg(_sw));
		}
	}
	
	/**
	 * Applies two raw RSA operations through the BouncyCastle RSAEngine: first the ifd private
	 * key, skipped when it is null, then the icc public key. If the result does not begin with
	 * 0x6a and end with 0xbc, the complement n - s is taken, with n the icc modulus; for n = 33
	 * and s = 5 the code continues with 28. No further check is made here; the hash comparison in
	 * installSMCommunication catches a wrong block.
	 */
	private byte[] interpretCryptogram(byte[] _cryptogram, RSAPublicKey ifdPubKey, RSAPrivateKey ifdPriKey,
			RSAPublicKey iccPubKey)
		throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException
	{
		byte[] signature = _cryptogram;
		if(ifdPriKey != null)
		{
			RSAEngine eng = new RSAEngine();
			// The parameters are flagged private and hold the private exponent, so processBlock
			// computes c^d mod n.
			RSAKeyParameters pubParam = new RSAKeyParameters(true, ifdPriKey.getModulus(), ifdPriKey.getPrivateExponent());
			eng.init(false, pubParam);
			
			signature = eng.processBlock(signature, 0, signature.length);
			
			NetKey30.LOG.debug("deciphered (" + signature.length + ") " + HexString.hexify(signature));
		}

        RSAEngine eng = new RSAEngine();
        RSAKeyParameters pubParam = new RSAKeyParameters(
                true, iccPubKey.getModulus(), iccPubKey.getPublicExponent());
        eng.init(true, pubParam);
    
        signature = eng.processBlock(signature, 0, signature.length);
    
        if(signature[0] != 0x6a || signature[signature.length - 1] != (byte)0xbc)
        {
            BigInteger n = iccPubKey.getModulus();
            BigInteger s = new BigInteger(1, signature);
            NetKey30.LOG.debug("s=" + s);
            NetKey30.LOG.debug("s=" + HexString.hexify(s.toByteArray()));
            BigInteger s2 = n.subtract(s);
            NetKey30.LOG.debug("s'="  + s2);
            NetKey30.LOG.debug("s'=" + HexString.hexify(s2.toByteArray()));
            signature = s2.toByteArray();
        }
        
        return signature;
	}
	
	/**
	 * Wraps the pair in an RSAPublicKey whose public exponent is the private exponent, so the
	 * plain encryption below computes data^d mod n, a raw private-key operation. Algorithm,
	 * encoding and format are taken from pubkey.
	 */
	private static byte[] rsaEncryptSunJCE(byte data[], final RSAPublicKey pubkey, final RSAPrivateKey prikey)
			throws 
				InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException,
				NoSuchProviderException
	{
		return rsaEncryptSunJCE(data, new RSAPublicKey()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public BigInteger getPublicExponent()
			{
				return prikey.getPrivateExponent();
			}
			
			@Override
			public String getAlgorithm()
			{
				return pubkey.getAlgorithm();
			}
			@Override
			public byte[] getEncoded()
			{
				return pubkey.getEncoded();
			}
			@Override
			public String getFormat()
			{
				return pubkey.getFormat();
			}
			@Override
			public BigInteger getModulus()
			{
				return pubkey.getModulus();
			}
		});
	}
	
	/**
	 * SunJCE RSA with no padding works on the unpadded value, so the input must be numerically
	 * below the modulus.
	 */
	private static byte[] rsaEncryptSunJCE(byte data[], final RSAPublicKey pubkey)
			throws 
				NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
				BadPaddingException, NoSuchProviderException
	{
		Cipher c = javax.crypto.Cipher.getInstance("RSA/ECB/NoPadding", "SunJCE");
		c.init(javax.crypto.Cipher.ENCRYPT_MODE, pubkey);
        return c.doFinal(data);
	}
	
	/**
	 * Builds the external-authentication block 6a || ifdPRND2 || ifdK2 || SHA-1(ifdPRND2 || ifdK2
	 * || iccRND || iccID) || bc, which is 1 + 74 + 32 + 20 + 1 = 128 bytes. It raises the block to
	 * the ifd private exponent, uses n - s instead when the result exceeds n / 2, and encrypts
	 * that with the icc public key. With n = 33, a raw result of 20 exceeds 16 and is sent as 13.
	 */
	private byte[] createCryptogram(final SMMaterial result)
			throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException,
				NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException
	{
	    byte[] signstring = null;
	    
	    try
	    {
	        ByteArrayOutputStream os = new ByteArrayOutputStream();

	        // The 0x6a header and 0xbc trailer are the same markers that interpretCryptogram
	        // checks on the incoming block.
	        os.write((byte)0x6a); // signature header/trailer byte
	        os.write(result.ifdPRND2);
	        os.write(result.ifdK2);

	        MessageDigest md = MessageDigest.getInstance("SHA1", "BC");
	        md.update(result.ifdPRND2);
	        md.update(result.ifdK2);
	        md.update(result.iccRND);
	        md.update(result.iccID);
	        os.write(md.digest());
	        os.write((byte)0xbc); // signature header/trailer byte
	        signstring = os.toByteArray();
	    }
	    catch(Exception ex)
	    {
	    	NetKey30.LOG.error("", ex);
	    }

	    NetKey30.LOG.debug("signature string : (" + signstring.length + ") "
	        + HexString.hexify(signstring, false, false));
        // rsa-sign
        byte[] sign = rsaEncryptSunJCE(signstring, result.ifdPubKey, result.ifdPriKey);

	    NetKey30.LOG.debug("signed : (" + sign.length + ") " + HexString.hexify(sign, false, false));
	    BigInteger s = new BigInteger(1, sign);
	    BigInteger n = result.ifdPubKey.getModulus();
	    BigInteger n2 = n.shiftRight(1);
	    if(s.compareTo(n2) == 1)
	    {
	        // encrypted_data -> modulus(PK(ifd)) - encrypted_data
	        s = n.subtract(s);
	        byte[] ss = s.toByteArray();
	        NetKey30.LOG.debug("modulus(PK(ifd))-signed applied : (" + ss.length + ") "
	            + HexString.hexify(ss));
	    }
        // toByteArray adds a leading zero byte when the top bit of s is set, giving 129 bytes for
        // a 128-byte value.
        byte[] buf = s.toByteArray();
        byte[] doFinal = rsaEncryptSunJCE(buf, result.iccPubKey);

        // odd length: normalize the leading bytes via BigInteger
        if(doFinal.length % 2 == 1)
        {
            // A 129-byte result that starts with 00 followed by a byte below 0x80 comes back as
            // 128 bytes; if that following byte has its top bit set, the sign byte stays and the
            // length is still 129.
            doFinal = new BigInteger(1, doFinal).toByteArray();
        }
	    NetKey30.LOG.debug("ciphered : (" + doFinal.length + ") " + HexString.hexify(doFinal));

	    return doFinal;
	}
	
    /**
     * Wraps a plain command for secure messaging. The class byte gets 0x0c, the data becomes an
     * encrypted 87 object (or a plain 81 object without an encryption key), a present Le becomes a
     * 97 object, and an 8E object carries an 8-byte MAC over the padded header followed by the
     * padded data and Le objects. Each call advances ssc and sscOld once, and
     * getResponseFromSecureMessage advances them once more, so building a command without sending
     * and unwrapping it shifts every later MAC.
     */
    public static CommandAPDU generateSecureMessagingCommand(
    	byte _cla,
    	final byte _ins,
    	final byte _p1,
    	final byte _p2,
    	final byte[] _apduData,
    	ByteArray _apduLE,
    	final byte[] _smKeyEnc,
    	final byte[] _smKeyMAC,
    	final ByteArray _icv,
    	final SSCIvParameterSpec ssc,
    	final ByteArray sscOld
    ) {

        // build secure messaging command
        _cla |= 0x0c;

        // 1.Header
        final ByteArray apduHeader = new ByteArray(new byte[] {_cla, _ins, _p1, _p2});

        // 2.LenghtField aka LE
        ByteArray leTag = null;
        //test if have Le
        if(_apduLE != null && _apduLE.getLength() > 0)
        {
            // a 3 byte Le is reduced to its last 2 bytes
            if(_apduLE.getLength() == 3)
            {
                _apduLE = _apduLE.subArray(1, 2);
            }

            leTag = createLEObj(_apduLE);
            NetKey30.LOG.debug("le TAG : (" + leTag.getLength() + ") " + leTag);
        }
        else
        {
            leTag = new ByteArray(new byte[0]);
            NetKey30.LOG.debug("le TAG : skipped, le not present, empty created");
        }

        // 3.DataField
        ByteArray dataTag = null;
        if(_apduData != null && _apduData.length > 0)
        {
            // Encryption uses _icv and the two 8-byte halves of _smKeyEnc; signHash passes eight
            // zero bytes as the ICV.
            dataTag = createDataTag(
            	_smKeyEnc == null ? null : new ByteArray(_smKeyEnc),
            	new ByteArray(_apduData),
            	_icv
            );
            NetKey30.LOG.debug("data TAG : (" + dataTag.getLength() + ") " + dataTag);
        }
        else
        {
            dataTag = new ByteArray(new byte[0]);
            NetKey30.LOG.debug("data TAG : skipped, data not present, empty created");
        }

        // 4.MAC
        // apduHeader paddded with 80 and 00(s)
        ByteArray apduHeaderPadded = CryptoHelper.padISO7816_4(apduHeader);
        if(detailLog)
        {
        	LOG.debug("apduHeaderPadded : (" + apduHeaderPadded.getLength() + ") " + apduHeaderPadded);
		}

        // The data and Le objects are padded together as one unit, separately from the header. The
        // MAC input is therefore the 8-byte header block followed by the objects rounded up to a
        // multiple of 8; with neither object present, only the header block is MACed.
        ByteArray apduDataPadded = dataTag.append(leTag);
        if(apduDataPadded.getLength() > 0)
        {
	        apduDataPadded = CryptoHelper.padISO7816_4(apduDataPadded);
	        NetKey30.LOG.debug("apduDataPadded : (" + apduDataPadded.getLength() + ") " + apduDataPadded);
        }
        else
        {
            apduDataPadded = new ByteArray(new byte[0]);
            NetKey30.LOG.debug("apduDataPadded : skipped, data and le not present, empty created");
        }

        // The counters advance before the MAC is computed, since the MAC below starts from the
        // current ssc.
        sscOld.getData()[sscOld.getLength() - 1]++;
        ssc.increaseSSC(); // first increase
        if(detailLog)
        {
        	LOG.debug("SSC : " + HexUtil.hexify(ssc.getIV()));
        	LOG.debug("SSC (old): " + HexUtil.hexify(sscOld.data));
        }

        ByteArray dataMAC = apduHeaderPadded.append(apduDataPadded);
        if(detailLog)
        {
        	LOG.debug("dataMAC : (" + dataMAC.getLength() + ") " + dataMAC);
        }

        // Calculate MAC
        dataMAC = CryptoHelper.retailMAC(
	        dataMAC,
	        new ByteArray(_smKeyMAC, 0, 8),
	        new ByteArray(_smKeyMAC, 8, 8),
	        new ByteArray(ssc.getIV())
        );
        if(detailLog)
        {
        	LOG.debug("dataMAC : (" + dataMAC.getLength() + ") " + dataMAC);
        }

        // The MAC object is 8E, a one-byte length and the MAC: 10 bytes for the 8-byte retail MAC.
        final ByteArray Mac_Obj = new ByteArray("8E").append(
            new ByteArray(dataMAC.getLength(), 1)).append(dataMAC);
        if(detailLog)
        {
        	LOG.debug("Mac_Obj : (" + Mac_Obj.getLength() + ") " + Mac_Obj);
        }

        // 5.BuildAPDU
        // Build APDU-Data
        final ByteArray APDU_Data = dataTag.append(leTag).append(Mac_Obj);
        if(detailLog)
        {
        	LOG.debug("APDU_Data : (" + APDU_Data.getLength() + ") " + APDU_Data);
        }

        // Build complete APDU
        ByteArray SM_APDU = apduHeader;
        // The outgoing Le never carries the requested length. A missing Le becomes a single 00, a
        // present one becomes zeros of its possibly reduced length, and the real value travels
        // only inside the 97 object.
        if(_apduLE == null)
        {
        	_apduLE = new ByteArray("00");
        }
        else
        {
        	// Le of the same length, all zero
        	_apduLE = new ByteArray(new byte[_apduLE.getLength()]);
        }

        // extended Le for long data
        if(APDU_Data.getLength() >= 256 && _apduLE.getLength() == 1)
        {
            // A body of 256 bytes or more cannot use a one-byte Lc, so a one-byte Le is widened to
            // two bytes, which switches the command to the extended form below.
            _apduLE = _apduLE.append(new ByteArray("00"));
        }

        // extended length: leading 00 byte
        if(_apduLE.getLength() == 2)
	    {
            // In the extended form the Lc is preceded by 00 and takes two bytes; for a 57-byte
            // body with Le 00 00, the command is the header, 00 00 39, the body and 00 00.
            SM_APDU = SM_APDU.append(new ByteArray("00"));
        }

        // Fill Header:
        SM_APDU = SM_APDU.append(new ByteArray(APDU_Data.getLength(), _apduLE.getLength() == 2 ? 2 : 1));
        SM_APDU = SM_APDU.append(APDU_Data);
        SM_APDU = SM_APDU.append(_apduLE);

        return new CommandAPDU(SM_APDU.getData());
    }
    
    /**
     * With a key, the data is padded, 3DES-CBC encrypted, prefixed with 01 and wrapped by ASN1
     * under tag 135 (0x87); 6 data bytes pad to one block, giving a 9-byte value. Without a key,
     * the data is sent in the clear as 81, a one-byte length and the data, so only lengths up to
     * 255 are written as they are. The caller reaches this method only with non-empty data.
     */
    private static ByteArray createDataTag(
        ByteArray _smKeyEnc, ByteArray _apduData, ByteArray _icv)
    {
        LOG.debug("createDataTag_EncryptionKey: " + ((_smKeyEnc != null) ? "present" : "absent"));
        LOG.debug("createDataTag_Data: " + ((_apduData != null) ? "present" : "absent"));

        ByteArray dataTag = null;

        if(_apduData != null && _smKeyEnc != null)
        {
            LOG.debug("icv : (" + _icv.getLength() + ") " + _icv);
            LOG.debug("des key : (" + _smKeyEnc.getLength() + ") " + _smKeyEnc);

            // The assert runs only with assertions enabled; without them, a key shorter than 16
            // bytes fails in subArray instead.
            assert _smKeyEnc.getLength() == 16 : "wrong key length: " + _smKeyEnc.getLength();

            ByteArray apduDataEnc = CryptoHelper.encryptCBCTripleDes(
            	_apduData,
            	_smKeyEnc.subArray(0, 8),
            	_smKeyEnc.subArray(8, 8),
            	_icv
            );

            // Add 01 for padding indicator byte to encrypted data
            apduDataEnc = new ByteArray(ByteUtil.combine(new byte[] {1}, apduDataEnc.getData()));

            // Build the TLV for the APDU-Data
            final ASN1 data = new ASN1((byte)135, apduDataEnc.getData());

            dataTag = new ByteArray(data.getEncoded());
        }
        else
        {
        	dataTag = new ByteArray("81").append(new ByteArray(_apduData.getLength(), 1)).append(_apduData);
        }

        return dataTag;
    }
    
    /**
     * Builds 97, the Le length and the Le bytes; for example, 00 00 gives 97 02 00 00, and null
     * gives an empty array.
     */
    private static ByteArray createLEObj(ByteArray _apduLE)
    {
        ByteArray leTag = null;
        if(_apduLE != null)
        {
            leTag = new ByteArray("97 01");
            leTag.getData()[1] = (byte)_apduLE.getLength();
            leTag = leTag.append(_apduLE);
        }
        else
        {
	        leTag = new ByteArray("");
        }

		return leTag;
    }

    /**
     * Holds the card public key that installSMCommunication reads from EF 4570. getEncoded returns
     * the DER form of BouncyCastle's RSAPublicKeyStructure over modulus and exponent, or null if
     * encoding throws IOException.
     */
    public static class MyRSAPublicKey implements RSAPublicKey
	{
		private static final long serialVersionUID = 1L;

		public final BigInteger modulus;
        private final BigInteger exponent;
        
        public MyRSAPublicKey(BigInteger _modulus, BigInteger _exponent)
        {
        	this.modulus = _modulus;
            this.exponent = _exponent;
        }
        
        @Override
		public BigInteger getPublicExponent()
        {
            return this.exponent;
        }
        
        @Override
		public String getAlgorithm()
        {
            return "RSA";
        }
        
        @Override
		public byte[] getEncoded()
        {
        	try
			{
				RSAPublicKeyStructure pubKey = new RSAPublicKeyStructure(this.modulus, this.exponent);
				return pubKey.getEncoded("DER");
			}
			catch(java.io.IOException e)
			{
				return null;
			}
        }
        
        @Override
		public String getFormat()
        {
            return "X.509";
        }
        
        @Override
		public BigInteger getModulus()
        {
            return this.modulus;
        }

    }
	
	/**
	 * Per-session state of the secure channel, filled in stages. The inner getSMMaterial sets
	 * retryCount and iccID; installSMCommunication (or resetApplicationKey) sets the key pair,
	 * card key and random values; the outer getSMMaterial sets the derived keys and counters.
	 * hasData turns true once smKeyMAC is set. Sizes in bytes: ifdPRND, ifdID, iccRND and iccID 8;
	 * ifdPRND2 and iccPRND 74; ifdK2, iccK and xorKey 32; smKeyEnc and smKeyMAC 16.
	 */
	static class SMMaterial
	{
		/**
		 * -1 means no retry count was passed in when the material was created.
		 */
		private int retryCount;
		private MyRSAPublicKey iccPubKey;
		private RSAPrivateKey ifdPriKey;
		private RSAPublicKey ifdPubKey;
		private byte[] ifdPRND2;
		private byte[] ifdID;
		@SuppressWarnings("unused")
		private byte[] iccPRND;
		@SuppressWarnings("unused")
		private byte[] iccID;
		/**
		 * Advanced once per wrapped command and once per unwrapped response; its current value is
		 * the MAC's initial value.
		 */
		private SSCIvParameterSpec ssc;
		/**
		 * An eight-byte copy of the same counter kept as a ByteArray; only its last byte is ever
		 * increased.
		 */
		private ByteArray sscOld;
		private byte[] smKeyMAC;
		private byte[] smKeyEnc;
		private byte[] xorKey;
		private byte[] iccRND;
		private byte[] ifdPRND;
		private byte[] ifdK2;
		private byte[] iccK;
		
		public boolean hasData()
		{
			return this.smKeyMAC != null;
		}
		
        public int getRetryCount()
        {
            return retryCount;
        }
        public void setRetryCount(int retryCount)
        {
            this.retryCount = retryCount;
        }
        public MyRSAPublicKey getIccPubKey()
        {
            return iccPubKey;
        }
        public void setIccPubKey(MyRSAPublicKey iccPubKey)
        {
            this.iccPubKey = iccPubKey;
        }
        public RSAPrivateKey getIfdPriKey()
        {
            return ifdPriKey;
        }
        public void setIfdPriKey(RSAPrivateKey ifdPriKey)
        {
            this.ifdPriKey = ifdPriKey;
        }
        public RSAPublicKey getIfdPubKey()
        {
            return ifdPubKey;
        }
        public void setIfdPubKey(RSAPublicKey ifdPubKey)
        {
            this.ifdPubKey = ifdPubKey;
        }
        public byte[] getIfdPRND2()
        {
            return ifdPRND2;
        }
        public void setIfdPRND2(byte[] ifdPRND2)
        {
            this.ifdPRND2 = ifdPRND2;
        }
        public byte[] getIfdID()
        {
            return ifdID;
        }
        public void setIfdID(byte[] ifdID)
        {
            this.ifdID = ifdID;
        }
        public byte[] getIccPRND()
        {
            return iccPRND;
        }
        public void setIccPRND(byte[] iccPRND)
        {
            this.iccPRND = iccPRND;
        }
        public byte[] getIccID()
        {
            return iccID;
        }
        public void setIccID(byte[] iccID)
        {
            this.iccID = iccID;
        }
        public SSCIvParameterSpec getSsc()
        {
            return ssc;
        }
        public void setSsc(SSCIvParameterSpec ssc)
        {
            this.ssc = ssc;
        }
        public ByteArray getSscOld()
        {
            return sscOld;
        }
        public void setSscOld(ByteArray sscOld)
        {
            this.sscOld = sscOld;
        }
        public byte[] getSmKeyMAC()
        {
            return smKeyMAC;
        }
        public void setSmKeyMAC(byte[] smKeyMAC)
        {
            this.smKeyMAC = smKeyMAC;
        }
        public byte[] getSmKeyEnc()
        {
            return smKeyEnc;
        }
        public void setSmKeyEnc(byte[] smKeyEnc)
        {
            this.smKeyEnc = smKeyEnc;
        }
        public byte[] getXorKey()
        {
            return xorKey;
        }
        public void setXorKey(byte[] xorKey)
        {
            this.xorKey = xorKey;
        }
        public byte[] getIccRND()
        {
            return iccRND;
        }
        public void setIccRND(byte[] iccRND)
        {
            this.iccRND = iccRND;
        }
        public byte[] getIfdPRND()
        {
            return ifdPRND;
        }
        public void setIfdPRND(byte[] ifdPRND)
        {
            this.ifdPRND = ifdPRND;
        }
        public byte[] getIfdK2()
        {
            return ifdK2;
        }
        public void setIfdK2(byte[] ifdK2)
        {
            this.ifdK2 = ifdK2;
        }
        public byte[] getIccK()
        {
            return iccK;
        }
        public void setIccK(byte[] iccK)
        {
            this.iccK = iccK;
        }
	}
	
	/**
	 * Mutable int holder, so that the static readLength can advance a caller's position; equality
	 * and hash use the value.
	 */
	public static class INT 
	{
		private int i;
		public INT()
		{
		}
		public INT(int _i)
		{
			this.i = _i;
		}
		@Override
		public int hashCode()
		{
			return i;
		}
		@Override
		public boolean equals(Object _o)
		{
			if(!(_o instanceof INT))
			{
				return false;
			}
			if(_o == this)
			{
				return true;
			}
			return i == ((INT)_o).i;
		}
		@Override
		public String toString()
		{
			return Integer.toString(i);
		}
		
		/**
		 * Reads a BER length at index and moves index past it. 00 gives 0, 80 gives -1, a byte
		 * below 0x80 is the length itself, and otherwise the low four bits count the following
		 * length bytes. For example, 82 01 04 gives 0x0104 = 260 and moves the index by 3.
		 */
		public static int readLength(byte[] bytes, INT index)
		{
	        if(bytes[index.i] == (byte)0x00)
	        {
	          index.i++;
	          return 0;
	        }
	        else if(bytes[index.i] == (byte)0x80)
	        {
	        	index.i++;
	        	return -1;
	        }
	        else if((bytes[index.i] & (byte)0x80) != (byte)0x80)
	        {
	        	return bytes[index.i++] & 0xff;
	        }
			int count = bytes[index.i++] & 0x0f;
			int result = 0;
			for(int i = 0; i < count; i++)
			{
				result = result << 8;
				result += bytes[index.i++] & 0xff;
			}
			return result;
		}
		/**
		 * Returns the raw bytes of the length field rather than its value: 05 gives {05}, and 81
		 * c8 gives {81, c8}.
		 */
		public static byte[] readLength(final InputStream _value) throws IOException
		{
			byte firstByte = (byte)(_value.read() & 0xff);
			if((firstByte & 0x80) != 0x80)
			  return new byte[] {firstByte};
			int count = firstByte & 0x0f;
			byte result[] = new byte[1 + count];
			result[0] = firstByte;
			for(int i = 0; i < count; i++)
				result[1 + i] = (byte)(_value.read() & 0xff);
			return result;
		}
	    /**
	     * Writes the shortest form for each range: up to 127 in one byte, up to 255 as 81 and one
	     * byte, otherwise 0x80 plus the number of bytes needed, followed by those bytes
	     * big-endian. For example, 300 gives 82 01 2c, and a negative length throws IOException.
	     */
	    public static void writeLength(final OutputStream os, int length) throws IOException
	    {
	        if(length < 0)
	        {
	            throw new IOException("negative length : " + length);
	        }

	        if(length <= 0x7f)
	        {
	            os.write((byte)length);
	        }
	        else if(length <= 0xff)
	        {
	            os.write((byte)0x81);
	            os.write((byte)length);
	        }
	        else
	        {
	            int count = 0;
	            for(int l = length; l != 0; l >>>= 8)
	            {
	                count++;
	            }
	            os.write(0x80 | count);
	            for(int l = length, i = count; --i >= 0;)
	            {
	                os.write((l >> (i * 8)) & 0xff);
	            }
	        }
	    }
	    public static void writeLength(final StringBuffer os, int length)
	    {
	    	if(length < 0)
	    	{
	    		throw new IllegalArgumentException("negative length : " + length);
	    	}

	    	if(length <= 0x7f)
	    	{
	    		os.append((byte)length);
	    	}
	    	else if(length <= 0xff)
	    	{
	    		if(length == 0x81)
	    		{
	    			os.append((byte)0x81);
	    		}
	    		os.append((byte)length);
	    	}
	    	else
	    	{
	    		os.append(0x80 | (length / 256));
	    		for(int l = length, i = 4; --i <= 0;)
	    		{
	    			os.append((l >> (i * 8)) & 0xff);
	    		}
	    	}
	    }
	    public static int lengthLength(int length)
	    {
	    	int result = 0;
	    	if(length < 0)
	    	{
	    		return -1;
	    	}

	    	if(length <= 0x7f)
	    	{
	    		result++;
	    	}
	    	else if(length <= 0xff)
	    	{
	    		if(length == 0x81)
	    		{
	    			result++;
	    		}
	    		result++;
	    	}
	    	else
	    	{
	    		result++;
	    		for(int i = 4; --i <= 0;)
	    		{
	    			result++;
	    		}
	    	}
	    	return result;
	    }
		
	}
	
	/**
	 * Views one object with a one-byte tag at offset inside a shared array, without copying. The
	 * no-argument form has an empty array and stands for an absent object, for which dataBytes and
	 * bytes are empty and dataLength is 0. For 8E 08 followed by eight MAC bytes, length() is 10
	 * and dataBytes returns the eight MAC bytes.
	 */
	public static class TLV
	{
		public final byte[] data;
		public final int offset;
		
		public TLV(byte[] _data, int _offset)
		{
			this.data = _data;
			this.offset = _offset;
		}
		
		public byte[] dataBytes()
		{
			if(data.length == 0)
			{
				return new byte[0];
			}
			INT i = new INT(offset + 1);
			int l = INT.readLength(data, i);
			return new ByteArray(data, i.i, l).getData();
		}
		
		public ByteArray bytes()
		{
			if(data.length == 0)
			{
				return new ByteArray("");
			}
			byte[] result = new byte[length()];
			System.arraycopy(data, offset, result, 0, result.length);
			return new ByteArray(result);
		}
		
		public int dataLength()
		{
			if(data.length == 0)
			{
				return 0;
			}
			INT i = new INT(offset + 1);
			return INT.readLength(data, i);
		}
		
		/**
		 * The total size is the index after the value minus the offset: tag byte, length field and
		 * value.
		 */
		public int length()
		{
			INT i = new INT(offset + 1);
			int length = INT.readLength(data, i);
			i.i += length;
			return i.i - offset;
		}

		public TLV()
		{
			this.data = new byte[0];
			this.offset = -1;
		}
	}
	
	/**
	 * Byte-array value type used for all APDU and crypto work here. The constructors copy their
	 * input, but getData hands out the internal array, which the counter code relies on to change
	 * sscOld in place. append and xor always return new instances.
	 */
	public static class ByteArray
	{
		private byte[] data;

		public ByteArray(byte[] _data)
		{
			if(_data == null)
			{
				this.data = new byte[0];
			}
			else
			{
				this.data = new byte[_data.length];
				// copy content!
				System.arraycopy(_data, 0, this.data, 0, _data.length);
			}
		}
		
		/**
		 * Parses hex text with spaces removed, two characters per byte; an odd trailing character
		 * is ignored, and "" gives an empty array.
		 */
		public ByteArray(String _content)
		{
			_content = _content.replaceAll(" ", "");
			this.data = new byte[_content.length() / 2];
			for(int i = 0; i < _content.length() / 2; i++)
			{
				this.data[i] = (byte)Integer.parseInt(_content.substring(2 * i, (2 * i) + 2), 16);
			}
		}
		/**
		 * @return die Anzahl der Bytes
		 */
		public int getLength()
		{
			return this.data.length;
		}
		/**
		 * @return die Anzahl an Bits -- Byte-Anzahl * 8
		 */
		public int getBitLength()
		{
			return 8 * this.data.length;
		}
		/**
		 * @return der Inhalt; das Array wird nicht als Kopie erzeugt
		 */
		public byte[] getData()
		{
			return this.data;
		}
		
		/**
		 * @param _data
		 * @param startPos
		 *            die Startposition in _data (0 = erstes byte)
		 * @param length
		 *            die Länge, mit der die neue Byte-Source erzeugt werden soll
		 */
		public ByteArray(final byte[] _data, final int startPos, final int length)
		{
			this.data = new byte[length];
			System.arraycopy(_data, startPos, this.data, 0, length);
		}

		/**
		 * @param startPos
		 * @param length
		 * @return eine Instanz mit dem ausgelesenen Bereich.
		 */
		public ByteArray subArray(final int startPos, final int length)
		{
			return new ByteArray(this.data, startPos, length);
		}
		
		private ByteArray()
		{
		}
		
		/**
		 * Writes the low count bytes of _value big-endian: (257, 3) gives 00 01 01, while (257, 1)
		 * keeps only 01.
		 */
		public ByteArray(long _value, int count)
		{
			this.data = new byte[count];
			for(int i = 0; i < count; i++)
			{
				this.data[i] = (byte)((_value >> (8L * (count - 1 - i))) & 0xffL);
			}
		}
		
		public ByteArray append(final ByteArray other)
		{
			final byte[] newData = new byte[this.data.length + other.getLength()];
			System.arraycopy(this.data, 0, newData, 0, this.data.length);
			System.arraycopy(other.data, 0, newData, this.data.length, other.data.length);
			ByteArray result = new ByteArray();
			result.data = newData;
			return result;
		}

		/**
		 * Both sides must have the same length, or IllegalArgumentException is thrown; the CBC and
		 * MAC code passes 8-byte blocks only.
		 */
		public ByteArray xor(ByteArray other)
		{
			if(this.data.length != other.getLength())
			{
				throw new IllegalArgumentException(
					"cannot XOR arrays of different length " + this.data.length + " and " + other.getLength());
			}
			final byte[] newData = new byte[this.data.length];
			for(int i = 0; i < this.data.length; i++)
			{
				newData[i] = (byte)(this.data[i] ^ other.data[i]);
			}
			ByteArray result = new ByteArray();
			result.data = newData;
			return result;
		}

		@Override
		public Object clone()
		{
			return new ByteArray(this.data);
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			for(int i = 0; i < this.data.length; i++)
			{
				byte x = this.data[i];
				result = prime * result + x;
			}
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if(this == obj)
			{
				return true;
			}
			if(obj == null)
			{
				return false;
			}
			if(getClass() != obj.getClass())
			{
				return false;
			}
			final ByteArray other = (ByteArray)obj;
			return Arrays.equals(this.data, other.data);
		}

		@Override
		public String toString()
		{
			StringBuffer buf = new StringBuffer(" (" + this.data.length + ") [");
			for(int i = 0; i < this.data.length; i++)
			{
				byte x = this.data[i];
				if((x & 0xff) < 16)
				{
					buf.append("0");
				}
				buf.append(Integer.toString(x & 0xff, 16));
				buf.append(" ");
			}
			buf.append("]");
			return buf.toString();
		}

	}

	/**
	 * Single-block DES, two-key triple DES in CBC mode and the retail MAC, built on BouncyCastle's
	 * DESEngine with 8-byte blocks throughout.
	 */
	public static class CryptoHelper
	{
		/**
		 * hängt 0x80 und so viele Null-Bytes an, bis die Länge ein Vielfaches von 8 ist.
		 * 
		 * @param data
		 * @return die gepaddeten Daten
		 */
		public static ByteArray padISO7816_4(final ByteArray data)
		{
			// A full padding block is added even when the length is already a multiple of 8: 8
			// bytes become 16, while 4 bytes gain 80 00 00 00.
			final int BLOCK_LENGTH = 8;
			StringBuffer buf = new StringBuffer("80");
			for(int i = BLOCK_LENGTH - 1; i > (data.getLength() % BLOCK_LENGTH); i--)
			{
				buf.append("00");
			}
			return data.append(new ByteArray(buf.toString()));
		}
		
		/**
		 * Cuts at the last 0x80 byte found from the end, without checking that only zeros follow
		 * it. Index 0 is never examined, so a lone 80, or data without 0x80, comes back unchanged.
		 * For example, 41 80 00 00 becomes 41.
		 */
		public static ByteArray removePaddingISO7816_4(ByteArray data)
		{
			for(int i = data.getLength() - 1; i > 0; i--)
			{
				if((0xff & data.getData()[i]) == 0x80)
				{
					// this is it!
					return data.subArray(0, i);
				}
			}
			// no padding found, return unchanged
			return data;
		}

		/**
		 * Padt die Originaldaten mit Null-Bytes auf das Vielfache der Blocklänge, sofern noch einer fehlt.
		 * 
		 * @param data
		 * @return die Padded-Daten
		 */
		public static ByteArray padSymmetric(ByteArray data)
		{
			final int BLOCK_LENGTH = 8;
			// Data that is already aligned is returned as the same instance, with no block added.
			if(data.getLength() % BLOCK_LENGTH == 0)
			{
				return data;
			}
			return data.append(new ByteArray(new byte[BLOCK_LENGTH - (data.getLength() % BLOCK_LENGTH)]));
		}
		
		/**
		 * Encrypts or decrypts exactly the first 8 bytes with single DES. The input is cloned, so
		 * its own array is left untouched, and any bytes past the first block are copied over
		 * unchanged.
		 */
		private static ByteArray applyDES(ByteArray data, ByteArray key, boolean encrypt)
		{
			// create handling instance
			DESEngine engine = new DESEngine();
			engine.init(encrypt, new DESParameters(key.getData()));
			ByteArray result = (ByteArray)data.clone();
			engine.processBlock(data.getData(), 0, result.getData(), 0);
			return result;
		}
		
		public static ByteArray encryptBlockDES(ByteArray data, ByteArray key)
		{
			return applyDES(data, key, true);
		}

		public static ByteArray decryptBlockDES(ByteArray data, ByteArray key)
		{
			return applyDES(data, key, false);
		}

		public static ByteArray encryptBlockTripleDES(ByteArray data, ByteArray keyA, ByteArray keyB)
		{
			// Encrypt with A, decrypt with B, encrypt with A; the decrypt method below applies the
			// inverse steps in reverse order.
			return encryptBlockDES(decryptBlockDES(encryptBlockDES(data, keyA), keyB), keyA);
		}

		public static ByteArray decryptBlockTripleDES(ByteArray data, ByteArray keyA, ByteArray keyB)
		{
			return decryptBlockDES(encryptBlockDES(decryptBlockDES(data, keyA), keyB), keyA);
		}

		/**
		 * 3DES/CBC mit ISO7816-4 Padding.
		 * 
		 * @param keyA
		 *            3DES-Schlüssel 1
		 * @param keyB
		 *            3DES-Schlüssel 2
		 * @param icv
		 *            der ICV
		 * @return die verschlüsselten Daten
		 */
		public static ByteArray encryptCBCTripleDes(ByteArray data, ByteArray keyA,
				ByteArray keyB, ByteArray icv)
		{
			// The data is always padded first, so 6 bytes give one 8-byte cipher block and 8 bytes
			// give two.
			final int BLOCK_LENGTH = 8;
			ByteArray paddedData = CryptoHelper.padISO7816_4(data);
			NetKey30.LOG.debug("apdu data : (" + paddedData.getLength() + ") " + paddedData);

			ByteArray lastCryptedBlock = icv;
			ByteArray result = new ByteArray(new byte[0]);
			for(int blockStartPos = 0; blockStartPos < paddedData.getLength(); blockStartPos += BLOCK_LENGTH)
			{
				ByteArray block = paddedData.subArray(blockStartPos, BLOCK_LENGTH);
				block = block.xor(lastCryptedBlock);
				lastCryptedBlock = CryptoHelper.encryptBlockTripleDES(block, keyA, keyB);
				result = result.append(lastCryptedBlock);
			}
			return result;
		}
		
		public static ByteArray decryptCBCTripleDes(ByteArray data, ByteArray keyA,
				ByteArray keyB, ByteArray icv)
		{
			// The data length must be a multiple of 8, or subArray throws on the last block; the
			// padding is removed from the result.
			final int BLOCK_LENGTH = 8;
			ByteArray lastBlock = icv;
			ByteArray result = new ByteArray(new byte[0]);
			for(int blockStartPos = 0; blockStartPos < data.getLength(); blockStartPos += BLOCK_LENGTH)
			{
				ByteArray block = data.subArray(blockStartPos, BLOCK_LENGTH);
				ByteArray decryptedBlock = CryptoHelper.decryptBlockTripleDES(block, keyA, keyB);
				result = result.append(decryptedBlock.xor(lastBlock));
				lastBlock = block;
			}
			// do remove the padding
			result = removePaddingISO7816_4(result);
			return result;
		}

		/**
		 * Berechnet den Retail-MAC; die Daten werden mit Null-Bytes gepadded.
		 * 
		 * @param data
		 *            Ursprungsdaten
		 * @param keyA
		 *            DES-Schlüssel 1
		 * @param keyB
		 *            DES-Schlüssel 2
		 * @param icv
		 *            der ICV
		 * @return der 8 byte mac
		 */
		public static ByteArray retailMAC(final ByteArray data, final ByteArray keyA,
				final ByteArray keyB, final ByteArray icv)
		{
			// The ICV is DES-encrypted with keyA before chaining. Each block is XORed with the
			// previous result and encrypted with keyA, and the last result is decrypted with keyB
			// and encrypted again with keyA. The callers here pad the data first, so the zero
			// padding adds nothing for them.
			final int BLOCK_LENGTH = 8;
			// Load Initial-Value
			final ByteArray dataPadded = padSymmetric(data);
			ByteArray lastCryptedBlock = encryptBlockDES(icv, keyA);
			int blockStartPos = 0;
			while(blockStartPos < dataPadded.getLength())
			{
				ByteArray block = dataPadded.subArray(blockStartPos, BLOCK_LENGTH);
				block = block.xor(lastCryptedBlock);
				lastCryptedBlock = CryptoHelper.encryptBlockDES(block, keyA);
				blockStartPos += BLOCK_LENGTH;
			}
			// sandwich algorithm
			return (encryptBlockDES(decryptBlockDES(lastCryptedBlock, keyB), keyA));
		}
		
	}

	/**
	 * Reports true to the base class on every call.
	 */
	@Override
	synchronized protected boolean isIssuerReadRequired()
	{
		return true;
	}
	
    /**
     * Overwrites the key stored on the card with zero-filled key material;
     * updateApplicationKeyForSM first verifies globalPin. It returns false without writing when
     * mustImportIntoCard finds the card's key different from the fixed key or unreadable, and true
     * after a successful write. Before that, the inner getSMMaterial reads iccID and queries the
     * retry counter of PIN reference 0.
     */
    public boolean resetApplicationKey(char[] globalPin) throws WrongPinException, RetryCounterExpiredException,
    	NotYetInitializedException, InvalidCardChannelException, ResponseCodeException, NoSuchAlgorithmException,
    	NoSuchProviderException, KeyStoreException, CertificateException, IOException, ClassNotFoundException, OperationCancelledException, PinDeactivatedException
    {
        CardChannelManager cardChannelManager = new CardChannelManager();
        try
        {
	        CardChannel channel = cardChannelManager.init(this);
	        
			// With pinID 0 and no retry count, the counter is queried from the card, and
			// material.retryCount stays -1; no handshake is run.
			final SMMaterial material = this.getSMMaterial(channel, null, null, Byte.valueOf((byte)0), null, null);
			
	        KeyPair ifdKeyPair = getRSAKey();
	        
	        material.ifdPubKey = (RSAPublicKey)ifdKeyPair.getPublic();
	        material.ifdPriKey = (RSAPrivateKey)ifdKeyPair.getPrivate();

	        boolean importKey = mustImportIntoCard(channel, material);
			
			if(importKey)
	        {
				return false;
	        }
			
			FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
			FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);

			// modulus
			byte[] mod = HexString.parseHexString(
				"88 09 5f 18 43 6f da 69 f7 a0 78 e0 65 85 ab 15 " +
				"df b0 e6 8f 7a da 20 f6 d0 ef e7 5c 15 52 59 42 " +
				"2b 32 72 e8 a6 11 0b 63 87 ea c5 3e b9 ba 01 fb " +
				"9d e2 75 e5 cd 60 be 80 63 9c 3c cb 02 d0 28 3d " +
				"1f e4 c0 28 54 a7 1d 48 25 d0 a2 f4 f9 9a e6 1d " +
				"0c 75 86 9e dc 11 2f 80 2c 87 d0 16 55 f7 79 99 " +
				"5c c0 c4 d3 54 91 64 5b 0a 1d 30 0a 6d 1e 0e 4a " +
				"63 87 a5 0f 3f 59 10 2d f9 4d a0 3f 2a 36 2a dd");
			// exponent
			byte[] pubE = HexString.parseHexString("01 00 01");
			
			// write a zeroed key to the card
			ByteUtil.fill(mod, (byte)0);
			ByteUtil.fill(pubE, (byte)0);
	        
	        material.ifdPubKey = createRSAPublicKey(mod, pubE);

			updateApplicationKeyForSM(channel, null, fileEntryMF, material, globalPin);
        }
		finally
		{
		// Releases the channel on every path, including the early return when the import check
		// says the key differs.
		cardChannelManager.destroy();
		}
        return true;
    }
}
