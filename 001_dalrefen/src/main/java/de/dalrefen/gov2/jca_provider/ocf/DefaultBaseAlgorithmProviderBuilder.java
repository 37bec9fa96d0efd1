/*
 * Builds the list of algorithms a card-held private key offers, as an AlgorithmProvider registered
 * under the provider name "OCF". The build method takes an OCFCertificateInfo and asks the card
 * service for the hash names the key supports, sometimes reordering them. It then chooses entries
 * by the key's algorithm ("RSA" or "EC") and its usage code, and combines each hash with fixed
 * separators and suffixes to form names such as "SHA-256withRSA". When no entry results, it
 * returns a provider built from a list of fallback usages instead. initCardKey attaches that
 * provider to the key once, and the public helpers merge providers or build RSA PKCS1/PSS entries
 * from parallel lists.
 */
package de.dalrefen.gov2.jca_provider.ocf;

import de.dalrefen.basecard.common.crypto.Algorithm;
import de.dalrefen.basecard.common.crypto.AlgorithmProvider;
import de.dalrefen.basecard.common.crypto.BaseAlgorithmProvider;
import de.dalrefen.basecard.common.crypto.CardExecutionDecryptRSAParameterSpec;
import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.basecard.common.crypto.UsageRelated.Usage;
import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.CollectionUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.model.CardKey;

import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Static-only helper whose private constructor blocks instances; every provider and entry it
 * builds uses the name "OCF".
 */
public final class DefaultBaseAlgorithmProviderBuilder {
    private static final Log LOG = LogFactory.getLog(DefaultBaseAlgorithmProviderBuilder.class);
    
    private DefaultBaseAlgorithmProviderBuilder() {}
    
    
    /**
     * Entries keep their order: the first provider's come before the second's. A null or empty
     * provider adds nothing, duplicates are kept, and the exception comes from
     * createAlgorithmProvider.
     */
    public static AlgorithmProvider<OCFPrivateKey> bundle(AlgorithmProvider<OCFPrivateKey> oneAlgorithmProvider, AlgorithmProvider<OCFPrivateKey> anotherAlgorithmProvider) throws NoSuchProviderException {
        List<Algorithm<OCFPrivateKey, ?>> algorithms = new ArrayList<Algorithm<OCFPrivateKey, ?>>();
        addAlgorithms(oneAlgorithmProvider, algorithms);
        addAlgorithms(anotherAlgorithmProvider, algorithms);
        return createAlgorithmProvider(algorithms);
    }

    /**
     * Appends to the caller's list in place and does nothing when either argument is null or the
     * provider has no algorithms. Null entries are skipped, so the list never gains a null from
     * here.
     */
    public static void addAlgorithms(AlgorithmProvider<OCFPrivateKey> algorithmProvider, List<Algorithm<OCFPrivateKey, ?>> algorithms) {
        if ((algorithms == null) || (algorithmProvider == null) || (algorithmProvider.getAlgorithms() == null) || algorithmProvider.getAlgorithms().isEmpty()) {
            return;
        }
        for (Algorithm<OCFPrivateKey, ?> algorithm : algorithmProvider.getAlgorithms()) {
            if (algorithm == null) {
                continue;
            }
            algorithms.add(algorithm);
        }
    }

    /**
     * Returns size copies of the same value, which may be null; zero or a negative size gives an
     * empty list. For example, size 3 with TRUE gives [TRUE, TRUE, TRUE], which matches a
     * three-name hash list for the size check in createSignatureAuthenticationRSAAlgorithms.
     */
    public static List<Boolean> createDigestInfoUsages(int size, Boolean value) {
        List<Boolean> result = new ArrayList<Boolean>();
        for (int i=0; i<size; i++) {
            result.add(value);
        }
        return result;
    }

    /**
     * Sets the key's provider at most once; info itself must not be null. It returns without
     * change when there is no key, a provider is already set, build returns null (usage UNK) or
     * build throws. Exceptions are only logged at debug level, so the caller cannot tell a failure
     * from a skip.
     */
    public static void initCardKey(OCFCertificateInfo info) {
        CardKey key = info.getKey();
        if ((key == null) || (key.isAlgorithmProviderSet() == true)) {
            return;
        }
        AlgorithmProvider<OCFPrivateKey> algorithmProvider;
        try {
            algorithmProvider = DefaultBaseAlgorithmProviderBuilder.build(info);
            if (algorithmProvider == null) {
                return;
            }
        } catch (Exception e) {
            LOG.debug("failed creating AlgorithmProvider: " + e.getMessage(), e);
            return;
        }
        key.setAlgorithmProvider(algorithmProvider);
    }

