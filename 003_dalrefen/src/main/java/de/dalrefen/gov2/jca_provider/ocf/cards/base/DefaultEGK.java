/*
 * Models an electronic health card on top of GovCS by filling in the card-specific values and
 * command layouts the base class asks for. createCardInt builds the card's object tree:
 * createQSignApp and createESignApp each return an application holding its files, keys and PINs,
 * and both sit with two card-wide PINs under a master-file application that is wrapped in a
 * CardImpl. createCertificateInfos lists the key, certificate file and PIN reference combinations.
 * Their key IDs later decide the hash list, the algorithm byte from getHashAndCryptoID and the
 * data of createMSECommand. The two static PKCS#1 flags, both false, choose between byte layouts
 * in the MSE, authenticate and decrypt commands, and PINs are packed into eight-byte format 2
 * blocks filled with 0xFF.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.base;

import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.FileReference;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.KeyID;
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
import java.security.AlgorithmParameters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no per-card fields besides its constants; the object IDs used by createCardInt and its
 * helpers are fixed numbers, so only idOfCard, drawn from CARD_OBJECT_REGISTRY, differs between
 * cards it creates.
 */
public class DefaultEGK extends GovCS
{
    /** <code>true</code>, if PKCS#1 ver 1.5 decryption should be used (default = <code>false</code>). */
    public static final Boolean USE_PKCS1_V15_FOR_DECRYPTION = Boolean.FALSE;
    /** <code>true</code>, if PKCS#1 ver 1.5 signature should be used (default = <code>false</code>). */
    public final static Boolean USE_PKCS1_V15_FOR_SIGNATURE = Boolean.FALSE;

	/** The logger. */
	private static final Log log = LogFactory.getLog(DefaultEGK.class);

	/** eGK Issuer ("EGK"). */
    static final String ISSUER_EGK = "EGK";

	@Override
    protected boolean isIssuerReadRequired()
    {
        // The issuer must be read from the card; for this card readIssuerFromATR does it, and its
        // success value is the same constant getIssuerConstant returns.
        return true;
    }

    @Override
    protected final String getIssuerConstant()
    {
        return ISSUER_EGK;
    }


    @Override
    protected byte[] getHistoricals()
    {
        // No historical bytes are given for this card.
        return null;
    }

    @Override
    protected boolean historicalsEquals(byte[] _historicals)
    {
        // Returns true for any input, including null, so historical bytes never count as a
        // mismatch here.
        return true;
    }

	/**
	 * Creates the default EGK card object.
	 * 
	 * @param terminal the terminal
	 * @param slotID the slot ID
	 * @return Card object
	 */
	@Override
	protected Card createCardInt(final Terminal terminal, final int slotID)
	{
		// Only this ID comes from the registry; every other ID in this method and its two helpers
		// is a constant, the same for each card created.
		final long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();

		// IDs of the card objects
		final long idOfPinCH = 2000001L;
		final long idOfPinHome = 2000002L;
		// The MF application ID is also handed to both helpers, which use it as the parent ID of
		// their applications.
		final long idOfMFApplication = 1000000L;
		
		// Create the applications
		final CardApplication applicationQSIGN = createQSignApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPinCH);

