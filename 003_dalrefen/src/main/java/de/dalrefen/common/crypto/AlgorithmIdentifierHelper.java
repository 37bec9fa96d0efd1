package de.dalrefen.common.crypto;

import de.dalrefen.basecard.common.crypto.XMGF1ParameterSpec;
import de.dalrefen.basecard.common.crypto.XOAEPParameterSpec;
import de.dalrefen.basecard.common.crypto.XPSSParameterSpec;
import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.asn1.HashAlgorithm;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.PSource;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAESOAEPparams;
import org.bouncycastle.asn1.pkcs.RSASSAPSSparams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Helper for creation and manipulation of {@link AlgorithmIdentifier} objects for algorithms possibly used.
 */
public final class AlgorithmIdentifierHelper
{
    private AlgorithmIdentifierHelper()
    {
        // do not instantiate!
    }


    /**
     * Creates an {@link AlgorithmIdentifier} for RSASSA-PSS with the digest or hash algorithm. The salt length is the
     * length of the hash value, the trailer field is 1.
     *
     * @param algorithm name of hash algorithm
     * @return {@link AlgorithmIdentifier}
     * @throws IllegalArgumentException
     * @throws NullPointerException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws InvalidParameterSpecException
     * @throws IOException
     */
    public static AlgorithmIdentifier createRSAPSSByHashAlgorithm(String algorithm)
        throws IllegalArgumentException, NullPointerException, NoSuchAlgorithmException, NoSuchProviderException,
        InvalidParameterSpecException, IOException
    {
        // The hash name is checked to be non-empty and mapped to its hash length, which becomes
        // the salt length, so SHA-256 gives a 32-byte salt. The same name also selects the MGF1
        // digest.
        HashAlgorithm.Algorithm hashAlgorithm = getHashAlgorithm(algorithm);
        // salt length equals hash length
        // use trailerField -> 1
        return new AlgorithmIdentifier(PKCSObjectIdentifiers.id_RSASSA_PSS, new XPSSParameterSpec(algorithm,
            AlgorithmType.MGF1OAEP.getName(), new XMGF1ParameterSpec(algorithm), hashAlgorithm.getHashLength(), 1)
            .getBouncyCastleParams());
    }


    /**
     * Creates an {@link AlgorithmIdentifier} for RSA-OAEP with the digest or hash algorithm. The mask generator
     * uses the same hash algorithm. The {@link PSource} label is {@link PSource.PSpecified#DEFAULT}, an empty
     * byte array.
     *
     * @param algorithm name of hash algorithm
     * @return {@link AlgorithmIdentifier}
     * @throws IllegalArgumentException
     * @throws NullPointerException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws InvalidParameterSpecException
     * @throws IOException
     */
    public static AlgorithmIdentifier createRSAOAEPByHashAlgorithm(String algorithm)
        throws IllegalArgumentException, NullPointerException, NoSuchAlgorithmException, NoSuchProviderException,
        InvalidParameterSpecException, IOException
    {
        // Unlike the PSS variant, the name is not run through getHashAlgorithm here, so any
        // validation is left to XOAEPParameterSpec and XMGF1ParameterSpec.
        return new AlgorithmIdentifier(PKCSObjectIdentifiers.id_RSAES_OAEP, new XOAEPParameterSpec(algorithm,
            AlgorithmType.MGF1PSS.getName(), new XMGF1ParameterSpec(algorithm), PSource.PSpecified.DEFAULT)
            .getBouncyCastleParams());
    }


    /**
     * The name must be non-null and non-empty. It is resolved only through
     * HashAlgorithm.Algorithm, so only names known there produce a hash length.
     */
    private static HashAlgorithm.Algorithm getHashAlgorithm(String hashAlgorithm)
    {
        AssertUtil.notNullOrEmpty(hashAlgorithm, "name of hash algorithm");
        return HashAlgorithm.Algorithm.getAlgorithmByName(hashAlgorithm);
    }


    /**
     * Returns the parameters for RSA-OAEP decryption encoded in the parameters of an AlgorithmIdentifier object.
     *
     * @param algorithmIdentifier
     * @return
     * @throws NoSuchAlgorithmException
     * @throws InvalidParameterSpecException
     * @throws NoSuchProviderException
     * @throws IOException
     */
    public static RSAESOAEPparams getOAEPParams(AlgorithmIdentifier algorithmIdentifier)
        throws NoSuchAlgorithmException, InvalidParameterSpecException, NoSuchProviderException, IOException
    {
        // The OID is verified before any parameter decoding, so an identifier of another algorithm
        // is rejected by AssertUtil instead of being parsed as OAEP parameters.
        checkAlgorithmIdentifier(algorithmIdentifier, PKCSObjectIdentifiers.id_RSAES_OAEP);
        return new XOAEPParameterSpec(algorithmIdentifier).getBouncyCastleParams();
    }


    /**
     * Returns true if an {@link AlgorithmIdentifier} object is for the RSA-OAEP encryption algorithm.
     *
     * <p>
     * Note: a <code>null</code> argument or a missing algorithm OID results in <code>false</code>.
     * </p>
     *
     * @param algorithmIdentifier
     * @return
     */
    public static boolean isOAEPAlgorithmIdentifier(AlgorithmIdentifier algorithmIdentifier)
    {
        // Unlike getOAEPParams, this never asserts, so it can be used as a guard before calling
        // getOAEPParams.
        return isAlgorithmIdentifier(algorithmIdentifier, PKCSObjectIdentifiers.id_RSAES_OAEP);
    }


