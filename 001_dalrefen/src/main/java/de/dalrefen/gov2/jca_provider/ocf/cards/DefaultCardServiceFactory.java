/*
 * Keeps one GovCS service object for each supported card, each registered under its own newly
 * numbered CardType, and picks which one handles an inserted card. The map's insertion order is
 * the matching priority. getCardType walks the map in that order. It skips services whose
 * historical bytes differ, reads the issuer over a card channel only when needed and reuses it for
 * later services, and returns the first type whose issuer constant is absent or equal. getClasses
 * turns the chosen CardType back into that service's class, inside a one-element enumeration.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards;

import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.ocf.cards.base.DefaultEGK;
import de.dalrefen.gov2.jca_provider.ocf.cards.base.DefaultHBA;
import de.dalrefen.gov2.jca_provider.ocf.cards.cardos.CardOS50BWPKI42;
import de.dalrefen.gov2.jca_provider.ocf.cards.cardos.CardOS50DRV2IDCard;
import de.dalrefen.gov2.jca_provider.ocf.cards.cardos.CardOS50DRV2MultiSign;
import de.dalrefen.gov2.jca_provider.ocf.cards.cardos.CardOS50DTrust31Multicard;
import de.dalrefen.gov2.jca_provider.ocf.cards.cardos.CardOS50DTrust31Multicard100;
import de.dalrefen.gov2.jca_provider.ocf.cards.cardos.CardOS50DTrust31Standard;
import de.dalrefen.gov2.jca_provider.ocf.cards.cardos.CardOS50DTrust34Multicard;
import de.dalrefen.gov2.jca_provider.ocf.cards.cardos.CardOS50DTrust34Standard;
import de.dalrefen.gov2.jca_provider.ocf.cards.cardos.CardOS50EALight;
import de.dalrefen.gov2.jca_provider.ocf.cards.cardos.CardOS54DTrust41Multicard;
import de.dalrefen.gov2.jca_provider.ocf.cards.cardos.CardOS54DTrust41Multicard100;
import de.dalrefen.gov2.jca_provider.ocf.cards.cardos.CardOS54DTrust41Standard;
import de.dalrefen.gov2.jca_provider.ocf.cards.cardos.CardOS54DTrust44MulticardSeal;
import de.dalrefen.gov2.jca_provider.ocf.cards.cardos.CardOS54DTrust44StandardSeal;
import de.dalrefen.gov2.jca_provider.ocf.cards.cardos.CardOS60DRV3IDCard;
import de.dalrefen.gov2.jca_provider.ocf.cards.cardos.CardOS60DTrust51Multicard;
import de.dalrefen.gov2.jca_provider.ocf.cards.cardos.CardOS60DTrust51Multicard100;
import de.dalrefen.gov2.jca_provider.ocf.cards.cardos.CardOS60DTrust51Standard;
import de.dalrefen.gov2.jca_provider.ocf.cards.cardos.CardOS60DTrust54Multicard;
import de.dalrefen.gov2.jca_provider.ocf.cards.cardos.CardOS60DTrust54Standard;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.EPA;
import de.dalrefen.gov2.jca_provider.ocf.cards.epo.EPO;
import de.dalrefen.gov2.jca_provider.ocf.cards.epo.EPO3;
import de.dalrefen.gov2.jca_provider.ocf.cards.epo.EPO3_03;
import de.dalrefen.gov2.jca_provider.ocf.cards.epo.OLDEPO;
import de.dalrefen.gov2.jca_provider.ocf.cards.foreign.ch.MultiSignBTCQuoVadis;
import de.dalrefen.gov2.jca_provider.ocf.cards.foreign.ch.MultiSignEIDVQuoVadis;
import de.dalrefen.gov2.jca_provider.ocf.cards.foreign.ch.MultiSignSuisseIDQuoVadis;
import de.dalrefen.gov2.jca_provider.ocf.cards.foreign.ch.MultiSignSuisseIDTestSwisscom;
import de.dalrefen.gov2.jca_provider.ocf.cards.foreign.ch.QuoVadisToken;
import de.dalrefen.gov2.jca_provider.ocf.cards.foreign.ch.SuisseIDPost;
import de.dalrefen.gov2.jca_provider.ocf.cards.foreign.ch.SuisseIDQuoVadis;
import de.dalrefen.gov2.jca_provider.ocf.cards.foreign.ch.SuisseIDSwisscom;
import de.dalrefen.gov2.jca_provider.ocf.cards.foreign.ch.SuisseIDTestPost1;
import de.dalrefen.gov2.jca_provider.ocf.cards.foreign.ch.SuisseIDTestPost2;
import de.dalrefen.gov2.jca_provider.ocf.cards.foreign.ch.SuisseIDTestSwisscom;
import de.dalrefen.gov2.jca_provider.ocf.cards.foreign.eu.at.ATrustV2Card;
import de.dalrefen.gov2.jca_provider.ocf.cards.foreign.eu.bg.InfoNotary;
import de.dalrefen.gov2.jca_provider.ocf.cards.foreign.eu.fi.FinEID21;
import de.dalrefen.gov2.jca_provider.ocf.cards.foreign.eu.fr.certinomis.Certinomis;
import de.dalrefen.gov2.jca_provider.ocf.cards.foreign.eu.it.infocert.InfoCert;
import de.dalrefen.gov2.jca_provider.ocf.cards.gematik.EHBAg2;
import de.dalrefen.gov2.jca_provider.ocf.cards.gp.JCOP211BNotkBea;
import de.dalrefen.gov2.jca_provider.ocf.cards.gp.JCOP231BNotkV2GP;
import de.dalrefen.gov2.jca_provider.ocf.cards.micardo.MICARDOv21r1_DTrust;
import de.dalrefen.gov2.jca_provider.ocf.cards.safenet.Sign8Card;
import de.dalrefen.gov2.jca_provider.ocf.cards.safenet.Sign8Token;
import de.dalrefen.gov2.jca_provider.ocf.cards.seccos.SECCOS_HVB;
import de.dalrefen.gov2.jca_provider.ocf.cards.seccos.STrust;
import de.dalrefen.gov2.jca_provider.ocf.cards.seccos.VR10;
import de.dalrefen.gov2.jca_provider.ocf.cards.siemens.DTrust2k;
import de.dalrefen.gov2.jca_provider.ocf.cards.siemens.DTrust2kMS;
import de.dalrefen.gov2.jca_provider.ocf.cards.siemens.Siemensv43;
import de.dalrefen.gov2.jca_provider.ocf.cards.siemens.Siemensv43BA;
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
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS32DGNService;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS32DatevStandard;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS32SignTrustMCARD;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS32SignTrustMCARD100;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS32SignTrustStandard;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS34BA;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS34DTrust30Advanced;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS34DTrust30Batch;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS34DTrust30MultiCard;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS34DTrust30Standard;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS34DatevV3;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS35BNotKV3Multi;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS35BNotKV3Staple;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS35DGNBusiness;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS35DGNHPCsingle;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS35DGNHPCstaple;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS35DGNSprint;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS35DGNZODHPC;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS35SignTrustV3M100;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS35SignTrustV3MCARD;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS35SignTrustV3Standard;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS374DTrust61Multicard;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS374DTrust61Multicard100;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS374DTrust61Standard;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS374DTrust64Multicard;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS374DTrust64Standard;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS37DGN40;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS37DGN40Test;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS_ATrust;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS_TCTrust;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.HessenPKI10NetKey30;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.HessenPKI20NetKey30;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.HessenPKIBOSNetKey30;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.HessenPKINetKey30;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.NetKey30;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.NetKey30M;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.NiedersachsenDOINetKey30;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.TCOS30SC20;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.TCOS30SC20M;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.TCOS30SC20MRFID;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.TCOS30SC20RFID;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.TCOS30SC30;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.TCOS30SC30M;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.TCOS30SC30MRFID;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.TCOS30SC30RFID;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.TCOSv2r3_Datev_PKS;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.TCOSv2r3_SignTrust_PKS;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.TCOSv2r3_TeleSec_NetKey;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.TCOSv2r3_TeleSec_NetKeyE4;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.TCOSv2r3_TeleSec_NetKeyOld;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.TCOSv2r3_TeleSec_PKS;
import de.dalrefen.java.pcsc.EnhancedJPCSCReaderState;
import de.dalrefen.jni.pcsc.PCSCReaderState;
import de.dalrefen.opencard.terminal.pcsc.JPCSCCardTerminal;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.CardType;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The standard <code>CardServiceFactory</code>. It manages an instance of every
 * card that is supported by this library.
 *
 * The card services are kept in a LinkedHashMap so that they are checked in a
 * guaranteed order; if a card matches several card services, the first one wins.
 */
