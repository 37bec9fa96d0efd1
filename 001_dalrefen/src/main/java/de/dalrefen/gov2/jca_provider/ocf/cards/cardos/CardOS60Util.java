/*
 * Builds the provider objects that list which card operations a private key supports on this card,
 * for EC and RSA keys. Each public factory fills a fresh list with Algorithm entries through
 * private helpers, then passes the list to createAlgorithmProvider. Each entry joins a JCA-style
 * name, an alternative name, usage flags and a parameter spec. The spec carries an identifier byte
 * parsed from one of the hex constants below. Exceptions raised while building entries are only
 * logged at debug level, so a provider can end up with fewer entries than the code adds, and a
 * failure in the final build step yields null.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import de.dalrefen.basecard.common.crypto.Algorithm;
import de.dalrefen.basecard.common.crypto.AlgorithmProvider;
import de.dalrefen.basecard.common.crypto.CardExecutionDecryptECParameterSpec;
import de.dalrefen.basecard.common.crypto.CardExecutionDecryptRSAParameterSpec;
import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.basecard.common.crypto.UsageRelated;
import de.dalrefen.basecard.common.crypto.UsageRelated.Usage;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.crypto.AlgorithmIdentifierHelper;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.ocf.DefaultBaseAlgorithmProviderBuilder;
import de.dalrefen.gov2.jca_provider.ocf.OCFDefaultAlgorithmFinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Final, with a private constructor and only static members, so it is used purely through its
 * constants and static factories.
 */
public final class CardOS60Util {

    /**
     * Every exception the helpers catch goes here at debug level only, so a dropped entry leaves
     * no trace unless debug logging is enabled.
     */
    private final static Log LOG = LogFactory.getLog(CardOS60Util.class);

    /**
     * These digest names are concatenated straight into algorithm strings, so their exact spelling
     * matters: "SHA256" gives "SHA256withECDSA" and "RSA/NONE/OAEPWithSHA256AndMGF1Padding".
     */
    public static final String ALGORITHM_SHA256 = "SHA256";

    public static final String ALGORITHM_SHA384 = "SHA384";

    public static final String ALGORITHM_SHA512 = "SHA512";

    // EC keys
    /**
     * "ECDSA-SHA256"-Kommando
     */
    public static final String SEID_ECDSA_SHA256 = "21";

    /**
     * "ECDSA-SHA384"-Kommando
     */
    public static final String SEID_ECDSA_SHA384 = "22";

    /**
     * Shared by both the ECDH and the ECIES entries of the EC decryption provider.
     */
    public static final String SEID_ECDH = "39";

    public static final String SEID_DEFAULT = "01";

    // RSA keys
    /**
     * RSASSA-PKCS1-v1_5(SHA-256)
     */
    public static final String SEID_RSA_PKCS1_5_SHA256 = "25";

    /**
     * RSASSA-PKCS1-v1_5(SHA-384)
     */
    public static final String SEID_RSA_PKCS1_5_SHA384 = "26";

    /**
     * RSASSA-PKCS1-v1_5(SHA-512)
     */
    public static final String SEID_RSA_PKCS1_5_SHA512 = "27";

    /**
     * RSASSA-PSS(SHA-256)
     */
    public static final String SEID_RSA_PSS_SHA256 = "19";

    /**
     * RSASSA-PSS(SHA-384)
     */
    public static final String SEID_RSA_PSS_SHA384 = "1a";

    /**
     * RSASSA-PSS(SHA-512)
     */
    public static final String SEID_RSA_PSS_SHA512 = "1b";

    /**
     * "CIPHER"/"RSA" mit PKCS1_padding
     * im privaten RSA-Schlüssel
     */
    public static final String SEID_RSA_PKCS1_5 = "31";

    /**
     * "CIPHER"/"RSA" mit OAEP_Padding und Hashalg SHA256
     * im privaten RSA-Schlüssel
     */
    public static final String SEID_RSA_OAEP_SHA256 = "32";

    /**
     * "CIPHER"/"RSA" mit OAEP_Padding und Hashalg SHA384
     * im privaten RSA-Schlüssel
     */
    public static final String SEID_RSA_OAEP_SHA384 = "33";

