package de.dalrefen.gov2.jca_provider.ocf.cif;

import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.ByteUtil;
import de.dalrefen.gov2.jca_provider.ocf.cards.DefaultCardServiceFactory;

import iso.std.iso_iec._24727.tech.schema.ATRInterfaceBytesType;
import iso.std.iso_iec._24727.tech.schema.ATRType;
import iso.std.iso_iec._24727.tech.schema.ATSType;
import iso.std.iso_iec._24727.tech.schema.ByteMaskType;
import iso.std.iso_iec._24727.tech.schema.CardCallSequenceType;
import iso.std.iso_iec._24727.tech.schema.CardCallType;
import iso.std.iso_iec._24727.tech.schema.CardInfoType;
import iso.std.iso_iec._24727.tech.schema.ResponseAPDUType;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import opencard.core.service.CardChannel;
import opencard.core.service.CardService;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.CardType;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Accepts a card only if it matches the bundled CIF by ATR or ATS and answers every probe command
 * as the CIF expects; serves only CIFCard.
 */
public class CIFCardFactory extends DefaultCardServiceFactory{
	
	private Unmarshaller unmarshaller = null;
	
	/**
	 * constructor
	 * @throws IllegalStateException signalizes the missing XML schema file
	 * @throws MalformedURLException signalizes broken file references
	 */
	public CIFCardFactory() throws IllegalStateException, MalformedURLException{
		// File name mapping handed to LocalResourceResolver, which resolves schema references
		// relative to the folder of CardInfo.xsd.
		Map<String,String> xsdMappingMap = new HashMap<String,String>();
		xsdMappingMap.put("oasis-sstc-saml-schema-protocol-1.1.xsd", "oasis-sstc-saml-schema-protocol-1.xsd");
		URL xsdURL = this.getClass().getResource("/resources/xmlschema/cif/CardInfo.xsd");
		//give to the converter
		Document d = JAXBUtil.readSchemaAsDocument(xsdURL, null);
		try{
			JAXBContext jc = JAXBContext.newInstance("iso.std.iso_iec._24727.tech.schema");
			SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
			sf.setResourceResolver(new LocalResourceResolver(JAXBUtil.getParentURL(xsdURL), xsdMappingMap));
			Schema schema = sf.newSchema(xsdURL);
			unmarshaller = jc.createUnmarshaller();
			// The listener gets its own unmarshaller from the same context, without this listener
			// or schema, for parsing nested content.
			unmarshaller.setListener(new CIFTypeConverterListener(d, jc.createUnmarshaller()));
			// With the schema set, unmarshalling validates the CIF; a document failing validation
			// surfaces as IllegalStateException in getCardType.
			unmarshaller.setSchema(schema);
		}catch(JAXBException e){
			throw new IllegalStateException("missing required files for CIF decoding", e);
		}catch(SAXException e){
			throw new IllegalStateException("missing required files for CIF decoding", e);
		}
	}
	
	/**
	 * create CardType for given Card
	 * @param cid card Id of currently inserted card
	 * @param scheduler scheduler for communication with card
	 * @return CardType for supported or null for not supported cards
	 * @throws CardTerminalException signalizes an error in the communication with ICC
	 * @throws IllegalStateException signalizes that the CIF could not be decoded
	 * @throws IllegalArgumentException is thrown if cid or scheduler is null
	 */
	@Override
	protected CardType getCardType(CardID cid, CardServiceScheduler scheduler) throws CardTerminalException, IllegalStateException, IllegalArgumentException {
		AssertUtil.notNull(cid, "card id");
		AssertUtil.notNull(scheduler, "scheduler");
		// Blocking allocation; the finally block releases the channel on every exit, including the
		// null return and exceptions.
		CardChannel channel = scheduler.allocateCardChannel(null, true);
		byte[] cardATRBytes = cid.getATR();
		CardInfoType cif = null;
		try{
			try {
				// The same CIF is loaded for every card; cards that do not match it are not
				// supported by this factory.
				URL cifURL = this.getClass().getResource("/resources/cif/starcos32.cif.xml");
				cif = ((JAXBElement<CardInfoType>) unmarshaller.unmarshal(cifURL)).getValue();
			}catch (JAXBException e) {
				throw new IllegalStateException("CIF could not be decoded");
			}
			if(!checkCIF(channel, cardATRBytes, cif)){
				return null;
			}
		}finally{
			scheduler.releaseCardChannel(channel);
		}
		// Built only after the channel is released; the null return above means the card is not
		// supported.
		return new CIFCardType(cif);
	}
	
