/*
 * Registers this security provider's services in the standard provider property table: key-store,
 * cipher, key-agreement, algorithm-parameter and signature services. Each signature name is built
 * as hash, separator, "RSA" or "ECDSA", then an optional suffix. Most services also get a
 * "SupportedKeyClasses" attribute naming OCFPrivateKey. The constructor fills the table in a fixed
 * order and then forces the nested Settings singleton to load. Settings reads providerSettings.xml
 * only when it comes from the same jar as this class and its bytes match a digest in that jar's
 * manifest; otherwise it falls back to built-in defaults. The static name helpers rewrite
 * signature algorithm names into the "hashedWith" and "CVC-" forms registered below.
 */
package de.dalrefen.gov2.jca_provider;

import de.dalrefen.common.StringUtil;
import de.dalrefen.gov2.jca_provider.eccipher.ECCipher;
import de.dalrefen.gov2.jca_provider.eccipher.OCFECDHKeyAgreementSpi;
import de.dalrefen.gov2.jca_provider.ocf.OCFConstants;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCSClientFactory;
import de.dalrefen.gov2.jca_provider.params.AbstractAlgorithmParameterSpi;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.util.encoders.Base64;

/**
 * Provider is a Properties map, so each put below adds one entry to the table that the JCA lookups
 * read. Keys have the form "Type.Algorithm", "Alg.Alias.Type.Alias" or "Type.Algorithm Attribute".
 */
public class OCFProvider extends Provider implements OCFConstants {
    /**
     * Only the nested Settings class uses this logger, and it logs every loading step at debug
     * level.
     */
    private static final Log LOGGER = LogFactory.getLog(OCFProvider.class);

    /**
     * The provider name passed to the superclass constructor, so callers select these services
     * with getInstance(algorithm, "OCF").
     */
    public static final String PROVIDERNAME = "OCF";

    /**
     * Maps an algorithm (such as SHA1withRSA) to a hash signature representation
     * (SHA1hashedWithRSA)
     *
     * @param algorithmName the algorithm string to convert
     * @return an equal representation, but with the hashedWith algorithm name
     */
    public static String toHashSignatureAlgorithmName(String algorithmName) {
        // Null and empty names come back unchanged, so callers may pass an unset algorithm through
        // without a check.
        if (algorithmName == null || algorithmName.isEmpty()) {
            return algorithmName;
        }
        // The check is case-sensitive and replace affects every occurrence. "SHA256withRSA/PSS"
        // becomes "SHA256hashedWithRSA/PSS", which is registered below. "SHA1hashedWithRSA" holds
        // no lowercase "with" (its W is capital), so an already converted name passes through
        // unchanged.
        if (algorithmName.contains("with")) {
            return algorithmName.replace("with", "hashedWith");
        }
        return algorithmName;
    }

    /**
     * Rewrites an X9.62 ECDSA name into its CVC form, for example "SHA256withECDSA" into
     * "SHA256withCVC-ECDSA", which addECDSASignature registers. Null and empty names are returned
     * as given.
     */
    public static String toPlainFormatSignatureAlgorithmName(String algorithmName) {
        if (algorithmName == null || algorithmName.isEmpty()) {
            return algorithmName;
        }
        String ecdsa = "ECDSA";
        // replaceAll takes a regex, but "ECDSA" has no metacharacters and so matches literally. A
        // name already in CVC form is prefixed again: "SHA1withCVC-ECDSA" gives
        // "SHA1withCVC-CVC-ECDSA", so callers pass the plain X9.62 name.
        if (algorithmName.contains(ecdsa)) {
            return algorithmName.replaceAll(ecdsa, "CVC-"+ecdsa);
        }
        return algorithmName;
    }

    /**
     * Each register step only puts entries. Where two steps write the same key, the later put
     * keeps the last value.
     */
    public OCFProvider() {
        // The version is passed as the "release.major.minor" string from getVersionString. The
        // info text repeats it after the component label.
        super(PROVIDERNAME, getVersionString(), "OCFProvider (MCard " + getVersionString() + ")");
        addBaseParameters();
        addKeyStore();
        addCipher();
        addKeyAgreement();
        addSignature();
        // The ECDH key-agreement and parameter classes add their own CMS entries directly into
        // this provider's table.
        OCFECDHKeyAgreementSpi.addCMSEntries(this);
        AbstractAlgorithmParameterSpi.addCMSEntries(this);
        // Loading here makes settings errors surface in the log when the provider is constructed,
        // not at first use. init catches every Throwable, so a bad or missing settings file never
        // stops construction.
        Settings.getInstance(); // initialize properties early
    }

    /**
     * RSA is registered before ECDSA. The two use disjoint names, so the order has no effect on
     * the result.
     */
    private void addSignature() {
        addRSASignature();
        addECDSASignature();
    }

