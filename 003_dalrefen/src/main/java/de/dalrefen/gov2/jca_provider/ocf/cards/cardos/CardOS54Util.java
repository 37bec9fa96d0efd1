/*
 * Builds AlgorithmProvider objects that list the algorithms a card private key (OCFPrivateKey)
 * offers for signing, authentication, decryption and key agreement. Each algorithm is tied to a
 * security environment ID parsed from one of the hex constants. Each public factory fills a fresh
 * list through the private add helpers and passes it to createAlgorithmProvider, which wraps
 * DefaultBaseAlgorithmProviderBuilder. Each helper catches and debug-logs its exceptions, so a
 * failure leaves the list holding whatever was added before it, and createAlgorithmProvider
 * returns null if building fails. main only logs BouncyCastle RSA cipher services and OAEP cipher
 * instances.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.cardos;

import static de.dalrefen.basecard.common.crypto.UsageRelated.Usage.AUTHENTICATION;
import static de.dalrefen.basecard.common.crypto.UsageRelated.Usage.CIPHER;
import static de.dalrefen.basecard.common.crypto.UsageRelated.Usage.KEYAGREEMENT;
import static de.dalrefen.basecard.common.crypto.UsageRelated.Usage.SIGNATURE;

import de.dalrefen.basecard.common.crypto.Algorithm;
import de.dalrefen.basecard.common.crypto.AlgorithmProvider;
import de.dalrefen.basecard.common.crypto.CardExecutionDecryptECParameterSpec;
import de.dalrefen.basecard.common.crypto.CardExecutionDecryptRSAParameterSpec;
import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.basecard.common.crypto.UsageRelated.Usage;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.crypto.AlgorithmIdentifierHelper;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.ocf.DefaultBaseAlgorithmProviderBuilder;
import de.dalrefen.gov2.jca_provider.ocf.OCFDefaultAlgorithmFinder;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class CardOS54Util {

    private static final Log LOG = LogFactory.getLog(CardOS54Util.class);
    
    /**
     * Security environment IDs as two-digit hex strings; each one used in this class is parsed
     * with HexUtil.parse when its algorithm entry is built.
     */
    public static final String SEID_DEFAULT = "01";
    public static final String SEID_ECDSA_SHA256 = "21";
    public static final String SEID_ECDH = "39";
    public static final String SEID_RSA_PKCS1_5_SHA256 = "25";
    public static final String SEID_RSA_PKCS1_5_SHA384 = "26";
    public static final String SEID_RSA_PKCS1_5_SHA512 = "27";
    public static final String SEID_RSA_PSS_SHA256 = "19";
    public static final String SEID_RSA_PSS_SHA384 = "1a";
    public static final String SEID_RSA_PSS_SHA512 = "1b";
    public static final String SEID_RSA_PKCS1_5 = "31";
    public static final String SEID_RSA_OAEP_SHA256 = "32";
    public static final String SEID_RSA_OAEP_SHA384 = "33";
    public static final String SEID_RSA_OAEP_SHA512 = "34";

	/**
	 * Only static members, so no instance is ever needed.
	 */
	private CardOS54Util() {
    }

	/**
	 * List order is: RSA-PSS and PKCS#1 signature entries for AUTHENTICATION and SIGNATURE, then
	 * OAEP with SHA256, SHA384 and SHA512 for CIPHER, then PKCS#1 v1.5 decryption. Each OAEP entry
	 * and the final PKCS#1 entry have their own try block, so one failing entry does not stop the
	 * ones after it.
	 */
	public static AlgorithmProvider<OCFPrivateKey> createDefaultRSAAlgorithmProviderDecryptionEncryptionAuthentication() {
		List<Usage> usageList01 = Arrays.asList(AUTHENTICATION, SIGNATURE);
		List<Algorithm<OCFPrivateKey,?>> listKeyAlgorithms01 = new ArrayList<Algorithm<OCFPrivateKey,?>>();
		addRSASignatureAuthenticationAlgorithms(usageList01, listKeyAlgorithms01);
        List<Usage> usageList02= Arrays.asList(CIPHER);
        // The same finder resolves the URI for every decryption entry built below.
        OCFDefaultAlgorithmFinder finder = OCFDefaultAlgorithmFinder.getInstance();
        addOAEPAlgorithm(listKeyAlgorithms01, usageList02, SEID_RSA_OAEP_SHA256, "SHA256", finder);
        addOAEPAlgorithm(listKeyAlgorithms01, usageList02, SEID_RSA_OAEP_SHA384, "SHA384", finder);
        addOAEPAlgorithm(listKeyAlgorithms01, usageList02, SEID_RSA_OAEP_SHA512, "SHA512", finder);
        try {
			// The PKCS#1 v1.5 decryption entry uses rsaEncryption with NULL parameters and SEID
			// "31". It passes 0x81 where the OAEP entries pass 0, and its alternative name
			// "RSA/PKCS1" differs from its JCA name.
			listKeyAlgorithms01.add(new Algorithm<OCFPrivateKey,CardExecutionDecryptRSAParameterSpec>(
					"OCF",
					usageList02, 
					"RSA/ECB/PKCS1Padding", 
					"RSA/PKCS1", 
					new CardExecutionDecryptRSAParameterSpec(
									"RSA/ECB/PKCS1Padding", 
									new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
									finder.findURI("RSA/ECB/PKCS1Padding"),
									new byte[] {(byte)0x81},
									HexUtil.parse(SEID_RSA_PKCS1_5)
							)
					));
		} catch (Exception e) {
            LOG.debug(e);
		}
		// Returns null if the builder throws.
		return createAlgorithmProvider(listKeyAlgorithms01);
	}

    /**
     * Builds one OAEP decryption entry from a digest name. For example, "SHA384" gives the JCA
     * name "RSA/NONE/OAEPWithSHA384AndMGF1Padding", the alternative name "RSA/OAEP/SHA384", and an
     * identifier from AlgorithmIdentifierHelper.createRSAOAEPByHashAlgorithm. If anything throws,
     * the entry is not added and the exception is only logged.
     */
    private static void addOAEPAlgorithm(List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms,
    		List<Usage> usageList, String seid, String digestAlgorithm, OCFDefaultAlgorithmFinder finder) {
    	try {
    		String jcaAlgorithm = "RSA/NONE/OAEPWith" + digestAlgorithm + "AndMGF1Padding";
	        listKeyAlgorithms.add(new Algorithm<OCFPrivateKey, CardExecutionDecryptRSAParameterSpec>(
	        		"OCF",
					usageList,
					jcaAlgorithm,
					"RSA/OAEP/" + digestAlgorithm,
					new CardExecutionDecryptRSAParameterSpec(
							jcaAlgorithm,
							AlgorithmIdentifierHelper.createRSAOAEPByHashAlgorithm(digestAlgorithm),
							finder.findURI(jcaAlgorithm),
							new byte[] {0},
							HexUtil.parse(seid)
					)));
		} catch (Exception e) {
            LOG.debug(e);
		}
		
	}

	/**
	 * Has the same RSA-PSS and PKCS#1 signature entries as the decryption provider, but only for
	 * SIGNATURE, and has no decryption entries.
	 */
	public static AlgorithmProvider<OCFPrivateKey> createDefaultRSAAlgorithmProviderSignature() {
        List<Usage> usageList01= Arrays.asList(SIGNATURE);
		List<Algorithm<OCFPrivateKey,?>> listKeyAlgorithms01  = new ArrayList<Algorithm<OCFPrivateKey,?>>();
		addRSASignatureAuthenticationAlgorithms(usageList01, listKeyAlgorithms01);
		return createAlgorithmProvider(listKeyAlgorithms01);
	}

	/**
	 * The three lists passed to each builder call line up by index: SHA256 goes with SEID "19" for
	 * PSS and "25" for PKCS#1, SHA384 with "1a" and "26", SHA512 with "1b" and "27". The Boolean
	 * list is FALSE for every PSS entry and TRUE for every PKCS#1 entry. Both calls share one try,
	 * so if the PSS call throws, no PKCS#1 entries are added.
	 */
	private static void addRSASignatureAuthenticationAlgorithms(List<Usage> usageList01, List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms01) {
		try {
			listKeyAlgorithms01.addAll(DefaultBaseAlgorithmProviderBuilder.createSignatureAuthenticationRSAPSSAlgorithms(
					Arrays.asList(new String[]{"SHA256", "SHA384", "SHA512", }), 
					Arrays.asList(new Boolean[]{Boolean.FALSE, Boolean.FALSE, Boolean.FALSE}), 
					Arrays.asList(new String[]{SEID_RSA_PSS_SHA256, SEID_RSA_PSS_SHA384, SEID_RSA_PSS_SHA512}),
					usageList01));
			listKeyAlgorithms01.addAll(DefaultBaseAlgorithmProviderBuilder.createSignatureAuthenticationRSAPKCS1Algorithms(
					Arrays.asList(new String[]{"SHA256", "SHA384", "SHA512", }), 
					Arrays.asList(new Boolean[]{Boolean.TRUE, Boolean.TRUE, Boolean.TRUE}), 
					Arrays.asList(new String[]{SEID_RSA_PKCS1_5_SHA256, SEID_RSA_PKCS1_5_SHA384, SEID_RSA_PKCS1_5_SHA512}),
					usageList01));
		} catch (Exception e) {
            LOG.debug(e);
		}
	}

	/**
	 * ECDSA entries serve AUTHENTICATION and SIGNATURE, then ECDH and ECIES entries serve CIPHER
	 * and KEYAGREEMENT. Both of those share SEID "39", the dhKeyAgreement identifier and
	 * "ConcatKDF". Here Throwable is caught, so errors are logged too; if the ECDH entry fails,
	 * ECIES is not added.
	 */
	public static AlgorithmProvider<OCFPrivateKey> createDefaultECAlgorithmProviderDecryptionEncryptionAuthentication() {
		List<Usage> usageList01 = Arrays.asList(AUTHENTICATION, SIGNATURE);
		List<Algorithm<OCFPrivateKey,?>> listKeyAlgorithms01 = new ArrayList<Algorithm<OCFPrivateKey,?>>();
		addECSignatureAuthenticationAlgorithms(usageList01, listKeyAlgorithms01);
        List<Usage> usageList02= Arrays.asList(CIPHER, KEYAGREEMENT);
        OCFDefaultAlgorithmFinder finder = OCFDefaultAlgorithmFinder.getInstance();
        try {
            // Each name is used as the JCA name, the alternative name and the finder lookup key.
            String[] ecAlgorithm = new String[] {"ECDH","ECIES"};
            for(String ecAlg: ecAlgorithm){
				listKeyAlgorithms01.add(new Algorithm<OCFPrivateKey, CardExecutionDecryptECParameterSpec>(
						"OCF",
						usageList02, 
						ecAlg,
						ecAlg,
						new CardExecutionDecryptECParameterSpec(
								ecAlg,
								new AlgorithmIdentifier(PKCSObjectIdentifiers.dhKeyAgreement, DERNull.INSTANCE.toASN1Primitive()),
								finder.findURI(ecAlg),
								"ConcatKDF",
								HexUtil.parse(SEID_ECDH)
								)
						));
            }
		} catch (Throwable e) {
            LOG.debug(e);
		}
		return createAlgorithmProvider(listKeyAlgorithms01);
	}

	/**
	 * Has the same ECDSA entries with SIGNATURE as the only usage, and no ECDH or ECIES.
	 */
	public static AlgorithmProvider<OCFPrivateKey> createDefaultECAlgorithmProviderSignature() {
		List<Usage> usageList01 = Arrays.asList(SIGNATURE);				
		List<Algorithm<OCFPrivateKey,?>> listKeyAlgorithms01 = new ArrayList<Algorithm<OCFPrivateKey,?>>();
		addECSignatureAuthenticationAlgorithms(usageList01, listKeyAlgorithms01);
		return createAlgorithmProvider(listKeyAlgorithms01);
	}

	/**
	 * Always uses SHA256 and SEID_ECDSA_SHA256. An exception ends the loops and is logged at debug
	 * level, and entries already added stay in the list.
	 */
	private static void addECSignatureAuthenticationAlgorithms(List<Usage> usageAlgorithms, List<Algorithm<OCFPrivateKey, ?>> listAlgorithms) {
		try {
			String hashAlgorithm = "SHA256";
			String seid = SEID_ECDSA_SHA256;
            String providerName = "OCF";
            String[] separators = new String[] {"with","hashedWith"};
            String[] formats = new String[] {"ECDSA", "CVC-ECDSA"};
            for(String separator: separators){
                for(String format: formats){
                	// The loops give four names in this order: SHA256withECDSA,
                	// SHA256withCVC-ECDSA, SHA256hashedWithECDSA, SHA256hashedWithCVC-ECDSA.
                	String sigAutAlgorithmName = hashAlgorithm + separator + format;
                	String sigAutAlternativeAlgorithmName = sigAutAlgorithmName;
                    // The alternative name equals the main name. The spec gets both find and
                    // findURI results for that name, plus Boolean.FALSE.
                    listAlgorithms.add(new Algorithm<OCFPrivateKey, CardExecutionSignAuthenticateParameterSpec>(
                    		providerName,
    						usageAlgorithms, 
    						sigAutAlgorithmName,
    						sigAutAlternativeAlgorithmName,
    						new CardExecutionSignAuthenticateParameterSpec(
    								sigAutAlgorithmName, 
    								OCFDefaultAlgorithmFinder.getInstance().find(sigAutAlgorithmName),
    								OCFDefaultAlgorithmFinder.getInstance().findURI(sigAutAlgorithmName), 
    								Boolean.FALSE, 
    								HexUtil.parse(seid)
    								)
    						));
                }
            }
		} catch (Exception e) {
            LOG.debug(e);
		}
	}

    /**
     * Returns null when the builder throws, and the public factories return that null as is.
     */
    protected static AlgorithmProvider<OCFPrivateKey> createAlgorithmProvider(
    		List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms) {
		try {
			return DefaultBaseAlgorithmProviderBuilder.createAlgorithmProvider(
					listKeyAlgorithms
					);
		} catch (Exception e) {
            LOG.debug(e);
		}
		return null;
	}

    /**
     * Registers BouncyCastle, logs each Cipher service whose algorithm name contains "RSA", then
     * logs OAEP cipher instances for SHA224 to SHA512. If "BC" lacks one of them, getInstance
     * throws and main stops at that point.
     */
    public static void main(String[] args) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        Provider provider = Security.getProvider("BC");
        for (java.security.Provider.Service service : provider.getServices()) {
            String k = service.getType();
            if ("Cipher".equals(k) && service.getAlgorithm().contains("RSA")) {
                LOG.debug(service);
            }
        }
        LOG.debug(Cipher.getInstance("RSA/NONE/OAEPWithSHA224AndMGF1Padding", "BC"));
        LOG.debug(Cipher.getInstance("RSA/NONE/OAEPWithSHA256AndMGF1Padding", "BC"));
        LOG.debug(Cipher.getInstance("RSA/NONE/OAEPWithSHA384AndMGF1Padding", "BC"));
        LOG.debug(Cipher.getInstance("RSA/NONE/OAEPWithSHA512AndMGF1Padding", "BC"));
    }
}
