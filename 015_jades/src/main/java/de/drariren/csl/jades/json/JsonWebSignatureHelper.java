/*
 * Static helpers that read JWS and JAdES headers through one shared Jackson mapper. They map JWS
 * algorithm names to JCA names, test header names against a fixed list, and read the etsiU array
 * from a signature's unprotected header. The etsiU array must be either all base64url strings or
 * all JSON objects. parseEtsiUHeader checks this first and then builds an EtsiUHeaderParams, in
 * which string elements keep their text for later hashing. Other methods decode single elements,
 * collect member values by name, and convert JSON into maps or lists.
 */
package de.drariren.csl.jades.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.drariren.csl.jades.JAdESSignature;
import de.drariren.csl.jades.util.Base64Util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonWebSignatureHelper
{

  private static Base64Util base64Util = new Base64Util();

  private static final ObjectMapper mapper = new ObjectMapper();

  /**
   * Holds both signature algorithms and short digest names, so one lookup serves both kinds.
   */
  private static final Map<String, String> algorithms = new HashMap<>();

  private static final List<String> critHeaderNames = new ArrayList<>();

  private static final String ETSI_U_HEADER_NAME = JsonWebSignature.JADES_ETSI_U_HEADER_PARAMETER_NAME;

  static
  {
    algorithms.put("RS256", "SHA256withRSA");
    algorithms.put("RS512", "SHA512withRSA");
    algorithms.put("ES256", "SHA256withECDSA");
    algorithms.put("ES512", "SHA512withECDSA");

    algorithms.put("S256", "SHA-256");
    algorithms.put("S384", "SHA-384");
    algorithms.put("S512", "SHA-512");

    critHeaderNames.add(JsonWebSignature.JADES_HEADER_PARAMETER_NAME_SIGNING_TIME);
    critHeaderNames.add(JsonWebSignature.JADES_HEADER_PARAMETER_NAME_OTHER_X509_DIGEST);
    critHeaderNames.add(JsonWebSignature.JADES_HEADER_PARAMETER_NAME_OTHER_X509_DIGESTS);
    critHeaderNames.add(JsonWebSignature.JADES_HEADER_PARAMETER_NAME_COMMITMENT_TYPE_INDICATION);
    critHeaderNames.add(JsonWebSignature.JADES_HEADER_PARAMETER_NAME_SIGNATURE_PRODUCTION_PLACE);
    critHeaderNames.add(JsonWebSignature.JADES_HEADER_PARAMETER_NAME_SIGNER_ATTRIBUTES);
    critHeaderNames.add(JsonWebSignature.JADES_HEADER_PARAMETER_NAME_CONTENT_TIMESTAMPS);
    critHeaderNames.add(JsonWebSignature.JADES_HEADER_PARAMETER_NAME_SIGPID);
    critHeaderNames.add(JsonWebSignature.JADES_HEADER_PARAMETER_NAME_DETACHED_CONTENT);
  }

  private JsonWebSignatureHelper()
  {
  }

  /**
   * Names not in the table give null. For example, "ES256" gives "SHA256withECDSA", while "PS256"
   * gives null.
   */
  public static String mapJWSAlgoToJCA(String alg)
  {
    return algorithms.get(alg);
  }

  /**
   * Exact, case-sensitive match: "sigT" gives true and "alg" gives false.
   */
  public static boolean isCrit(String header)
  {
    return critHeaderNames.contains(header);
  }

  public static EtsiUHeaderParams parseEtsiUHeader(JAdESSignature sig) throws EtsiUConformityException
  {
    // Runs before any parsing, so a mixed array fails at once. An absent or empty etsiU passes
    // this check.
    if (!checkEtsiUHeaderElementConformity(sig))
    {
      throw new EtsiUConformityException("etsiU header contains mixed elements");
    }

    Map<String, Object> jwsUnprotectedHeaders = sig.getJwsUnprotectedHeaders();

    if (jwsUnprotectedHeaders != null && jwsUnprotectedHeaders.containsKey(ETSI_U_HEADER_NAME))
    {
      // A value that is not a JSON array makes convertValue throw IllegalArgumentException.
      List<Object> values = mapper.convertValue(jwsUnprotectedHeaders.get(ETSI_U_HEADER_NAME),
                                                new TypeReference<List<Object>>()
                                                {
                                                });
      EtsiUHeaderParams etsiUHeaderParams = new EtsiUHeaderParams();
      for (Object value : values)
      {
        EtsiUHeaderParamElement etsiUHeaderParamElement = null;
        // String elements are base64url-decoded and parsed, and the original text is kept for
        // getImprintBytes. A string that decodes but does not parse gives a null map; invalid
        // base64url makes the decoder throw.
        if (value instanceof String)
        {
          etsiUHeaderParamElement = new EtsiUHeaderParamElement((String)value,
                                                                JsonWebSignatureHelper.parseJsonAsMap(Base64.getUrlDecoder()
                                                                                                            .decode((String)value)));
        }
        else
        {
          etsiUHeaderParamElement = new EtsiUHeaderParamElement(parseJsonAsMap(value));
        }
        etsiUHeaderParams.add(etsiUHeaderParamElement);
      }
      return etsiUHeaderParams;
    }

    // Null means the signature has no etsiU header at all. An empty array gives an empty
    // EtsiUHeaderParams instead.
    return null;
  }

  /**
   * Maps are returned by a cast, with no copy. Base64url strings are decoded and read as UTF-8
   * JSON, and invalid JSON throws JsonProcessingException. Anything else gives null.
   */
  public static Map<String, Object> parseEtsiUHeaderElement(Object element) throws JsonProcessingException
  {
    if (element instanceof Map)
    {
      return (Map<String, Object>)element;
    }
    else if (element instanceof String && base64Util.isB64UrlString(element))
    {
      byte[] decoded = Base64.getUrlDecoder().decode(((String)element).getBytes());
      String decString = new String(decoded, StandardCharsets.UTF_8);
      return mapper.readValue(decString, new TypeReference<Map<String, Object>>()
      {
      });
    }
    return null;
  }

  public static List<Object> getEtsiUElementList(JAdESSignature sig)
  {
    Map<String, Object> jwsUnprotectedHeaders = sig.getJwsUnprotectedHeaders();

    if (jwsUnprotectedHeaders != null && jwsUnprotectedHeaders.containsKey(ETSI_U_HEADER_NAME))
    {
      // Unchecked cast: an etsiU value that is not a List fails here with ClassCastException.
      return (List<Object>)jwsUnprotectedHeaders.get(ETSI_U_HEADER_NAME);
    }
    return Collections.emptyList();
  }

  /**
   * Returns the named member's value from each element that holds it, in array order. Elements
   * that are neither maps nor base64url strings are skipped, because parseEtsiUHeaderElement
   * returns null for them.
   */
  public static List<Object> getEtsiUElementByName(JAdESSignature sig, String etsiUElementName) throws JsonProcessingException
  {
    List<Object> results = new ArrayList<>();
    Map<String, Object> jwsUnprotectedHeaders = sig.getJwsUnprotectedHeaders();

    if (jwsUnprotectedHeaders != null && jwsUnprotectedHeaders.containsKey(ETSI_U_HEADER_NAME))
    {
      List<Object> etsiUElements = (List<Object>)jwsUnprotectedHeaders.get(ETSI_U_HEADER_NAME);
      for (Object element : etsiUElements)
      {
        Map<String, Object> etsiUHeaderElement = parseEtsiUHeaderElement(element);
        if (etsiUHeaderElement != null && etsiUHeaderElement.containsKey(etsiUElementName))
        {
          results.add(etsiUHeaderElement.get(etsiUElementName));
        }
      }
    }
    return results;
  }

  /**
   * Read failures are swallowed and reported as null, so callers must null-check the result.
   */
  public static Map<String, Object> parseJsonAsMap(byte[] json)
  {
    try
    {
      return mapper.readValue(json, new TypeReference<Map<String, Object>>()
      {
      });
    }
    catch (IOException e)
    {
      return null;
    }
  }

  /**
   * Unlike parseJsonAsMap, read failures propagate as IOException.
   */
  public static <T> T fromJSON(String json, Class<T> type) throws IOException
  {
    return mapper.readValue(json, type);
  }

  /**
   * Converts an already parsed value, such as a nested map. A value that is not shaped like an
   * object makes Jackson throw IllegalArgumentException.
   */
  public static Map<String, Object> parseJsonAsMap(Object json)
  {
    return mapper.convertValue(json, new TypeReference<Map<String, Object>>()
    {
    });
  }

  public static List<Object> parseJsonAsObjectList(Object json)
  {
    return mapper.convertValue(json, new TypeReference<List<Object>>()
    {
    });
  }

  public static boolean checkEtsiUHeaderElementConformity(JAdESSignature sig)
  {
    List<Object> etsiUElementList = JsonWebSignatureHelper.getEtsiUElementList(sig);
    // Any list whose elements share one form passes: [map, map] passes and [string, map] fails.
    // isAllB64 would already accept an empty list; the explicit isEmpty test avoids the scan.
    return (etsiUElementList.isEmpty() || isAllB64(etsiUElementList) || isAllClearFormat(etsiUElementList));
  }

  public static boolean isAllClearFormat(List<Object> elements)
  {
    for (Object obj : elements)
    {
      if (!(obj instanceof Map<?, ?>))
      {
        return false;
      }
    }
    return true;
  }

  public static boolean isAllB64(List<Object> elements)
  {
    for (Object obj : elements)
    {
      // Base64Util makes the decision and receives each element uncast, including values that are
      // not strings.
      if (!base64Util.isB64UrlString(obj))
      {
        return false;
      }
    }
    return true;
  }

}
