/*
 * Holds one parsed JAdES signature. It carries the protected and unprotected JWS header maps, the
 * signed payload bytes, the etsiU parameters, the policy identifier and store, a message digest
 * and timestamp validation data, all filled in through setters. Every typed header accessor reads
 * only the protected header map. It returns the value either as text via toString or converted by
 * Jackson into a list or map.
 */
package de.drariren.csl.jades;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.drariren.csl.ades.AdESSignature;
import de.drariren.csl.jades.json.EtsiUHeaderParams;
import de.drariren.csl.jades.util.TimestampValidationData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JAdESSignature extends AdESSignature
{
	/**
	 * All headers that are part of the protected headers object.
	 */
	private Map<String, Object> jwsProtectedHeaders;

	/**
	 * All headers that are part of the header object.
	 */
	private Map<String, Object> jwsUnprotectedHeaders;

	/**
	 * Raw content that got signed.
	 */
	private byte[] jwsPayload;

	/**
	 * The etsiU header parameters.
	 */
	private EtsiUHeaderParams etsiUHeaderParams;

	/**
	 * Timestamps together with their validation data.
	 */
	private List<TimestampValidationData> timestampValidationDataList = new ArrayList<>();

	private JAdESSignaturePolicyStore signaturePolicyStore;

	private JAdESSignaturePolicyId signaturePolicyId;

	private byte[] messageDigestValue;

	public EtsiUHeaderParams getEtsiUHeaderParams()
	{
		return etsiUHeaderParams;
	}

	public void setEtsiUHeaderParams(EtsiUHeaderParams etsiUHeaderParams)
	{
		this.etsiUHeaderParams = etsiUHeaderParams;
	}

	/**
	 * Returns the live list, which starts empty and has no setter, so entries are added through
	 * this reference.
	 */
	public List<TimestampValidationData> getTimestampValidationDataList()
	{
		return timestampValidationDataList;
	}

	public JAdESSignaturePolicyStore getSignaturePolicyStore()
	{
		return signaturePolicyStore;
	}

	public void setSignaturePolicyStore(JAdESSignaturePolicyStore signaturePolicyStore)
	{
		this.signaturePolicyStore = signaturePolicyStore;
	}

	public JAdESSignaturePolicyId getSignaturePolicyId()
	{
		return signaturePolicyId;
	}

	public void setSignaturePolicyId(JAdESSignaturePolicyId signaturePolicyId)
	{
		this.signaturePolicyId = signaturePolicyId;
	}

	public byte[] getMessageDigestValue()
	{
		return messageDigestValue;
	}

	public void setMessageDigestValue(byte[] messageDigestValue)
	{
		this.messageDigestValue = messageDigestValue;
	}

	public String getJwsSignatureAlgorithmHeader()
	{
		return getHeaderStringValue("alg");
	}

	public String getJwsContentTypeHeader()
	{
		return getHeaderStringValue("cty");
	}

	public String getJwsSigningTimeHeader()
	{
		return getHeaderStringValue("sigT");
	}

	public List<String> getJwsCertificateChainHeader()
	{
		// The anonymous TypeReference subclass keeps the generic type List<String> available at
		// runtime, so Jackson can convert the parsed value to it.
		return getHeader("x5c", new TypeReference<List<String>>()
		{

		});
	}

	public Map<String, Object> getJwsDetachedContentsHeader()
	{
		return getHeader("sigD", new TypeReference<Map<String, Object>>()
		{

		});
	}

	public String getJwsSha1ThumbprintHeader()
	{
		return getHeaderStringValue("x5t");
	}

	public List<String> getJwsCritHeader()
	{
		return getHeader("crit", new TypeReference<List<String>>()
		{

		});
	}

	public Map<String, Object> getJwsX509DigestHeader()
	{
		return getHeader("x5t#o", new TypeReference<Map<String, Object>>()
		{

		});
	}

	public Map<String, Object> getJwsSigPIdHeader()
	{
		return getHeader("sigPId", new TypeReference<Map<String, Object>>()
		{

		});
	}

	public Map<String, Object> getJwsProtectedHeaders()
	{
		return jwsProtectedHeaders;
	}

	public void setJwsProtectedHeaders(Map<String, Object> jwsProtectedHeaders)
	{
		this.jwsProtectedHeaders = jwsProtectedHeaders;
	}

	public Map<String, Object> getJwsUnprotectedHeaders()
	{
		return jwsUnprotectedHeaders;
	}

	public void setJwsUnprotectedHeaders(Map<String, Object> jwsUnprotectedHeaders)
	{
		this.jwsUnprotectedHeaders = jwsUnprotectedHeaders;
	}

	public byte[] getJwsPayload()
	{
		return jwsPayload;
	}

	public void setJwsPayload(byte[] jwsPayload)
	{
		this.jwsPayload = jwsPayload;
	}

	/**
	 * Requires the protected header map to be set first. A missing key gives null, and any other
	 * value becomes text through toString, so a numeric header 1700000000 is returned as the
	 * string "1700000000".
	 */
	private String getHeaderStringValue(String key)
	{
		Object value = jwsProtectedHeaders.get(key);
		if (value == null)
		{
			return null;
		}
		return value.toString();
	}

	@SuppressWarnings("unchecked")
	private  <T> T getHeader(String key, TypeReference<T> type)
	{
		Object value = jwsProtectedHeaders.get(key);
		if (value == null)
		{
			return null;
		}
		return new ObjectMapper().convertValue(value, type);
	}

}
