/*
 * A StarCOS card variant that supplies fixed identification values (historical bytes and an issuer
 * constant) and builds a static object tree for a card. createCardInt asks the registry for a new
 * card ID, has createSignApp build one application, puts it under a master-file application and
 * wraps both in a Card. The PIN, files, keys and certificate infos point at one another through
 * hard-coded long IDs, so these must stay unique within a card and agree across constructors.
 * createCertificateInfos describes the same three certificate files by file reference instead of
 * by ID, so the two methods must be changed together.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.FileReference;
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

import opencard.core.service.CardChannel;

/**
 * Inherits the card handling from StarCOS and overrides only the card-specific constants and the
 * object model.
 */
public class StarCOS_TCTrust extends StarCOS{
	
	 // historical bytes of the ATR identifying this card
	 private static final byte[] HISTORICALS =
	    { 0x53, 0x50, 0x4B, 0x32, 0x33, -112, 0x00        };

	
	/**
	 * Hands the superclass the historical-bytes constant; every call returns the same static array
	 * instance.
	 */
	@Override
	protected byte[] getHistoricals() {
		return HISTORICALS;
	}
	
	  /**
	   * Kept as a space-separated hex string rather than bytes, and returned unchanged by both
	   * issuer methods below.
	   */
	  static final String EF_GDO_ISSUER_CONSTANT = "5a 0d d2 76 00 00 f0";
	  
	  @Override
	  protected String getIssuerConstant() {
		return EF_GDO_ISSUER_CONSTANT;
	  }
	  
	/**
	 * Ignores the channel and sends no command to the card, so the issuer is always this constant
	 * whatever the card holds.
	 */
	@Override
	protected String readIssuerFromATR(CardChannel _channel) {
		return EF_GDO_ISSUER_CONSTANT;
	}
      
    @Override
	public String getDisplayName() {
		// This name also becomes the prefix of the card name built in createCardInt.
		return "TCTrust (18) " + super.getDisplayName();
	}
	   
	  // builds the fixed object model: MF containing the signature application
	  @Override
	  protected Card createCardInt(Terminal terminal, int slotID)
	  {
	    // Only the card ID is unique per call; every ID below is fixed, so objects of two cards
	    // differ only by idOfCard.
	    long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
	    // The IDs follow one pattern: 100000x for applications, 200000x for PINs, 300000x for
	    // files and 400000x for keys.
	    long idOfMFApplication = 1000000;
	    
	    // The master file is selected by its file ID, and the same reference serves as both
	    // directory and file of its entry.
	    FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
	    FileEntry fileEntryMF = new FileEntry(dirRefMF,dirRefMF);
	    
	    
	    // The -1 fills the idOfPinCH parameter, which createSignApp never reads.
	    CardApplication applicationSIGN = createSignApp(terminal, slotID, idOfCard, idOfMFApplication, -1);
	    // The MF manager gets the signature application as its only child before the MF
	    // application that owns it is built.
	    CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
	    mfManager.putApplication(applicationSIGN);
	    // idOfMFApplication appears both as the own ID and in the slot where createSignApp passes
	    // the parent ID, so the MF is its own parent.
	    CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication,
	                                                            CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(),
	                                                            fileEntryMF,
	                                                            mfManager,
	                                                            idOfCard, idOfMFApplication, 
	                                                            terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance());
	    
	    // With a card ID of 5 the name becomes "TCTrust (18) " plus the superclass name plus "-5";
	    // the type is always TCTRUST_10.
	    Card card = new CardImpl(this.getDisplayName()+"-"+String.valueOf(idOfCard), idOfCard,
	                             Card.CardTypeEnum.TCTRUST_10.getType(), super.getCard(),
	                             mfApplication, terminal.getID(), slotID, this, CardObjectRegistryImpl.getInstance()                                                             
	                             );
	    
