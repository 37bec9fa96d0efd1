/*
 * Works out which card product sits in a reader by selecting an applet over an OpenCard channel,
 * reading a card-verifiable certificate and matching its CA reference against a fixed table of
 * product identifiers. The public findCardProduct drives the chain: readCVCertificateBytes sends
 * the two commands in order, readCVCertificateASN1 parses the bytes, and
 * BEACardProduct.findCardProduct compares the hex CA reference. A status word other than 0x9000,
 * empty data and the caught terminal and parse exceptions all end in a null certificate, and so in
 * UNKNOWN, rather than in an exception.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.gp;

import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.common.asn1.cvc.ECCVCPath;

import java.io.IOException;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class JCOP231BNotkbEAProductIdentiferHelper {
	private static final Log LOG = LogFactory.getLog(JCOP231BNotkbEAProductIdentiferHelper.class);
	/**
	 * Command APDUs are kept as hex text and turned into bytes by HexUtil.parse on every call.
	 */
	public static final String HEX_COMMAND_SELECT_HSM_APPLET = "00a404000bE82B0601040181C31F020100";
	public static final String HEX_COMMAND_READ_CVCERTIFICATE = "00b12f02000004540200000000";
	/**
	 * Identifiers are written with spaces between bytes; the enum constructor strips them before
	 * comparing. The TCARD entry uses this TPCARD value.
	 */
	public static final String HEX_IDENTIFIER_PRODUCT_TPCARD   = "44 45 44 49 43 43 31 32 30 30 30 30 31";
	public static final String HEX_IDENTIFIER_PRODUCT_NCARD   = "44 45 44 49 42 4e 4f 54 4b 4e 43 30 30 30 30 31";
	public static final String HEX_IDENTIFIER_PRODUCT_RCARD   = "44 45 44 49 42 4e 4f 54 4b 52 43 30 30 30 30 31";
	public static final String HEX_IDENTIFIER_PRODUCT_BEACARD = "44 45 44 49 42 4e 4f 54 4b 42 43 30 30 30 30 31";
	public static final String HEX_IDENTIFIER_PRODUCT_BEAMCARD= "44 45 44 49 42 4e 4f 54 4b 42 4d 30 30 30 30 31";
	public static final String HEX_IDENTIFIER_PRODUCT_ACARD   = "44 45 44 49 42 4e 4f 54 4b 41 43 30 30 30 30 31";
	
	public static final String CARD_PRODUCT_NAME_NCARD		  = "NCARD Notary cards (personalized)";
	public static final String CARD_PRODUCT_NAME_RCARD		  = "RCARD Justice card (personalized)";
	public static final String CARD_PRODUCT_NAME_BEACARD	  = "BEACARD beA basic card (personalized)";
	public static final String CARD_PRODUCT_NAME_BEAMCARD	  = "BEAMCARD beA employee card (partially personalized)";
	public static final String CARD_PRODUCT_NAME_ACARD		  = "ACARD Authentication card for reference persons (personalized)";
	public static final String CARD_PRODUCT_NAME_TCARD = "TCARD test card for implementation of provider";
	
	
	public static final String CARD_NAME_NCARD = "Notarkarte";
	public static final String CARD_NAME_RCARD = "Justizkarte (Fernsignatur)";
	public static final String CARD_NAME_BEACARD = "beA Karte";
	public static final String CARD_NAME_BEAMCARD = "bea MA Karte";
	public static final String CARD_NAME_ACARD = "Authentifizierungskarte";
	public static final String CARD_NAME_TCARD = "Fernsignaturkarte (Test)";
	
	/**
	 * Each constant ties a display name, a product description and the expected CA reference in
	 * hex. UNKNOWN is the fallback result whenever no entry matches or reading fails.
	 */
	enum BEACardProduct {
		UNKNOWN("", "", ""),
		NCARD(CARD_NAME_NCARD, CARD_PRODUCT_NAME_NCARD, HEX_IDENTIFIER_PRODUCT_NCARD),
		RCARD(CARD_NAME_RCARD, CARD_PRODUCT_NAME_RCARD, HEX_IDENTIFIER_PRODUCT_RCARD),
		BEACARD(CARD_NAME_BEACARD, CARD_PRODUCT_NAME_BEACARD, HEX_IDENTIFIER_PRODUCT_BEACARD),
		BEAMCARD(CARD_NAME_BEAMCARD, CARD_PRODUCT_NAME_BEAMCARD, HEX_IDENTIFIER_PRODUCT_BEAMCARD),
		ACARD(CARD_NAME_ACARD, CARD_PRODUCT_NAME_ACARD, HEX_IDENTIFIER_PRODUCT_ACARD),
		TCARD(CARD_NAME_TCARD, CARD_PRODUCT_NAME_TCARD, HEX_IDENTIFIER_PRODUCT_TPCARD);

		private final String cardProductName;
		private final String hexCar;
		private String cardName;
		/**
		 * Every listed constant goes through the three-argument constructor, so this is true for
		 * all of them; only the four-argument form can set it to false.
		 */
		private final boolean supported;
		
		BEACardProduct(String cardName, String cardProductName, String hexCar) {
			this(cardName, cardProductName, hexCar, true);
		}
		
		BEACardProduct(String cardName, String cardProductName, String hexCar, boolean supported) {
			this.cardName = cardName;
			this.cardProductName = cardProductName;
			// Spaces are stripped so the value can be compared with the hexify output of the CA
			// reference, in either letter case.
			this.hexCar = hexCar.replace(" ", "");
			this.supported = supported;
		}

		@Override
		public String toString() {
			return super.toString() + "[name: " + this.cardName + ", product name: " + this.cardProductName + ", hex car: " + this.hexCar + "]";
		}		
		
		public String getCardProductName() {
			return cardProductName;
		}

		public String getHexCar() {
			return hexCar;
		}

		/**
		 * Reads the CA reference element, hexifies its value and compares it case-insensitively
		 * with each constant in declaration order. The first match ends the loop. A null
		 * certificate or an IOException while reading the element leaves the result as UNKNOWN.
		 */
		public static BEACardProduct findCardProduct(ASN1 cvCertificate) {
			BEACardProduct result = UNKNOWN;

			if (cvCertificate != null) {
				try {
					ASN1 car = cvCertificate.getChildElementByPath(ECCVCPath.CA_REFERENCE);

					String hexCAR = HexUtil.hexify(car.getValue());

					for (BEACardProduct bEACardProduct : BEACardProduct.values()) {
						if (bEACardProduct.getHexCar().equalsIgnoreCase(hexCAR)) {
							// A match marked unsupported is logged and reported as UNKNOWN, so
							// callers never receive an unsupported product.
							if (bEACardProduct.isSupported() == false) {
								LOG.warn("not supported BNotK card detected: " + bEACardProduct);
								result = UNKNOWN;
							} else {
								result = bEACardProduct;
							}
							break;
						}
					}
				} catch (IOException e) {
					// NOP
				}
			}
			
			return result;
		}

		public boolean isSupported() {
			return supported;
		}

		public String getCardName() {
			return cardName;
		}
		
		
	};
	
	
	/**
	 * Holds only static members, so instances are not allowed.
	 */
	private JCOP231BNotkbEAProductIdentiferHelper() {

	}	
	
	/**
	 * Needs an open channel; any failure while reading or parsing comes back as UNKNOWN, never as
	 * an exception.
	 */
	public static BEACardProduct findCardProduct(CardChannel cardChannel) {
		return BEACardProduct.findCardProduct(readCVCertificateASN1(cardChannel));
	}	

	private static ASN1 readCVCertificateASN1(CardChannel channel) {
		byte[] cvCertificateBytes = readCVCertificateBytes(channel);
		
		ASN1 result = null;;
		
		// Null or empty bytes skip parsing and yield null. A parse failure also yields null.
		if ((cvCertificateBytes != null) && (cvCertificateBytes.length != 0)) {
			try {
				result = new ASN1(cvCertificateBytes);
			} catch (IOException e) {	
				// NOP
			}
		}
		return result;
	}	
	
	private static byte[] readCVCertificateBytes(CardChannel channel) {
		try {
			ResponseAPDU responseAPDU = null;

			// Select HSM Applet
			responseAPDU = channel.sendCommandAPDU(new CommandAPDU(HexUtil.parse(HEX_COMMAND_SELECT_HSM_APPLET)));
			// If the select is rejected, the read command is never sent.
			if (0x9000 != responseAPDU.sw()) {
				return null;
			}	

		    // read CVCertificate
			responseAPDU = channel.sendCommandAPDU(new CommandAPDU( HexUtil.parse(HEX_COMMAND_READ_CVCERTIFICATE)));
			// The read counts only with status 0x9000 and at least one data byte.
			if (0x9000 != responseAPDU.sw() || responseAPDU.data() == null || responseAPDU.data().length <= 0) {
				return null;
			}		
			
			return responseAPDU.data();
		} catch (InvalidCardChannelException | CardTerminalException e) {
			// NOP
		}

		// Reached only after a channel or terminal exception has been caught.
		return null;
	}	
		

}