public abstract class DefaultCardServiceFactory extends CardServiceFactory {

    /**
     * Only whether this system property exists is checked, not its value. Even an empty value
     * switches addDefaultCards to the test set of Swiss cards. The key is also its own value, so
     * the property must be set under exactly this name.
     */
    private static final String SYSTEM_PROPERTY_KEY_TEST_CH = "SYSTEM_PROPERTY_KEY_TEST_CH";

    /**
     * Shared by all instances and by the static registration code; used only for debug and info
     * tracing of the matching process.
     */
    protected static final Log LOG = LogFactory.getLog(GovCSEIDFactory.class);
    /**
     * Order of entries is the order in which getCardType tries services, so its LinkedHashMap type
     * must be kept. The same CardType objects stored here as keys are the ones getCardType returns
     * and getClasses later looks up.
     */
    protected final Map<CardType, GovCS> mcardCardServices = new LinkedHashMap<CardType, GovCS>();

    /**
     * Registers the full default card list.
     */
    protected DefaultCardServiceFactory() {
        this(true);
    }

    /**
     * Passing false leaves the map empty so a subclass can register its own set. The map already
     * exists at this point because field initializers run before the constructor body.
     */
    protected DefaultCardServiceFactory(boolean useDefaultCards) {
        if (useDefaultCards) {
            addDefaultCards(mcardCardServices);
        }
    }
    
