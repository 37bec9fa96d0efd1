/*
 * Stand-in for the remote (REST) sign service: a small HTTP server on loopback that holds its keys
 * locally, lists them (GET <base>/resourceRefs) and really signs what it gets with them:
 * PUT <base>/complex/keyid/<id> (SignRequest with one hash, RAW output; PUT <base>/complex takes the
 * first key), PUT <base>/rawsignbatch/keyid/<id> (RawSignBatchRequest) and PUT <base>/handle/<id> (a
 * document, answered with its raw signature value). When given the sign-in stand-in's key it accepts
 * only requests with a valid bearer token. Not the real service.
 */
package de.drariren.csc.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.drariren.csc.signservice.model.RawSignBatchRequest;
import de.drariren.csc.signservice.model.RawSignBatchResponse;
import de.drariren.csc.signservice.model.SignRequest;
import de.drariren.csc.signservice.model.SignResponse;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SignServiceStandIn implements Closeable
{
  private static final ObjectMapper JSON = new ObjectMapper();

  private static final String BASE = "/signservice";

  private static final Map<String, String> DIGEST_OIDS = Map.of("SHA-1", "1.3.14.3.2.26", "SHA-224",
      "2.16.840.1.101.3.4.2.4", "SHA-256", "2.16.840.1.101.3.4.2.1", "SHA-384", "2.16.840.1.101.3.4.2.2",
      "SHA-512", "2.16.840.1.101.3.4.2.3");

  private static final String[] RSA_ALGORITHMS = {"http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1",
      "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512"};

  private static final String[] EC_ALGORITHMS = {"http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256",
      "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512"};

  private final Map<String, Object[]> keys = new LinkedHashMap<>();

  private final PublicKey tokenKey;

  private HttpServer server;

  /**
   * @param tokenKey key verifying the bearer tokens, null to accept requests without a token
   */
  public SignServiceStandIn(PublicKey tokenKey)
  {
    this.tokenKey = tokenKey;
  }

  public void addKey(String id, String name, PrivateKey key, X509Certificate certificate)
  {
    keys.put(id, new Object[] {name, key, certificate});
  }

  /**
   * Starts the server on a free loopback port.
   *
   * @return the base URL of the service
   */
  public String start() throws IOException
  {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext(BASE + "/", this::handle);
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
  }

  @Override
  public void close()
  {
    if (server != null)
    {
      server.stop(0);
    }
  }

  private void handle(HttpExchange ex) throws IOException
  {
    try
    {
      String auth = ex.getRequestHeaders().getFirst("Authorization");
      if (tokenKey != null
          && (auth == null || !auth.startsWith("Bearer ") || !KeycloakStandIn.verify(auth.substring(7), tokenKey)))
      {
        send(ex, 401, "text/plain", "UNAUTHORIZED".getBytes(StandardCharsets.UTF_8));
        return;
      }
      String path = ex.getRequestURI().getPath().substring(BASE.length() + 1);
      String method = ex.getRequestMethod();
      if ("GET".equals(method) && "resourceRefs".equals(path))
      {
        resourceRefs(ex);
      }
      else if ("PUT".equals(method) && path.startsWith("complex/keyid/"))
      {
        complex(ex, key(path.substring("complex/keyid/".length())));
      }
      else if ("PUT".equals(method) && "complex".equals(path) && !keys.isEmpty())
      {
        complex(ex, keys.values().iterator().next());
      }
      else if ("PUT".equals(method) && path.startsWith("rawsignbatch/keyid/"))
      {
        rawSignBatch(ex, key(path.substring("rawsignbatch/keyid/".length())));
      }
      else if ("PUT".equals(method) && path.startsWith("handle/"))
      {
        Object[] key = key(path.substring("handle/".length()));
        PrivateKey pk = (PrivateKey) key[1];
        Signature sig = Signature.getInstance("RSA".equals(pk.getAlgorithm()) ? "SHA256withRSA" : "SHA256withECDSA");
        sig.initSign(pk);
        sig.update(ex.getRequestBody().readAllBytes());
        send(ex, 200, "application/octet-stream", sig.sign());
      }
      else
      {
        send(ex, 404, "text/plain", ("no resource " + path).getBytes(StandardCharsets.UTF_8));
      }
    }
    catch (UnknownKeyException e)
    {
      send(ex, 404, "text/plain", ("NO_KEYS_FOR_USER: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
    }
    catch (IllegalArgumentException | IOException e)
    {
      send(ex, 400, "text/plain", ("ILLEGAL_ARGUMENTS: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
    }
    catch (GeneralSecurityException | RuntimeException e)
    {
      send(ex, 500, "text/plain", ("SIGN_SERVICE_INTERNAL_ERROR: " + e).getBytes(StandardCharsets.UTF_8));
    }
    finally
    {
      ex.close();
    }
  }

  private Object[] key(String id)
  {
    Object[] key = keys.get(id);
    if (key == null)
    {
      throw new UnknownKeyException(id);
    }
    return key;
  }

  private void resourceRefs(HttpExchange ex) throws IOException, GeneralSecurityException
  {
    List<Map<String, Object>> refs = new ArrayList<>();
    for (Map.Entry<String, Object[]> e : keys.entrySet())
    {
      PrivateKey pk = (PrivateKey) e.getValue()[1];
      String[] algorithms = "RSA".equals(pk.getAlgorithm()) ? RSA_ALGORITHMS : EC_ALGORITHMS;
      Map<String, Object> ref = new LinkedHashMap<>();
      ref.put("id", e.getKey());
      ref.put("name", e.getValue()[0]);
      ref.put("algorithm", pk.getAlgorithm());
      ref.put("format", pk.getFormat());
      ref.put("certificate", ((X509Certificate) e.getValue()[2]).getEncoded());
      ref.put("supportedAlgorithms", Map.of("SIGN", algorithms, "AUTHENTICATE", algorithms));
      refs.add(ref);
    }
    send(ex, 200, "application/json", JSON.writeValueAsBytes(Map.of("resourceReferences", refs)));
  }

  private void complex(HttpExchange ex, Object[] key) throws IOException, GeneralSecurityException
  {
    SignRequest request = JSON.readValue(ex.getRequestBody(), SignRequest.class);
    if (request.getSignOptions() == null || request.getSignOptions().getSignParameters() == null
        || request.getDataToBeSigned().size() != 1
        || !"RAW".equals(request.getSignOptions().getSignParameters().getOutputFormat()))
    {
      throw new IllegalArgumentException("one hash with RAW sign parameters expected");
    }
    SignResponse response = new SignResponse();
    response.setSignedData(signHash((PrivateKey) key[1],
        request.getSignOptions().getSignParameters().getSignatureAlgorithmURI(),
        request.getSignOptions().getSignParameters().getDigestAlgorithmURI(), request.getDataToBeSigned().get(0)));
    send(ex, 200, "application/json", JSON.writeValueAsBytes(response));
  }

  private void rawSignBatch(HttpExchange ex, Object[] key) throws IOException, GeneralSecurityException
  {
    RawSignBatchRequest request = JSON.readValue(ex.getRequestBody(), RawSignBatchRequest.class);
    RawSignBatchResponse response = new RawSignBatchResponse();
    for (Map.Entry<String, byte[]> e : request.getToBeSignedMap().entrySet())
    {
      response.set(e.getKey(), signHash((PrivateKey) key[1], request.getSignatureAlgorithmURI(),
          request.getDigestAlgorithmURI(), e.getValue()));
    }
    send(ex, 200, "application/json", JSON.writeValueAsBytes(response));
  }

  /**
   * Signs a hash: RSA PKCS#1 v1.5 over its DigestInfo, RSASSA-PSS (MGF1) or ECDSA (DER encoded value).
   */
  static byte[] signHash(PrivateKey key, String sigAlgURI, String digestAlgURI, byte[] hash)
      throws GeneralSecurityException, IOException
  {
    String digest = digestName(digestAlgURI != null ? digestAlgURI : sigAlgURI);
    Signature sig;
    if (sigAlgURI == null)
    {
      throw new IllegalArgumentException("no signature algorithm");
    }
    else if (sigAlgURI.contains("rsa-MGF1"))
    {
      sig = Signature.getInstance("RAWRSASSA-PSS", new BouncyCastleProvider());
      int len = java.security.MessageDigest.getInstance(digest).getDigestLength();
      sig.setParameter(new PSSParameterSpec(digest, "MGF1", new MGF1ParameterSpec(digest), len, 1));
    }
    else if (sigAlgURI.contains("#rsa-"))
    {
      sig = Signature.getInstance("NONEwithRSA");
      hash = new DigestInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier(DIGEST_OIDS.get(digest)),
          DERNull.INSTANCE), hash).getEncoded();
    }
    else if (sigAlgURI.contains("#ecdsa-"))
    {
      sig = Signature.getInstance("NONEwithECDSA");
    }
    else
    {
      throw new IllegalArgumentException("unsupported signature algorithm " + sigAlgURI);
    }
    if (!key.getAlgorithm().equals(sigAlgURI.contains("ecdsa") ? "EC" : "RSA"))
    {
      throw new IllegalArgumentException(sigAlgURI + " does not fit a " + key.getAlgorithm() + " key");
    }
    sig.initSign(key);
    sig.update(hash);
    return sig.sign();
  }

  private static String digestName(String uri)
  {
    for (String name : new String[] {"sha1", "sha224", "sha256", "sha384", "sha512"})
    {
      if (uri.toLowerCase().matches(".*[#-]" + name + "(-.*)?"))
      {
        return "SHA-" + name.substring(3);
      }
    }
    throw new IllegalArgumentException("unsupported digest algorithm " + uri);
  }

  private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException
  {
    ex.getResponseHeaders().set("Content-Type", contentType);
    ex.sendResponseHeaders(status, body.length);
    try (OutputStream os = ex.getResponseBody())
    {
      os.write(body);
    }
  }

  private static class UnknownKeyException extends RuntimeException
  {
    private static final long serialVersionUID = 1L;

    UnknownKeyException(String id)
    {
      super("unknown key " + id);
    }
  }
}