    /**
     * Registers the eight RSA hash variants under four families. Plain "with" names use
     * OCFSignature, "/ISO9796-2rnd" uses the DINSIG classes, "andMGF1" uses OCF_PSS_Signature, and
     * "hashedWith" uses the OCF_RAW_* classes. "/PKCS1", "/DINSIG" and "/PSS" are aliases of these
     * names.
     */
    private void addRSASignature() {
        String cryptoAlgorithm = "RSA";
        String[] hashAlgorithms = new String[]{"MD5", "SHA1", "RIPEMD160", "SHA224", "SHA256", "SHA384", "SHA512", "WHIRLPOOL"};
        String[] hashAlgCryptoSeparators = new String[]{"with", "hashedWith"};
        // The positions in this array matter: indices 1, 3 and 5 ("/PKCS1", "/PSS", "/DINSIG") are
        // alias names. addSignatureSupportedKeyAttributes uses those indices to pick the
        // "Alg.Alias.Signature." prefix, so reordering the array must be matched by the index list
        // passed below.
        String[] cryptoAlgorithmSuffixes = new String[]{"", "/PKCS1", "andMGF1", "/PSS", "/ISO9796-2rnd", "/DINSIG"};

        // Builds 8 × 2 × 6 = 96 names, for example "SHA256withRSA/PSS" and
        // "MD5hashedWithRSA/DINSIG". Each becomes an AlgorithmParameters alias of OCFSIGN, so
        // AlgorithmParameters.getInstance(signatureName, "OCF") returns the signing parameter
        // implementation for any of these names.
        addParameter(cryptoAlgorithm, hashAlgorithms, hashAlgCryptoSeparators, cryptoAlgorithmSuffixes, "OCFSIGN", true);

        put("Signature.MD5withRSA", OCFSignature.MD5.class.getName());
        put("Signature.SHA1withRSA", OCFSignature.SHA1.class.getName());
        put("Signature.RIPEMD160withRSA", OCFSignature.RIPEMD160.class.getName());
        put("Signature.SHA224withRSA", OCFSignature.SHA224.class.getName());
        put("Signature.SHA256withRSA", OCFSignature.SHA256.class.getName());
        put("Signature.SHA384withRSA", OCFSignature.SHA384.class.getName());
        put("Signature.SHA512withRSA", OCFSignature.SHA512.class.getName());
        put("Signature.WHIRLPOOLwithRSA", OCFSignature.WHIRLPOOL.class.getName());

        // PKCS#1 is the default padding of the plain "with" names, so each "/PKCS1" name simply
        // points back to the name without suffix.
        put("Alg.Alias.Signature.MD5withRSA/PKCS1", "MD5withRSA");
        put("Alg.Alias.Signature.SHA1withRSA/PKCS1", "SHA1withRSA");
        put("Alg.Alias.Signature.RIPEMD160withRSA/PKCS1", "RIPEMD160withRSA");
        put("Alg.Alias.Signature.SHA224withRSA/PKCS1", "SHA224withRSA");
        put("Alg.Alias.Signature.SHA256withRSA/PKCS1", "SHA256withRSA");
        put("Alg.Alias.Signature.SHA384withRSA/PKCS1", "SHA384withRSA");
        put("Alg.Alias.Signature.SHA512withRSA/PKCS1", "SHA512withRSA");
        put("Alg.Alias.Signature.WHIRLPOOLwithRSA/PKCS1", "WHIRLPOOLwithRSA");

        put("Signature.MD5withRSA/ISO9796-2rnd", OCFSignature.MD5DINSIG.class.getName());
        put("Signature.SHA1withRSA/ISO9796-2rnd", OCFSignature.SHA1DINSIG.class.getName());
        put("Signature.RIPEMD160withRSA/ISO9796-2rnd", OCFSignature.RIPEMD160DINSIG.class.getName());
        put("Signature.SHA224withRSA/ISO9796-2rnd", OCFSignature.SHA224DINSIG.class.getName());
        put("Signature.SHA256withRSA/ISO9796-2rnd", OCFSignature.SHA256DINSIG.class.getName());
        put("Signature.SHA384withRSA/ISO9796-2rnd", OCFSignature.SHA384DINSIG.class.getName());
        put("Signature.SHA512withRSA/ISO9796-2rnd", OCFSignature.SHA512DINSIG.class.getName());
        put("Signature.WHIRLPOOLwithRSA/ISO9796-2rnd", OCFSignature.WHIRLPOOLDINSIG.class.getName());

        put("Alg.Alias.Signature.MD5withRSA/DINSIG", "MD5withRSA/ISO9796-2rnd");
        put("Alg.Alias.Signature.SHA1withRSA/DINSIG", "SHA1withRSA/ISO9796-2rnd");
        put("Alg.Alias.Signature.RIPEMD160withRSA/DINSIG", "RIPEMD160withRSA/ISO9796-2rnd");
        put("Alg.Alias.Signature.SHA224withRSA/DINSIG", "SHA224withRSA/ISO9796-2rnd");
        put("Alg.Alias.Signature.SHA256withRSA/DINSIG", "SHA256withRSA/ISO9796-2rnd");
        put("Alg.Alias.Signature.SHA384withRSA/DINSIG", "SHA384withRSA/ISO9796-2rnd");
        put("Alg.Alias.Signature.SHA512withRSA/DINSIG", "SHA512withRSA/ISO9796-2rnd");
        put("Alg.Alias.Signature.WHIRLPOOLwithRSA/DINSIG", "WHIRLPOOLwithRSA/ISO9796-2rnd");

        put("Signature.MD5withRSAandMGF1", OCF_PSS_Signature.MD5.class.getName());
        put("Signature.SHA1withRSAandMGF1", OCF_PSS_Signature.SHA1.class.getName());
        put("Signature.RIPEMD160withRSAandMGF1", OCF_PSS_Signature.RIPEMD160.class.getName());
        put("Signature.SHA224withRSAandMGF1", OCF_PSS_Signature.SHA224.class.getName());
        put("Signature.SHA256withRSAandMGF1", OCF_PSS_Signature.SHA256.class.getName());
        put("Signature.SHA384withRSAandMGF1", OCF_PSS_Signature.SHA384.class.getName());
        put("Signature.SHA512withRSAandMGF1", OCF_PSS_Signature.SHA512.class.getName());
        put("Signature.WHIRLPOOLwithRSAandMGF1", OCF_PSS_Signature.WHIRLPOOL.class.getName());

        put("Alg.Alias.Signature.MD5withRSA/PSS", "MD5withRSAandMGF1");
        put("Alg.Alias.Signature.SHA1withRSA/PSS", "SHA1withRSAandMGF1");
        put("Alg.Alias.Signature.RIPEMD160withRSA/PSS", "RIPEMD160withRSAandMGF1");
        put("Alg.Alias.Signature.SHA224withRSA/PSS", "SHA224withRSAandMGF1");
        put("Alg.Alias.Signature.SHA256withRSA/PSS", "SHA256withRSAandMGF1");
        put("Alg.Alias.Signature.SHA384withRSA/PSS", "SHA384withRSAandMGF1");
        put("Alg.Alias.Signature.SHA512withRSA/PSS", "SHA512withRSAandMGF1");
        put("Alg.Alias.Signature.WHIRLPOOLwithRSA/PSS", "WHIRLPOOLwithRSAandMGF1");

        // The "hashedWith" names map to the OCF_RAW_Signature classes;
        // toHashSignatureAlgorithmName produces these names from a "with" name. They repeat the
        // PKCS1, ISO9796-2rnd/DINSIG and andMGF1/PSS layout of the plain names.
        put("Signature.MD5hashedWithRSA", OCF_RAW_Signature.MD5.class.getName());
        put("Signature.SHA1hashedWithRSA", OCF_RAW_Signature.SHA1.class.getName());
        put("Signature.RIPEMD160hashedWithRSA", OCF_RAW_Signature.RIPEMD160.class.getName());
        put("Signature.SHA224hashedWithRSA", OCF_RAW_Signature.SHA224.class.getName());
        put("Signature.SHA256hashedWithRSA", OCF_RAW_Signature.SHA256.class.getName());
        put("Signature.SHA384hashedWithRSA", OCF_RAW_Signature.SHA384.class.getName());
        put("Signature.SHA512hashedWithRSA", OCF_RAW_Signature.SHA512.class.getName());
        put("Signature.WHIRLPOOLhashedWithRSA", OCF_RAW_Signature.WHIRLPOOL.class.getName());

        put("Alg.Alias.Signature.MD5hashedWithRSA/PKCS1", "MD5hashedWithRSA");
        put("Alg.Alias.Signature.SHA1hashedWithRSA/PKCS1", "SHA1hashedWithRSA");
        put("Alg.Alias.Signature.RIPEMD160hashedWithRSA/PKCS1", "RIPEMD160hashedWithRSA");
        put("Alg.Alias.Signature.SHA224hashedWithRSA/PKCS1", "SHA224hashedWithRSA");
        put("Alg.Alias.Signature.SHA256hashedWithRSA/PKCS1", "SHA256hashedWithRSA");
        put("Alg.Alias.Signature.SHA384hashedWithRSA/PKCS1", "SHA384hashedWithRSA");
        put("Alg.Alias.Signature.SHA512hashedWithRSA/PKCS1", "SHA512hashedWithRSA");
        put("Alg.Alias.Signature.WHIRLPOOLhashedWithRSA/PKCS1", "WHIRLPOOLhashedWithRSA");

        put("Signature.MD5hashedWithRSA/ISO9796-2rnd", OCF_RAW_Signature.MD5DINSIG.class.getName());
        put("Signature.SHA1hashedWithRSA/ISO9796-2rnd", OCF_RAW_Signature.SHA1DINSIG.class.getName());
        put("Signature.RIPEMD160hashedWithRSA/ISO9796-2rnd", OCF_RAW_Signature.RIPEMD160DINSIG.class.getName());
        put("Signature.SHA224hashedWithRSA/ISO9796-2rnd", OCF_RAW_Signature.SHA224DINSIG.class.getName());
        put("Signature.SHA256hashedWithRSA/ISO9796-2rnd", OCF_RAW_Signature.SHA256DINSIG.class.getName());
        put("Signature.SHA384hashedWithRSA/ISO9796-2rnd", OCF_RAW_Signature.SHA384DINSIG.class.getName());
        put("Signature.SHA512hashedWithRSA/ISO9796-2rnd", OCF_RAW_Signature.SHA512DINSIG.class.getName());
        put("Signature.WHIRLPOOLhashedWithRSA/ISO9796-2rnd", OCF_RAW_Signature.WHIRLPOOLDINSIG.class.getName());

        put("Alg.Alias.Signature.MD5hashedWithRSA/DINSIG", "MD5hashedWithRSA/ISO9796-2rnd");
        put("Alg.Alias.Signature.SHA1hashedWithRSA/DINSIG", "SHA1hashedWithRSA/ISO9796-2rnd");
        put("Alg.Alias.Signature.RIPEMD160hashedWithRSA/DINSIG", "RIPEMD160hashedWithRSA/ISO9796-2rnd");
        put("Alg.Alias.Signature.SHA224hashedWithRSA/DINSIG", "SHA224hashedWithRSA/ISO9796-2rnd");
        put("Alg.Alias.Signature.SHA256hashedWithRSA/DINSIG", "SHA256hashedWithRSA/ISO9796-2rnd");
        put("Alg.Alias.Signature.SHA384hashedWithRSA/DINSIG", "SHA384hashedWithRSA/ISO9796-2rnd");
        put("Alg.Alias.Signature.SHA512hashedWithRSA/DINSIG", "SHA512hashedWithRSA/ISO9796-2rnd");
        put("Alg.Alias.Signature.WHIRLPOOLhashedWithRSA/DINSIG", "WHIRLPOOLhashedWithRSA/ISO9796-2rnd");

        // PSS in the "hashedWith" form uses OCF_RAW_PSS_Signature. "/PSS" is again an alias of the
        // "andMGF1" name.
        put("Signature.MD5hashedWithRSAandMGF1", OCF_RAW_PSS_Signature.MD5.class.getName());
        put("Signature.SHA1hashedWithRSAandMGF1", OCF_RAW_PSS_Signature.SHA1.class.getName());
        put("Signature.RIPEMD160hashedWithRSAandMGF1", OCF_RAW_PSS_Signature.RIPEMD160.class.getName());
        put("Signature.SHA224hashedWithRSAandMGF1", OCF_RAW_PSS_Signature.SHA224.class.getName());
        put("Signature.SHA256hashedWithRSAandMGF1", OCF_RAW_PSS_Signature.SHA256.class.getName());
        put("Signature.SHA384hashedWithRSAandMGF1", OCF_RAW_PSS_Signature.SHA384.class.getName());
        put("Signature.SHA512hashedWithRSAandMGF1", OCF_RAW_PSS_Signature.SHA512.class.getName());
        put("Signature.WHIRLPOOLhashedWithRSAandMGF1", OCF_RAW_PSS_Signature.WHIRLPOOL.class.getName());

        put("Alg.Alias.Signature.MD5hashedWithRSA/PSS", "MD5hashedWithRSAandMGF1");
        put("Alg.Alias.Signature.SHA1hashedWithRSA/PSS", "SHA1hashedWithRSAandMGF1");
        put("Alg.Alias.Signature.RIPEMD160hashedWithRSA/PSS", "RIPEMD160hashedWithRSAandMGF1");
        put("Alg.Alias.Signature.SHA224hashedWithRSA/PSS", "SHA224hashedWithRSAandMGF1");
        put("Alg.Alias.Signature.SHA256hashedWithRSA/PSS", "SHA256hashedWithRSAandMGF1");
        put("Alg.Alias.Signature.SHA384hashedWithRSA/PSS", "SHA384hashedWithRSAandMGF1");
        put("Alg.Alias.Signature.SHA512hashedWithRSA/PSS", "SHA512hashedWithRSAandMGF1");
        put("Alg.Alias.Signature.WHIRLPOOLhashedWithRSA/PSS", "WHIRLPOOLhashedWithRSAandMGF1");

        // Each of the 96 generated names gets OCFPrivateKey as SupportedKeyClasses. For example,
        // "SHA1withRSA/PSS" has suffix index 3 and gives "Alg.Alias.Signature.SHA1withRSA/PSS
        // SupportedKeyClasses", while "SHA1withRSAandMGF1" has index 2 and gives
        // "Signature.SHA1withRSAandMGF1 SupportedKeyClasses".
        addSignatureSupportedKeyAttributes(cryptoAlgorithm, hashAlgorithms, hashAlgCryptoSeparators, cryptoAlgorithmSuffixes,
                OCFPrivateKey.class.getName(),
                Arrays.asList(new Integer[]{1, 3, 5}));
    }