    /**
     * "CIPHER"/"RSA" mit OAEP_Padding und Hashalg SHA512
     * im privaten RSA-Schlüssel
     */
    public static final String SEID_RSA_OAEP_SHA512 = "34";


    /**
     * EC Signature/Auth
     */
    private static void addECSignatureAuthenticationAlgorithms(final List<UsageRelated.Usage> usageAlgorithms,
            final List<Algorithm<OCFPrivateKey, ?>> listAlgorithms, final String digestAlgName, final String seid){
        // Both loops sit inside one try. An exception on any combination therefore drops that
        // entry and every later one, while entries already appended to the caller's list remain.
        try {
            final String providerName = "OCF";
            final String[] separators = new String[]{"with", "hashedWith"};
            final String[] formats = new String[]{"ECDSA", "CVC-ECDSA"};
            for (final String separator : separators) {
                for (final String format : formats) {
                    // Two separators times two formats give four names per call; for "SHA256"
                    // these are SHA256withECDSA, SHA256withCVC-ECDSA, SHA256hashedWithECDSA and
                    // SHA256hashedWithCVC-ECDSA.
                    final String sigAutAlgorithmName = digestAlgName + separator + format;
                    final String sigAutAlternativeAlgorithmName = sigAutAlgorithmName;
                    // The finder singleton is queried twice per name, once through find and once
                    // through findURI, and the hex seid is parsed again for each of the four
                    // entries.
                    listAlgorithms.add(new Algorithm(providerName, usageAlgorithms, sigAutAlgorithmName,
                            sigAutAlternativeAlgorithmName, new CardExecutionSignAuthenticateParameterSpec(
                            sigAutAlgorithmName,
                            OCFDefaultAlgorithmFinder.getInstance().find(sigAutAlgorithmName),
                            OCFDefaultAlgorithmFinder.getInstance().findURI(sigAutAlgorithmName), false, HexUtil.parse(seid))));
                }
            }
        } catch (final Exception ex) {
            LOG.debug(ex);
        }
    }

    private static void addOAEPAlgorithm(final List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms,
            final List<UsageRelated.Usage> usageList, final String seid, final String digestAlgorithm,
            final OCFDefaultAlgorithmFinder defaultAlgorithmFinder) {
        try {
            // For digest "SHA384" this gives the JCA name "RSA/NONE/OAEPWithSHA384AndMGF1Padding",
            // and "RSA/OAEP/SHA384" as the alternative name below.
            final String jcaAlgorithm = "RSA/NONE/OAEPWith" + digestAlgorithm + "AndMGF1Padding";
            // The identifier is derived from the digest name, and a single 0x00 byte is passed.
            // The PKCS#1 cipher entry instead uses a fixed rsaEncryption identifier and 0x81.
            listKeyAlgorithms.add(new Algorithm("OCF", usageList, jcaAlgorithm,
                    "RSA/OAEP/" + digestAlgorithm,
                    new CardExecutionDecryptRSAParameterSpec(
                            jcaAlgorithm,
                            AlgorithmIdentifierHelper.createRSAOAEPByHashAlgorithm(digestAlgorithm),
                            defaultAlgorithmFinder.findURI(jcaAlgorithm), new byte[]{(byte) 0x00},
                            HexUtil.parse(seid))));
        } catch (final Exception exception) {
            LOG.debug(exception);
        }
    }