    /**
     * Wraps the given entries, in order, into a BaseAlgorithmProvider named "OCF".
     */
    public static AlgorithmProvider<OCFPrivateKey> createAlgorithmProvider(List<Algorithm<OCFPrivateKey, ?>> listAlgorithms) throws NoSuchProviderException {
        return new BaseAlgorithmProvider<OCFPrivateKey>("OCF", listAlgorithms);
    }


    /**
     * Requires info, its certificate bag and its card to be non-null, since each is dereferenced
     * before any check. The hash names are fetched from the card service even for usage UNK, which
     * then returns null.
     */
    public static AlgorithmProvider<OCFPrivateKey> build(OCFCertificateInfo info) throws NoSuchProviderException {
        String providerName = "OCF";
        OCFPrivateKey ocfPrivateKey = info.getCertificateBag().getPrivateKey();
        GovCS cardService = info.getCard().getCardService();
        List<String> hashAlgorithms = cardService.getAvailableHashAlgorithmNames(info);
        // a non-SHA3 strongest hash algorithm at the end of the list is moved to the front; a key
        // without hash algorithms (a decryption key) has no strongest one
        if (!hashAlgorithms.isEmpty() && cardService.getStrongestHashAlgorithmName(info).startsWith("SHA3-") == false) {
            // indexOf gives -1 for a name that is absent, so the list is then left as is.
            if (hashAlgorithms.indexOf(cardService.getStrongestHashAlgorithmName(info)) == hashAlgorithms.size()-1) {
                // The whole list is reversed in place, so the other names also flip order: with
                // strongest SHA-512, [SHA-1, SHA-256, SHA-512] becomes [SHA-512, SHA-256, SHA-1].
                Collections.reverse(hashAlgorithms);
            }
        }
        OCFCertificateInfo.Usage usage = info.getUsage();
        // A null return tells initCardKey there is nothing to attach.
        if (OCFCertificateInfo.Usage.UNK == usage) {
            return null;
        }
        // Used only when no entry gets added below; it defaults to every Usage value.
        List<Usage> listFallbackUsages = Arrays.asList(Usage.values());
        List<Algorithm<OCFPrivateKey, ?>> listAlgorithms = new ArrayList<Algorithm<OCFPrivateKey, ?>>();

        // A key algorithm other than "RSA" or "EC" adds no entries and so gets the fallback with
        // all usages.
        if ("RSA".equals(ocfPrivateKey.getAlgorithm())) {
            if (OCFCertificateInfo.Usage.SIG == usage) {
                // Each hash name gives two entries; for SHA-256 these are "SHA-256withRSA" and
                // "SHA-256hashedWithRSA", whose alternative names end in "/PKCS1".
                addRSASignatureAuthtenticationAlgorithms(providerName, hashAlgorithms, Usage.SIGNATURE, listAlgorithms);
            }
            if (OCFCertificateInfo.Usage.AUT == usage) {
                addRSASignatureAuthtenticationAlgorithms(providerName, hashAlgorithms, Usage.AUTHENTICATION, listAlgorithms);
            }
            if (OCFCertificateInfo.Usage.ENC == usage) {
                // A single decryption entry with usage CIPHER only, independent of the hash list.
                addRSADecrpytionAlgorithm(providerName, listAlgorithms);
            }
            // Combined usage: every signature entry is registered for both signature and
            // authentication, then comes the decryption entry.
            if (OCFCertificateInfo.Usage.ASC == usage) {
                addRSASignatureAuthenticationAlgorithms(providerName, hashAlgorithms, Arrays.asList(Usage.SIGNATURE, Usage.AUTHENTICATION), listAlgorithms);
                addRSADecrpytionAlgorithm(providerName, listAlgorithms);
            }
            if (OCFCertificateInfo.Usage.AEN == usage) {
                // Authentication-only signature entries come first, then the decryption entry, so
                // lookups by position see signatures first.
                addRSASignatureAuthtenticationAlgorithms(providerName, hashAlgorithms, Usage.AUTHENTICATION, listAlgorithms);
                addRSADecrpytionAlgorithm(providerName, listAlgorithms);
            }
        } else if ("EC".equals(ocfPrivateKey.getAlgorithm())) {
            if (OCFCertificateInfo.Usage.SIG == usage) {
                addECSignatureAuthtenticationAlgorithms(providerName, hashAlgorithms, Usage.SIGNATURE, listAlgorithms);
            }
            if (OCFCertificateInfo.Usage.AUT == usage) {
                addECSignatureAuthtenticationAlgorithms(providerName, hashAlgorithms, Usage.AUTHENTICATION, listAlgorithms);
            }
            if (OCFCertificateInfo.Usage.ASC == usage) {
                // Unlike the RSA branch, ASC here adds no decryption entry.
                addECSignatureAuthenticationAlgorithms(providerName, hashAlgorithms, Arrays.asList(Usage.SIGNATURE, Usage.AUTHENTICATION), listAlgorithms);
            }
            if (OCFCertificateInfo.Usage.AEN == usage) {
                addECSignatureAuthtenticationAlgorithms(providerName, hashAlgorithms, Usage.AUTHENTICATION, listAlgorithms);
                // addECDecrpytionAlgorithm only logs, so an EC key with usage AEN ends up with
                // just the authentication entries.
                addECDecrpytionAlgorithm(providerName, listAlgorithms);
            }
            if (OCFCertificateInfo.Usage.ENC == usage) {
                // No entry is added here, so the list stays empty and the fallback below is
                // narrowed to CIPHER and KEYAGREEMENT.
                addECDecrpytionAlgorithm(providerName, listAlgorithms);
                listFallbackUsages = Arrays.asList(Usage.CIPHER, Usage.KEYAGREEMENT);
            }
        }
        // The list is also empty for a SIG, AUT, ASC or AEN key whose hash list is empty, and that
        // case uses the full fallback.
        if (listAlgorithms.isEmpty()) {
            // This constructor takes usages and a provider name, in the reverse argument order of
            // createAlgorithmProvider.
            return new BaseAlgorithmProvider<OCFPrivateKey>(listFallbackUsages, providerName);
        } else {
            return createAlgorithmProvider(listAlgorithms);
        }
    }