    /**
     * Walks the same hash × separator × suffix product as addParameter. The key prefix is chosen
     * from each suffix's position in cryptoAlgorithmSuffixes, so the attribute lands on the exact
     * key form registered for that name.
     */
    private void addSignatureSupportedKeyAttributes(String cryptoAlgorithm, String[] hashAlgorithms,
            String[] hashAlgCryptoSeparators, String[] cryptoAlgorithmSuffixes, String value,
            List<Integer> aliasIndices) {
        List<String> cryptoAlgorithmSuffixesList = Arrays.asList(cryptoAlgorithmSuffixes);
        for (String hashAlgorithm : hashAlgorithms) {
            for (String hashAlgCryptoSeparator : hashAlgCryptoSeparators) {
                for (String cryptoAlgorithmSuffix : cryptoAlgorithmSuffixes) {
                    // indexOf returns the first match, so the suffixes must be distinct; a
                    // repeated suffix would take the earlier index. idx is an Integer, so contains
                    // compares it by equals against the boxed indices.
                    Integer idx = cryptoAlgorithmSuffixesList.indexOf(cryptoAlgorithmSuffix);
                    // With an empty aliasIndices list every name gets the "Signature." prefix,
                    // which is how the ECDSA call uses this method.
                    String jceName = (aliasIndices.contains(idx) ? "Alg.Alias.Signature." : "Signature.")
                            + hashAlgorithm + hashAlgCryptoSeparator + cryptoAlgorithm + cryptoAlgorithmSuffix;
                    addSupportedKeyAttribute(jceName, value);
                }
            }
        }
    }

    /**
     * The space-separated " SupportedKeyClasses" suffix is the JCA attribute key form.
     * Provider.Service reads the value as the class names of keys the service accepts.
     */
    private void addSupportedKeyAttribute(String jceName, String value) {
        put(jceName + " SupportedKeyClasses", value);
    }

