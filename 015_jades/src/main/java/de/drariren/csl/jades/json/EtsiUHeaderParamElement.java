/*
 * Wraps one element of the etsiU header as a parsed map and remembers whether it arrived as a
 * base64url string. getImprintBytes uses that flag to choose the bytes to hash: the original
 * string's UTF-8 bytes, or else the canonicalized JSON text of the map. The element's position in
 * its list is not set here; EtsiUHeaderParams.add sets it.
 */
package de.drariren.csl.jades.json;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class EtsiUHeaderParamElement
{

  private int etsiUIndex;

  private boolean wasB64UrlEnc;

  private String b64UrlEnc;

  private Map<String, Object> paramMap;

  public EtsiUHeaderParamElement(String b64UrlEnc, Map<String, Object> paramMap)
  {
    super();
    this.b64UrlEnc = b64UrlEnc;
    this.paramMap = paramMap;
    this.wasB64UrlEnc = true;
  }

  public EtsiUHeaderParamElement(Map<String, Object> paramMap)
  {
    super();
    this.paramMap = paramMap;
    this.wasB64UrlEnc = false;
  }

  public Map<String, Object> getParameterMap()
  {
    return paramMap;
  }

  public byte[] getImprintBytes(JsonCanonicalizerUtil canonicUtil) throws JsonProcessingException
  {
    // Encoded elements return their original text, not a new serialization of the map, so the
    // bytes match what was in the header.
    if (wasB64UrlEnc)
    {
      return b64UrlEnc.getBytes(StandardCharsets.UTF_8);
    }
    return canonicUtil.canonicalizeJsonMapAsString(paramMap).getBytes(StandardCharsets.UTF_8);
  }

  public int getEtsiUIndex()
  {
    return etsiUIndex;
  }

  public void setEtsiUIndex(int etsiUIndex)
  {
    this.etsiUIndex = etsiUIndex;
  }

}
