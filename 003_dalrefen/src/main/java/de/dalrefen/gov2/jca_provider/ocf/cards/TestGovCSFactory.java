/*
 * Picks which GovCS card service handles an inserted smart card, acting as an OpenCard
 * CardServiceFactory. The constructor fills a static, insertion-ordered map the first time it
 * runs. Each entry pairs a freshly numbered CardType with one GovCS instance, and every factory
 * instance shares this map. getCardType walks the map in that order and returns the first entry
 * whose historical bytes match and whose issuer constant, if it has one, equals the issuer read
 * over a briefly allocated card channel. getClasses then turns that CardType back into the
 * service's class through a one-element enumeration, so registration order decides which of
 * several services with the same historicals wins.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards;

import de.dalrefen.gov2.jca_provider.ocf.cards.base.DefaultHBA;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.EPA;
import de.dalrefen.gov2.jca_provider.ocf.cards.epo.EPO;
import de.dalrefen.gov2.jca_provider.ocf.cards.epo.OLDEPO;
import de.dalrefen.gov2.jca_provider.ocf.cards.foreign.ch.QuoVadisToken;
import de.dalrefen.gov2.jca_provider.ocf.cards.foreign.ch.SuisseIDQuoVadis;
import de.dalrefen.gov2.jca_provider.ocf.cards.foreign.ch.SuisseIDTestPost1;
import de.dalrefen.gov2.jca_provider.ocf.cards.foreign.ch.SuisseIDTestSwisscom;
import de.dalrefen.gov2.jca_provider.ocf.cards.foreign.eu.at.ATrustV2Card;
import de.dalrefen.gov2.jca_provider.ocf.cards.foreign.eu.bg.InfoNotary;
import de.dalrefen.gov2.jca_provider.ocf.cards.foreign.eu.fi.FinEID21;
import de.dalrefen.gov2.jca_provider.ocf.cards.foreign.eu.fr.certinomis.Certinomis;
import de.dalrefen.gov2.jca_provider.ocf.cards.foreign.eu.it.infocert.InfoCert;
import de.dalrefen.gov2.jca_provider.ocf.cards.micardo.MICARDOv21r1_DTrust;
import de.dalrefen.gov2.jca_provider.ocf.cards.seccos.SECCOS_HVB;
import de.dalrefen.gov2.jca_provider.ocf.cards.seccos.STrust;
import de.dalrefen.gov2.jca_provider.ocf.cards.siemens.DTrust2k;
import de.dalrefen.gov2.jca_provider.ocf.cards.siemens.DTrust2kMS;
import de.dalrefen.gov2.jca_provider.ocf.cards.siemens.Siemensv43;
import de.dalrefen.gov2.jca_provider.ocf.cards.siemens.Siemensv43_2;
import de.dalrefen.gov2.jca_provider.ocf.cards.siemens.Siemensv43_ms;
import de.dalrefen.gov2.jca_provider.ocf.cards.siemens.Siemensv43b;
import de.dalrefen.gov2.jca_provider.ocf.cards.siemens.TCTrust;
import de.dalrefen.gov2.jca_provider.ocf.cards.siemens.TCTrustUnlimited;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.HBA;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS30;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS30BNotkCARD;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS30DGNService;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS30SignTrustMCARD;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS30SignTrustMCARD100;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS30SignTrustStandard;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS32BNotkCARD;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS32DatevStandard;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS32SignTrustMCARD;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS32SignTrustMCARD100;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS32SignTrustStandard;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS_ATrust;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS_TCTrust;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.NetKey30;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.NetKey30M;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.TCOSv2r3_Datev_PKS;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.TCOSv2r3_SignTrust_PKS;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.TCOSv2r3_TeleSec_NetKey;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.TCOSv2r3_TeleSec_NetKeyE4;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.TCOSv2r3_TeleSec_NetKeyOld;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.TCOSv2r3_TeleSec_PKS;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.CardType;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Alternative Factory to the GovCSFactory, which has another search algorithm
 * to determine the correct implementation.
 * It searches the first matching Suite.
 */
public class TestGovCSFactory extends CardServiceFactory {

	private static final Log log = LogFactory.getLog(GovCSClientFactory.class);

	// Map for all GovCS instances, in test order.
	private static final Map<CardType, GovCS> availableDrarirenCSs = new LinkedHashMap<CardType, GovCS>();