	/**
	 * get the list of supported classes for given card (here always the CIFCard)
	 * @param ct card type
	 * @return enumeration containing the CIFCard class
	 */
	@Override
	protected Enumeration getClasses(CardType ct){
		return new SingleEnumeration(CIFCard.class);
	}
	
	/**
	 * creates a new Card service instance for given classname (only instance of {@link CIFCard} class is supported)
	 * @param serviceName classname of the service (only  CIFCard.class is supported)
	 * @param cardType type of card (must be instance of CIFCardType class)
	 * @param scheduler task scheduler, which handles the card resources
	 * @param card the smart card the service is created for
	 * @param blocking also documented in opencard.core.service, if true this call blocks until a service notification becomes available
	 * @return the service instance
	 * @throws CardServiceException is thrown if a CardService cannot be created to handle the card
	 * @throws IllegalArgumentException thrown if serviceName is not CIFCard.class or cardType is not an instance of CIFCardType class
	 */
	@Override
	protected CardService newCardServiceInstance(Class serviceName, CardType cardType, CardServiceScheduler scheduler, SmartCard card, boolean blocking) throws CardServiceException, IllegalArgumentException {
		if(serviceName != CIFCard.class){
			throw new IllegalArgumentException("newCardServiceInstance of CIFCardFactory accepting only CIFCard.class as clazz argument");
		}
		if(!(cardType instanceof CIFCardType)){
			throw new IllegalArgumentException("newCardServiceInstance of CIFCardFactory accepting only CIFCardType as type argument");
		}
		CIFCard instance = null;
		try{
			// Needs an accessible no-argument constructor; if instantiation fails, the method
			// returns null instead of throwing.
			instance = (CIFCard) serviceName.newInstance();
		}catch(NoSuchMethodError e){
			//instance = null
		}catch(IllegalAccessException e){
			//instance = null
		}catch(InstantiationException e){
			//instance = null
		}
		if(instance != null){
			CardInfoType cif = ((CIFCardType) cardType).getAssociatedCIF(); 
			instance.initialize(scheduler, card, blocking, isSigned(cif), cif);
		}
		return instance;
	}
	
	/**
	 * checks whether the given card fits the CIF
	 * @param channel communication channel with ICC
	 * @param cardATRBytes raw ATR bytes from currently inserted card
	 * @param cif CardInfoType
	 * @return true if ATR of card fits the ATR in CIF, and all comm tests are successful; false otherwise
	 * @throws CardTerminalException signalizes an error in the communication with ICC
	 */
	private static boolean checkCIF(CardChannel channel, byte[] cardATRBytes, CardInfoType cif) throws CardTerminalException{
		//ATR checking
		boolean atrFound = false;
		// Any single matching ATR entry is enough; an empty list leaves identification to the ATS.
		List<ATRType> atrList = cif.getCardIdentification().getATR(); 
		for(ATRType atr : atrList){
			if(checkATR(atr, cardATRBytes)){
				atrFound = true;
				break;
			}
		}
		//ATS checking
		if(!atrFound){
			// The ATS description is checked against the same bytes from the card id; a CIF
			// without ATS then rejects the card.
			ATSType ats = cif.getCardIdentification().getATS();
			if(ats == null || !checkATS(ats, cardATRBytes)){
				return false;
			}
		}
		//check cif-untrustworthy communication
		boolean cifTrustworthySigned = isSigned(cif);
		// Calls run in order and are actually sent to the card; the first unsafe command in an
		// unsigned CIF or the first unmatched response stops the check, and later calls are not
		// sent.
		for(CardCallSequenceType cc : cif.getCardIdentification().getCharacteristicFeature()){
			for(CardCallType c : cc.getCardCall()){
				if(!cifTrustworthySigned && CIFCard.unsafeCommand(c.getCommandAPDU())){
					return false;
				}
				CommandAPDU command = new CommandAPDU(c.getCommandAPDU());
				ResponseAPDU response = channel.sendCommandAPDU(command);
				boolean match = false;
				// A response passes if it matches any one of the expected responses.
				for(ResponseAPDUType r : c.getResponseAPDU()){
					if(CIFCard.matchResponse(response, r)){
						match = true;
						break;
					}
				}
				if(!match){
					return false;
				}
			}
		}
		// Also reached when the CIF lists no characteristic features.
		return true;
	}
	