    /**
     * Registers twelve hash variants under four ECDSA families: "with" maps to X9.62 classes,
     * "withCVC-" to CVC classes, and the two "hashedWith" forms to OCF_RAW_Signature. It also adds
     * OID aliases for both the X9.62 and the CVC forms.
     */
    private void addECDSASignature() {
        String cryptoAlgorithm = "ECDSA";
        String[] hashAlgorithms = new String[]{
            "MD5", "SHA1", "RIPEMD160", "SHA224", "SHA256", "SHA384", "SHA512", "WHIRLPOOL",
            "SHA3-224", "SHA3-256", "SHA3-384", "SHA3-512"};
        // Appending "ECDSA" to "withCVC-" gives names such as "SHA256withCVC-ECDSA", so the CVC
        // separators carry the hyphen. The generated names then match
        // toPlainFormatSignatureAlgorithmName's output.
        String[] hashAlgCryptoSeparators = new String[]{"with", "hashedWith", "withCVC-", "hashedWithCVC-"};
        String[] cryptoAlgorithmSuffixes = new String[]{""};

        // 12 hashes × 4 separators × 1 suffix gives 48 AlgorithmParameters aliases of OCFSIGN, for
        // example "SHA3-256hashedWithCVC-ECDSA".
        addParameter(cryptoAlgorithm, hashAlgorithms, hashAlgCryptoSeparators, cryptoAlgorithmSuffixes, "OCFSIGN", true);

        // SHA1 variants with OIDs
        addParameter("1.2.840.10045.4.1", "OCFSIGN", true);

        // SHA224, SHA256, SHA384 and SHA512 variant with OIDs
        addParameter("1.2.840.10045.4.3.1", "OCFSIGN", true);
        addParameter("1.2.840.10045.4.3.2", "OCFSIGN", true);
        addParameter("1.2.840.10045.4.3.3", "OCFSIGN", true);
        addParameter("1.2.840.10045.4.3.4", "OCFSIGN", true);

        // NIST SHA3 variants with OIDs
        addParameter("2.16.840.1.101.3.4.3.9", "OCFSIGN", true);
        addParameter("2.16.840.1.101.3.4.3.10", "OCFSIGN", true);
        addParameter("2.16.840.1.101.3.4.3.11", "OCFSIGN", true);
        addParameter("2.16.840.1.101.3.4.3.12", "OCFSIGN", true);

        // CVC variants
        addParameter("0.4.0.127.0.7.1.1.4.1.1", "OCFSIGN", true); // SHA1WithECDSAPlain
        addParameter("0.4.0.127.0.7.1.1.4.1.2", "OCFSIGN", true); // SHA224WithECDSAPlain
        addParameter("0.4.0.127.0.7.1.1.4.1.3", "OCFSIGN", true); // SHA256WithECDSAPlain
        addParameter("0.4.0.127.0.7.1.1.4.1.4", "OCFSIGN", true); // SHA384WithECDSAPlain
        addParameter("0.4.0.127.0.7.1.1.4.1.5", "OCFSIGN", true); // SHA512WithECDSAPlain
        addParameter("0.4.0.127.0.7.1.1.4.1.6", "OCFSIGN", true); // RipeMDWithECDSAPlain
        addParameter("0.4.0.127.0.7.1.1.4.1.8", "OCFSIGN", true); // SHA3_224WithECDSAPlain
        addParameter("0.4.0.127.0.7.1.1.4.1.9", "OCFSIGN", true); // SHA3_256WithECDSAPlain
        addParameter("0.4.0.127.0.7.1.1.4.1.10", "OCFSIGN", true); // SHA3_384WithECDSAPlain
        addParameter("0.4.0.127.0.7.1.1.4.1.11", "OCFSIGN", true); // SHA3_512WithECDSAPlain

        // Standard
        put("Signature.MD5withECDSA", OCFSignature.X962ECDSASignature.MD5.class.getName());
        // The X9.62 "with" names map to the X962ECDSASignature classes. The OID aliases below
        // cover SHA1, the SHA-2 and the SHA3 variants, but there is no OID alias for MD5,
        // RIPEMD160 or WHIRLPOOL in this block.
        put("Signature.SHA1withECDSA", OCFSignature.X962ECDSASignature.SHA1.class.getName());
        put("Signature.RIPEMD160withECDSA", OCFSignature.X962ECDSASignature.RIPEMD160.class.getName());
        put("Signature.SHA224withECDSA", OCFSignature.X962ECDSASignature.SHA224.class.getName());
        put("Signature.SHA256withECDSA", OCFSignature.X962ECDSASignature.SHA256.class.getName());
        put("Signature.SHA384withECDSA", OCFSignature.X962ECDSASignature.SHA384.class.getName());
        put("Signature.SHA512withECDSA", OCFSignature.X962ECDSASignature.SHA512.class.getName());
        put("Signature.WHIRLPOOLwithECDSA", OCFSignature.X962ECDSASignature.WHIRLPOOL.class.getName());
        put("Signature.SHA3-224withECDSA", OCFSignature.X962ECDSASignature.SHA3224.class.getName());
        put("Signature.SHA3-256withECDSA", OCFSignature.X962ECDSASignature.SHA3256.class.getName());
        put("Signature.SHA3-384withECDSA", OCFSignature.X962ECDSASignature.SHA3384.class.getName());
        put("Signature.SHA3-512withECDSA", OCFSignature.X962ECDSASignature.SHA3512.class.getName());
        // OIDs for SHA 1
        put("Alg.Alias.Signature.1.2.840.10045.4.1", "SHA1withECDSA");
        // OIDs for SHA 224, 256, 384, 512
        put("Alg.Alias.Signature.1.2.840.10045.4.3.1", "SHA224withECDSA");
        put("Alg.Alias.Signature.1.2.840.10045.4.3.2", "SHA256withECDSA");
        put("Alg.Alias.Signature.1.2.840.10045.4.3.3", "SHA384withECDSA");
        put("Alg.Alias.Signature.1.2.840.10045.4.3.4", "SHA512withECDSA");
        // NIST SHA3 variants
        put("Alg.Alias.Signature.2.16.840.1.101.3.4.3.9", "SHA3-224withECDSA");
        put("Alg.Alias.Signature.2.16.840.1.101.3.4.3.10", "SHA3-256withECDSA");
        put("Alg.Alias.Signature.2.16.840.1.101.3.4.3.11", "SHA3-384withECDSA");
        put("Alg.Alias.Signature.2.16.840.1.101.3.4.3.12", "SHA3-512withECDSA");

        // CVC
        put("Signature.MD5withCVC-ECDSA", OCFSignature.CVCECDSASignature.MD5.class.getName());
        put("Signature.SHA1withCVC-ECDSA", OCFSignature.CVCECDSASignature.SHA1.class.getName());
        put("Signature.RIPEMD160withCVC-ECDSA", OCFSignature.CVCECDSASignature.RIPEMD160.class.getName());
        put("Signature.SHA224withCVC-ECDSA", OCFSignature.CVCECDSASignature.SHA224.class.getName());
        put("Signature.SHA256withCVC-ECDSA", OCFSignature.CVCECDSASignature.SHA256.class.getName());
        put("Signature.SHA384withCVC-ECDSA", OCFSignature.CVCECDSASignature.SHA384.class.getName());
        put("Signature.SHA512withCVC-ECDSA", OCFSignature.CVCECDSASignature.SHA512.class.getName());
        put("Signature.WHIRLPOOLwithCVC-ECDSA", OCFSignature.CVCECDSASignature.WHIRLPOOL.class.getName());
        put("Signature.SHA3-224withCVC-ECDSA", OCFSignature.CVCECDSASignature.SHA3224.class.getName());
        put("Signature.SHA3-256withCVC-ECDSA", OCFSignature.CVCECDSASignature.SHA3256.class.getName());
        put("Signature.SHA3-384withCVC-ECDSA", OCFSignature.CVCECDSASignature.SHA3384.class.getName());
        put("Signature.SHA3-512withCVC-ECDSA", OCFSignature.CVCECDSASignature.SHA3512.class.getName());

        put("Alg.Alias.Signature.0.4.0.127.0.7.1.1.4.1.1", "SHA1withCVC-ECDSA");
        put("Alg.Alias.Signature.0.4.0.127.0.7.1.1.4.1.6", "RIPEMD160withCVC-ECDSA");
        put("Alg.Alias.Signature.0.4.0.127.0.7.1.1.4.1.2", "SHA224withCVC-ECDSA");
        put("Alg.Alias.Signature.0.4.0.127.0.7.1.1.4.1.3", "SHA256withCVC-ECDSA");
        put("Alg.Alias.Signature.0.4.0.127.0.7.1.1.4.1.4", "SHA384withCVC-ECDSA");
        put("Alg.Alias.Signature.0.4.0.127.0.7.1.1.4.1.5", "SHA512withCVC-ECDSA");
        put("Alg.Alias.Signature.0.4.0.127.0.7.1.1.4.1.8", "SHA3-224withCVC-ECDSA");
        put("Alg.Alias.Signature.0.4.0.127.0.7.1.1.4.1.9", "SHA3-256withCVC-ECDSA");
        put("Alg.Alias.Signature.0.4.0.127.0.7.1.1.4.1.10", "SHA3-384withCVC-ECDSA");
        put("Alg.Alias.Signature.0.4.0.127.0.7.1.1.4.1.11", "SHA3-512withCVC-ECDSA");

        // The "hashedWith" ECDSA forms have no padding suffix, so unlike RSA there are no further
        // aliases for them.
        put("Signature.MD5hashedWithECDSA", OCF_RAW_Signature.X962ECDSASignature.MD5.class.getName());
        put("Signature.SHA1hashedWithECDSA", OCF_RAW_Signature.X962ECDSASignature.SHA1.class.getName());
        put("Signature.RIPEMD160hashedWithECDSA", OCF_RAW_Signature.X962ECDSASignature.RIPEMD160.class.getName());
        put("Signature.SHA224hashedWithECDSA", OCF_RAW_Signature.X962ECDSASignature.SHA224.class.getName());
        put("Signature.SHA256hashedWithECDSA", OCF_RAW_Signature.X962ECDSASignature.SHA256.class.getName());
        put("Signature.SHA384hashedWithECDSA", OCF_RAW_Signature.X962ECDSASignature.SHA384.class.getName());
        put("Signature.SHA512hashedWithECDSA", OCF_RAW_Signature.X962ECDSASignature.SHA512.class.getName());
        put("Signature.WHIRLPOOLhashedWithECDSA", OCF_RAW_Signature.X962ECDSASignature.WHIRLPOOL.class.getName());
        put("Signature.SHA3-224hashedWithECDSA", OCF_RAW_Signature.X962ECDSASignature.SHA3224.class.getName());
        put("Signature.SHA3-256hashedWithECDSA", OCF_RAW_Signature.X962ECDSASignature.SHA3256.class.getName());
        put("Signature.SHA3-384hashedWithECDSA", OCF_RAW_Signature.X962ECDSASignature.SHA3384.class.getName());
        put("Signature.SHA3-512hashedWithECDSA", OCF_RAW_Signature.X962ECDSASignature.SHA3512.class.getName());

        put("Signature.MD5hashedWithCVC-ECDSA", OCF_RAW_Signature.CVCECDSASignature.MD5.class.getName());
        put("Signature.SHA1hashedWithCVC-ECDSA", OCF_RAW_Signature.CVCECDSASignature.SHA1.class.getName());
        put("Signature.RIPEMD160hashedWithCVC-ECDSA", OCF_RAW_Signature.CVCECDSASignature.RIPEMD160.class.getName());
        put("Signature.SHA224hashedWithCVC-ECDSA", OCF_RAW_Signature.CVCECDSASignature.SHA224.class.getName());
        put("Signature.SHA256hashedWithCVC-ECDSA", OCF_RAW_Signature.CVCECDSASignature.SHA256.class.getName());
        put("Signature.SHA384hashedWithCVC-ECDSA", OCF_RAW_Signature.CVCECDSASignature.SHA384.class.getName());
        put("Signature.SHA512hashedWithCVC-ECDSA", OCF_RAW_Signature.CVCECDSASignature.SHA512.class.getName());
        put("Signature.WHIRLPOOLhashedWithCVC-ECDSA", OCF_RAW_Signature.CVCECDSASignature.WHIRLPOOL.class.getName());
        put("Signature.SHA3-224hashedWithCVC-ECDSA", OCF_RAW_Signature.CVCECDSASignature.SHA3224.class.getName());
        put("Signature.SHA3-256hashedWithCVC-ECDSA", OCF_RAW_Signature.CVCECDSASignature.SHA3256.class.getName());
        put("Signature.SHA3-384hashedWithCVC-ECDSA", OCF_RAW_Signature.CVCECDSASignature.SHA3384.class.getName());
        put("Signature.SHA3-512hashedWithCVC-ECDSA", OCF_RAW_Signature.CVCECDSASignature.SHA3512.class.getName());

        // With no alias indices, all 48 generated names get the "Signature." prefix, and each
        // matches a key put above: all twelve hashes are registered for every one of the four
        // separators.
        addSignatureSupportedKeyAttributes(cryptoAlgorithm, hashAlgorithms, hashAlgCryptoSeparators, cryptoAlgorithmSuffixes,
                OCFPrivateKey.class.getName(), Arrays.asList(new Integer[0]));

        //adding SupportedKeyClasses for aliases
        addSupportedKeyAttribute("Alg.Alias.Signature.1.2.840.10045.4.1", OCFPrivateKey.class.getName());

        // The generated loop only builds hash, separator and algorithm names, never OIDs, so each
        // OID alias registered above gets its SupportedKeyClasses entry one by one.
        addSupportedKeyAttribute("Alg.Alias.Signature.1.2.840.10045.4.3.1", OCFPrivateKey.class.getName());
        addSupportedKeyAttribute("Alg.Alias.Signature.1.2.840.10045.4.3.2", OCFPrivateKey.class.getName());
        addSupportedKeyAttribute("Alg.Alias.Signature.1.2.840.10045.4.3.3", OCFPrivateKey.class.getName());
        addSupportedKeyAttribute("Alg.Alias.Signature.1.2.840.10045.4.3.4", OCFPrivateKey.class.getName());

        addSupportedKeyAttribute("Alg.Alias.Signature.2.16.840.1.101.3.4.3.9", OCFPrivateKey.class.getName());
        addSupportedKeyAttribute("Alg.Alias.Signature.2.16.840.1.101.3.4.3.10", OCFPrivateKey.class.getName());
        addSupportedKeyAttribute("Alg.Alias.Signature.2.16.840.1.101.3.4.3.11", OCFPrivateKey.class.getName());
        addSupportedKeyAttribute("Alg.Alias.Signature.2.16.840.1.101.3.4.3.12", OCFPrivateKey.class.getName());

        addSupportedKeyAttribute("Alg.Alias.Signature.0.4.0.127.0.7.1.1.4.1.1", OCFPrivateKey.class.getName());
        addSupportedKeyAttribute("Alg.Alias.Signature.0.4.0.127.0.7.1.1.4.1.2", OCFPrivateKey.class.getName());
        addSupportedKeyAttribute("Alg.Alias.Signature.0.4.0.127.0.7.1.1.4.1.3", OCFPrivateKey.class.getName());
        addSupportedKeyAttribute("Alg.Alias.Signature.0.4.0.127.0.7.1.1.4.1.4", OCFPrivateKey.class.getName());
        addSupportedKeyAttribute("Alg.Alias.Signature.0.4.0.127.0.7.1.1.4.1.5", OCFPrivateKey.class.getName());
        addSupportedKeyAttribute("Alg.Alias.Signature.0.4.0.127.0.7.1.1.4.1.6", OCFPrivateKey.class.getName());
        addSupportedKeyAttribute("Alg.Alias.Signature.0.4.0.127.0.7.1.1.4.1.8", OCFPrivateKey.class.getName());
        addSupportedKeyAttribute("Alg.Alias.Signature.0.4.0.127.0.7.1.1.4.1.9", OCFPrivateKey.class.getName());
        addSupportedKeyAttribute("Alg.Alias.Signature.0.4.0.127.0.7.1.1.4.1.10", OCFPrivateKey.class.getName());
        addSupportedKeyAttribute("Alg.Alias.Signature.0.4.0.127.0.7.1.1.4.1.11", OCFPrivateKey.class.getName());
    }