    /**
     * Static and synchronized on the class, so concurrent factories cannot interleave their
     * registrations. A map that already has entries is left untouched, so calling this twice, or
     * on a map a subclass has filled, adds nothing. Every call that fills the map numbers services
     * the same way for a given setting of the test property.
     */
    public static synchronized void addDefaultCards(Map<CardType, GovCS> mcardCardServices) {
        if (!mcardCardServices.isEmpty()) {
            return;
        }
        
        // Numbering starts just above the UNSUPPORTED type, so no registered service can share its
        // number with the value getCardType returns for unknown cards. If UNSUPPORTED's type were
        // 0, the debug card would get 1 when present. Without it, StarCOS374DTrust61Multicard
        // would get 1.
        int n = CardType.UNSUPPORTED.getType() + 1;

        // optional debug card, only registered if its class is available
        try {
            // Loaded by name so that builds without this class still work. Any failure, including
            // a missing class or one that is not a GovCS, is swallowed. The next line is then
            // never reached and n keeps its value.
            GovCS gcs = (GovCS)Class.forName("de.dalrefen.gov2.jca_provider.ocf.cards.debug.ZCxxZeitControlBasicCardDebug").getDeclaredConstructor().newInstance();
            addSingleCard(mcardCardServices, n++, gcs);
        } catch (Exception e) {
            //ignored
        }

        
        // StarCOS 3.7.4
        addSingleCard(mcardCardServices, n++, new StarCOS374DTrust61Multicard());
        addSingleCard(mcardCardServices, n++, new StarCOS374DTrust61Multicard100());
        addSingleCard(mcardCardServices, n++, new StarCOS374DTrust61Standard());
        addSingleCard(mcardCardServices, n++, new StarCOS374DTrust64Multicard());
        addSingleCard(mcardCardServices, n++, new StarCOS374DTrust64Standard());

        // Because getCardType stops at the first matching service, registering Sign8Token before
        // Sign8Card makes Sign8Card a candidate only for cards Sign8Token has rejected. Swapping
        // these two lines would change which service wins for cards both accept.
        addSingleCard(mcardCardServices, n++, new Sign8Token());
        // Sign8Card nur aktivieren, wenn Sign8Token nicht erkannt wurde.
        addSingleCard(mcardCardServices, n++, new Sign8Card());
        // TCOS 30 ICC
        addSingleCard(mcardCardServices, n++, new TCOS30SC30());
        addSingleCard(mcardCardServices, n++, new TCOS30SC30RFID());
        addSingleCard(mcardCardServices, n++, new TCOS30SC30M());
        addSingleCard(mcardCardServices, n++, new TCOS30SC30MRFID());
        // CARDOS 60
        addSingleCard(mcardCardServices, n++, new CardOS60DRV3IDCard());
        addSingleCard(mcardCardServices, n++, new CardOS60DTrust51Multicard());
        addSingleCard(mcardCardServices, n++, new CardOS60DTrust51Multicard100());
        addSingleCard(mcardCardServices, n++, new CardOS60DTrust51Standard());
        addSingleCard(mcardCardServices, n++, new CardOS60DTrust54Multicard());
        addSingleCard(mcardCardServices, n++, new CardOS60DTrust54Standard());
        // Siemensv43BA and EPA sit in this early group, so they are tried before every TCOSv2r3
        // and later service, whatever family they belong to.
        addSingleCard(mcardCardServices, n++, new Siemensv43BA());
        addSingleCard(mcardCardServices, n++, new EPA());

        // TCOSv2r3 - Telesec, Datev, SignTrust, NetKey
        addSingleCard(mcardCardServices, n++, new TCOSv2r3_TeleSec_PKS());
        addSingleCard(mcardCardServices, n++, new TCOSv2r3_Datev_PKS());
        addSingleCard(mcardCardServices, n++, new TCOSv2r3_SignTrust_PKS());
        addSingleCard(mcardCardServices, n++, new TCOSv2r3_TeleSec_NetKey());
        addSingleCard(mcardCardServices, n++, new TCOSv2r3_TeleSec_NetKeyE4());
        addSingleCard(mcardCardServices, n++, new TCOSv2r3_TeleSec_NetKeyOld());
        addSingleCard(mcardCardServices, n++, new TCOS30SC20());
        addSingleCard(mcardCardServices, n++, new TCOS30SC20RFID());
        addSingleCard(mcardCardServices, n++, new TCOS30SC20M());
        addSingleCard(mcardCardServices, n++, new TCOS30SC20MRFID());
        addSingleCard(mcardCardServices, n++, new MICARDOv21r1_DTrust());
        addSingleCard(mcardCardServices, n++, new SECCOS_HVB());
        addSingleCard(mcardCardServices, n++, new Siemensv43());
        addSingleCard(mcardCardServices, n++, new Siemensv43_2());
        addSingleCard(mcardCardServices, n++, new StarCOS_TCTrust());
        addSingleCard(mcardCardServices, n++, new StarCOS_ATrust());
        addSingleCard(mcardCardServices, n++, new STrust());
        addSingleCard(mcardCardServices, n++, new VR10());
        addSingleCard(mcardCardServices, n++, new Siemensv43_ms());
        addSingleCard(mcardCardServices, n++, new DTrust2kMS());
        addSingleCard(mcardCardServices, n++, new DTrust2k());

        addSingleCard(mcardCardServices, n++, new StarCOS30SignTrustStandard());
        addSingleCard(mcardCardServices, n++, new StarCOS30SignTrustMCARD());
        addSingleCard(mcardCardServices, n++, new StarCOS30BNotkCARD());
        addSingleCard(mcardCardServices, n++, new StarCOS30SignTrustMCARD100());
        addSingleCard(mcardCardServices, n++, new StarCOS30DGNService());
        // StarCOS30 follows the StarCOS 3.0 variants above it. If its checks also accept their
        // cards, this position is what lets the variants win.
        addSingleCard(mcardCardServices, n++, new StarCOS30());
        addSingleCard(mcardCardServices, n++, new StarCOS32SignTrustStandard());
        addSingleCard(mcardCardServices, n++, new StarCOS32DatevStandard());
        addSingleCard(mcardCardServices, n++, new StarCOS32SignTrustMCARD100());
        addSingleCard(mcardCardServices, n++, new StarCOS32SignTrustMCARD());
        addSingleCard(mcardCardServices, n++, new StarCOS32BNotkCARD());
        addSingleCard(mcardCardServices, n++, new NetKey30());
        addSingleCard(mcardCardServices, n++, new HessenPKI10NetKey30());
        addSingleCard(mcardCardServices, n++, new HessenPKI20NetKey30());
        addSingleCard(mcardCardServices, n++, new HessenPKIBOSNetKey30());
        addSingleCard(mcardCardServices, n++, new HessenPKINetKey30());
        addSingleCard(mcardCardServices, n++, new NiedersachsenDOINetKey30());
        addSingleCard(mcardCardServices, n++, new NetKey30M());
        addSingleCard(mcardCardServices, n++, new Siemensv43b());
        addSingleCard(mcardCardServices, n++, new FinEID21());
        addSingleCard(mcardCardServices, n++, new TCTrustUnlimited());
        addSingleCard(mcardCardServices, n++, new TCTrust());
        addSingleCard(mcardCardServices, n++, new InfoNotary());
        addSingleCard(mcardCardServices, n++, new StarCOS34BA());
        addSingleCard(mcardCardServices, n++, new StarCOS34DTrust30Standard());
        addSingleCard(mcardCardServices, n++, new StarCOS34DTrust30Advanced());
        addSingleCard(mcardCardServices, n++, new StarCOS34DTrust30Batch());
        addSingleCard(mcardCardServices, n++, new StarCOS34DTrust30MultiCard());
        addSingleCard(mcardCardServices, n++, new StarCOS34DatevV3());
        addSingleCard(mcardCardServices, n++, new StarCOS35SignTrustV3Standard());
        addSingleCard(mcardCardServices, n++, new StarCOS35SignTrustV3M100());
        addSingleCard(mcardCardServices, n++, new StarCOS35SignTrustV3MCARD());
        addSingleCard(mcardCardServices, n++, new StarCOS35BNotKV3Staple());
        addSingleCard(mcardCardServices, n++, new StarCOS35BNotKV3Multi());
        addSingleCard(mcardCardServices, n++, new CardOS50DRV2IDCard());
        addSingleCard(mcardCardServices, n++, new CardOS50DRV2MultiSign());
        addSingleCard(mcardCardServices, n++, new CardOS50DTrust31Standard());
        addSingleCard(mcardCardServices, n++, new CardOS50DTrust31Multicard100());
        addSingleCard(mcardCardServices, n++, new CardOS50DTrust31Multicard());
        addSingleCard(mcardCardServices, n++, new CardOS50DTrust34Standard());
        addSingleCard(mcardCardServices, n++, new CardOS50DTrust34Multicard());
        addSingleCard(mcardCardServices, n++, new CardOS50BWPKI42());
        addSingleCard(mcardCardServices, n++, new CardOS50EALight());
        
        addSingleCard(mcardCardServices, n++, new StarCOS32DGNService());
        addSingleCard(mcardCardServices, n++, new HBA());
        // DefaultHBA is registered after HBA, so a card that both accept is handled by HBA.
        addSingleCard(mcardCardServices, n++, new DefaultHBA());
        addSingleCard(mcardCardServices, n++, new DefaultEGK());
        addSingleCard(mcardCardServices, n++, new EPO());
        addSingleCard(mcardCardServices, n++, new EPO3());
        addSingleCard(mcardCardServices, n++, new EPO3_03());
        addSingleCard(mcardCardServices, n++, new OLDEPO());
        addSingleCard(mcardCardServices, n++, new ATrustV2Card());


        // The two branches register different numbers of services: five in test mode, eight
        // otherwise. As a result, Certinomis and every service after it get different CardType
        // numbers depending on the property. SuisseIDQuoVadis and SuisseIDTestPost1 appear in both
        // branches, at different priorities.
        if (System.getProperty(SYSTEM_PROPERTY_KEY_TEST_CH) != null) {
            // In test mode SuisseIDTestSwisscom and MultiSignSuisseIDTestSwisscom come first among
            // the Swiss cards. Otherwise they come last, behind the production services.
            addSingleCard(mcardCardServices, n++, new SuisseIDTestSwisscom());
            addSingleCard(mcardCardServices, n++, new MultiSignSuisseIDTestSwisscom());
            addSingleCard(mcardCardServices, n++, new SuisseIDQuoVadis());
            addSingleCard(mcardCardServices, n++, new QuoVadisToken());
            addSingleCard(mcardCardServices, n++, new SuisseIDTestPost1());
        } else {
            // CH ...
            addSingleCard(mcardCardServices, n++, new SuisseIDSwisscom());
            addSingleCard(mcardCardServices, n++, new SuisseIDQuoVadis());
            addSingleCard(mcardCardServices, n++, new MultiSignSuisseIDQuoVadis());
            addSingleCard(mcardCardServices, n++, new SuisseIDPost());
            addSingleCard(mcardCardServices, n++, new SuisseIDTestPost1());
            addSingleCard(mcardCardServices, n++, new SuisseIDTestPost2());
            addSingleCard(mcardCardServices, n++, new SuisseIDTestSwisscom());
            addSingleCard(mcardCardServices, n++, new MultiSignSuisseIDTestSwisscom());
        }
        
        // Frankreich
        addSingleCard(mcardCardServices, n++, new Certinomis());
        // Italien
        addSingleCard(mcardCardServices, n++, new InfoCert());
        addSingleCard(mcardCardServices, n++, new MultiSignEIDVQuoVadis());
        addSingleCard(mcardCardServices, n++, new MultiSignBTCQuoVadis());
        addSingleCard(mcardCardServices, n++, new StarCOS35DGNHPCstaple());
        addSingleCard(mcardCardServices, n++, new StarCOS35DGNHPCsingle());
        addSingleCard(mcardCardServices, n++, new StarCOS35DGNZODHPC());
        addSingleCard(mcardCardServices, n++, new StarCOS35DGNBusiness());
        addSingleCard(mcardCardServices, n++, new StarCOS35DGNSprint());
        addSingleCard(mcardCardServices, n++, new JCOP211BNotkBea());
        addSingleCard(mcardCardServices, n++, new JCOP231BNotkV2GP());
        addSingleCard(mcardCardServices, n++, new CardOS54DTrust41Multicard());
        addSingleCard(mcardCardServices, n++, new CardOS54DTrust41Multicard100());
        addSingleCard(mcardCardServices, n++, new CardOS54DTrust41Standard());
        addSingleCard(mcardCardServices, n++, new CardOS54DTrust44MulticardSeal());
        addSingleCard(mcardCardServices, n++, new CardOS54DTrust44StandardSeal());
        addSingleCard(mcardCardServices, n++, new StarCOS37DGN40());
        addSingleCard(mcardCardServices, n++, new StarCOS37DGN40Test());
        // No post-increment here: this is the last registration, and n is not read afterwards.
        addSingleCard(mcardCardServices, n, new EHBAg2());
    }

