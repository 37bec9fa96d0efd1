/*
 * Identifies inserted smart cards for the OpenCard Framework and maps each recognised card to a
 * card service class. An ordered registry pairs numbered CardType keys with GovCS probe objects;
 * because the map is a LinkedHashMap, insertion order is also probe order. getCardType walks the
 * registry, matching first on historical bytes and, where a probe needs it, on an issuer string
 * read from the card over a temporarily allocated channel; it returns the first entry that
 * matches. getClasses then turns that CardType back into the class of the registered probe,
 * wrapped in a one-element enumeration. The registry is filled once, in the constructor, unless a
 * subclass passes false.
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
import de.dalrefen.gov2.jca_provider.ocf.cards.gp.JCOP211BNotkBea;
import de.dalrefen.gov2.jca_provider.ocf.cards.gp.JCOP231BNotkBea;
import de.dalrefen.gov2.jca_provider.ocf.cards.cardos.CardOS60DRV3IDCard;
import de.dalrefen.gov2.jca_provider.ocf.cards.cardos.CardOS60DTrust51Multicard;
import de.dalrefen.gov2.jca_provider.ocf.cards.cardos.CardOS60DTrust51Multicard100;
import de.dalrefen.gov2.jca_provider.ocf.cards.cardos.CardOS60DTrust51Standard;
import de.dalrefen.gov2.jca_provider.ocf.cards.cardos.CardOS60DTrust54Multicard;
import de.dalrefen.gov2.jca_provider.ocf.cards.cardos.CardOS60DTrust54Standard;
import de.dalrefen.gov2.jca_provider.ocf.cards.gematik.EHBAg2;
import de.dalrefen.gov2.jca_provider.ocf.cards.gp.JCOP231BNotkV2GP;
import de.dalrefen.gov2.jca_provider.ocf.cards.safenet.Sign8Card;
import de.dalrefen.gov2.jca_provider.ocf.cards.safenet.Sign8Token;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS374DTrust61Multicard;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS374DTrust61Multicard100;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS374DTrust61Standard;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS374DTrust64Multicard;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS374DTrust64Standard;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS37DGN40;
import de.dalrefen.gov2.jca_provider.ocf.cards.starcos.StarCOS37DGN40Test;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.TCOS30SC30;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.TCOS30SC30M;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.TCOS30SC30MRFID;
import de.dalrefen.gov2.jca_provider.ocf.cards.tcos.TCOS30SC30RFID;
import de.dalrefen.gov2.jca_provider.ocf.cards.micardo.MICARDOv21r1_DTrust;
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
 * Abstract base for GovCS-based factories. The only logic here is probing by historicals and
 * issuer over mcardCardServices and resolving a found type to a class; the constructors decide
 * whether the default probe list is loaded.
 */
public abstract class DefaultCardServiceFactory extends CardServiceFactory {

    /**
     * Only the presence of this system property matters, not its value. Any non-null value
     * switches addDefaultCards to the Swiss test list.
     */
    private static final String SYSTEM_PROPERTY_KEY_TEST_CH = "SYSTEM_PROPERTY_KEY_TEST_CH";

    /**
     * The log category is taken from GovCSEIDFactory, not from this class, so all debug output of
     * the probing below appears under that category.
     */
    protected final static Log LOG = LogFactory.getLog(GovCSEIDFactory.class);

    /**
     * Maps a raw card type to a GovCS instance.
     */
    protected final Map<CardType, GovCS> mcardCardServices = new LinkedHashMap<CardType, GovCS>();

    /**
     * Delegates with true, so a factory built this way always starts with the full default probe
     * list.
     */
    protected DefaultCardServiceFactory() {
        this(true);
    }

    /**
     * With false the map stays empty, and getCardType returns UNSUPPORTED for every card until
     * something fills mcardCardServices.
     */
    protected DefaultCardServiceFactory(boolean useDefaultCards) {
        if (useDefaultCards) {
            addDefaultCards(mcardCardServices);
        }
    }

