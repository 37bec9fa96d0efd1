package de.drariren.csl.jades;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.drariren.csl.jades.json.JsonCanonicalizerUtil;
import de.drariren.csl.jades.json.JsonWebSignature;
import de.drariren.csl.uom.CoreException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for the creation of the timestamped content for an archive timestamp.
 *
 */
public class ArchiveTimestampMessageImprintHelper
{

  private ArchiveTimestampMessageImprintHelper()
  {
  }

  private static final Logger LOG = LoggerFactory.getLogger(ArchiveTimestampMessageImprintHelper.class);

  static final String SIGD_ERR_MSG = "Validation of detached content not implemented yet";

  /**
   * Returns the timestamped content for an archive timestamp.
   * 
   * TODO check JWS header/payload not b64 encoded compatible.
   * 
   * @param jwsProtectedHeaders The protected header parameter map of the signature.
   * @param jwSig The {@link JsonWebSignature} object, which is continaing the ArchiveTimestamp token to be verified.
   * @return the bytes of the content which is covered by the timestamp.
   * @throws IOException if there was a problem reading from a stream, or the payload or an etsiU entry
   *           could not be written
   * @throws CoreException
   *           if the {@code sigD} header representing a detached signature was encountered, which is not supported yet.
   */
  public static byte[] getTimestampedContent(Map<String, Object> jwsProtectedHeaders, JsonWebSignature jwSig)
    throws IOException, CoreException
  {
    // The bytes are written in a fixed order: payload, '.', protected header, '.', signature, '.',
    // then the etsiU entries left after filtering. Changing the order changes the content the
    // timestamp imprint is checked against.
    try (ByteArrayOutputStream baos = new ByteArrayOutputStream())
    {
      // Only the presence of sigD matters here. A non-null value of any type selects the
      // detached-content path in addPayload.
      Object sigD = jwsProtectedHeaders.get("sigD");

      addPayload(sigD, baos, jwSig);

      baos.write(".".getBytes());
      // The protected header and signature are written in their serialized string form as held by
      // jwSig, not decoded.
      baos.write(jwSig.getProtectedHeaders().getBytes());
      baos.write(".".getBytes());
      baos.write(jwSig.getSignature().getBytes());
      baos.write(".".getBytes());
      // The trailing '.' is always written, even when no etsiU entries follow.
      addUnsignedHeaderParams(baos, jwSig);
      return baos.toByteArray();
    }
  }

  /**
   * The payload is written only when sigD is null. With sigD present, this ends with a CoreException
   * carrying SIGD_ERR_MSG. When writing the payload throws, an IOException carrying the cause is thrown.
   */
  static void addPayload(Object sigD, OutputStream baos, JsonWebSignature jwSig) throws IOException, CoreException
  {
    // The payload when sigD is not present
    boolean contentWritten = false;
    try
    {
      if (sigD == null)
      {
        // This is the payload string exactly as serialized in the JWS, taken as UTF-8 bytes.
        baos.write(jwSig.getPayload().getBytes(StandardCharsets.UTF_8));
        contentWritten = true;
      }
    }
    catch (Exception e)
    {
      LOG.error("Cannot write payload to tst imprint bytes", e);
      throw new IOException("Cannot write payload to tst imprint bytes", e);
    }
    // TODO handle detached content (payload when sigD is present)
    if (!contentWritten)
    {
      LOG.error(SIGD_ERR_MSG);
      throw new CoreException(SIGD_ERR_MSG);
    }
  }

  /**
   * add etsiU header params to timestamped content, if any, except arcTst, tstVD
   */
  static void addUnsignedHeaderParams(OutputStream baos, JsonWebSignature jwSig) throws IOException
  {
    // Any exception below is logged and rethrown as an IOException, so no imprint is made from
    // part of the entries. For example, an entry that is not base64url, or does not decode to a
    // JSON object, ends here.
    try
    {
      ObjectMapper mapper = new ObjectMapper();
      Map<String, Object> jwsUnprotectedHeaders = jwSig.getHeader();
      // Data related to etsiU parameter
      String etsiUHeaderName = "etsiU";
      if (jwsUnprotectedHeaders == null || !jwsUnprotectedHeaders.containsKey(etsiUHeaderName))
      {
        return;
      }

      // A value that cannot be converted to a list throws IllegalArgumentException, which the
      // catch below logs and rethrows.
      List<Object> headerValueList = mapper.convertValue(jwsUnprotectedHeaders.get(etsiUHeaderName),
                                                         new TypeReference<List<Object>>() {});

      if (headerValueList.isEmpty())
      {
        return;
      }

      for (Object headerValue : headerValueList)
      {
        // Only string entries are written. Entries of other types are skipped without a log
        // message.
        if (headerValue instanceof String)
        {
          writeB64UrlEncHeader((String)headerValue, mapper, baos);
        }
        // TODO evaluate header parameters which are not Strings
      }

    }
    catch (Exception e)
    {
      LOG.error("Cannot add unsiged header(s) to imprint bytes", e);
      throw new IOException("Cannot add unsiged header(s) to imprint bytes", e);
    }
  }

  /**
   * Writes a base64url encoded header value to the OuputStream.
   */
  private static void writeB64UrlEncHeader(String headerValue, ObjectMapper mapper, OutputStream baos)
    throws IOException
  {
    // The entry is decoded only to inspect its keys. The original encoded string is what gets
    // written.
    byte[] decoded = Base64.getUrlDecoder().decode(headerValue.getBytes());
    String decString = new String(decoded, StandardCharsets.UTF_8);
    Map<String, Object> headerKeyValueMap = mapper.readValue(decString,
                                                             new TypeReference<Map<String, Object>>() {});

    // avoid adding unsigned arcTst header parameter and tstVD
    // TODO check if tstVD should be considered or not.
    if (!headerKeyValueMap.containsKey("arcTst") && !headerKeyValueMap.containsKey("tstVD"))
    {
      // Entries holding arcTst or tstVD are left out. The others are written in list order with no
      // separator between them.
      baos.write(headerValue.getBytes());
    }
  }

  /**
   * writes a canonicalized value as bytes to the OutputStream.
   */
  private static void writeCanonicalizedValue(Object object, String canonAlgo, OutputStream baos) throws IOException
  {
    byte[] bytesToWrite = getCanonicalizedValue(object, canonAlgo);
    baos.write(bytesToWrite);
  }

  /**
   * Returns a canonicalized value as byte array. Thhe input is expected to be a String or a Map.
   */
  private static byte[] getCanonicalizedValue(Object object, String canonAlgo) throws IOException
  {
    // canonAlgo only triggers a warning. The same canonicalization is used whatever its value.
    if (canonAlgo != null)
    {
      LOG.warn("Canonicalization with an explicit algorithm is not yet supported.");
    }
    // Maps and strings are canonicalized. Any other type, including null, ends in an IOException.
    if (object instanceof Map)
    {
      return new JsonCanonicalizerUtil().canonicalizeJsonMapAsString((Map)object).getBytes();
    }
    else if (object instanceof String)
    {
      return new JsonCanonicalizerUtil().canonicalizeJsonStringAsString((String) object).getBytes();
    }
    // not a map or a string? reuse the exepction mechanism
    else
    {
      LOG.debug("Can not canonicalize value. Must be a Map or String");
      throw new IOException("Can not canonicalize value");
    }
  }

}