	/**
	 * private class, which is used for ATR checks
	 */
	private static class ATRByteContainer{
		private byte[] cardATR = null;
		private byte[] cifATR = null;
		
		/**
		 * constructor
		 * @param cardATRBytes raw ATR bytes from currently inserted card (copied, masking does not touch the original)
		 * @param cifATRBytes byte for ATR check
		 */
		public ATRByteContainer(byte[] cardATRBytes, byte[] cifATRBytes){
			// Copied because masking writes into this array, which would otherwise alter the ATR
			// held by the card id.
			cardATR = cardATRBytes == null ? null : cardATRBytes.clone();
			cifATR = cifATRBytes;
		}
		
		/**
		 * setter for card ATR
		 * @param cardATR new card ATR bytes
		 */
		public void setCardATR(byte[] cardATR){
			this.cardATR = cardATR;
		}
		
		/**
		 * getter for card ATR
		 * @return card ATR bytes
		 */
		public byte[] getCardATR(){
			return cardATR;
		}
		
		/**
		 * setter for CIF ATR
		 * @param cifATR new CIF ATR bytes
		 */
		public void setCifATR(byte[] cifATR){
			this.cifATR = cifATR;
		}
		
		/**
		 * getter for CIF ATR
		 * @return CIF ATR bytes
		 */
		public byte[] getCifATR(){
			return cifATR;
		}
	}
	
	/**
	 * checks whether the given card ATR fits the CIF byte masks
	 * @param cifATR CIF ATR containing description
	 * @param cardATRBytes raw ATR bytes from currently inserted card
	 * @return true if the card ATR matches the masks; false otherwise
	 */
	private static boolean checkATR(ATRType cifATR, byte[] cardATRBytes){
		// The expected bytes start empty and grow by one value per described byte.
		byte[] cifATRBytes = new byte[0];
		int i = 0;
		//check bytes
		ATRByteContainer abc = new ATRByteContainer(cardATRBytes, cifATRBytes);
		try{
			// Order must follow the ATR layout: TS, T0, interface bytes of levels 1 to 4,
			// historical bytes, then TCK, since each step consumes the next card byte.
			i = performByteMaskStep(abc, i, cifATR.getTS());
			i = performByteMaskStep(abc, i, cifATR.getT0());
			i = checkATRInterfaceBytes(abc, i, cifATR.getInterfaceBytes().getTx1());
			i = checkATRInterfaceBytes(abc, i, cifATR.getInterfaceBytes().getTx2());
			i = checkATRInterfaceBytes(abc, i, cifATR.getInterfaceBytes().getTx3());
			i = checkATRInterfaceBytes(abc, i, cifATR.getInterfaceBytes().getTx4());
			ATRType.HistoricalBytes hb = cifATR.getHistoricalBytes();
			if(hb != null){
				for(ByteMaskType bmt : hb.getTi()){
					i = performByteMaskStep(abc, i, bmt);
				}
			}
			if(cifATR.getTCK() != null){
				i = performByteMaskStep(abc, i, cifATR.getTCK());
			}
			//compare ATR with CIF
			if(!ByteUtil.equals(abc.getCardATR(), abc.getCifATR())){
				return false;
			}
		}catch(ArrayIndexOutOfBoundsException e){
			return false;
		}
		return true;
	}
	