    /**
     * Wraps the given number in a new CardType whose info text is the service's toString, for
     * identification in logs. Callers pass strictly increasing numbers, so no entry overwrites
     * another. The returned type is ignored by addDefaultCards.
     */
    private static CardType addSingleCard(Map<CardType, GovCS> mcardCardServices, int n, GovCS gcs) {
        CardType ct = new CardType(n);
        ct.setInfo(gcs.toString());
        mcardCardServices.put(ct, gcs);
        return ct;
    }

    /**
     * Throws CardTerminalException only as declared by the overridden method. Channel allocation
     * and release failures are logged and swallowed. An exception from readIssuerFromATR passes
     * out of this method after the channel has been released.
     */
    @Override
    protected CardType getCardType(CardID _cardId, CardServiceScheduler _scheduler)
            throws CardTerminalException {
        // Read once; every service compares against these same bytes.
        byte[] historicals = _cardId.getHistoricals();

        // Blank buffer of max(ATR length, 30) × 3 characters, for example 90 for a 13-byte ATR.
        // The hexified ATR is copied into its start, and the trailing spaces put the historicals
        // label at a fixed column in the second debug line for ATRs of up to 30 bytes.
        char[] atr = new char[Math.max(_cardId.getATR().length, 30) * 3];
        Arrays.fill(atr, ' ');
        final String s = HexString.hexify(_cardId.getATR());
        System.arraycopy(s.toCharArray(), 0, atr, 0, s.length());
        LOG.debug("ATR: " + HexString.hexify(_cardId.getATR())
                + " / Historicals: "
                + HexString.hexify(historicals));
        LOG.debug(new String(atr)
                + "/Historicals: "
                + HexString.hexify(historicals));

        // Returned unchanged when no service passes both the historicals and the issuer check,
        // including when the map is empty.
        CardType result = CardType.UNSUPPORTED;

        /*
         * Reading the issuer from the card may take a while, so it is read only
         * once and reused for the following card services, unless a card service
         * requires it to be read again.
         */
        String issuer = null;
        // Iterates in insertion order, which is registration order, so the first service that
        // accepts the card decides the type.
        for (Iterator iterator = mcardCardServices.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry entry = (Map.Entry)iterator.next();
            GovCS cardService = (GovCS)entry.getValue();
            CardType cardType = (CardType)entry.getKey();
            LOG.info("checking: " + cardService);
            
            // Cheap, local comparison done first, so the card is only contacted for services whose
            // historicals match.
            boolean historicalsEquals = cardService.historicalsEquals(historicals);
            if (!historicalsEquals) {
                continue;
            }

            // The issuer is read for the first candidate and cached in the local variable for
            // later candidates, unless a service asks for a fresh read. If a read yields null, the
            // cache stays empty and the next candidate reads again. The cache lives only for this
            // call.
            if (issuer == null || cardService.isIssuerReadRequired()) {
              CardChannel channel = null;
              try {
                  // Assumed from OpenCard's allocateCardChannel(applicant, block): true waits for
                  // the channel. On failure the exception is logged and channel stays null.
                  channel = _scheduler.allocateCardChannel(null, true);
              } catch (CardTerminalException ex) {
                  LOG.debug("", ex);
              }  

              try {
                 // Protocol detection is for logging only. When allocation failed, channel is
                 // null, so the NullPointerException here is caught below and only logged.
                 CardTerminal ct = channel.getCardTerminal();
                 if (ct instanceof JPCSCCardTerminal) {
                     JPCSCCardTerminal pcscCT = (JPCSCCardTerminal)ct;
                     PCSCReaderState cardStatus = pcscCT.getCardStatus(0L);
                     if (cardStatus instanceof EnhancedJPCSCReaderState) {
                         EnhancedJPCSCReaderState enhancedCardStatus = (EnhancedJPCSCReaderState)cardStatus;
                         // The value is logged only and plays no part in matching.
                         LOG.debug("Protocol: T" + (enhancedCardStatus.getProtocolValue() - 1));
                     }
                 }
              } catch (Exception e) {
                  LOG.debug("Protocol: detection failed");
              }
              
              // Without a channel no issuer is read, so issuer keeps any value cached from an
              // earlier service, possibly null.
              if (channel != null) {
                try {
                  // Replaces the cached issuer, possibly with null. Later services reuse this
                  // value unless they require their own read.
                  issuer = cardService.readIssuerFromATR(channel);
  
                  // debug lines start
                  if (issuer != null) {
                    // Tries to show the issuer, a hex string, as readable text next to the hex in
                    // the log. The text is dropped when parsing fails, when it is empty, or when
                    // any character falls outside the allowed set.
                    String s1 = null;
                    try {
                      // Bytes are decoded with the platform default charset, so the readable form
                      // can differ between systems. Only the log output is affected.
                      s1 = new String(HexUtil.parse(issuer));
                      if (s1.isEmpty()) {
                        s1 = null;
                      } else {
                        // Allows digits, ASCII letters, space, dot, colon, hyphen and both
                        // parentheses. Each punctuation character is quoted so it stays literal
                        // inside the character class. For example, "AB-1" passes, while text with
                        // a newline or a non-ASCII byte is dropped.
                        boolean printable = Pattern.matches("[0-9a-zA-Z" + Pattern.quote(" ") +
                                Pattern.quote(".") + Pattern.quote(":") + Pattern.quote("-") + Pattern.quote("(") + Pattern.quote(")") + "]*", s1);
                        if (!printable) {
                          s1 = null;
                        }
                      }
                    } catch (Exception e) {
                      s1 = null;
                    }
                    LOG.debug(cardService.getClass().getSimpleName() + "-ISSUER: " + issuer + (s1 != null ? "\n(" + s1 + ")" : ""));
                  }
                  // debug lines end
                } finally {
                  try {
                      // Runs in finally, so the channel is released even when readIssuerFromATR
                      // throws. An invalid-channel error here is only logged.
                      _scheduler.releaseCardChannel(channel);
                  } catch (InvalidCardChannelException ex) {
                      LOG.debug("", ex);
                  }
                }
              }
            }

            // A service with no issuer constant accepts any card whose historicals matched.
            // Otherwise the cached issuer must be exactly equal, case included. For example, a
            // constant "ABC" against a null issuer fails, and the loop moves on to the next
            // service.
            if (cardService.getIssuerConstant() == null
                    || cardService.getIssuerConstant().equals(issuer)) {
                LOG.debug("SUPPORTED CARD FOUND: " + cardService.getClass().getSimpleName());
                result = cardType;
                // Stops at the first accepted service. Later services are never consulted, even if
                // they would also accept the card.
                break;
            }
        }

        if (result == CardType.UNSUPPORTED) {
            LOG.debug("UNSUPPORTED CARD!!!");
        }

        return result;
    }

    @Override
    protected Enumeration getClasses(CardType _cardType) {
        // Lookup works because getCardType returns the very key objects stored in the map. Any
        // type not registered here, including UNSUPPORTED, yields null and thus an empty
        // enumeration.
        Object o = mcardCardServices.get(_cardType);
        // Passes the service's class rather than the registered instance.
        return new SingleEnumeration(o == null ? null : o.getClass());
    }

    /**
     * A simple Enumeration for a single element
     *
     */
    public static class SingleEnumeration implements Enumeration {

        /**
         * Holds the one pending element. It is cleared once handed out.
         */
        private Object o = null;

        /**
         * A null argument produces an enumeration that is empty from the start.
         */
        public SingleEnumeration(Object _o) {
            this.o = _o;
        }

        @Override
        public boolean hasMoreElements() {
            // True only until nextElement has been called once on a non-null element.
            return (this.o != null);
        }

        @Override
        public Object nextElement() {
            // Hands out the element and clears it, so a second call returns null instead of the
            // same object again.
            Object oo = this.o;
            this.o = null;
            return oo;
        }
    }
}