    /**
     * Returns true if an {@link AlgorithmIdentifier} object is for the RSASSA-PSS signature algorithm.
     *
     * <p>
     * Note: a <code>null</code> argument or a missing algorithm OID results in <code>false</code>.
     * </p>
     *
     * @param algorithmIdentifier
     * @return
     */
    public static boolean isPSSAlgorithmIdentifier(AlgorithmIdentifier algorithmIdentifier)
    {
        // Unlike getPSSParams, this never asserts, so it can be used as a guard before calling
        // getPSSParams.
        return isAlgorithmIdentifier(algorithmIdentifier, PKCSObjectIdentifiers.id_RSASSA_PSS);
    }


    /**
     * Returns an ASN1Sequence object the ASN1 sequence representing the parameters of the AlgorithmIdentifier.
     *
     * @param algorithmIdentifier
     * @return
     * @throws IOException
     */
    public static ASN1Sequence getASN1SequenceParameters(AlgorithmIdentifier algorithmIdentifier)
        throws IOException
    {
        // The parameters are re-encoded as DER and parsed back as a SEQUENCE. Absent parameters
        // (getParameters() returning null) cannot be dereferenced, and non-SEQUENCE parameters
        // such as NULL are not accepted by ASN1Sequence.getInstance.
        return ASN1Sequence.getInstance(algorithmIdentifier.getParameters().toASN1Primitive().getEncoded("DER"));
    }


    /**
     * Returns the parameters for RSASSA-PSS signatures encoded in the parameters of an AlgorithmIdentifier object.
     *
     * @param algorithmIdentifier
     * @return
     * @throws NoSuchAlgorithmException
     * @throws InvalidParameterSpecException
     * @throws NoSuchProviderException
     * @throws IOException
     */
    public static RSASSAPSSparams getPSSParams(AlgorithmIdentifier algorithmIdentifier)
        throws IllegalArgumentException, NoSuchAlgorithmException, InvalidParameterSpecException, NoSuchProviderException,
        IOException
    {
        // The OID is verified before any parameter decoding, so an identifier of another algorithm
        // is rejected by AssertUtil instead of being parsed as PSS parameters.
        checkAlgorithmIdentifier(algorithmIdentifier, PKCSObjectIdentifiers.id_RSASSA_PSS);
        return new XPSSParameterSpec(algorithmIdentifier).getBouncyCastleParams();
    }


    /**
     * Returns the {@link XOAEPParameterSpec} equivalent of the specified {@link RSAESOAEPparams}.
     *
     * @param rsaesOaepParams
     * @return {@link XOAEPParameterSpec}
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws InvalidParameterSpecException
     * @throws NoSuchProviderException
     */
    public static XOAEPParameterSpec getSpec(RSAESOAEPparams rsaesOaepParams)
        throws NoSuchAlgorithmException, IOException, InvalidParameterSpecException, NoSuchProviderException
    {
        return new XOAEPParameterSpec(rsaesOaepParams);
    }


    /**
     * Returns the {@link XPSSParameterSpec} equivalent for the specified {@link RSASSAPSSparams}.
     *
     * @param rsaessaPssParams
     * @return {@link XPSSParameterSpec}
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws InvalidParameterSpecException
     * @throws NoSuchProviderException
     */
    public static XPSSParameterSpec getSpec(RSASSAPSSparams rsaessaPssParams)
        throws NoSuchAlgorithmException, IOException, InvalidParameterSpecException, NoSuchProviderException
    {
        return new XPSSParameterSpec(rsaessaPssParams);
    }


    /**
     * Rejects, via AssertUtil, a null identifier, a null OID or an OID different from the expected
     * one, in that order.
     */
    private static void checkAlgorithmIdentifier(AlgorithmIdentifier algorithmIdentifier,
        ASN1ObjectIdentifier expectedAlgorithmObjectIdentifier)
    {
        AssertUtil.notNull(algorithmIdentifier, "algorithm identifier");
        ASN1ObjectIdentifier algorithmObjectIdentifier = algorithmIdentifier.getAlgorithm();
        AssertUtil.notNull(algorithmObjectIdentifier, "algorithm identifier OID");
        AssertUtil.equals(expectedAlgorithmObjectIdentifier, algorithmObjectIdentifier,
            "algorithm identifier OID");
    }


    /**
     * Non-throwing counterpart of checkAlgorithmIdentifier. The comparison is made on the expected
     * OID, so a null OID yields false instead of an exception.
     */
    private static boolean isAlgorithmIdentifier(AlgorithmIdentifier algorithmIdentifier,
        ASN1ObjectIdentifier expectedAlgorithmObjectIdentifier)
    {
        if (algorithmIdentifier == null)
            return false;
        ASN1ObjectIdentifier algorithmObjectIdentifier = null;
        try
        {
            algorithmObjectIdentifier = algorithmIdentifier.getAlgorithm();
        }
        catch (NullPointerException e)
        {
            return false;
        }
        return expectedAlgorithmObjectIdentifier.equals(algorithmObjectIdentifier);
    }

}