	/**
	 * Registration runs under the map's lock and only while the map is empty, so repeated or
	 * concurrent construction registers each service exactly once and keeps the same CardType keys
	 * for every factory instance.
	 */
	public TestGovCSFactory() {
		synchronized (availableDrarirenCSs) {
			if (availableDrarirenCSs.isEmpty()) {
				// Numbering starts one above UNSUPPORTED's type value, so no registered type
				// collides with it. If UNSUPPORTED has type u, EPA gets u+1, the TeleSec PKS
				// service u+2, and each n++ after that gives the next entry a distinct, increasing
				// number.
				int n = CardType.UNSUPPORTED.getType() + 1;
				CardType ct = null;
				GovCS gcs = null;
				
				// Chipkarten
				ct = new CardType(n++);
				// The type's info text is taken from the service's toString. Because the map is a
				// LinkedHashMap, the order of these put calls is exactly the order in which
				// getCardType tests the services.
				gcs = new EPA();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				// Telesec
				ct = new CardType(n++);
				gcs = new TCOSv2r3_TeleSec_PKS();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				ct = new CardType(n++);
				gcs = new TCOSv2r3_Datev_PKS();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				ct = new CardType(n++);
				gcs = new TCOSv2r3_SignTrust_PKS();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				ct = new CardType(n++);
				gcs = new TCOSv2r3_TeleSec_NetKey();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				ct = new CardType(n++);
				gcs = new TCOSv2r3_TeleSec_NetKeyE4();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				ct = new CardType(n++);
				gcs = new TCOSv2r3_TeleSec_NetKeyOld();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				ct = new CardType(n++);
				gcs = new MICARDOv21r1_DTrust();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				ct = new CardType(n++);
				gcs = new SECCOS_HVB();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				ct = new CardType(n++);
				gcs = new Siemensv43();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				ct = new CardType(n++);
				gcs = new Siemensv43_2(); // unterstuetzen je nach Lesbarkeit des Strukturbaums _alt_ oder _2_
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				ct = new CardType(n++);
				gcs = new StarCOS_TCTrust();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);

				ct = new CardType(n++);
				gcs = new StarCOS_ATrust();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);

				ct = new CardType(n++);
				gcs = new STrust();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);