    /**
     * "OCF" is the key-store type name that callers pass to KeyStore.getInstance for the
     * OCFKeyStore class.
     */
    private void addKeyStore() {
        put("KeyStore.OCF", OCFKeyStore.class.getName());
    }

    /**
     * These three names are the targets of every "Alg.Alias.AlgorithmParameters." entry in this
     * class: OCFSIGN for signatures, OCFDECRYPTRSA for RSA ciphers and OCFDECRYPTEC for EC cipher
     * and ECDH.
     */
    private void addBaseParameters() {
        put("AlgorithmParameters.OCFSIGN", OCFAlgorithmParametersSpi.OCFSignAuthenticateAlgorithmParametersSpi.class.getName());
        put("AlgorithmParameters.OCFDECRYPTRSA", OCFAlgorithmParametersSpi.OCFDecryptRSAParametersSpi.class.getName());
        put("AlgorithmParameters.OCFDECRYPTEC", OCFAlgorithmParametersSpi.OCFDecryptECParametersSpi.class.getName());
    }

    private void addCipher() {
        // Each RSA cipher transformation string also resolves as an AlgorithmParameters name, so
        // decryption parameters can be obtained under the same transformation the caller gives to
        // Cipher.getInstance.
        put("Alg.Alias.AlgorithmParameters.RSA", "OCFDECRYPTRSA");
        put("Alg.Alias.AlgorithmParameters.RSA/PKCS1", "OCFDECRYPTRSA");
        put("Alg.Alias.AlgorithmParameters.RSA/ECB/PKCS1Padding", "OCFDECRYPTRSA");
        put("Alg.Alias.AlgorithmParameters.RSA/ECB/OAEP", "OCFDECRYPTRSA");
        put("Alg.Alias.AlgorithmParameters.RSA/NONE/OAEPWithSHA224AndMGF1Padding", "OCFDECRYPTRSA");
        put("Alg.Alias.AlgorithmParameters.RSA/NONE/OAEPWithSHA256AndMGF1Padding", "OCFDECRYPTRSA");
        put("Alg.Alias.AlgorithmParameters.RSA/NONE/OAEPWithSHA384AndMGF1Padding", "OCFDECRYPTRSA");
        put("Alg.Alias.AlgorithmParameters.RSA/NONE/OAEPWithSHA512AndMGF1Padding", "OCFDECRYPTRSA");

        // OCFCipher is the single RSA cipher class; the PKCS1 and OAEP transformation strings
        // below are registered as aliases in front of it.
        put("Cipher.RSA", OCFCipher.class.getName());
        put("Alg.Alias.Cipher.RSA/PKCS1", "Cipher.RSA");
        put("Alg.Alias.Cipher.RSA/ECB/PKCS1Padding", "Cipher.RSA");
        put("Alg.Alias.Cipher.RSA/ECB/OAEP", "Cipher.RSA");
        put("Alg.Alias.Cipher.RSA/NONE/OAEPWithSHA224AndMGF1Padding", "Cipher.RSA");
        put("Alg.Alias.Cipher.RSA/NONE/OAEPWithSHA256AndMGF1Padding", "Cipher.RSA");
        put("Alg.Alias.Cipher.RSA/NONE/OAEPWithSHA384AndMGF1Padding", "Cipher.RSA");
        put("Alg.Alias.Cipher.RSA/NONE/OAEPWithSHA512AndMGF1Padding", "Cipher.RSA");
        put("Cipher.RSA SupportedKeyClasses", OCFPrivateKey.class.getName());
        addSupportedKeyAttribute("Cipher.RSA", OCFPrivateKey.class.getName());
        put("Alg.Alias.Cipher.RSA/PKCS1 SupportedKeyClasses", OCFPrivateKey.class.getName());
        put("Alg.Alias.Cipher.RSA/ECB/PKCS1Padding SupportedKeyClasses", OCFPrivateKey.class.getName());
        put("Alg.Alias.Cipher.RSA/ECB/OAEP SupportedKeyClasses", OCFPrivateKey.class.getName());

        // EC decryption and its ECIES alias use ECCipher, with parameters from OCFDECRYPTEC.
        put("Alg.Alias.AlgorithmParameters.EC", "OCFDECRYPTEC");
        put("Cipher.EC", ECCipher.class.getName());
        put("Alg.Alias.Cipher.ECIES", "EC");

        addSupportedKeyAttribute("Cipher.EC", OCFPrivateKey.class.getName());
        put("Alg.Alias.Cipher.ECIES SupportedKeyClasses", OCFPrivateKey.class.getName());
        
        // The RSA-OAEP OID is registered as its own Cipher entry with OCFCipher as the class, not
        // as an alias, so it gets its own SupportedKeyClasses line.
        String oidRsaOaep = "1.2.840.113549.1.1.7";
        put("Cipher." + oidRsaOaep, OCFCipher.class.getName());
        addSupportedKeyAttribute("Cipher." + oidRsaOaep, OCFPrivateKey.class.getName());
    }

