package de.dalrefen.basecard.common.crypto;

import de.dalrefen.common.crypto.AlgorithmType;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.asn1.pkcs.RSAESOAEPparams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * 
 * Extends <code>javax.crypto.spec.OAEPParameterSpec</code> with some
 * enhancements
 * and convenience methods.
 * 
 * 
 */
public final class XOAEPParameterSpec extends OAEPParameterSpec
        implements XParameterSpec<RSAESOAEPparams> {

    /**
     * Name of provider which has to provide this algorithm parameters.
     * 
     * @see java.security.AlgorithmParameters
     */
    public static final String ALGORITHM_PARAMETERS_OAEP_ROVIDER_NAME = "BC";

    /**
     * Name of algorithm parameters.
     * 
     * @see java.security.AlgorithmParameters
     */
    public static final String ALGORITHM_PARAMETERS_OAEP = "OAEP";

    /**
     * The Bouncy Castle ASN.1 form of these parameters is built once in the constructor.
     * getEncoded uses this cached form.
     */
    private final RSAESOAEPparams bouncyParameters;

    /**
     * Both are resolved through AlgorithmType once at construction. The MGF is looked up in the
     * CIPHERING context.
     */
    private final AlgorithmType digestAlgorithmType;
    private final AlgorithmType mgfType;

    private final static AlgorithmType TYPE = AlgorithmType.RSAES_OAEP;

    public XOAEPParameterSpec(final AlgorithmIdentifier algorithmIdentifier)
            throws NoSuchAlgorithmException, InvalidParameterSpecException,
            NoSuchProviderException,
            IOException {
        // The identifier's parameters are re-encoded as DER and parsed by the "BC" provider, then
        // rebuilt through the main constructor.
        this(createSpec(algorithmIdentifier
                .getParameters()
                .toASN1Primitive()
                .getEncoded("DER")));
    }

    public XOAEPParameterSpec(final AlgorithmParameters algorithmParameters)
            throws NoSuchAlgorithmException, InvalidParameterSpecException,
            NoSuchProviderException,
            IOException {
        this(createSpec(algorithmParameters.getEncoded()));
    }

    public XOAEPParameterSpec(final RSAESOAEPparams rsaesoaepParams)
            throws NoSuchAlgorithmException, IOException,
            InvalidParameterSpecException, NoSuchProviderException {
        this(createSpec(rsaesoaepParams.getEncoded()));
    }

    /**
     * The provider must be registered under the name "BC". Otherwise
     * AlgorithmParameters.getInstance throws NoSuchProviderException.
     */
    public static XOAEPParameterSpec createSpec(final byte[] oaepParamsEncoded)
            throws NoSuchAlgorithmException, IOException,
            InvalidParameterSpecException, NoSuchProviderException {
        final AlgorithmParameters ap =
                AlgorithmParameters.getInstance(ALGORITHM_PARAMETERS_OAEP,
                        ALGORITHM_PARAMETERS_OAEP_ROVIDER_NAME);
        ap.init(oaepParamsEncoded);
        // The decoded OAEPParameterSpec is passed through the main constructor, which encodes it
        // again. So every construction path calls the provider twice.
        return new XOAEPParameterSpec(ap
                .getParameterSpec(OAEPParameterSpec.class));
    }

    public XOAEPParameterSpec(final OAEPParameterSpec oaepParameterSpec)
            throws NullPointerException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidParameterSpecException,
            IOException {
        // All constructors end up in the four-argument constructor, so algorithm names are always
        // normalised through AlgorithmType.
        this(oaepParameterSpec.getDigestAlgorithm(), oaepParameterSpec
                .getMGFAlgorithm(), oaepParameterSpec.getMGFParameters(),
                oaepParameterSpec.getPSource());
    }

    /**
     * Constructor.
     * 
     * @param digestAlgo
     *            Name of the digest algorithm
     * @param mgfAlgo
     *            Name of the mask derivation function algorithm
     * @param mgfSpec
     *            Parameters for the mask derivation function
     * @param pSpecifiedSource
     *            The source of the encoding input P
     * @throws NullPointerException
     *             if <code>digestAlgo</code>, <code>mgfAlgo</code> or
     *             <code>pSpecifiedSource</code> is null
     * @throws NoSuchProviderException
     *             if provider of smartcard requested digest is not available
     * @throws NoSuchAlgorithmException
     *             if digest algorithm is not known
     * @throws InvalidParameterSpecException
     *             if some of the data could not be converted to parameter
     *             specifications
     * @throws IOException
     *             if parameters could not be encoded
     */
    public XOAEPParameterSpec(final String digestAlgo, final String mgfAlgo,
            final AlgorithmParameterSpec mgfSpec,
            final PSource pSpecifiedSource)
            throws NullPointerException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidParameterSpecException,
            IOException {
        // super() must come first, so AlgorithmType.getType runs here for the names and again
        // below for the fields. The MGF parameters are wrapped in XMGF1ParameterSpec.
        super(AlgorithmType.getType(digestAlgo).getName(), AlgorithmType
                .getType(mgfAlgo, AlgorithmType.Context.CIPHERING).getName(),
                new XMGF1ParameterSpec(mgfSpec), pSpecifiedSource);
        digestAlgorithmType = AlgorithmType.getType(digestAlgo);
        mgfType = AlgorithmType.getType(mgfAlgo,
                AlgorithmType.Context.CIPHERING);
        final AlgorithmParameters algorithmParameters =
                AlgorithmParameters.getInstance(ALGORITHM_PARAMETERS_OAEP,
                        ALGORITHM_PARAMETERS_OAEP_ROVIDER_NAME);
        // getDigestAlgorithm is overridden to read digestAlgorithmType. That field must be
        // assigned before the provider reads this spec, so keep the assignments above this call.
        algorithmParameters.init(this);
        bouncyParameters =
                RSAESOAEPparams.getInstance(algorithmParameters.getEncoded());
    }

    @Override
    public AlgorithmType getType() {
        // Fixed to RSAES_OAEP for every instance, whatever the digest or MGF.
        return TYPE;
    }

    @Override
    public String getName() {
        return TYPE.getName();
    }

    @Override
    public String getURI() {
        return TYPE.getURI();
    }

    @Override
    public String getOID() {
        return TYPE.getOID();
    }

    @Override
    public String getDigestAlgorithm() {
        return digestAlgorithmType.getName();
    }

    @Override
    public AlgorithmType getDigestAlgorithmType() {
        return digestAlgorithmType;
    }

    @Override
    public String getDigestAlgorithmURI() {
        return digestAlgorithmType.getURI();
    }

    @Override
    public String getDigestAlgorithmOID() {
        return digestAlgorithmType.getOID();
    }

    @Override
    public String getMGFAlgorithm() {
        // Returns the name resolved at construction. The URI and OID below come from the same
        // AlgorithmType.
        return super.getMGFAlgorithm();
    }

    /**
     * Gets the identifier (URI) of the mask generation function algorithm.
     * 
     * @return The MGF algorithm identifier (URI)
     */
    @Override
    public String getMGFAlgorithmURI() {
        return this.mgfType.getURI();
    }

    /**
     * Gets the identifier (OID) of the mask generation function algorithm.
     * 
     * @return The MGF algorithm identifier (OID)
     */
    @Override
    public String getMGFAlgorithmOID() {
        return this.mgfType.getOID();
    }

    /**
     * Gets the type of the mask generation function algorithm.
     * 
     * @return The MGF algorithm type
     */
    @Override
    public AlgorithmType getMGFType() {
        return this.mgfType;
    }

    @Override
    public RSAESOAEPparams getBouncyCastleParams() {
        return bouncyParameters;
    }

    @Override
    public byte[] getEncoded() throws IOException {
        // Encodes the params cached at construction, not values read again from the getters.
        return getBouncyCastleParams().toASN1Primitive()
                .getEncoded("DER");
    }

}