	    return card;
	  }
	  
	  
	  
	  
	  private CardApplication createSignApp( Terminal terminal, int slotID, long idOfCard, long idOfMFApplication, long idOfPinCH)
	  {
	    // The PIN ID ends in 2 while files and keys start at 1; other objects find the PIN only
	    // through this value.
	    long idOfApplication = 1000001;
	    long idOfPin01 = 2000002;
	    long    idOfFile01 = 3000001;
	    long idOfFile02 = 3000002;
	    long idOfFile03 = 3000003;
	    long    idOfKey01 = 4000001;
	    long   idOfKey02 = 4000002;

	    // Key references sent to the card; createCertificateInfos repeats "84" and "85" and must
	    // match.
	    KeyID   k01 = new KeyID("84");
	    KeyID   k02 = new KeyID("85");

	    // PIN reference on the card, repeated as 0x99 for both user certificates in
	    // createCertificateInfos.
	    byte pinID01 = (byte)0x99;
	    
	    
	    // The application is selected by name, and each certificate file below is then selected as
	    // a child of it by file ID.
	    FileReference dirRefApp =  new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601");
	    FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c000");
	    
	    // fileEntry01 is shared by the PIN, the first file, the first key and the application
	    // itself.
	    FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);
	    
	    FileReference cerRef02 = new FileReference(SELECT_P1_CHILD_FILE, "c200");
	    FileEntry fileEntry02 = new FileEntry(dirRefApp, cerRef02);
	    
	    FileReference cerRef03 = new FileReference(SELECT_P1_CHILD_FILE, "c008");
	    FileEntry fileEntry03 = new FileEntry(dirRefApp, cerRef03);
	    
	    // info01 and info02 tie one PIN, file and key together by ID; info03, the CA entry, passes
	    // -1 for PIN and key, matching the -1 key ID of file03.
	    OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);
	    OCFCertificateInfo info02 = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile02, idOfKey02, OCFCertificateInfo.ChainEntry.USER, null, null);
	    OCFCertificateInfo info03 = new OCFCertificateInfo(idOfCard, -1, idOfFile03, -1, OCFCertificateInfo.ChainEntry.CA, null, null);

	    
	    // The long array lists both keys, so this one PIN is linked to the signature key and to
	    // the encryption key.
	    CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK, "Signatur-PIN", idOfPin01, CardPin.CardPinTypeEnum.PIN.getType(),
	                                    fileEntry01, idOfCard, idOfApplication, 
	                                    terminal.getID(), slotID, 
	                                    this, CardObjectRegistryImpl.getInstance(),
	                                    pinID01,
	                                    new long[]{ idOfKey01, idOfKey02 }
	                                    );
	    
	    // The user certificate files take only a key ID; their certificate info is given to the
	    // matching key instead.
	    CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig", idOfFile01, 
	                                       CardFile.CardFileTypeEnum.TRANSPARENT.getType(), 
	                                       fileEntry01, idOfCard, idOfApplication, 
	                                       terminal.getID(), slotID, 
	                                       this, CardObjectRegistryImpl.getInstance(),
	                                       idOfKey01);
	    
	    CardFile file02 = new CardFileImpl(Disposeable.NO_LOCK, "cerEncDec", idOfFile02, 
	                                       CardFile.CardFileTypeEnum.TRANSPARENT.getType(),
	                                       fileEntry02, idOfCard, idOfApplication, 
	                                       terminal.getID(), slotID, 
	                                       this, CardObjectRegistryImpl.getInstance(), 
	                                       idOfKey02);
	    
	    
	    // The CA file uses the overload with a certificate info and -1 as its key ID, since no key
	    // on this card belongs to it.
	    CardFile file03 = new CardFileImpl( Disposeable.NO_LOCK, "cerSigCA", idOfFile03, 
                                            CardFile.CardFileTypeEnum.TRANSPARENT.getType(), 
                                            fileEntry03, idOfCard, idOfApplication, 
                                            terminal.getID(), slotID, 
                                            this, CardObjectRegistryImpl.getInstance(),
                                            -1,
                                            info03);
  
	    // combineTypes merges several type flags into one type, so this key reports both the
	    // default-signature and the signature roles.
	    CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey", idOfKey01, 
	                                    TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(), CardKey.CardKeyTypeEnum.SIGNATURE.getType()}),
	                                    fileEntry01, idOfCard, idOfApplication, 
	                                    terminal.getID(), slotID, 
	                                    this, CardObjectRegistryImpl.getInstance(), 
	                                    info01, 
	                                    idOfFile01,
	                                    idOfPin01,
	                                    k01);
	    
	    // Carries four roles, so one key object serves default and ordinary encryption and
	    // decryption.
	    CardKey key02 = new CardKeyImpl(Disposeable.NO_LOCK, "EncryptionKey/DecryptionKey", idOfKey02, 
	                                    TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(), CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(), CardKey.CardKeyTypeEnum.ENCRYPTION.getType(), CardKey.CardKeyTypeEnum.DECRYPTION.getType()}),
	                                    fileEntry02, idOfCard, idOfApplication, 
	                                    terminal.getID(), slotID, 
	                                    this, CardObjectRegistryImpl.getInstance(), 
	                                    info02,
	                                    idOfFile02,
	                                    idOfPin01,
	                                    k02);
	    
	    // The manager starts empty and is filled by the put calls below, after the application
	    // exists.
	    CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
	    
	    // The application's name is its selection name, and it records idOfMFApplication as its
	    // parent ID.
	    CardApplication applicationApp = new CardApplicationImpl("d27600006601", idOfApplication,
	                                                             TypedType.TypedTypeEnum.BIT.combineTypes(new Type[]{CardApplication.CardApplicationTypeEnum.SIGNATURE.getType(), CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType(), CardApplication.CardApplicationTypeEnum.DECRYPTION.getType()  }), 
	                                                                                      fileEntry01, managerApp, 
	                                                                                      idOfCard, idOfMFApplication, 
	                                                                                      terminal.getID(), slotID, 
	                                                                                      this, CardObjectRegistryImpl.getInstance());
	    
	    // Every object built above is added here; one left out would not appear in the
	    // application.
	    applicationApp.putPin(pin01);
	    applicationApp.putFile(file01);
	    applicationApp.putFile(file02);
	    applicationApp.putFile(file03);
	    applicationApp.putKey(key01);
	    applicationApp.putKey(key02);
	    
	    
	    return applicationApp;
	  }


	/**
	 * Returns a new array on each call with the same three certificates as createSignApp, in the
	 * same order, but keyed by file reference; the CA entry has a null key and 0x00 as PIN
	 * reference.
	 */
	@Override
	public OCFCertificateInfo[] createCertificateInfos() {
		return new OCFCertificateInfo[]{
		          new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_FILENAME,
		                                                       "d27600006601"),
		                                     new FileReference(SELECT_P1_CHILD_FILE,
		                                                           "c000"), new KeyID("84"), (byte)0x99,
		                                     OCFCertificateInfo.ChainEntry.USER), new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_FILENAME,
		                                                                                                                       "d27600006601"),
		                                                                                                     new FileReference(SELECT_P1_CHILD_FILE,
		                                                                                                                           "c200"), new KeyID("85"), (byte)0x99,
		                                                                                                     OCFCertificateInfo.ChainEntry.USER), new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_FILENAME,
		                                                                                                                                                                                       "d27600006601"),
		                                                                                                                                                                     new FileReference(SELECT_P1_CHILD_FILE,
		                                                                                                                                                                                           "c008"), null, (byte)0x00,
		                                                                                                                                                                     OCFCertificateInfo.ChainEntry.CA)
		        };
	}
	  
}