    /**
     * ECDH key agreement is served by OCFKeyAgreement and limited to OCFPrivateKey keys. Its
     * parameters come from OCFDECRYPTEC.
     */
    private void addKeyAgreement() {
        put("Alg.Alias.AlgorithmParameters.RSA", "OCFDECRYPTRSA");
        put("Alg.Alias.AlgorithmParameters.ECDH", "OCFDECRYPTEC");

        put("KeyAgreement.ECDH", OCFKeyAgreement.class.getName());
        addSupportedKeyAttribute("KeyAgreement.ECDH", OCFPrivateKey.class.getName());
    }

    /**
     * Nesting order is hash, then separator, then suffix. Only the resulting set of keys matters,
     * since each put is independent.
     */
    private void addParameter(
            String cryptoAlgorithm, String[] hashAlgorithms, String[] hashAlgCryptoSeparators, String[] cryptoAlgorithmSuffixes,
            String value, boolean alias) {
        for (String hashAlgorithm : hashAlgorithms) {
            for (String hashAlgCryptoSeparator : hashAlgCryptoSeparators) {
                for (String cryptoAlgorithmSuffix : cryptoAlgorithmSuffixes) {

                    // Plain concatenation with no separators: "SHA1" + "with" + "RSA" + "/PSS"
                    // gives "SHA1withRSA/PSS".
                    String jceName = hashAlgorithm + hashAlgCryptoSeparator + cryptoAlgorithm + cryptoAlgorithmSuffix;
                    addParameter(jceName, value, alias);
                }
            }
        }
    }

    private void addParameter(String jceName, String value, boolean alias) {
        // Every call shown passes alias = true, so all entries made here are
        // "Alg.Alias.AlgorithmParameters." keys of one of the base parameter names.
        put((alias ? "Alg.Alias.AlgorithmParameters." : "AlgorithmParameters.") + jceName, value);
    }

    public static String getVersionString() {
        // The "##0" pattern prints each part as a whole number with at least one digit and no
        // grouping. For example, release 2, major 5 and minor 13 give "2.5.13".
        final DecimalFormat df = new DecimalFormat("##0");
        return df.format(getReleaseVersion()) + "." + df.format(getMajorVersion()) + "." + df.format(getMinorVersion());
    }

    /**
     * Returns the three-part version string, independent of the version value stored in the
     * Provider superclass.
     */
    @Override
    public String getVersionStr() {
        return getVersionString();
    }

    /**
     * The version accessors all read the static OCF_VERSION object. Only release, major and minor
     * enter the version string; build, component version and revision are exposed separately.
     */
    public static int getReleaseVersion() {
        return OCF_VERSION.getRelease();
    }

    public static int getMajorVersion() {
        return OCF_VERSION.getMajor();
    }

    public static int getMinorVersion() {
        return OCF_VERSION.getMinor();
    }

    public static int getBuildVersion() {
        return OCF_VERSION.getBuild();
    }

    public String getComponentVersion() {
        return OCF_VERSION.getComponentVersion();
    }

    /**
     * The revision is the decimal text of OCF_VERSION.getVersion(), whatever numeric value that
     * holds.
     */
    public String getRevision() {
        return String.valueOf(OCF_VERSION.getVersion());
    }

    /**
     * A fixed component label, separate from the provider name "OCF" and from the info text passed
     * to the superclass.
     */
    public String getComponentName() {
        return "MCard Security Provider";
    }

    /**
     * This field comes after the constructor in the source, but static initialization completes
     * before any constructor runs, so getVersionString in the constructor sees it set.
     */
    public static final OCFVersion OCF_VERSION = new OCFVersion();
    /**
     * Provider is Serializable through Properties, so the serial UID is declared explicitly.
     */
    static final long serialVersionUID = -4298100515446427739L;

    /**
     * Handles access and initialisation of runtime settings.
     */
    public static class Settings {

        /**
         * Created on first call to getInstance and never replaced, so settings are read once per
         * class loader.
         */
        private static Settings SINGLETON = null;

        private static final String BASE_JAR_URL_PREFIX = "jar:";
        private static final String JAR_URL_PREFIX = BASE_JAR_URL_PREFIX + "file:";
        /**
         * A "jar:http:" URL is accepted as an alternative to "jar:file:", so resources from jars
         * downloaded over HTTP can still yield a jar path.
         */
        private static final String JAR_URL_JAVA_WEB_START_PREFIX = BASE_JAR_URL_PREFIX + "http:";
        private static final String JAR_URL_SEPARATOR_ENTRY = "!";
        private static final String EXTENSION_JAVA_CLASS = ".class";
        private static final String JAVA_PACKAGE_SEPARATOR = ".";
        private static final String JAVA_RESOURCE_SEPARATOR = "/";
        /**
         * Added to the digest algorithm name to form the manifest attribute name, for example
         * "SHA-256-Digest" for the default algorithm.
         */
        private static final String MANIFEST_DIGEST_ATTRIBUTE_SUFFIX = "-Digest";
        /**
         * readSettingsXml picks the parser from the file extension: ".properties" uses the text
         * format, ".xml" the XML format.
         */
        private static final String EXTENSION_PROPERTIES_DEFAULT = ".properties";
        private static final String EXTENSION_PROPERTIES_XML = ".xml";
        private static final String RESOURCE_ROOT = "/";

        private static final String PROVIDER_SETTINGS_PROPERTIES_XML = "providerSettings.xml";
        private static final String SHA256_ALGORITHM_NAME = "SHA-256";
        /**
         * This name goes both to the manifest attribute lookup and to MessageDigest.getInstance,
         * so it must be spelled as both expect.
         */
        private static final String DEFAULT_HASH_ALGORITHM_NAME = SHA256_ALGORITHM_NAME;

        /**
         * The keys read from the settings file. cardServiceFactory is also the name of the system
         * property that overrides the file value.
         */
        private static final String PROPERTY_KEY_SERVER_ENVIRONMENT_ACTIVE = "serverEnvironmentActive";
        private static final String PROPERTY_KEY_STAPLE_SIGNATURE_ENABLED = "stapleSignatureEnabled";
        private static final String PROPERTY_KEY_CARD_SERVICE_FACTORY = "cardServiceFactory";

        /**
         * These initial values equal the fallback values set in init's catch block. They only
         * apply until init assigns them.
         */
        private boolean serverEnvironmentActive = false;
        private boolean stapleSignatureEnabled = true;
        /**
         * The default factory is GovCSClientFactory unless the settings file or the
         * "cardServiceFactory" system property names another class.
         */
        private String cardServiceFactory = GovCSClientFactory.class.getName();
        /**
         * init always assigns this field, either the loaded Properties or an empty one, so it is
         * non-null after construction.
         */
        private Properties properties = null;

        private Settings() {
            init();
        }

        /**
         * The method is synchronized on the class, so concurrent first calls create only one
         * instance and run init once.
         */
        public static synchronized Settings getInstance() {
            if (SINGLETON == null) {
                SINGLETON = new Settings();
            }
            return SINGLETON;
        }