    /**
     * Adds three RSASSA-PSS entries passed as unhashed and three PKCS#1 v1.5 entries passed as
     * hashed. Within each builder call, the three lists line up by index: digest, hashed flag and
     * seid.
     */
    private static void addRSASignatureAuthenticationAlgorithms(final List<UsageRelated.Usage> usageList,
            final List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms) {
        // Both builder calls share one try, so an exception from the PSS call also skips all
        // PKCS#1 v1.5 signature entries.
        try {
            // RSASSA-PSS
            listKeyAlgorithms.addAll(DefaultBaseAlgorithmProviderBuilder.createSignatureAuthenticationRSAPSSAlgorithms( //
                    Arrays.asList(ALGORITHM_SHA256, ALGORITHM_SHA384, ALGORITHM_SHA512), // hashalgorithms
                    Arrays.asList(false, false, false), // hashed
                    Arrays.asList(SEID_RSA_PSS_SHA256, SEID_RSA_PSS_SHA384, SEID_RSA_PSS_SHA512),
                    usageList));

            // RSASSA-PKCS1-v1_5
            listKeyAlgorithms.addAll(DefaultBaseAlgorithmProviderBuilder.createSignatureAuthenticationRSAPKCS1Algorithms( //
                    Arrays.asList(ALGORITHM_SHA256, ALGORITHM_SHA384, ALGORITHM_SHA512), // hashalgorithms
                    Arrays.asList(true, true, true), // hashed
                    Arrays.asList(SEID_RSA_PKCS1_5_SHA256, SEID_RSA_PKCS1_5_SHA384, SEID_RSA_PKCS1_5_SHA512),
                    usageList));
        } catch (final Exception exception) {
            LOG.debug(exception);
        }
    }


    protected static AlgorithmProvider<OCFPrivateKey> createAlgorithmProvider(final List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms){
        try {
            // Every public factory returns this result unchanged, so a failure here reaches its
            // caller as null.
            return DefaultBaseAlgorithmProviderBuilder.createAlgorithmProvider(listKeyAlgorithms);
        } catch (final Exception exception) {
            LOG.debug(exception);
        }
        // Reached only when the builder threw.
        return null;
    }

    public static AlgorithmProvider<OCFPrivateKey> createDefaultECAlgorithmProviderDecryptionEncryptionAuthentication() {
        // Uses SHA-256 with SEID_ECDSA_SHA256; the callee still adds the SHA3-384 entries and the
        // ECDH/ECIES cipher entries.
        return createDefaultECAlgorithmProviderDecryptionEncryptionAuthentication(
                ALGORITHM_SHA256, SEID_ECDSA_SHA256);
    }

    public static AlgorithmProvider<OCFPrivateKey> createDefaultECAlgorithmProviderDecryptionEncryptionAuthentication(
            final String digestAlgName, final String seid) {
        final List<UsageRelated.Usage> usageList = Arrays.asList(Usage.AUTHENTICATION, Usage.SIGNATURE);
        final List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms = new ArrayList<>();
        // With no failures, these two calls add eight signature entries. The SHA3-384 set reuses
        // the caller's seid rather than a constant of its own.
        addECSignatureAuthenticationAlgorithms(usageList, listKeyAlgorithms, digestAlgName, seid);
        addECSignatureAuthenticationAlgorithms(usageList, listKeyAlgorithms, "SHA3-384", seid);

        // The cipher entries carry CIPHER and KEYAGREEMENT but neither AUTHENTICATION nor
        // SIGNATURE.
        final List<UsageRelated.Usage> cipherUsageList = Arrays.asList(Usage.CIPHER, Usage.KEYAGREEMENT);
        final OCFDefaultAlgorithmFinder defaultAlgorithmFinder = OCFDefaultAlgorithmFinder.getInstance();
        try {
            // The loop runs inside a single try, so if the ECDH entry throws, the ECIES entry is
            // not added.
            final String[] ECJCEAlgorithms = new String[] { "ECDH", "ECIES" };
            for (final String ECJceAlgorithm : ECJCEAlgorithms) {
                    // Both entries use the JCA name as the alternative name too, a dhKeyAgreement
                    // identifier with NULL parameters, the string "ConcatKDF" and the SEID_ECDH
                    // byte.
                    listKeyAlgorithms.add(new Algorithm("OCF", cipherUsageList,
                            ECJceAlgorithm, ECJceAlgorithm,
                            new CardExecutionDecryptECParameterSpec(ECJceAlgorithm,
                                    new AlgorithmIdentifier(PKCSObjectIdentifiers.dhKeyAgreement,
                                            DERNull.INSTANCE.toASN1Primitive()),
                                    defaultAlgorithmFinder.findURI(ECJceAlgorithm), "ConcatKDF", HexUtil.parse(SEID_ECDH))));
            }
        } catch (final Exception exception) {
            LOG.debug(exception);
        }
        return createAlgorithmProvider(listKeyAlgorithms);
    }