    /**
     * Wraps the single usage in a one-element list for the list-based variant.
     */
    private static void addRSASignatureAuthtenticationAlgorithms(String providerName, List<String> hashAlgorithms, Usage usageAlgorithm, List<Algorithm<OCFPrivateKey, ?>> listAlgorithms) throws NoSuchProviderException {
        addRSASignatureAuthenticationAlgorithms(providerName, hashAlgorithms, Arrays.asList(usageAlgorithm), listAlgorithms);
    }

    /**
     * Same single-usage wrapper for EC keys.
     */
    private static void addECSignatureAuthtenticationAlgorithms(String providerName, List<String> hashAlgorithms, Usage usageAlgorithm, List<Algorithm<OCFPrivateKey, ?>> listAlgorithms) throws NoSuchProviderException {
        addECSignatureAuthenticationAlgorithms(providerName, hashAlgorithms, Arrays.asList(usageAlgorithm), listAlgorithms);
    }

    /**
     * Main names end in "andMGF1" and alternative names in "/PSS"; for SHA-256 with "with" these
     * are "SHA-256withRSAandMGF1" and "SHA-256withRSA/PSS".
     */
    public static List<Algorithm<OCFPrivateKey, ?>> createSignatureAuthenticationRSAPSSAlgorithms(List<String> hashAlgorithms,
                                                                                                List<Boolean> digestInfoUsages,
                                                                                                List<String> algorithmIDs,
                                                                                                List<Usage> usageAlgorithms)
            throws NoSuchProviderException, IllegalArgumentException {
        return createSignatureAuthenticationRSAAlgorithms(hashAlgorithms, digestInfoUsages, algorithmIDs, usageAlgorithms, "andMGF1", "/PSS");
    }

    /**
     * An empty main suffix gives names like "SHA-256withRSA", with alternative
     * "SHA-256withRSA/PKCS1".
     */
    public static List<Algorithm<OCFPrivateKey, ?>> createSignatureAuthenticationRSAPKCS1Algorithms(List<String> hashAlgorithms,
                                                                                                List<Boolean> digestInfoUsages,
                                                                                                List<String> algorithmIDs,
                                                                                                List<Usage> usageAlgorithms)
            throws NoSuchProviderException, IllegalArgumentException {
        return createSignatureAuthenticationRSAAlgorithms(hashAlgorithms, digestInfoUsages, algorithmIDs, usageAlgorithms, "", "/PKCS1");
    }

