package de.dalrefen.gov2.jca_provider.params;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.sec.SECObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * Parameters given as ASN.1 in CMS and handed on as they are. {@link #addCMSEntries(Provider)}
 * registers them for the CMS ECDH key agreement schemes, whose parameters name the key wrap
 * algorithm (an AlgorithmIdentifier).
 */
public abstract class AbstractAlgorithmParameterSpi extends AlgorithmParametersSpi
{
	private ASN1Primitive parameters = null;

	/**
	 * Parameters of the CMS ECDH schemes: the AlgorithmIdentifier of the key wrap algorithm.
	 */
	public static class KeyWrapAlgorithmParameters extends AbstractAlgorithmParameterSpi
	{
		@Override
		protected void checkParameters(ASN1Primitive parameters) throws IOException
		{
			try
			{
				AlgorithmIdentifier.getInstance(parameters);
			}
			catch (IllegalArgumentException ex)
			{
				throw new IOException("no key wrap algorithm identifier: " + ex.getMessage(), ex);
			}
		}

		@Override
		protected String engineToString()
		{
			return "key wrap algorithm: " + (getParameters() != null ? AlgorithmIdentifier.getInstance(getParameters()).getAlgorithm() : null);
		}
	}

	/**
	 * Registers the parameters of the CMS ECDH key agreement schemes (by OID) with the provider.
	 */
	public static void addCMSEntries(Provider provider)
	{
		final String[] oids = {
			X9ObjectIdentifiers.dhSinglePass_stdDH_sha1kdf_scheme.getId(),
			SECObjectIdentifiers.dhSinglePass_stdDH_sha224kdf_scheme.getId(),
			SECObjectIdentifiers.dhSinglePass_stdDH_sha256kdf_scheme.getId(),
			SECObjectIdentifiers.dhSinglePass_stdDH_sha384kdf_scheme.getId(),
			SECObjectIdentifiers.dhSinglePass_stdDH_sha512kdf_scheme.getId() };
		for (String oid : oids)
		{
			provider.put("AlgorithmParameters." + oid, KeyWrapAlgorithmParameters.class.getName());
		}
	}

	/**
	 * @throws IOException if the parameters do not have the form expected
	 */
	protected abstract void checkParameters(ASN1Primitive parameters) throws IOException;

	protected final ASN1Primitive getParameters()
	{
		return parameters;
	}

	@Override
	protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException
	{
		throw new InvalidParameterSpecException("parameters are given encoded only");
	}

	@Override
	protected void engineInit(byte[] params) throws IOException
	{
		final ASN1Primitive primitive = ASN1Primitive.fromByteArray(params);
		checkParameters(primitive);
		parameters = primitive;
	}

	@Override
	protected void engineInit(byte[] params, String format) throws IOException
	{
		if (format != null && !"ASN.1".equalsIgnoreCase(format) && !"DER".equalsIgnoreCase(format))
		{
			throw new IOException("unknown format: " + format);
		}
		engineInit(params);
	}

	@Override
	protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException
	{
		throw new InvalidParameterSpecException("parameters are given encoded only");
	}

	@Override
	protected byte[] engineGetEncoded() throws IOException
	{
		if (parameters == null)
		{
			throw new IOException("not initialized");
		}
		return parameters.getEncoded(ASN1Encoding.DER);
	}

	@Override
	protected byte[] engineGetEncoded(String format) throws IOException
	{
		return engineGetEncoded();
	}
}