        /**
         * There is no separate client flag: client mode is simply the negation of the server flag.
         */
        public boolean isClientEnvironmentActive() {
            return !this.isServerEnvironmentActive();
        }

        public boolean isServerEnvironmentActive() {
            return this.serverEnvironmentActive;
        }

        public boolean isStapleSignatureEnabled() {
            return this.stapleSignatureEnabled;
        }

        public String getCardServiceFactory() {
            return this.cardServiceFactory;
        }

        /**
         * Precedence for the card service factory is: system property over settings-file value
         * over the built-in default. The two flags come only from the file or the defaults.
         */
        private synchronized void init() {
            try {
                LOGGER.debug("OCFProvider.initSettings()-loading");
                // Loads the file named by PROVIDER_SETTINGS_PROPERTIES_XML with OCFProvider as the
                // loader class and SHA-256 as the digest. Any location, jar or digest check
                // failure throws, and control goes to the catch block.
                this.properties = Settings.secureLoadProperties(OCFProvider.class, Settings.PROVIDER_SETTINGS_PROPERTIES_XML, Settings.DEFAULT_HASH_ALGORITHM_NAME);
                LOGGER.debug("OCFProvider.initSettings()-loaded");
                String serverEnvironmentPropertyValue = this.properties.getProperty(PROPERTY_KEY_SERVER_ENVIRONMENT_ACTIVE);
                // Only the exact lowercase text "true" enables server mode; "TRUE" or "yes" leave
                // it false, and a missing key also gives false.
                this.serverEnvironmentActive = (serverEnvironmentPropertyValue != null)
                        ? Boolean.TRUE.toString().equals(serverEnvironmentPropertyValue)
                        : false;
                String stapleSignatureEnabledPropertyValue = this.properties.getProperty(PROPERTY_KEY_STAPLE_SIGNATURE_ENABLED);
                // Absent means enabled, but any present value other than exact "true" disables it:
                // "false", "yes" and "" all give false.
                this.stapleSignatureEnabled = (stapleSignatureEnabledPropertyValue != null)
                        ? Boolean.TRUE.toString().equals(stapleSignatureEnabledPropertyValue)
                        : true;
                final String cardServiceFactoryPropertyValue = this.properties.getProperty(PROPERTY_KEY_CARD_SERVICE_FACTORY);
                // An empty value is treated like a missing one and falls back to
                // GovCSClientFactory.
                this.cardServiceFactory = StringUtil.isNullOrEmpty(cardServiceFactoryPropertyValue)
                        ? GovCSClientFactory.class.getName()
                        : cardServiceFactoryPropertyValue;
                // The default "" makes an unset system property take the empty-string branch, so
                // only a non-empty value overrides the factory.
                final String cardServiceFactoryPropertyValue2 = System.getProperties().getProperty("cardServiceFactory", "");
                if (!StringUtil.isNullOrEmpty(cardServiceFactoryPropertyValue2)) {
                    LOGGER.debug("using GovCSClientFactory set by property: " + cardServiceFactoryPropertyValue2);
                    this.cardServiceFactory = cardServiceFactoryPropertyValue2;
                }
            } catch (Throwable e) {
                // The catch covers every Throwable, including Errors. It resets all four fields,
                // so no value parsed before the failure survives.
                LOGGER.debug("failed loading 'providerSettings.xml'", e);
                // The empty Properties keeps getProperties non-null after a failed load.
                this.properties = new Properties();
                this.serverEnvironmentActive = false;
                this.stapleSignatureEnabled = true;
                this.cardServiceFactory = GovCSClientFactory.class.getName();
                // The system property still applies on this path, so the factory can be chosen
                // even when the settings file cannot be loaded.
                final String cardServiceFactoryPropertyValue2 = System.getProperties().getProperty("cardServiceFactory", "");
                if (!StringUtil.isNullOrEmpty(cardServiceFactoryPropertyValue2)) {
                    LOGGER.debug("using GovCSClientFactory set by property: " + cardServiceFactoryPropertyValue2);
                    this.cardServiceFactory = cardServiceFactoryPropertyValue2;
                }
            }
        }

        /**
         * Extracts the jar path from a jar URL, or returns null when the URL has a different form.
         * Example: "jar:file:/opt/app/lib.jar!/providerSettings.xml" gives pathStart = 9 and ends at
         * "!", so the result is "/opt/app/lib.jar".
         */
        public static String getJarFilename(URL jarEntryURL) {
            String location = jarEntryURL.toString();
            // indexOf returns 0 only when the prefix starts the string, so pathStart equals the
            // prefix length only in that case. When the prefix is absent, indexOf gives -1 and
            // pathStart is 8, which also counts as no match. Only "jar:file:" and "jar:http:" at the very start
            // are accepted.
            int pathStart = location.indexOf(JAR_URL_PREFIX) + JAR_URL_PREFIX.length();
            if (pathStart != JAR_URL_PREFIX.length()) {
                // does not contain Java File JAR protocol URL prefix
                pathStart = location.indexOf(JAR_URL_JAVA_WEB_START_PREFIX) + JAR_URL_JAVA_WEB_START_PREFIX.length();
                if (pathStart != JAR_URL_JAVA_WEB_START_PREFIX.length()) {
                    // does not contain Java Web Start JAR protocol URL prefix
                    return null;
                }
            }
            // This finds the first "!" anywhere in the URL. A jar path that itself contains "!" is
            // cut at that character.
            int pathEnd = location.indexOf(JAR_URL_SEPARATOR_ENTRY);
            if (pathEnd == (-1)) {
                // does not contain JAR URL entry separator
                return null;
            }
            // Example: "jar:file:!/x" has pathStart = 9 and pathEnd = 9 and is rejected.
            if (pathStart >= pathEnd) { // accept only URLs with non-empty Jar filename
                return null;
            }
            location = location.substring(pathStart, pathEnd);
            // A doubled slash means the remainder still holds a host part, as in a "jar:http:"
            // URL. The remainder "//h/a.jar" gives indexOf("/", 2) = 3, and the result is
            // "/a.jar", the path without the host.
            if (location.indexOf(JAVA_RESOURCE_SEPARATOR + JAVA_RESOURCE_SEPARATOR) >= 0) {
                // contains doubled separator (Jar entry is at web server)
                pathStart = location.indexOf(JAVA_RESOURCE_SEPARATOR, 2); // get index of first separator char after JAVA_SEPARATOR outside resource protocol 
                if (pathStart == -1) {
                    // cannot find resource separator for "http:" ..."//" 
                    return null;
                }
                // After this cut a file URL and an HTTP URL reduce to a path string that the
                // caller compares with another path.
                location = location.substring(pathStart);
            }
            // The result is compared as plain text in secureLoadProperties, so both URLs must
            // reduce to the same path string.
            return location;
        }