    /**
     * Fills the given map in probe order, giving each entry a consecutive CardType number. Locking
     * on the map itself serialises concurrent callers that share the same map. The emptiness check
     * makes the call idempotent. It also means that a map already holding even one entry, such as
     * one put there by a subclass, receives none of the defaults.
     */
    public static void addDefaultCards(
            final Map<CardType, GovCS> mcardCardServices) {
        synchronized (mcardCardServices) {
            // Early return for any non-empty map. A second call on an already filled registry
            // changes neither its contents nor its numbering.
            if (!mcardCardServices.isEmpty()) {
                return;
            }

            // Numbering starts one above UNSUPPORTED's type number, so no registered type can
            // share a number with the "not recognised" result. If UNSUPPORTED is k, the first card
            // added gets k+1, the next k+2, and so on.
            int n = CardType.UNSUPPORTED.getType() + 1;
            // optional debug card, only present in debug builds
            try {
                // The optional probe is loaded reflectively so that builds without the class still
                // work. Any Throwable is swallowed, whether the class is missing or cannot be
                // instantiated or cast. In that case n is not advanced, so every later card is
                // numbered one lower than in builds where the class is present.
                GovCS gcs = (GovCS) Class
                        .forName("de.dalrefen.gov2.jca_provider.ocf.cards.debug.ZCxxZeitControlBasicCardDebug")
                        .newInstance();
                addSingleCard(mcardCardServices, n++, gcs);
            } catch (Throwable t) {
            }

            // From here on, order is behaviour. getCardType stops at the first entry whose
            // historicals and issuer both match. Moving a line can therefore change which service
            // handles a card, as the NetKey30M and InfoCert notes below show. With the debug probe
            // absent this entry gets k+1, with it present k+2.
            addSingleCard(mcardCardServices, n++, new StarCOS374DTrust61Multicard());
            addSingleCard(mcardCardServices, n++, new StarCOS374DTrust61Multicard100());
            addSingleCard(mcardCardServices, n++, new StarCOS374DTrust61Standard());
            addSingleCard(mcardCardServices, n++, new StarCOS374DTrust64Multicard());
            addSingleCard(mcardCardServices, n++, new StarCOS374DTrust64Standard());
            addSingleCard(mcardCardServices, n++, new Sign8Token());
            addSingleCard(mcardCardServices, n++, new Sign8Card());
            addSingleCard(mcardCardServices, n++, new TCOS30SC30());
            addSingleCard(mcardCardServices, n++, new TCOS30SC30RFID());
            addSingleCard(mcardCardServices, n++, new TCOS30SC30M());
            addSingleCard(mcardCardServices, n++, new TCOS30SC30MRFID());
            addSingleCard(mcardCardServices, n++, new CardOS60DRV3IDCard());
            addSingleCard(mcardCardServices, n++, new CardOS60DTrust51Multicard());
            addSingleCard(mcardCardServices, n++, new CardOS60DTrust51Multicard100());
            addSingleCard(mcardCardServices, n++, new CardOS60DTrust51Standard());
            addSingleCard(mcardCardServices, n++, new CardOS60DTrust54Multicard());
            addSingleCard(mcardCardServices, n++, new CardOS60DTrust54Standard());
            // Each entry gets the next number whatever the card family. Grouping by operating
            // system here is for readability only and carries no meaning for lookup.
            addSingleCard(mcardCardServices, n++, new Siemensv43BA());

            // EPA
            addSingleCard(mcardCardServices, n++, new EPA());

            // The three PKS variants sit next to each other. If any of them share historicals, the
            // one listed first is probed first.
            addSingleCard(mcardCardServices, n++, new TCOSv2r3_TeleSec_PKS());
            addSingleCard(mcardCardServices, n++, new TCOSv2r3_Datev_PKS());
            addSingleCard(mcardCardServices, n++, new TCOSv2r3_SignTrust_PKS());

            addSingleCard(mcardCardServices, n++, new TCOSv2r3_TeleSec_NetKey());
            addSingleCard(mcardCardServices, n++,
                    new TCOSv2r3_TeleSec_NetKeyE4());
            addSingleCard(mcardCardServices, n++,
                    new TCOSv2r3_TeleSec_NetKeyOld());
            // The TCOS 3.0 SC20 group follows the v2r3 entries. It is probed after the SC30 group
            // registered near the top.
            addSingleCard(mcardCardServices, n++, new TCOS30SC20());
            addSingleCard(mcardCardServices, n++, new TCOS30SC20RFID());
            addSingleCard(mcardCardServices, n++, new TCOS30SC20M());
            addSingleCard(mcardCardServices, n++, new TCOS30SC20MRFID());

            // Mixed families follow, each probed in the order listed. Entries whose
            // getIssuerConstant returns null accept any card whose historicals match, so they
            // shadow every later entry with equal historicals.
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
            // Within the StarCOS 3.0 SignTrust group, the standard card is probed before the
            // multicard variants.
            addSingleCard(mcardCardServices, n++,
                    new StarCOS30SignTrustStandard());
            addSingleCard(mcardCardServices, n++,
                    new StarCOS30SignTrustMCARD());
            addSingleCard(mcardCardServices, n++, new StarCOS30BNotkCARD());
            addSingleCard(mcardCardServices, n++,
                    new StarCOS30SignTrustMCARD100());
            addSingleCard(mcardCardServices, n++, new StarCOS30DGNService());
            addSingleCard(mcardCardServices, n++, new StarCOS30());
            addSingleCard(mcardCardServices, n++,
                    new StarCOS32SignTrustStandard());
            addSingleCard(mcardCardServices, n++,
                    new StarCOS32DatevStandard());
            addSingleCard(mcardCardServices, n++,
                    new StarCOS32SignTrustMCARD100());
            addSingleCard(mcardCardServices, n++,
                    new StarCOS32SignTrustMCARD());
            addSingleCard(mcardCardServices, n++, new StarCOS32BNotkCARD());
            // NetKey30 also accepts the multicard, so NetKey30M has to be asked first.
            addSingleCard(mcardCardServices, n++, new NetKey30M());
            // Listed directly after NetKey30M so that the multicard is claimed by its own probe
            // before this broader one sees it.
            addSingleCard(mcardCardServices, n++, new NetKey30());
            // The Hessen and Niedersachsen NetKey30 probes come after the plain NetKey30. They can
            // only win for cards that NetKey30 itself rejects, for example through a differing
            // issuer constant.
            addSingleCard(mcardCardServices, n++,
                    new HessenPKI10NetKey30());
            addSingleCard(mcardCardServices, n++,
                    new HessenPKI20NetKey30());
            addSingleCard(mcardCardServices, n++,
                    new HessenPKIBOSNetKey30());
            addSingleCard(mcardCardServices, n++, new HessenPKINetKey30());
            addSingleCard(mcardCardServices, n++,
                    new NiedersachsenDOINetKey30());
            // Single foreign and vendor probes follow. Each keeps its relative position in the
            // lookup order.
            addSingleCard(mcardCardServices, n++, new Siemensv43b());
            addSingleCard(mcardCardServices, n++, new FinEID21());
            addSingleCard(mcardCardServices, n++, new TCTrustUnlimited());
            addSingleCard(mcardCardServices, n++, new TCTrust());
            addSingleCard(mcardCardServices, n++, new InfoNotary());
            // StarCOS 3.4 entries, with the BA variant probed before the D-Trust 3.0 variants.
            addSingleCard(mcardCardServices, n++, new StarCOS34BA());
            addSingleCard(mcardCardServices, n++,
                    new StarCOS34DTrust30Standard());
            addSingleCard(mcardCardServices, n++,
                    new StarCOS34DTrust30Advanced());
            addSingleCard(mcardCardServices, n++,
                    new StarCOS34DTrust30Batch());
            addSingleCard(mcardCardServices, n++,
                    new StarCOS34DTrust30MultiCard());
            addSingleCard(mcardCardServices, n++, new StarCOS34DatevV3());

            // StarCOS 3.5 SignTrust and BNotK V3 variants, probed in the order listed.
            addSingleCard(mcardCardServices, n++,
                    new StarCOS35SignTrustV3Standard());
            addSingleCard(mcardCardServices, n++,
                    new StarCOS35SignTrustV3M100());
            addSingleCard(mcardCardServices, n++,
                    new StarCOS35SignTrustV3MCARD());
            addSingleCard(mcardCardServices, n++,
                    new StarCOS35BNotKV3Staple());
            addSingleCard(mcardCardServices, n++, new StarCOS35BNotKV3Multi());

            // First CardOS 5.0 group. The CardOS 5.4 and 6.0 groups are registered elsewhere in
            // the list, so they are probed before or after these depending on position.
            addSingleCard(mcardCardServices, n++, new CardOS50DRV2IDCard());
            addSingleCard(mcardCardServices, n++, new CardOS50DRV2MultiSign());
            addSingleCard(mcardCardServices, n++, new CardOS50DTrust31Standard());
            addSingleCard(mcardCardServices, n++, new CardOS50DTrust31Multicard100());
            addSingleCard(mcardCardServices, n++, new CardOS50DTrust31Multicard());
            addSingleCard(mcardCardServices, n++, new CardOS50DTrust34Standard());
            addSingleCard(mcardCardServices, n++, new CardOS50DTrust34Multicard());
            addSingleCard(mcardCardServices, n++, new CardOS50BWPKI42());
            addSingleCard(mcardCardServices, n++, new CardOS50EALight());

            // Registered well after the other StarCOS 3.2 entries. It is only asked once every
            // probe above has declined.
            addSingleCard(mcardCardServices, n++, new StarCOS32DGNService());

            // Health-profession and EPO cards. HBA is listed before DefaultHBA, so DefaultHBA only
            // sees cards that HBA does not accept.
            addSingleCard(mcardCardServices, n++, new HBA());
            addSingleCard(mcardCardServices, n++, new DefaultHBA());
            addSingleCard(mcardCardServices, n++, new DefaultEGK());
            addSingleCard(mcardCardServices, n++, new EPO());
            addSingleCard(mcardCardServices, n++, new EPO3());
            addSingleCard(mcardCardServices, n++, new EPO3_03());
            addSingleCard(mcardCardServices, n++, new OLDEPO());

            // Österreich
            addSingleCard(mcardCardServices, n++, new ATrustV2Card());

            // Schweiz
            if (System.getProperty(SYSTEM_PROPERTY_KEY_TEST_CH) != null) {
                // Test mode registers five Swiss probes; the normal branch registers eight. Every
                // card after this block therefore gets a number three lower in test mode.
                // SuisseIDQuoVadis and SuisseIDTestPost1 appear in both branches, and
                // QuoVadisToken appears only here.
                addSingleCard(mcardCardServices, n++, new SuisseIDTestSwisscom());
                addSingleCard(mcardCardServices, n++,
                        new MultiSignSuisseIDTestSwisscom());
                addSingleCard(mcardCardServices, n++, new SuisseIDQuoVadis());
                addSingleCard(mcardCardServices, n++, new QuoVadisToken());
                addSingleCard(mcardCardServices, n++, new SuisseIDTestPost1());
            } else {
                // In normal mode the production Swiss probes come first and the test probes last.
                // In test mode the Swisscom test probes are asked before everything else in the
                // block.
                addSingleCard(mcardCardServices, n++, new SuisseIDSwisscom());
                addSingleCard(mcardCardServices, n++, new SuisseIDQuoVadis());
                addSingleCard(mcardCardServices, n++,
                        new MultiSignSuisseIDQuoVadis());
                addSingleCard(mcardCardServices, n++, new SuisseIDPost());
                addSingleCard(mcardCardServices, n++, new SuisseIDTestPost1());
                addSingleCard(mcardCardServices, n++, new SuisseIDTestPost2());
                addSingleCard(mcardCardServices, n++,
                        new SuisseIDTestSwisscom());
                addSingleCard(mcardCardServices, n++,
                        new MultiSignSuisseIDTestSwisscom());
            }

            // Certinomis takes every card with its historical bytes, so InfoCert (same GPK card,
            // told apart by its token info) has to be asked first.
            addSingleCard(mcardCardServices, n++, new InfoCert());
            // Frankreich
            addSingleCard(mcardCardServices, n++, new Certinomis());
            // The QuoVadis MultiSign probes come after Certinomis. A card also matching Certinomis
            // would never reach them unless Certinomis rejects it by issuer.
            addSingleCard(mcardCardServices, n++, new MultiSignEIDVQuoVadis());
            addSingleCard(mcardCardServices, n++, new MultiSignBTCQuoVadis());

            // DGN StarCOS 3.5 probes, the HPC staple variant first.
            addSingleCard(mcardCardServices, n++,
                    new StarCOS35DGNHPCstaple());
            addSingleCard(mcardCardServices, n++, new StarCOS35DGNHPCsingle());
            addSingleCard(mcardCardServices, n++, new StarCOS35DGNZODHPC());
            addSingleCard(mcardCardServices, n++,
                    new StarCOS35DGNBusiness());
            addSingleCard(mcardCardServices, n++, new StarCOS35DGNSprint());

            // The JCOP BNotK entries keep the order 211 Bea, 231 V2GP, 231 Bea. The V2GP probe is
            // asked before the 231 Bea probe.
            addSingleCard(mcardCardServices, n++, new JCOP211BNotkBea());
            addSingleCard(mcardCardServices, n++, new JCOP231BNotkV2GP());
            addSingleCard(mcardCardServices, n++, new JCOP231BNotkBea());

            // Second CardOS group, 5.4 variants followed by the Seal cards.
            addSingleCard(mcardCardServices, n++, new CardOS54DTrust41Multicard());
            addSingleCard(mcardCardServices, n++, new CardOS54DTrust41Multicard100());
            addSingleCard(mcardCardServices, n++, new CardOS54DTrust41Standard());
            addSingleCard(mcardCardServices, n++, new CardOS54DTrust44MulticardSeal());
            addSingleCard(mcardCardServices, n++, new CardOS54DTrust44StandardSeal());
            addSingleCard(mcardCardServices, n++, new StarCOS37DGN40());
            addSingleCard(mcardCardServices, n++, new StarCOS37DGN40Test());
            // Last registered entry, so it has the highest type number and is probed only if every
            // earlier entry declines.
            addSingleCard(mcardCardServices, n++, new EHBAg2());
        }
    }