		// Each helper puts its objects into its own application manager; nothing reaches the MF
		// until the putApplication calls below.
		final CardApplication applicationESIGN = createESignApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPinCH);

		
		// create & put pins to global manager
		final byte pinIDCH = (byte)0x01;
		final byte pinIDHome = (byte)0x02;
		// The master file 3f00 is used both as directory and as file, so the two PINs below sit at
		// MF level rather than inside an application.
		final FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
		final FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
		
		// PIN.CH, card reference 0x01, lists the IDs 4000002 to 4000005, which are exactly the
		// four keys created in createESignApp; changing those key IDs there needs the same change
		// here.
		final CardPin pinCH = new CardPinImpl(Disposeable.NO_LOCK, "PIN.CH", idOfPinCH,
			CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard, idOfMFApplication, terminal.getID(),
			slotID, this, CardObjectRegistryImpl.getInstance(), pinIDCH,
			new long[] { 4000002L, 4000003L, 4000004L, 4000005L });
		// PIN.home, card reference 0x02, is bound to no key (empty ID array).
		final CardPin pinHome = new CardPinImpl(Disposeable.NO_LOCK, "PIN.home", idOfPinHome,
			CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard, idOfMFApplication, terminal.getID(),
			slotID, this, CardObjectRegistryImpl.getInstance(), pinIDHome, new long[0]);
	    
		
		// put app and pins to mf manager
        final CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
        // The MF manager holds both applications and both card-wide PINs; the QSIGN Signatur-PIN
        // stays inside its own application.
        mfManager.putApplication(applicationQSIGN);
        mfManager.putApplication(applicationESIGN);
        mfManager.putPin(pinCH);
        mfManager.putPin(pinHome);

		// idOfMFApplication is passed both as its own ID and as parent ID, and the MF shares
		// fileEntryMF with the two PINs.
		final CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication,
			CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntryMF, mfManager,
			idOfCard, idOfMFApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());

		// The display name ends with a space, so a card with ID 7 is named "Elektronische
		// Gesundheitskarte -7".
		final Card card = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard,
			Card.CardTypeEnum.EHC_EGK.getType(), super.getCard(), mfApplication, terminal.getID(), slotID, this,
			CardObjectRegistryImpl.getInstance());
		return card;
	}

    /**
     * Builds the qualified-signature application: one signature key (card key reference 84), its
     * certificate file c000, three attribute-certificate files c001 to c003 and a Signatur-PIN
     * with reference 0x81, all linked to key 4000001.
     */
    private CardApplication createQSignApp(final Terminal terminal,
            final int slotID,
            final long idOfCard,
            final long idOfMFApplication,
            final long idOfPinCH)
    {
        // generate IDs of card objects
        final long idOfApplicationQSIGN = 1000003L;
        // These IDs must agree with info01, the key's file and PIN lists and the key ID each file
        // and the PIN point back to.
        final long idOfPin01 = 2000003L;
        final long idOfFile01 = 3000001L;
        final long idOfFile02 = 3000002L;
        final long idOfFile03 = 3000003L;
        final long idOfFile04 = 3000004L;
        final long idOfKey01 = 4000001L;
        // Card-side key reference "84"; createCertificateInfos, getAvailableHashAlgorithmNames and
        // getHashAndCryptoID test for the same hex string.
        final KeyID k01 = new KeyID("84");

        
        // create FileEntries
        final byte pinID01 = (byte)0x81;
        // The application is selected by name and each file as its child; every FileEntry pairs
        // that directory with one file.
        final FileReference dirRefQSIGN = new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601");
        final FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c000");
        final FileEntry fileEntry01 = new FileEntry(dirRefQSIGN, cerRef01);
        // The three attribute-certificate entries become file02 to file04 and appear again in
        // info01 and in the key's second file list.
        final FileReference attrCerRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c001");
        final FileEntry fileEntry02 = new FileEntry(dirRefQSIGN, attrCerRef02);
        final FileReference attrCerRef03 = new FileReference(SELECT_P1_CHILD_FILE, "c002");
        final FileEntry fileEntry03 = new FileEntry(dirRefQSIGN, attrCerRef03);
        final FileReference attrCerRef04 = new FileReference(SELECT_P1_CHILD_FILE, "c003");
        final FileEntry fileEntry04 = new FileEntry(dirRefQSIGN, attrCerRef04);
        

        // create additional information, for keys of type TypedType.BIT with CertificateInfo
        final OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard,
            idOfPin01,
            idOfFile01,
            idOfKey01,
            OCFCertificateInfo.ChainEntry.USER,
            OCFCertificateInfo.Usage.SIG,
            new long[] { idOfFile02, idOfFile03, idOfFile04 });
        
  
        // create files
        final CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig", idOfFile01,
        	CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard, idOfApplicationQSIGN,
            terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
        // The attribute-certificate files carry idOfKey01 as well, the same key as the certificate
        // file cerSig.
        final CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK, "attrCer1", idOfFile02,
        	CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry02, idOfCard, idOfApplicationQSIGN,
            terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
        final CardFile file03 = new CardFileImpl(Disposeable.NO_LOCK, "attrCer2", idOfFile03,
        	CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry03, idOfCard, idOfApplicationQSIGN,
            terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
        final CardFile file04 = new CardFileImpl(Disposeable.NO_LOCK, "attrCer3", idOfFile04,
        	CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry04, idOfCard, idOfApplicationQSIGN,
            terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);

        // create pins
        final CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK, "Signatur-PIN", idOfPin01,
        	CardPin.CardPinTypeEnum.PIN.getType(), fileEntry01, idOfCard, idOfApplicationQSIGN,
            terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), pinID01,
            idOfKey01);

  
        // create the keys
        final CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey", idOfKey01, TypedType.TypedTypeEnum.BIT
            .combineTypes(new Type[] {
                CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
                CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType(),
                CardKey.CardKeyTypeEnum.SIGNATURE.getType() }),
            fileEntry01, idOfCard, idOfApplicationQSIGN, terminal.getID(), slotID, this,
            CardObjectRegistryImpl.getInstance(), info01, new long[] { idOfFile01 },
            new long[] {
                idOfFile02,
                idOfFile03,
                idOfFile04 }, new long[] { idOfPin01 }, k01);

        // create application manager
        final CardObjectManager managerQSIGN = new CardObjectManagerImpl(idOfApplicationQSIGN);

        // Named by the same hex string that selects it, typed only as SIGNATURE, entered via
        // fileEntry01 (c000) and parented to the MF.
        final CardApplication applicationQSIGN = new CardApplicationImpl("d27600006601", idOfApplicationQSIGN,
            TypedType.TypedTypeEnum.BIT
                .combineTypes(new Type[] { CardApplication.CardApplicationTypeEnum.SIGNATURE.getType() }),
            fileEntry01, managerQSIGN, idOfCard, idOfMFApplication,
            terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());

        // put pins, files, certificates etc to managerQSIGN
        applicationQSIGN.putPin(pin01);
        // Puts go through the application into managerQSIGN, which was handed to its constructor.
        applicationQSIGN.putFile(file01);
        applicationQSIGN.putFile(file02);
        applicationQSIGN.putFile(file03);
        applicationQSIGN.putFile(file04);
        // The key is added after the PIN and files it refers to by ID.
        applicationQSIGN.putKey(key01);

        return applicationQSIGN;
    }

    /**
     * Builds the second application with four certificate files c500, c200, c509 and c50a, each
     * paired one-to-one with a key (82, 83, 86, 87) by matching file and key IDs. All four keys
     * and their certificate infos use idOfPinCH, the PIN.CH object of the MF, instead of a PIN of
     * their own.
     */
    private CardApplication createESignApp(final Terminal terminal,
            final int slotID,
            final long idOfCard,
            final long idOfMFApplication,
            final long idOfPinCH)
    {
        // generate IDs of card objects
        final long idOfApplicationESIGN = 1000001L;
        final long idOfFile01 = 3000005L;
        final long idOfFile02 = 3000006L;
        final long idOfFile03 = 3000007L;
        final long idOfFile04 = 3000008L;

        // These four key IDs are the ones PIN.CH lists in createCardInt.
        final long idOfKey01 = 4000002L;
        final long idOfKey02 = 4000003L;
        final long idOfKey03 = 4000004L;
        final long idOfKey04 = 4000005L;
        // getAvailableHashAlgorithmNames gives hash names to references 82 and 86 but none to 83
        // and 87.
        final KeyID k01 = new KeyID("82");
        final KeyID k02 = new KeyID("83");
        final KeyID k03 = new KeyID("86");
        final KeyID k04 = new KeyID("87");
        
        // create FileEntries
        final FileReference dirRefESIGN = new FileReference(SELECT_P1_VIA_FILENAME, "a000000167455349474e");
        // Each cerRef here is the certificate file of the key with the same number below.
        final FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c500");
        final FileEntry fileEntry01 = new FileEntry(dirRefESIGN, cerRef01);
        final FileReference cerRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c200");
        final FileEntry fileEntry02 = new FileEntry(dirRefESIGN, cerRef02);
        final FileReference cerRef03 = new FileReference(SELECT_P1_CHILD_FILE, "c509");
        final FileEntry fileEntry03 = new FileEntry(dirRefESIGN, cerRef03);
        final FileReference cerRef04 = new FileReference(SELECT_P1_CHILD_FILE, "c50a");
        final FileEntry fileEntry04 = new FileEntry(dirRefESIGN, cerRef04);
        
        // create additional information, for keys of type TypedType.BIT with CertificateInfo
        final OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard,
                idOfPinCH,
            idOfFile01,
            idOfKey01,
            OCFCertificateInfo.ChainEntry.USER, null, null);
        // Like info01, these infos have no usage and no attribute files (both null), unlike the
        // QSIGN info.
        final OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard,
                idOfPinCH,
            idOfFile02,
            idOfKey02,
            OCFCertificateInfo.ChainEntry.USER, null, null);
        final OCFCertificateInfo info03 = new OCFCertificateInfo(idOfCard,
                idOfPinCH,
            idOfFile03,
            idOfKey03,
            OCFCertificateInfo.ChainEntry.USER, null, null);
        final OCFCertificateInfo info04 = new OCFCertificateInfo(idOfCard,
                idOfPinCH,
            idOfFile04,
            idOfKey04,
            OCFCertificateInfo.ChainEntry.USER, null, null);

        
  
        // create files
        final CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerAut", idOfFile01,
        	CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard, idOfApplicationESIGN,
            terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey01);
        // The authentication key takes single file and PIN IDs rather than the ID arrays the QSIGN
        // key gets.
        final CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "AuthenticationKey", idOfKey01, TypedType.TypedTypeEnum.BIT
            .combineTypes(new Type[] {
                CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(),
                CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(),
                CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_DEFAULT.getType() }),
            fileEntry01, idOfCard, idOfApplicationESIGN, terminal.getID(), slotID, this,
            CardObjectRegistryImpl.getInstance(), info01, idOfFile01, idOfPinCH, k01);

        // cerEnc holds the certificate of key02 (reference 83).
        final CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK, "cerEnc", idOfFile02,
        	CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry02, idOfCard, idOfApplicationESIGN,
            terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey02);
        // The encryption key combines default and plain flags for both directions;
        // getHashAndCryptoID treats it like every key other than 84.
        final CardKey key02 = new CardKeyImpl(Disposeable.NO_LOCK, "EncryptionKey/DecryptionKey", idOfKey02,
            TypedType.TypedTypeEnum.BIT
                .combineTypes(new Type[] {
                    CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(),
                    CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(),
                    CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
                    CardKey.CardKeyTypeEnum.ENCRYPTION.getType() }),
            fileEntry02, idOfCard, idOfApplicationESIGN, terminal.getID(), slotID, this,
            CardObjectRegistryImpl.getInstance(), info02, idOfFile02, idOfPinCH, k02);

        // cerAutN holds the certificate of key03 (reference 86).
        final CardFile file03 = new CardFileImpl(Disposeable.NO_LOCK, "cerAutN", idOfFile03,
        	CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry03, idOfCard, idOfApplicationESIGN,
            terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey03);
        // The two "PN:" keys are bound to the card-wide PIN.CH ID, as key01 and key02 are.
        final CardKey key03 = new CardKeyImpl(Disposeable.NO_LOCK, "PN:AuthenticationKey", idOfKey03,
            TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
                CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(),
                CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_DEFAULT.getType() }),
            fileEntry03, idOfCard, idOfApplicationESIGN,
            terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info03, idOfFile03,
            idOfPinCH, k03);
        
        final CardFile file04 = new CardFileImpl(Disposeable.NO_LOCK, "cerEncV", idOfFile04,
        	CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry04, idOfCard, idOfApplicationESIGN,
            terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), idOfKey04);
        // key04 has only DECRYPTION and ENCRYPTION, without the DEFAULT_ flags of key02, just as
        // key03 lacks DEFAULT_AUTHENTICATION.
        final CardKey key04 = new CardKeyImpl(Disposeable.NO_LOCK, "PN:EncryptionKey/DecryptionKey", idOfKey04,
            TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
                CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
                CardKey.CardKeyTypeEnum.ENCRYPTION.getType() }),
            fileEntry04, idOfCard, idOfApplicationESIGN,
            terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance(), info04, idOfFile04,
            idOfPinCH, k04);

        // create application manager
        final CardObjectManager managerESIGN = new CardObjectManagerImpl(idOfApplicationESIGN);
        // Typed only as AUTHENTICATION, entered via fileEntry01 (c500) and parented to the MF.
        final CardApplication applicationESIGN = new CardApplicationImpl("a000000167455349474e", idOfApplicationESIGN,
                TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType() }),
                fileEntry01, managerESIGN, idOfCard, idOfMFApplication, terminal.getID(), slotID,
                this, CardObjectRegistryImpl.getInstance());
        
        // put files and keys to managerESIGN
        applicationESIGN.putFile(file01);
        // Files and keys go in pairwise: files 1 and 2 with keys 1 and 2, then files 3 and 4 with
        // keys 3 and 4.
        applicationESIGN.putFile(file02);
        applicationESIGN.putKey(key01);
        applicationESIGN.putKey(key02);
        applicationESIGN.putFile(file03);
        applicationESIGN.putFile(file04);
        applicationESIGN.putKey(key03);
        applicationESIGN.putKey(key04);

        return applicationESIGN;
    }

    /**
     * Creates the certificate informations supported by this card: the key ({@code "84"}) of the
     * application {@code "D27600006601"} and the keys ({@code "82"}, {@code "83"}) of the
     * application {@code "A000000167455349474E"}.
     */
    @Override
    protected final OCFCertificateInfo[] createCertificateInfos()
    {
        // Three entries: key 84 with PIN reference 0x81 and its three attribute certificates, then
        // keys 82 and 83 with PIN reference 0x01. Keys 86 and 87 from createESignApp have no entry
        // here.
        final List<OCFCertificateInfo> l = new ArrayList<OCFCertificateInfo>();

        // create FileEntries
        l.add(new OCFCertificateInfo(
        	// EF directory
        	new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"),
        	// EF certificate
        	new FileReference(SELECT_P1_CHILD_FILE, "c000"),
        	// key id
        	new KeyID("84"),
        	(byte)0x81,
        	OCFCertificateInfo.ChainEntry.USER,
        	OCFCertificateInfo.Usage.SIG,
			new FileEntry[] { new FileEntry(new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"),
				new FileReference(SELECT_P1_CHILD_FILE, "c001")),
				new FileEntry(new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"),
					new FileReference(SELECT_P1_CHILD_FILE, "c002")),
				new FileEntry(new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"),
					new FileReference(SELECT_P1_CHILD_FILE, "c003")) }));

		// This shorter constructor passes no usage and no attribute-file list.
		l.add(new OCFCertificateInfo(
			// EF directory
			new FileReference(SELECT_P1_VIA_FILENAME, "a000000167455349474e"),
			// EF certificate
			new FileReference(SELECT_P1_CHILD_FILE, "c500"),
			// key id
			new KeyID("82"),
			(byte)0x01,
			OCFCertificateInfo.ChainEntry.USER));
        // Key 83 shares directory and PIN reference 0x01 with key 82 and differs only in
        // certificate file c200.
        l.add(new OCFCertificateInfo(
            // EF directory
            new FileReference(SELECT_P1_VIA_FILENAME, "a000000167455349474e"),
            // EF certificate
            new FileReference(SELECT_P1_CHILD_FILE, "c200"),
            // key id
            new KeyID("83"),
            (byte)0x01,
            OCFCertificateInfo.ChainEntry.USER));
        
        // Passing an array of the exact size lets toArray fill and return it.
        return l.toArray(new OCFCertificateInfo[l.size()]);
    }
    
    @Override
    protected String getOSName()
    {
        // No operating-system name is determined for this card.
        return "unknown COS";
    }
    
    @Override
    public final String getDisplayName()
    {
        // The trailing space is part of the name and appears in card names built by createCardInt.
        return "Elektronische Gesundheitskarte ";
    }
    
    @Override
    protected final int getMaximumChunkSize()
    {
        // 0xf0 is 240 bytes.
        return 0xf0;
    }
    

    /**
     * Returns a formated and padded PIN (format 2 PIN block) for a verification command.
     *
     * @param _info the related {@link OCFCertificateInfo}
     * @param _pin an array of the digits of the given PIN
     *
     * @return the formated PIN
     */
    protected final byte[] get2BlockPin(final OCFCertificateInfo _info, final char[] _pin)
    {
    	// With a block length of 8, the PIN fills the control byte plus up to 7 bytes (14 digits);
    	// every byte starts as the 0xFF filler, so unused nibbles and bytes end as F.
    	final byte[] result = new byte[getPasswordBlockLength(_info)];

        Arrays.fill(result, getPasswordBlockFiller(_info));
    	
    	// Alles in einen (vorhandenen) Block
    	result[0] = (byte)(0x20 | (_pin == null ? 0xf : _pin.length));
        
    	// The control byte written above has 2 in the high nibble and the digit count in the low
    	// nibble, or F for a null PIN, which leaves the rest all 0xFF. Example: "1234" gives 24 12
    	// 34 FF FF FF FF FF.
    	if (_pin != null)
    	{
    	    // Digits are packed from a copy, which is zeroed afterwards; the caller's array itself
    	    // is not cleared.
    	    final char[] pin = new char[_pin.length];
    	    System.arraycopy(_pin, 0, pin, 0, pin.length);
    		int j = 0;
    		// Two digits per byte, high nibble first; the loop ends at the end of the block or
    		// after the last digit, whichever comes first.
    		for (int i = 1; (i < result.length) && (j < pin.length); i++)
    		{
    			// Masking with 0xf keeps the low four bits of the char, so '0' to '9' become 0 to
    			// 9.
    			result[i] = (byte)((pin[j++] & 0xf) << 4);
    			if (j < pin.length)
    			{
    				result[i] |= (byte)(pin[j++] & 0xf);
    			}
    			else
    			{
    				// With an odd digit count the last byte gets F as low nibble; "123" gives 23
    				// 12 3F FF FF FF FF FF.
    				result[i] |= (byte)0xf;
    			}
    		}

    		Arrays.fill(pin, (char)0);
    	}
    	
    	return result;
    }

    /**
     * Returns the number of bytes used for a PIN block.
     *
     * @param _info the related {@link OCFCertificateInfo}
     *
     * @return the number of bytes used for a block
     */
    @Override
    public final int getPasswordBlockLength(final OCFCertificateInfo _info)
    {
    	// Fixed at 8 bytes whatever _info is; get2BlockPin sizes its block with this value.
    	return 8;
    }

    @Override
    protected final byte[] getPaddedPIN(final OCFCertificateInfo _info, final char[] _pin)
    {
    	// The padded PIN for verification is the format 2 block built by get2BlockPin.
    	return get2BlockPin(_info, _pin);
    }

	@Override
	public final PinEncoder getPinEncoder(OCFCertificateInfo _info) {
		// Matches the layout get2BlockPin builds.
		return PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK;
	}

    /**
     * Returns a block filler value for a block (part of a PIN) not
     * fully used for a correct PIN coding.
     *
     * @param _info the related {@link OCFCertificateInfo}
     *
     * @return the block filler value
     */
    @Override
    public final byte getPasswordBlockFiller(final OCFCertificateInfo _info)
    {
    	// Fills every byte and nibble get2BlockPin does not set from a digit.
    	return (byte)0xff;
    }

	/**
	 * No adjustment is made for this card.
	 */
	@Override
	protected final void adjustForPaddingByte(final GovCS.ResultObject _ro)
	{
		// NOP
	}

    @Override
    protected int getRetryCount(final CardChannel _channel, final OCFCertificateInfo _info)
        throws RetryCounterExpiredException,
            NotYetInitializedException,
            InvalidCardChannelException,
            CardTerminalException,
            ResponseCodeException
    {
        // Returns -1 without sending any command to the card.
        return -1;
    }

    /**
     * Returns the hash algorithms usable with the given key; only the keys {@code "82"}, {@code "84"} and
     * {@code "86"} have hash algorithms, all other keys get an empty list.
     * @param _info the certificate info of a key, for which the usable hash algorithms are checked
     *
     * @return the list of available hash algorithms by name
     */
    @Override
    public final List<String> getAvailableHashAlgorithmNames(final OCFCertificateInfo _info)
    {
        // Keys are matched on the hex form of their ID bytes, so a single key ID byte 0x82
        // compares equal to "82".
        final List<String> c = new ArrayList<String>();
        
        // Only keys "82", "84" and "86" receive the hash names. Every other key gets an
        // empty list.
        if ((!"83".equals(HexString.hexify(_info.getKeyID().id))) && (!"87".equals(HexString.hexify(_info.getKeyID().id))))
        {
        	if ((("82".equals(HexString.hexify(_info.getKeyID().id))) || ("84".equals(HexString.hexify(_info.getKeyID().id))) || ("86".equals(HexString.hexify(_info.getKeyID().id)))))
        	{
        		// Names are added in this order, SHA256 last and without SHA1, although
        		// getHashAndCryptoID maps SHA1 for key 84.
        		c.add("RIPEMD160");
        		c.add("SHA224");
        		c.add("SHA384");
        		c.add("SHA512");
        		c.add("SHA256");
        	}
        }
        return c;
    }

	@Override
	protected final boolean usesASN1HeaderWithAuthentify() {
		// Returns false for this card.
		return false;
	}

    /**
     * Builds the MSE data as tag-length-value elements: tag 0x84 with the key reference, then
     * usually tag 0x80 with one algorithm byte. Signing and authentication send the same P1/P2
     * pair, decryption uses the encryption-operation P2, and any other _type gives null.
     */
    @Override
    protected final CommandAPDU createMSECommand(final CardChannel _channel,
            final OCFCertificateInfo _info,
            final int _type,
            String _hashAlgorithm,
            AlgorithmParameters algorithmParameters)
        throws InvalidCardChannelException,
            CardTerminalException,
            ResponseCodeException
    {
        switch (_type)
        {
            case SE_SIGN_HASH:
            {
            	final ByteArrayOutputStream data = new ByteArrayOutputStream();            	
            	// Example: key 84 with SHA256 gives 84 01 84 80 01 42, since 66 is 0x42.
            	data.write(0x84);
            	// The length is one byte; ByteArrayOutputStream.write(int) keeps only the low 8
            	// bits.
            	data.write(_info.getKeyID().getID().length);
            	data.write(_info.getKeyID().getID(), 0, _info.getKeyID().getID().length);
            	data.write(0x80);
            	data.write(1);
            	// For keys other than 84 the hash name is ignored; with the flag false this byte
            	// is 5.
            	data.write(getHashAndCryptoID(_hashAlgorithm, _info));
            	return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, 
            		MSE_P2_COMPUTE_DIGITAL_SIGNATURE,
            		data.toByteArray());
            }
            case SE_DECRYPT:
            {
            	final ByteArrayOutputStream data = new ByteArrayOutputStream();            	
            	data.write(0x84);
            	data.write(_info.getKeyID().getID().length);
            	data.write(_info.getKeyID().getID(), 0, _info.getKeyID().getID().length);
            	// The flag is false, so 80 01 85 is appended; key 83 then gives 84 01 83 80 01 85.
            	// With PKCS#1 v1.5 only the key reference would be sent.
            	if (!USE_PKCS1_V15_FOR_DECRYPTION)
            	{
                	data.write(0x80);
                	data.write(1);
                	data.write(0x85);
            	}
            	return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, 
            		MSE_P2_ENCRYPTION_OPERATION,
            		data.toByteArray());
            }
            // Builds the same data and P1/P2 as SE_SIGN_HASH.
            case SE_AUTHENTIFY:
            {
            	final ByteArrayOutputStream data = new ByteArrayOutputStream();            	
            	data.write(0x84);
            	data.write(_info.getKeyID().getID().length);
            	data.write(_info.getKeyID().getID(), 0, _info.getKeyID().getID().length);
            	data.write(0x80);
            	data.write(1);
            	data.write(getHashAndCryptoID(_hashAlgorithm, _info));
            	return APDUCommands.createManageSecurityEnvironmentCommand(MSE_P1_COMPUTE_DIGITAL_SIGNATURE, 
            		MSE_P2_COMPUTE_DIGITAL_SIGNATURE,
            		data.toByteArray());
            }
        }
        return null;
    }

    /**
     * Returns the algorithm byte for the MSE data. Keys other than 84 get 5 (2 with the PKCS#1
     * flag) whatever the hash; key 84 gets one value per hash name, and an unknown or null name
     * gives 0 because "X".equals(null) is false.
     */
    private int getHashAndCryptoID(final String _hashAlgorithm, final OCFCertificateInfo _info)
    {
        if (!"84".equals(HexString.hexify(_info.getKeyID().id)))
        {
            return (USE_PKCS1_V15_FOR_SIGNATURE ? 2 : 5);
        }
        else if ("SHA1".equals(_hashAlgorithm))
        {
            return 18;
        }
        else if ("RIPEMD160".equals(_hashAlgorithm))
        {
            return 34;
        }
        else if ("SHA224".equals(_hashAlgorithm))
        {
            return 50;
        }
        else if ("SHA256".equals(_hashAlgorithm))
        {
            return 66;
        }
        else if ("SHA384".equals(_hashAlgorithm))
        {
            return 82;
        }
        else if ("SHA512".equals(_hashAlgorithm))
        {
            return 98;
        }
        else
        {
            return 0;
        }
    }

    /**
     * @param _hashValue
     * @param algorithmParameters
     * @return authenticate command
     */
    @Override
    protected final CommandAPDU createAuthentifyCommand(final byte[] _hashValue,
    	AlgorithmParameters algorithmParameters)
    {
        byte[] store;
        // Room for CLA, three more header bytes, one Lc byte, the hash and one Le byte: 6 + n. A
        // 32-byte hash gives 38 bytes with Lc 0x20.
        store = new byte[6 + _hashValue.length];

        int index = 0;
        store[index++] = 0x00;
        {
            // The flag is false, so the else branch writes 88 00 00 after CLA 0x00.
            if (USE_PKCS1_V15_FOR_SIGNATURE)
            {
                store[index++] = 0x2a;
                store[index++] = (byte)0x9E;
                store[index++] = (byte)0x9A;
            }
            else
            {
                store[index++] = (byte)0x88;
                store[index++] = 0x00;
                store[index++] = 0x00;
            }
        }
        // Lc is a single byte (short form), so the cast keeps only the low 8 bits of the length.
        store[index++] = (byte)_hashValue.length;
        System.arraycopy(_hashValue, 0, store, index, _hashValue.length);
        index += _hashValue.length;
        // The last byte is Le 0x00.
        store[index] = 0x00;

        return (new CommandAPDU(store));
    }

	@Override
	protected byte getPaddingIndicator()
	{
		// The zero padding indicator for this card.
		return (byte)0x00;
	}

    @Override
    protected final CommandAPDU createDecryptCommand(final byte[] _encryptedBytes,
    		final byte _paddingIndicator,
    		final AlgorithmParameters algorithmParameters)
    {
        byte[] store;
        // Room for 5 header bytes (the fifth is the leading 0x00 of the extended Lc), two more Lc
        // bytes, the padding indicator, the data and two Le bytes: 10 + n.
        store = new byte[10 + _encryptedBytes.length];

        int index = 0;
        store[index++] = 0x00;// CLA
        store[index++] = 0x2a;// INS
        store[index++] = (byte)0x80;
        store[index++] = (byte)0x86;
        // This zero byte opens the three-byte extended-length Lc.
        store[index++] = 0x00;

        // extended length Lc (data plus padding indicator)
        int len = _encryptedBytes.length + 1;
        // Example: 256 encrypted bytes give len 257 = 0x0101, written as 01 01, and a 266-byte
        // array.
        store[index++] = (byte)((len >> 8) & 0xff);
        store[index++] = (byte)((len >> 0) & 0xff);
        
        // The padding indicator counts as data, which is why len is one more than the ciphertext.
        store[index++] = _paddingIndicator;
        
        System.arraycopy(_encryptedBytes, 0, store, index, _encryptedBytes.length);
        index += _encryptedBytes.length;

        // Two-byte Le 01 00, that is 256.
        store[index++] = 1;
        store[index++] = 0;

        return (new CommandAPDU(store));
    }

    /**
     * Selects the master file and the health card application of the card.
     * <p>
     * Returns {@link #ISSUER_EGK} if the application could be selected, an empty string if not and
     * <code>null</code> at errors.
     *
     * @param _channel the card channel
     *
     * @return the Issuer
     */
    @Override
    protected final String readIssuerFromATR(final CardChannel _channel)
    {
	    // Any Throwable is logged and gives null; a successful application select gives
	    // ISSUER_EGK; every other outcome gives "".
	    try
	    {
	        CommandAPDU cmd = null;
	        ResponseAPDU res = null;
	        int err = NO_ERROR;
	        boolean tryGetData = false;
	        
	        // The MF select is optional, as createSelectMasterFile may return null, and its status
	        // word does not affect the result.
	        cmd = createSelectMasterFile();
	        if (cmd != null)
	        {
	            res = _channel.sendCommandAPDU(cmd);
	            if (res == null)
	            {
	                tryGetData = true;
	            }
	            err = res.sw();
	            // A failed MF select only sets tryGetData; the application select below runs
	            // either way.
	            if (err != NO_ERROR)
	            {
	                // no Errorhandling before selection of application
	                tryGetData = true;
	            }
	        }
	        
	        // SELECT application "d27600000102"
	        res = _channel.sendCommandAPDU(new CommandAPDU(HexString.parseHexString("00 a4 04 0c 06 d2 76 00 00 01 02")));
	        // Only NO_ERROR for the application select counts as this card; a null response or any
	        // other status falls through to "".
	        if ((res != null))
	        {
	            err = res.sw();
	            if (err == NO_ERROR)
	            {
	                 return ISSUER_EGK;
	            }
	        }
	    }
	    catch (final Throwable ex)
	    {
	        // Logged with an empty message; null marks a failed read, apart from "" for a card
	        // that did not match.
	        log.error("", ex);
	        return null;
	    }
	    return "";
	}
}