        /**
         * Works in two stages. First it proves that the settings resource and the loader class's
         * own .class file sit in the same jar. Then it reads the resource through a digest and
         * compares the result with the manifest's per-entry digest. Each path that returns
         * properties goes through readSettingsXml, which rejects a missing or non-matching digest.
         */
        public static Properties secureLoadProperties(Class<?> loaderClass, String propertyFilename, String digestAlgorithmName) throws IOException, SecurityException, NoSuchAlgorithmException, NoSuchProviderException {
            // 1st: check if PROVIDER_SETTINGS_PROPERTIES_XML and OCFProvider are at the same Jar (using OCFProvider as class loading PROVIDER_SETTINGS_PROPERTIES_XML)
            if (loaderClass == null) {
                // Thrown before any resource lookup, so a null loader class never reaches
                // getResource.
                throw new SecurityException("Class for loading properties expected");
            }
            // A name without a leading slash is resolved relative to the loader class's package.
            // The retry below with "/" resolves from the classpath root.
            URL propertyURL = loaderClass.getResource(propertyFilename);
            if (propertyURL == null) {
                propertyURL = loaderClass.getResource(Settings.RESOURCE_ROOT + propertyFilename); // references as well possible for resources which are not in the the same Java Package as the loader class
            }
            // Pattern.quote is needed because replaceAll takes a regex, and a bare "." would match
            // every character. Example: "de.dalrefen.gov2.jca_provider.OCFProvider" becomes
            // "de/dalrefen/gov2/jca_provider/OCFProvider.class".
            String loaderClassResourcename = loaderClass.getName().replaceAll(Pattern.quote(Settings.JAVA_PACKAGE_SEPARATOR), Settings.JAVA_RESOURCE_SEPARATOR) + Settings.EXTENSION_JAVA_CLASS;
            // The package-path name is relative to the class's package, so this first lookup
            // searches for it inside that package again. The root-relative retry below is the one
            // that finds the class file.
            URL loaderClassURL = loaderClass.getResource(loaderClassResourcename);
            if (loaderClassURL == null) {
                loaderClassURL = loaderClass.getResource(Settings.RESOURCE_ROOT + loaderClassResourcename);
            }

            // Either URL may be null or not be a jar URL; both then give null here. This happens,
            // for example, when classes run from a directory, which makes the checks below throw
            // and the settings fall back to defaults.
            String jarFilenamePropertyFile = (propertyURL != null)
                    ? Settings.getJarFilename(propertyURL)
                    : null;
            String jarFilenameClassResourceFile = (loaderClassURL != null)
                    ? Settings.getJarFilename(loaderClassURL)
                    : null;

            // A missing property jar is reported before the class jar check, so the two messages
            // tell which resource failed.
            if (jarFilenamePropertyFile == null) {
                throw new SecurityException("property file '" + propertyFilename + "' not found in jar");
            }
            if (jarFilenameClassResourceFile == null) {
                throw new SecurityException("class file '" + loaderClass.getName() + "' (Resource: '" + loaderClassResourcename + "') not found in jar");
            }
            // Same-jar is decided by exact string equality of the two paths extracted by
            // getJarFilename.
            if (!jarFilenamePropertyFile.equals(jarFilenameClassResourceFile)) {
                throw new SecurityException("property file '" + propertyFilename + "' and class file '" + loaderClass.getName() + "' (Resource: '" + loaderClassResourcename + "') expected to be found at same jar");
            }

            // 2nd: now check signature of PROVIDER_SETTINGS_PROPERTIES_XML
            String base64HashPropertyFile = null;
            // Every Throwable in the jar path below, including NullPointerException from a missing
            // entry or a missing manifest section, leads to the alternatives in the catch.
            try {
                LOGGER.debug("OCFProvider.secureLoadProperties hash search (default)");
                // Opening the jar with verify = true makes JarFile verify signed entries as they
                // are read. The try-with-resources closes the jar on every exit.
                try (JarFile jarFile = new JarFile(jarFilenamePropertyFile, true)) {
                    JarEntry jarEntry = jarFile.getJarEntry(propertyFilename);
                    // getAttributes gives this entry's manifest section. The attribute is, for
                    // example, "SHA-256-Digest" and holds a Base64 digest. If it is absent,
                    // readSettingsXml rejects the file.
                    base64HashPropertyFile = jarEntry.getAttributes().getValue(digestAlgorithmName + Settings.MANIFEST_DIGEST_ATTRIBUTE_SUFFIX);
                    try (InputStream jis = jarFile.getInputStream(jarEntry)) {
                        // The stream and the hash go to readSettingsXml, which parses and checks
                        // in one pass. A digest mismatch throws SecurityException and leads to the
                        // fallback below.
                        final Properties result = readSettingsXml(propertyFilename, digestAlgorithmName, jis, base64HashPropertyFile);
                        LOGGER.debug("OCFProvider.secureLoadProperties hash found (default): " + (base64HashPropertyFile != null));
                        return result;
                    }
                }
            } catch (Throwable e) {
                LOGGER.debug("OCFProvider.secureLoadProperties alternative hash search", e);
                // loaderClassURL is non-null here, since a null one would have thrown before the
                // try. Any "http" in it selects the manifest search over the code source stream.
                if (loaderClassURL.toString().contains("http")) {
                    // check for JWS (Java Web Start) environments
                    try {
                        Manifest m = null;
                        LOGGER.debug("OCFProvider.secureLoadProperties manifest search (JWS) - " + OCFProvider.class.getProtectionDomain().getCodeSource().getLocation());
                        LOGGER.debug("OCFProvider.secureLoadProperties hash search (JWS)");
                        // The manifest is read from the stream of this class's code source
                        // location, not from the jar path, so this path also works when no local
                        // jar file exists.
                        try ( JarInputStream jis = new JarInputStream(OCFProvider.class.getProtectionDomain().getCodeSource().getLocation().openStream())) {
                            m = jis.getManifest();
                        }
                        LOGGER.debug("OCFProvider.secureLoadProperties manifest found (JWS): " + (m != null));
                        // A missing manifest, section or attribute makes these lines throw
                        // NullPointerException, which the inner catch handles.
                        Attributes as = m.getEntries().get(propertyFilename);
                        base64HashPropertyFile = as.get(new Attributes.Name(digestAlgorithmName + Settings.MANIFEST_DIGEST_ATTRIBUTE_SUFFIX)).toString();
                        LOGGER.debug("OCFProvider.secureLoadProperties (JWS) hash found: " + (base64HashPropertyFile != null));
                        // The resource is read through its URL stream, not from the jar, and is
                        // checked against the manifest digest just found.
                        try (InputStream urlis = propertyURL.openStream()) {
                            return readSettingsXml(propertyFilename, digestAlgorithmName, urlis, base64HashPropertyFile);
                        }
                    } catch (Throwable e2) {
                        LOGGER.debug("OCFProvider.secureLoadProperties alternative hash search failed: " + loaderClassURL.toString(), e2);
                        // The last attempt on this path uses whatever hash was found so far. With
                        // none, readSettingsXml throws and the error leaves this method for init's
                        // catch.
                        try (InputStream urlis = propertyURL.openStream()) {
                            return readSettingsXml(propertyFilename, digestAlgorithmName, urlis, base64HashPropertyFile);
                        }
                    }
                }
                // Non-HTTP locations skip the manifest search and retry through the resource URL
                // with any hash from the first attempt.
                LOGGER.debug("OCFProvider.secureLoadProperties alternative hash search failed (no JWS): " + loaderClassURL.toString());
                try (InputStream urlis = propertyURL.openStream()) {
                    return readSettingsXml(propertyFilename, digestAlgorithmName, urlis, base64HashPropertyFile);
                }
            }
        }

        /**
         * Parses the stream as the file type given by the name while hashing exactly the bytes the
         * parser reads. The parsed properties are returned only when that digest equals the Base64
         * value.
         */
        private static Properties readSettingsXml(String propertyFilename, String digestAlgorithmName, InputStream is, String base64HashPropertyFile) throws NoSuchAlgorithmException, NoSuchProviderException, IOException, InvalidPropertiesFormatException {
            // The hash is checked before any byte is read, so a file with no manifest digest is
            // never parsed.
            if (StringUtil.isNullOrEmpty(base64HashPropertyFile)) {
                throw new SecurityException("invalid signature of properties, no hash value found at manifest with " + digestAlgorithmName + " for " + propertyFilename);
            }
            final Properties result = new Properties();
            // The digest is requested from the provider registered as "BC". If it is not
            // installed, NoSuchProviderException ends the load and init uses the defaults.
            MessageDigest md = MessageDigest.getInstance(digestAlgorithmName, "BC");
            // Both the caller's stream and the digest wrapper are closed on every exit, so callers
            // need not close them.
            try (InputStream iis = is; DigestInputStream dis = new DigestInputStream(iis, md)) {
                if (propertyFilename.endsWith(Settings.EXTENSION_PROPERTIES_DEFAULT)) {
                    result.load(dis);
                } else {
                    // A name with neither extension reads no bytes, so the digest covers no input
                    // and the result stays empty if the comparison passes.
                    if (propertyFilename.endsWith(Settings.EXTENSION_PROPERTIES_XML)) {
                        result.loadFromXML(dis);
                    }
                }
                // The comparison runs after parsing because the digest only covers what the parser
                // consumed. On mismatch the parsed properties are discarded.
                if ((base64HashPropertyFile != null) && !Arrays.equals(Base64.decode(base64HashPropertyFile), md.digest())) {
                    throw new SecurityException("invalid signature of properties");
                }
                return result;
            }
        }

        /**
         * Returns the instance's own Properties object, not a copy, so a caller's changes are seen
         * by every later caller.
         */
        public synchronized Properties getProperties() {
            return this.properties;
        }
    }
}