    /**
     * Builds the same eight EC signature entries as the method above, but flags them for SIGNATURE
     * only and adds no cipher entries.
     */
    public static AlgorithmProvider<OCFPrivateKey> createDefaultECAlgorithmProviderSignature(
            final String digestAlgName, final String seid) {
        final List<UsageRelated.Usage> usageList = Arrays.asList(Usage.SIGNATURE);
        final List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms = new ArrayList<>();
        addECSignatureAuthenticationAlgorithms(usageList, listKeyAlgorithms, digestAlgName, seid);
        addECSignatureAuthenticationAlgorithms(usageList, listKeyAlgorithms, "SHA3-384", seid);

        return createAlgorithmProvider(listKeyAlgorithms);
    }

    public static AlgorithmProvider<OCFPrivateKey> createDefaultRSAAlgorithmProviderDecryptionEncryptionAuthentication() {
        final List<UsageRelated.Usage> usageList = Arrays.asList(Usage.AUTHENTICATION, Usage.SIGNATURE);
        final List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms = new ArrayList<>();
        // Up to six signature entries, flagged for AUTHENTICATION and SIGNATURE.
        addRSASignatureAuthenticationAlgorithms(usageList, listKeyAlgorithms);

        final List<UsageRelated.Usage> cipherUsageList = Arrays.asList(Usage.CIPHER);
        final OCFDefaultAlgorithmFinder defaultAlgorithmFinder = OCFDefaultAlgorithmFinder.getInstance();

        // RSA/NONE/OAEPWithSHA256AndMGF1Padding
        addOAEPAlgorithm(listKeyAlgorithms, cipherUsageList, SEID_RSA_OAEP_SHA256, ALGORITHM_SHA256, defaultAlgorithmFinder);
        // RSA/NONE/OAEPWithSHA384AndMGF1Padding
        addOAEPAlgorithm(listKeyAlgorithms, cipherUsageList, SEID_RSA_OAEP_SHA384, ALGORITHM_SHA384, defaultAlgorithmFinder);
        // RSA/NONE/OAEPWithSHA512AndMGF1Padding
        addOAEPAlgorithm(listKeyAlgorithms, cipherUsageList, SEID_RSA_OAEP_SHA512, ALGORITHM_SHA512, defaultAlgorithmFinder);

        // With no failures, the provider ends up with ten entries: six signature, three OAEP and
        // this PKCS#1 v1.5 cipher entry.
        try {
            // The PKCS#1 v1.5 cipher entry is named "RSA/ECB/PKCS1Padding" with alternative
            // "RSA/PKCS1", and is bound to SEID_RSA_PKCS1_5.
            listKeyAlgorithms.add(new Algorithm("OCF", cipherUsageList,
                    "RSA/ECB/PKCS1Padding", "RSA/PKCS1",
                    new CardExecutionDecryptRSAParameterSpec(
                            "RSA/ECB/PKCS1Padding",
                            new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                            defaultAlgorithmFinder.findURI("RSA/ECB/PKCS1Padding"),
                            new byte[]{(byte) 0x81}, HexUtil.parse(SEID_RSA_PKCS1_5))));
        } catch (final Exception exception) {
            LOG.debug(exception);
        }

        return createAlgorithmProvider(listKeyAlgorithms);
    }

    /**
     * Builds the six RSA signature entries for SIGNATURE only, with no OAEP or PKCS#1 cipher
     * entries.
     */
    public static AlgorithmProvider<OCFPrivateKey> createDefaultRSAAlgorithmProviderSignature() {
        final List<UsageRelated.Usage> usageList = Arrays.asList(Usage.SIGNATURE);
        final List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms = new ArrayList<>();
        addRSASignatureAuthenticationAlgorithms(usageList, listKeyAlgorithms);
        return createAlgorithmProvider(listKeyAlgorithms);
    }

    /**
     * Blocks instantiation, since every member is static.
     */
    private CardOS60Util() {
    }

}