    /**
     * Wraps the probe in a fresh CardType with number n and uses gcs.toString() as its info text.
     * A null gcs fails at toString before anything is put. The probe is stored under the new key,
     * so the map's iteration order records the call order.
     */
    private static CardType addSingleCard(
            final Map<CardType, GovCS> mcardCardServices, final int n,
            final GovCS gcs) {
        CardType ct = new CardType(n);
        ct.setInfo(gcs.toString());
        mcardCardServices.put(ct, gcs);
        return ct;
    }

    /**
     * Return the type of the given card.
     *
     * @param _cardId
     *            (ATR, Historicals etc...)
     * @param _scheduler
     *            the scheduler object mapped to the terminal with the card to
     *            determine the type for.
     *
     * @return the {@link CardType} of the inserted card.
     *
     * @exception opencard.core.terminal.CardTerminalException
     *                in case of problems with the terminal
     */
    @Override
    protected CardType getCardType(CardID _cardId, CardServiceScheduler _scheduler)
            throws CardTerminalException {
        // The historicals are the first filter for every probe. The full ATR below is only logged.
        byte[] historicals = _cardId.getHistoricals();
        // Builds a space-padded character buffer with three columns per ATR byte and at least 30
        // bytes' worth of room, so the second log line has an ATR column of at least 90
        // characters. An 11-byte ATR gives 90 characters; a 40-byte ATR gives 120.
        char[] atr = new char[Math.max(_cardId.getATR().length, 30) * 3];
        Arrays.fill(atr, ' ');
        String s = HexString.hexify(_cardId.getATR());
        System.arraycopy(s.toCharArray(), 0, atr, 0, s.length());
        LOG.debug("ATR: " + HexString.hexify(_cardId.getATR())
                + " / Historicals: " + HexString.hexify(historicals));
        LOG.debug(new String(atr) + "/Historicals: "
                + HexString.hexify(historicals));
        // Stays UNSUPPORTED unless some entry passes both the historicals and the issuer check.
        CardType result = CardType.UNSUPPORTED;
        // Shared across loop iterations. Once one probe has read a non-null issuer, later probes
        // with matching historicals reuse it instead of talking to the card again, unless they
        // demand a fresh read. A null result is not cached, so the next matching probe reads
        // again.
        String issuer = null;
        for (Map.Entry<CardType, GovCS> entry : mcardCardServices.entrySet()) {
            GovCS cardService = entry.getValue();
            CardType cardType = entry.getKey();
            // The cheap byte comparison comes first. A card channel is allocated only for probes
            // whose historicals already match.
            if (cardService.historicalsEquals(historicals)) {
                // The card is read when nothing has been read yet, or when this probe insists on
                // its own read. In the latter case the value replaces whatever an earlier probe
                // stored.
                if (issuer == null || cardService.isIssuerReadRequired()) {

                    CardChannel cch = null;
                    try {
                        // Per the inline notes, this asks for any terminal and waits for a card.
                        // On CardTerminalException the error is only logged and cch stays null.
                        cch = _scheduler.allocateCardChannel(
                                /* any card terminal */ null, /* wait for card insertion */
                                true);
                    } catch (CardTerminalException ex) {
                        LOG.debug("", ex);
                    }
                    try {
                        // When cch is null this throws, and the catch below logs "detection
                        // failed". The null check further down then skips the issuer read for this
                        // probe. Protocol detection is purely diagnostic.
                        CardTerminal ct = cch.getCardTerminal();
                        if (ct instanceof JPCSCCardTerminal) {
                            JPCSCCardTerminal pcscCT = (JPCSCCardTerminal) ct;
                            // Only an enhanced PC/SC state exposes a protocol value. It is logged
                            // minus one, so a value of 1 prints "T0" and 2 prints "T1". Any other
                            // terminal type logs nothing here.
                            PCSCReaderState cardStatus = pcscCT.getCardStatus(0L);
                            if (cardStatus instanceof EnhancedJPCSCReaderState) {
                                EnhancedJPCSCReaderState
                                        enhancedCardStatus = (EnhancedJPCSCReaderState) cardStatus;
                                LOG.debug("Protocol: T"
                                        + (enhancedCardStatus
                                                .getProtocolValue() - 1));
                            }
                        }
                    } catch (Exception ex) {
                        LOG.debug("Protocol: detection failed");
                    }
                    if (cch != null) {
                      try {
                        // The probe reads its issuer text over the channel. The text is then
                        // compared as-is with getIssuerConstant, and below it is treated as hex
                        // for logging.
                        issuer = cardService.readIssuerFromATR(cch);
                        if (issuer != null) {
                            // decoded issuer text, logged only if printable
                            String s1 = null;
                            try {
                                // Decodes the issuer as hex into bytes and then into text using
                                // the platform default charset. Parse errors land in the catch and
                                // suppress only the readable form in the log.
                                s1 = new String(HexUtil.parse(issuer));
                                if (s1.isEmpty()) {
                                    s1 = null;
                                } else {
                                    // The whole decoded string must consist of letters, digits,
                                    // space, dot, colon, hyphen or parentheses. Pattern.quote
                                    // keeps these from acting as regex syntax. For example "AB-1
                                    // (x)" is logged alongside the hex, while text containing any
                                    // other byte is dropped and only the hex appears.
                                    boolean printable = Pattern
                                            .matches("[0-9a-zA-Z"
                                                    + Pattern.quote(" ")
                                                    + Pattern.quote(".")
                                                    + Pattern.quote(":")
                                                    + Pattern.quote("-")
                                                    + Pattern.quote("(")
                                                    + Pattern.quote(")")
                                                    + "]*", s1);
                                    if (!printable) {
                                        s1 = null;
                                    }
                                }
                            } catch (Exception ex) {
                                s1 = null;
                            }
                            LOG.debug(cardService.getClass().getSimpleName()
                                    + "-ISSUER: " + issuer
                                    + (s1 != null ? "\n(" + s1 + ")" : ""));
                        }
                      } finally {
                        // The finally block returns the channel to the scheduler even if
                        // readIssuerFromATR throws. That exception still leaves getCardType after
                        // the release, since only InvalidCardChannelException from the release is
                        // caught.
                        try {
                            _scheduler.releaseCardChannel(cch);
                        } catch (InvalidCardChannelException ex) {
                            LOG.debug("", ex);
                        }
                      }
                    }
                }
                // A probe without an issuer constant matches on historicals alone. Otherwise the
                // constant must equal the current issuer, which may have been read by an earlier
                // probe. A null issuer never matches a non-null constant, so the loop moves on.
                if (cardService.getIssuerConstant() == null
                        || cardService.getIssuerConstant().equals(issuer)) {
                    LOG.debug("SUPPORTED CARD FOUND: "
                            + cardService.getClass().getSimpleName());
                    // Taking the first match and breaking is what gives registration order its
                    // meaning. Later probes with identical historicals are never consulted once an
                    // earlier one accepts.
                    result = cardType;
                    break;
                }
            }
        }

        // Reached when the registry is empty, when no historicals match, or when every matching
        // probe rejected the issuer.
        if (result == CardType.UNSUPPORTED) {
            LOG.debug("UNSUPPORTED CARD!!!");
        }

        return result;
    }

    /**
     * Returns an enumeration of card service classes for the given type of
     * card.
     *
     * @param _cardType
     *            the {@link CardType} instance used to identify the type of
     *            card
     * @return an enumeration of card service classes
     */
    @Override
    protected Enumeration getClasses(CardType _cardType) {
        // Only the class of the registered probe is returned, never the probe object itself. An
        // unknown type, including UNSUPPORTED, finds no entry and yields an empty enumeration.
        Object o = mcardCardServices.get(_cardType);
        return new SingleEnumeration(
                (o == null) ? null : o.getClass());
    }

    /**
     * An enumeration of at most one element. A null element means it is empty from the start.
     */
    public static class SingleEnumeration implements Enumeration {

        private Object o = null;

        public SingleEnumeration(Object _o) {
            this.o = _o;
        }

        @Override
        public boolean hasMoreElements() {
            // True until nextElement has been called once, or never true if built with null.
            return (this.o != null);
        }

        @Override
        public Object nextElement() {
            // Hands out the element and clears it, so the enumeration is exhausted after one call.
            // Further calls return null instead of throwing NoSuchElementException.
            Object oo = this.o;
            this.o = null;
            return oo;
        }
    }
}