	/**
	 * checks whether the given card ATS fits the CIF byte masks
	 * @param cifATS CIF ATS containing description 
	 * @param cardATSBytes raw ATS bytes from currently inserted card
	 * @return true if the card ATS matches the masks; false otherwise
	 */
	private static boolean checkATS(ATSType cifATS, byte[] cardATSBytes){
		byte[] cifATSBytes = new byte[0];
		int i = 0;
		//check bytes
		ATRByteContainer abc = new ATRByteContainer(cardATSBytes, cifATSBytes);
		try{
			// TL, T0 and CRC1 are always consumed; TA1, TB1, TC1 and CRC2 only when the CIF lists
			// them.
			i = performByteMaskStep(abc, i, cifATS.getTL());
			i = performByteMaskStep(abc, i, cifATS.getT0());
			if(cifATS.getInterfaceBytes().getTA1() != null){
				i = performByteMaskStep(abc, i, cifATS.getInterfaceBytes().getTA1());
			}
			if(cifATS.getInterfaceBytes().getTB1() != null){
				i = performByteMaskStep(abc, i, cifATS.getInterfaceBytes().getTB1());
			}
			if(cifATS.getInterfaceBytes().getTC1() != null){
				i = performByteMaskStep(abc, i, cifATS.getInterfaceBytes().getTC1());
			}
			ATSType.HistoricalBytes hb = cifATS.getHistoricalBytes();
			if(hb != null){
				for(ByteMaskType bmt : hb.getTi()){
					i = performByteMaskStep(abc, i, bmt);
				}
			}
			i = performByteMaskStep(abc, i, cifATS.getCRC1());
			if(cifATS.getCRC2() != null){
				i = performByteMaskStep(abc, i, cifATS.getCRC2());
			}
			//compare ATR with CIF
			if(!ByteUtil.equals(abc.getCardATR(), abc.getCifATR())){
				return false;
			}
		}catch(ArrayIndexOutOfBoundsException e){
			return false;
		}
		return true;
	}
	
	/**
	 * private method for one check step
	 * @param cont the {@link ATRByteContainer} with the card- and CIF-Bytes inside
	 * @param i index
	 * @param bmt description of one byte
	 * @return increased index
	 */
	private static int performByteMaskStep(ATRByteContainer cont, int i, ByteMaskType bmt){
		// Works in place on the container's copy, one card byte per step, ANDed with only the
		// first mask byte; e.g. card 0x3B with mask 0xF0 becomes 0x30, which must equal the CIF
		// value.
		byte[] cardATRBytes = cont.getCardATR();
		cardATRBytes[i] &= bmt.getMask()[0];
		cont.setCardATR(cardATRBytes);
		// The whole value array is appended to the expected bytes.
		cont.setCifATR(ByteUtil.combine(cont.getCifATR(), bmt.getValue()));
		return ++i;
	}
	
	/**
	 * private method to handle the particular interface bytes
	 * @param cont the {@link ATRByteContainer} with the card- and CIF-Bytes inside
	 * @param i index
	 * @param ib wrapper for several bytes
	 * @return increased index
	 */
	private static int checkATRInterfaceBytes(ATRByteContainer cont, int i, ATRInterfaceBytesType ib){
		// Absent bytes of a level are skipped without consuming a card byte.
		if(ib.getTAi() != null){
			i = performByteMaskStep(cont, i, ib.getTAi());
		}
		if(ib.getTBi() != null){
			i = performByteMaskStep(cont, i, ib.getTBi());
		}
		if(ib.getTCi() != null){
			i = performByteMaskStep(cont, i, ib.getTCi());
		}
		if(ib.getTDi() != null){
			i = performByteMaskStep(cont, i, ib.getTDi());	
		}
		return i;
	}
	
	/**
	 * checks whether the given CIF natively signed or not
	 * @param cif CIF
	 * @return true if the CIF signature fits; false otherwise
	 * @throws IllegalArgumentException if cif is null
	 */
	private static boolean isSigned(CardInfoType cif)throws IllegalArgumentException{
		AssertUtil.notNull(cif, "CIF");
		//TODO: perform validation check - for now the cif is always treated as not signed
		return false;
	}
}