				ct = new CardType(n++);
				gcs = new Siemensv43_ms();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				// D-Trust nutzt je nach Alter unterschiedliche Varianten. Muessen vor den sonstigen STARCOS-Karten getestet werden.
				ct = new CardType(n++);
				gcs = new DTrust2kMS();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				ct = new CardType(n++);
				gcs = new DTrust2k();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				// StarCOS 3.0 mit SignTrust ATR
				ct = new CardType(n++);
				gcs = new StarCOS30SignTrustStandard();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				ct = new CardType(n++);
				gcs = new StarCOS30SignTrustMCARD();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				ct = new CardType(n++);
				gcs = new StarCOS30BNotkCARD();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				ct = new CardType(n++);
				gcs = new StarCOS30SignTrustMCARD100();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				ct = new CardType(n++);
				gcs = new StarCOS30DGNService();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				ct = new CardType(n++);
				gcs = new StarCOS30(); // Datev StarCOS30, muss nachrangig getestet werden!
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				// StarCOS 3.2
				ct = new CardType(n++);
				gcs = new StarCOS32SignTrustStandard();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);

				ct = new CardType(n++);
				gcs = new StarCOS32DatevStandard();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);

				ct = new CardType(n++);
				gcs = new StarCOS32SignTrustMCARD100();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);

				ct = new CardType(n++);
				gcs = new StarCOS32SignTrustMCARD();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);

				ct = new CardType(n++);
				gcs = new StarCOS32BNotkCARD();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);

				ct = new CardType(n++);
				gcs = new NetKey30();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				ct = new CardType(n++);
				gcs = new NetKey30M();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				ct = new CardType(n++);
				gcs = new Siemensv43b();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				ct = new CardType(n++);
				gcs = new FinEID21();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				ct = new CardType(n++);
				gcs = new TCTrustUnlimited();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				ct = new CardType(n++);
				gcs = new TCTrust();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				ct = new CardType(n++);
				gcs = new InfoNotary();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				// Testkarte
				try {
					// The debug service is loaded by name through reflection, so the factory still
					// builds when that class is absent or not a GovCS. The CardType is created
					// only after instantiation succeeds, so a failure consumes no number and later
					// entries stay contiguous. Catching Throwable also covers linkage errors.
					gcs = (GovCS) Class.forName("de.dalrefen.gov2.jca_provider.ocf.cards.debug.ZCxxZeitControlBasicCardDebug").newInstance();
					ct = new CardType(n++);
					ct.setInfo(gcs.toString());
					availableDrarirenCSs.put(ct, gcs);
				} catch (Throwable ex) {
					// kein Debug ;-)
					
				}
				
				// HBA
				ct = new CardType(n++);
				// HBA is registered before DefaultHBA, so a card whose historicals and issuer
				// satisfy both is resolved to HBA.
				gcs = new HBA();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				// HBA ohne Besonderheiten
				ct = new CardType(n++);
				gcs = new DefaultHBA();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				// EPO
				ct = new CardType(n++);
				gcs = new EPO();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);

				ct = new CardType(n++);
				gcs = new OLDEPO();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				// Austrian Qualified
				
				ct = new CardType(n++);
				gcs = new ATrustV2Card();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				// Switzerland
				
				ct = new CardType(n++);
				gcs = new SuisseIDTestSwisscom();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);

				ct = new CardType(n++);
				gcs = new SuisseIDQuoVadis();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				// QuoVadis card: use SuisseID
				ct = new CardType(n++);
				gcs = new QuoVadisToken();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);

				ct = new CardType(n++);
				gcs = new SuisseIDTestPost1();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				ct = new CardType(n++);
				gcs = new Certinomis();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
				
				ct = new CardType(n++);
				gcs = new InfoCert();
				ct.setInfo(gcs.toString());
				availableDrarirenCSs.put(ct, gcs);
			}
		}
	}

	/**
	 * Logs the card's ATR and historicals, then scans the services in registration order and
	 * returns the first accepted one, or UNSUPPORTED if none accepts. A card channel is allocated
	 * only when a service with matching historicals needs an issuer, and it is released right
	 * after the read.
	 */
	@Override
	protected CardType getCardType(CardID _cardId, CardServiceScheduler _scheduler) throws CardTerminalException {
		log.debug("==================================");
		log.debug("-------- TestGovCSFactory --------");
		log.debug("==================================");
		
		byte[] historicals = _cardId.getHistoricals();
		// Builds a buffer of three characters per ATR byte, at least 90 characters long, filled
		// with spaces. The hex text overwrites its start, so a short ATR is followed by trailing
		// spaces in the second log line. For example, a 12-byte ATR still yields a 90-character
		// buffer.
		char[] atr = new char[Math.max(_cardId.getATR().length, 30) * 3];
		Arrays.fill(atr, ' ');
		String s = HexString.hexify(_cardId.getATR());
		System.arraycopy(s.toCharArray(), 0, atr, 0, s.length());
		// Eine komprimierte Version
		log.debug("ATR: " + HexString.hexify(_cardId.getATR())+ " / Historicals: " + HexString.hexify(historicals));
		log.debug(new String(atr) + "/Historicals: " + HexString.hexify(historicals));

		// issuer starts as null and carries the last successfully read value from one candidate to
		// the next, so one read can serve several services.
		CardType result = CardType.UNSUPPORTED;
		String issuer = null;
		
		Iterator iterator = availableDrarirenCSs.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry entry = (Map.Entry)iterator.next();
			GovCS cardService = (GovCS)entry.getValue();
			CardType cardType = (CardType)entry.getKey();
			// Only services whose historicals match go further. An issuer is read when none is
			// known yet or when this service insists on its own read. If a read returns null,
			// issuer stays null and the next matching service tries again.
			if (cardService.historicalsEquals(historicals)) {
				// <- jetzt nur die GovCS mit passenden Historicals
				if (issuer ==null || cardService.isIssuerReadRequired()){
					// CardChannel nur bei Bedarf erzeugen
					CardChannel channel = null;
					// If allocation fails, channel stays null and no read happens. Issuer then
					// keeps its earlier value, null on the first candidate, and in that case only
					// services without an issuer constant can still match.
					try {
						channel = _scheduler.allocateCardChannel(null, true);
					} catch (CardTerminalException ex) {
						log.debug("", ex);
						// ignore exceptions on channel allocation. issuer might
						// not be necessary for us.
					}
					if (channel != null) {
						// Replaces any previously cached issuer with this service's reading, even
						// if an earlier service had read a different value.
						issuer = cardService.readIssuerFromATR(channel);
						log.debug("ISSUER : " + issuer);
						try {
							// A failed release is only logged, so the search goes on and the
							// issuer already read is still used.
							_scheduler.releaseCardChannel(channel);
						} catch (InvalidCardChannelException ex) {
							log.debug("", ex);
							// ignore exceptions on channel release.
						}
					}
					
				}
				// A service with no issuer constant accepts any card whose historicals match.
				// Otherwise the constant must equal the read issuer as a String, and a null issuer
				// never matches a non-null constant. The break keeps the first accepted entry,
				// which is why registration order matters.
				if (cardService.getIssuerConstant() == null || cardService.getIssuerConstant().equals(issuer)) {
					log.debug("SUPPORTED CARD FOUND");
					result = cardType;
					break;
				}				
			}
		}
		
		// UNSUPPORTED is returned unchanged when the loop finds nothing, including when no
		// service's historicals match at all.
		if (result == CardType.UNSUPPORTED)
			log.debug("UNSUPPORTED CARD!!!");
		return result;
	}

	/**
	 * Hole die GovCS-Class für den angegebenen CardType.
	 */
	@Override
	protected Enumeration getClasses(CardType _cardType) {
		// The lookup finds only CardType keys that are in the map, such as those returned by
		// getCardType. An unknown type like UNSUPPORTED yields null, and the enumeration built
		// from it is empty, so no class is offered for that card.
		Object o = availableDrarirenCSs.get(_cardType);
		return new SingleEnumeration(o == null?null:o.getClass());
	}
	
	/**
	 * An Enumeration over at most one object: it yields the object once and then reports no more
	 * elements. Built with null, it is empty from the start.
	 */
	private static class SingleEnumeration implements Enumeration {

		private Object o = null;
		
		private SingleEnumeration(Object _o){
			o = _o;
		}
		
		@Override
		public boolean hasMoreElements() {
			return o != null;
		}

		@Override
		public Object nextElement() {
			// Clearing o after handing it out makes hasMoreElements false, so the class is
			// delivered exactly once. Any further call returns null.
			Object oo = o;
			o = null;
			return oo;
		}
	}
}