    /**
     * The three lists run in parallel by index, and each index yields two entries in the order
     * "with", then "hashedWith". An empty result comes back when hashAlgorithms is null, empty or
     * holds a null, or when either other list is null or empty. Entries of digestInfoUsages and
     * algorithmIDs may themselves be null.
     */
    private static List<Algorithm<OCFPrivateKey, ?>> createSignatureAuthenticationRSAAlgorithms(List<String> hashAlgorithms,
                                                                                               List<Boolean> digestInfoUsages,
                                                                                               List<String> algorithmIDs,
                                                                                               List<Usage> usageAlgorithms,
                                                                                               String algorithmSuffix,
                                                                                               String alternativeAlgorithmSuffix)
            throws NoSuchProviderException, IllegalArgumentException {
        List<Algorithm<OCFPrivateKey, ?>> result = new ArrayList<Algorithm<OCFPrivateKey, ?>>();
        if (CollectionUtil.isNullOrEmptyOrContainsNull(hashAlgorithms)) {
            return result;
        }
        if (CollectionUtil.isNullOrEmptyOrContainsNull(hashAlgorithms)) {
            return result;
        }
        if (CollectionUtil.isNullOrEmpty(digestInfoUsages)) {
            return result;
        }
        if (CollectionUtil.isNullOrEmpty(algorithmIDs)) {
            return result;
        }
        // After the emptiness checks, lists of different sizes are rejected through AssertUtil
        // rather than truncated.
        AssertUtil.equals(hashAlgorithms.size(), digestInfoUsages.size(), "list of hash algorithms and digest info usages");
        AssertUtil.equals(hashAlgorithms.size(), algorithmIDs.size(), "list of hash algorithms and algorithm IDs");
        String[] separators = new String [] {"with", "hashedWith"};
        for (int i=0; i<hashAlgorithms.size(); i++) {
            String algorithm = hashAlgorithms.get(i);
            Boolean digestInfoUsage = digestInfoUsages.get(i);
            // A null or empty hex ID becomes a null byte array; any other string is parsed as hex.
            byte[] algorithmID = ((algorithmIDs.get(i) != null) && algorithmIDs.get(i).isEmpty() == false) ? HexUtil.parse(algorithmIDs.get(i)) : null;
            for (String separator: separators) {
                Algorithm<OCFPrivateKey, CardExecutionSignAuthenticateParameterSpec> a = createAlgorithm(usageAlgorithms, algorithmSuffix, alternativeAlgorithmSuffix, algorithm, digestInfoUsage, algorithmID, separator);
                result.add(a);
            }
        }
        return result;
    }

    /**
     * String front end for the byte-array overload; a null or empty hex string gives a null
     * algorithm ID.
     */
    public static Algorithm<OCFPrivateKey, CardExecutionSignAuthenticateParameterSpec> createAlgorithm(List<Usage> usageAlgorithms, String algorithmSuffix, String alternativeAlgorithmSuffix, String algorithm, Boolean digestInfoUsage, String hexAlgorithmID, String separator) throws NoSuchProviderException {
        byte[] algorithmID = (hexAlgorithmID != null && hexAlgorithmID.isEmpty() == false) ? HexUtil.parse(hexAlgorithmID) : null;
        return createAlgorithm(usageAlgorithms, algorithmSuffix, alternativeAlgorithmSuffix, algorithm, digestInfoUsage, algorithmID, separator);
    }

    /**
     * A null suffix counts as empty. For example, "SHA-256" with separator "hashedWith", suffix
     * "andMGF1" and alternative "/PSS" gives "SHA-256hashedWithRSAandMGF1" and
     * "SHA-256hashedWithRSA/PSS". The finder lookups use only the main name, never the
     * alternative.
     */
    public static Algorithm<OCFPrivateKey, CardExecutionSignAuthenticateParameterSpec> createAlgorithm(List<Usage> usageAlgorithms, String algorithmSuffix, String alternativeAlgorithmSuffix, String algorithm, Boolean digestInfoUsage, byte algorithmID[], String separator) throws NoSuchProviderException {
        String baseAlgorithmName = (algorithm + separator + "RSA");
        String sigAutAlgorithmName = baseAlgorithmName + (algorithmSuffix == null ? "" : algorithmSuffix);
        String sigAutAlternativeAlgorithmName = baseAlgorithmName + (alternativeAlgorithmSuffix == null ? "" : alternativeAlgorithmSuffix);
        return new Algorithm<OCFPrivateKey, CardExecutionSignAuthenticateParameterSpec>("OCF", usageAlgorithms, sigAutAlgorithmName, sigAutAlternativeAlgorithmName,
                                                                                        new CardExecutionSignAuthenticateParameterSpec(sigAutAlgorithmName,
                                                                                                OCFDefaultAlgorithmFinder.getInstance().find(sigAutAlgorithmName), OCFDefaultAlgorithmFinder.getInstance().findURI(sigAutAlgorithmName), digestInfoUsage, algorithmID));
    }

