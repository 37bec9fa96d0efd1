/*
 * Builds PSS parameters from an AlgorithmIdentifier, from Bouncy Castle RSASSA-PSS-params, or from
 * their parts. The first two DER-encode their input, decode it through the "BC" provider's "PSS"
 * AlgorithmParameters into a PSSParameterSpec, and hand its values to the parts constructor. That
 * constructor resolves the digest and MGF types by name through AlgorithmType and encodes the
 * values with the same provider to build the Bouncy Castle form. Each instance thus holds the JCA
 * view in the superclass and the ASN.1 view in bouncyParameters; getEncoded returns the DER
 * encoding of the latter.
 */
package de.dalrefen.basecard.common.crypto;

import de.dalrefen.common.crypto.AlgorithmType;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PSSParameterSpec;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSASSAPSSparams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Extends <code>java.security.spec.PSSParameterSpec</code> with the names, URIs and OIDs of its
 * algorithms and its Bouncy Castle form (RSASSA-PSS-params), like {@link XOAEPParameterSpec}.
 */
public final class XPSSParameterSpec extends PSSParameterSpec implements XParameterSpec<RSASSAPSSparams> {

	/**
	 * Name of provider which has to provide this algorithm parameters.
	 */
	public static final String ALGORITHM_PARAMETERS_PSS_PROVIDER_NAME = "BC";

	/**
	 * Name of algorithm parameters.
	 */
	public static final String ALGORITHM_PARAMETERS_PSS = "PSS";

	/**
	 * Set once from the provider's encoding of the same values the superclass holds.
	 */
	private final RSASSAPSSparams bouncyParameters;
	private final AlgorithmType digestAlgorithmType;
	private final AlgorithmType mgfType;

	public XPSSParameterSpec(final AlgorithmIdentifier algorithmIdentifier) throws NoSuchAlgorithmException, InvalidParameterSpecException, NoSuchProviderException, IOException {
		// The identifier's parameters are re-encoded as DER before decoding.
		this(decode(algorithmIdentifier.getParameters().toASN1Primitive().getEncoded("DER")));
	}

	public XPSSParameterSpec(final RSASSAPSSparams params) throws NoSuchAlgorithmException, InvalidParameterSpecException, NoSuchProviderException, IOException {
		this(decode(params.getEncoded()));
	}

	private XPSSParameterSpec(final PSSParameterSpec spec) throws NoSuchAlgorithmException, InvalidParameterSpecException, NoSuchProviderException, IOException {
		// XMGF1ParameterSpec throws InvalidParameterSpecException when the decoded MGF parameters
		// are not MGF1 parameters.
		this(spec.getDigestAlgorithm(), spec.getMGFAlgorithm(), new XMGF1ParameterSpec(spec.getMGFParameters()), spec.getSaltLength(), spec.getTrailerField());
	}

	/**
	 * @param digestAlgo name of the digest algorithm
	 * @param mgfAlgo name of the mask generation function
	 * @param mgfSpec parameters of the mask generation function
	 * @param saltLength length of the salt
	 * @param trailerField trailer field
	 */
	public XPSSParameterSpec(final String digestAlgo, final String mgfAlgo, final XMGF1ParameterSpec mgfSpec, final int saltLength, final int trailerField) throws NoSuchAlgorithmException, InvalidParameterSpecException, NoSuchProviderException, IOException {
		super(digestAlgo, mgfAlgo, mgfSpec, saltLength, trailerField);
		// The types are looked up from the names as given; the digest and MGF URI and OID getters
		// read them.
		digestAlgorithmType = AlgorithmType.getType(digestAlgo);
		mgfType = AlgorithmType.getType(mgfAlgo);
		// AlgorithmParameters.getInstance throws NoSuchProviderException when no provider named
		// "BC" is registered.
		final AlgorithmParameters algorithmParameters = AlgorithmParameters.getInstance(ALGORITHM_PARAMETERS_PSS, ALGORITHM_PARAMETERS_PSS_PROVIDER_NAME);
		// The provider encodes the digest and MGF by their standard names.
		algorithmParameters.init(new PSSParameterSpec(digestAlgo, "MGF1", mgfSpec, saltLength, trailerField));
		// Parses the provider's encoding, so the Bouncy Castle form always matches the values
		// passed to super.
		bouncyParameters = RSASSAPSSparams.getInstance(algorithmParameters.getEncoded());
	}

	private static PSSParameterSpec decode(final byte[] encoded) throws NoSuchAlgorithmException, NoSuchProviderException, IOException, InvalidParameterSpecException {
		// The same provider and algorithm as the parts constructor, so decoding and encoding stay
		// symmetric.
		final AlgorithmParameters ap = AlgorithmParameters.getInstance(ALGORITHM_PARAMETERS_PSS, ALGORITHM_PARAMETERS_PSS_PROVIDER_NAME);
		ap.init(encoded);
		return ap.getParameterSpec(PSSParameterSpec.class);
	}

	@Override
	public AlgorithmType getType() {
		// Derived from the fixed name on every call, not stored.
		return AlgorithmType.getType(getName());
	}

	@Override
	public String getName() {
		return "RSASSA-PSS";
	}

	@Override
	public String getURI() {
		// The URI comes from the type, while getOID uses the Bouncy Castle constant directly.
		return getType().getURI();
	}

	@Override
	public String getOID() {
		return PKCSObjectIdentifiers.id_RSASSA_PSS.getId();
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
	public String getMGFAlgorithmURI() {
		return mgfType.getURI();
	}

	@Override
	public String getMGFAlgorithmOID() {
		return mgfType.getOID();
	}

	@Override
	public AlgorithmType getMGFType() {
		return mgfType;
	}

	@Override
	public RSASSAPSSparams getBouncyCastleParams() {
		return bouncyParameters;
	}

	@Override
	public byte[] getEncoded() throws IOException {
		// Encodes the stored Bouncy Castle form, not the superclass values.
		return bouncyParameters.toASN1Primitive().getEncoded("DER");
	}
}