    /**
     * Appends two entries per hash name, leaving the parameter spec's digest-info flag and
     * algorithm ID null; an empty hash list adds nothing.
     */
    private static void addRSASignatureAuthenticationAlgorithms(String providerName,
                                                                List<String> hashAlgorithms,
                                                                List<Usage> usageAlgorithms,
                                                                List<Algorithm<OCFPrivateKey, ?>> listAlgorithms) throws NoSuchProviderException {
        String[] separators = new String[]{"with", "hashedWith"};
        for (String hashAlgorithm : hashAlgorithms) {
            for (String separator : separators) {
                String sigAutAlgorithmName = hashAlgorithm + separator + "RSA";
                // The alternative name is always the PKCS1 form, unlike the PSS-capable public
                // helpers.
                String sigAutAlternativeAlgorithmName = sigAutAlgorithmName + "/PKCS1";
                listAlgorithms.add(new Algorithm<OCFPrivateKey, CardExecutionSignAuthenticateParameterSpec>(providerName, usageAlgorithms, sigAutAlgorithmName, sigAutAlternativeAlgorithmName,
                        new CardExecutionSignAuthenticateParameterSpec(sigAutAlgorithmName, OCFDefaultAlgorithmFinder.getInstance().find(sigAutAlgorithmName), OCFDefaultAlgorithmFinder.getInstance().findURI(sigAutAlgorithmName), null, null)));
            }
        }
    }

    /**
     * Appends four entries per hash name, in the order with/ECDSA, with/CVC-ECDSA,
     * hashedWith/ECDSA, hashedWith/CVC-ECDSA.
     */
    private static void addECSignatureAuthenticationAlgorithms(String providerName, List<String> hashAlgorithms, List<Usage> usageAlgorithms, List<Algorithm<OCFPrivateKey, ?>> listAlgorithms) throws NoSuchProviderException {
        String[] separators = new String[]{"with", "hashedWith"};
        String[] formats = new String[]{"ECDSA", "CVC-ECDSA"};
        for (String hashAlgorithm : hashAlgorithms) {
            for (String separator : separators) {
                for (String format : formats) {
                    String sigAutAlgorithmName = hashAlgorithm + separator + format;
                    // EC entries reuse the main name as the alternative.
                    String sigAutAlternativeAlgorithmName = sigAutAlgorithmName;
                    listAlgorithms.add(new Algorithm<OCFPrivateKey, CardExecutionSignAuthenticateParameterSpec>(providerName, usageAlgorithms, sigAutAlgorithmName, sigAutAlternativeAlgorithmName,
                            new CardExecutionSignAuthenticateParameterSpec(sigAutAlgorithmName, OCFDefaultAlgorithmFinder.getInstance().find(sigAutAlgorithmName), OCFDefaultAlgorithmFinder.getInstance().findURI(sigAutAlgorithmName), null, null)));
                }
            }
        }
    }

    /**
     * Only logs and leaves the list untouched, which is what makes build fall back for EC keys
     * with usage ENC.
     */
    private static void addECDecrpytionAlgorithm(String providerName, List<Algorithm<OCFPrivateKey, ?>> listAlgorithms) {
        LOG.debug("no EC default decryption algorithms defined: " + providerName + ", " + listAlgorithms);
    }

    /**
     * The entry always carries usage CIPHER, whatever usages the signature entries of the same key
     * got. Its parameter spec holds an rsaEncryption AlgorithmIdentifier with NULL parameters and
     * the URI found under the same transformation name.
     */
    private static void addRSADecrpytionAlgorithm(String providerName, List<Algorithm<OCFPrivateKey, ?>> listAlgorithms) throws NoSuchProviderException {
        String algorithmName = "RSA/ECB/PKCS1Padding";
        String alternativeAlgorithmName = "RSA/PKCS1";
        OCFDefaultAlgorithmFinder finder = OCFDefaultAlgorithmFinder.getInstance();
        listAlgorithms.add(new Algorithm<OCFPrivateKey, CardExecutionDecryptRSAParameterSpec>(providerName,
                        Arrays.asList(Usage.CIPHER), algorithmName, alternativeAlgorithmName,
                        new CardExecutionDecryptRSAParameterSpec(algorithmName, new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), finder.findURI("RSA/ECB/PKCS1Padding"), null)));
    }
}
