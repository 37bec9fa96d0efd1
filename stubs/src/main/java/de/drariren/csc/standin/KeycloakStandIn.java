/*
 * Stand-in for Keycloak, the sign-in service of the remote sign service: a plain OpenID Connect token
 * endpoint on loopback that issues RS256 signed access tokens for configured users (password and
 * refresh grant) and publishes its discovery document. Not the real server.
 */
package de.drariren.csc.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class KeycloakStandIn implements Closeable
{
  private static final ObjectMapper JSON = new ObjectMapper();

  private final String realm;

  private final String clientId;

  private final Map<String, String> users = new HashMap<>();

  private final Map<String, String> refreshTokens = new HashMap<>();

  private final KeyPair keyPair;

  private int tokenLifetime = 300;

  private HttpServer server;

  public KeycloakStandIn(String realm, String clientId) throws GeneralSecurityException
  {
    this.realm = realm;
    this.clientId = clientId;
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    this.keyPair = kpg.generateKeyPair();
  }

  public void addUser(String user, String password)
  {
    users.put(user, password);
  }

  /**
   * @param seconds lifetime of the issued access tokens
   */
  public void setTokenLifetime(int seconds)
  {
    this.tokenLifetime = seconds;
  }

  /**
   * @return the key that verifies the issued tokens
   */
  public PublicKey getPublicKey()
  {
    return keyPair.getPublic();
  }

  /**
   * Starts the server on a free loopback port.
   *
   * @return the base URL (the Keycloak "auth server URL")
   */
  public String start() throws IOException
  {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/realms/" + realm + "/", this::handle);
    server.start();
    return getUrl();
  }

  public String getUrl()
  {
    return "http://127.0.0.1:" + server.getAddress().getPort();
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
      String path = ex.getRequestURI().getPath().substring(("/realms/" + realm + "/").length());
      if ("GET".equals(ex.getRequestMethod()) && ".well-known/openid-configuration".equals(path))
      {
        String issuer = getUrl() + "/realms/" + realm;
        Map<String, Object> conf = new LinkedHashMap<>();
        conf.put("issuer", issuer);
        conf.put("authorization_endpoint", issuer + "/protocol/openid-connect/auth");
        conf.put("token_endpoint", issuer + "/protocol/openid-connect/token");
        conf.put("end_session_endpoint", issuer + "/protocol/openid-connect/logout");
        // The document advertises authorization, logout and JWKS endpoints, but handle answers
        // only this document and the token endpoint, so those paths get 404 here, unlike Keycloak,
        // which serves them.
        conf.put("jwks_uri", issuer + "/protocol/openid-connect/certs");
        conf.put("grant_types_supported", new String[] {"password", "refresh_token"});
        send(ex, 200, conf);
      }
      else if ("POST".equals(ex.getRequestMethod()) && "protocol/openid-connect/token".equals(path))
      {
        token(ex);
      }
      else
      {
        send(ex, 404, Map.of("error", "not_found"));
      }
    }
    catch (GeneralSecurityException | RuntimeException e)
    {
      send(ex, 500, Map.of("error", "server_error", "error_description", String.valueOf(e)));
    }
    finally
    {
      ex.close();
    }
  }

  private void token(HttpExchange ex) throws IOException, GeneralSecurityException
  {
    Map<String, String> form = new HashMap<>();
    for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
    {
      int i = pair.indexOf('=');
      if (i > 0)
      {
        form.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
      }
    }
    // Only the client id is checked; no client secret is read, unlike Keycloak, which requires one
    // for a confidential client.
    if (!clientId.equals(form.get("client_id")))
    {
      send(ex, 401, Map.of("error", "invalid_client"));
      return;
    }
    String user;
    if ("password".equals(form.get("grant_type")))
    {
      user = form.get("username");
      if (user == null || !users.containsKey(user) || !users.get(user).equals(form.get("password")))
      {
        send(ex, 401, Map.of("error", "invalid_grant", "error_description", "Invalid user credentials"));
        return;
      }
    }
    else if ("refresh_token".equals(form.get("grant_type")))
    {
      // Refresh tokens here are random UUIDs kept in memory and removed on first use, unlike
      // Keycloak, which issues signed refresh tokens and by default accepts one more than once.
      user = refreshTokens.remove(form.get("refresh_token"));
      if (user == null)
      {
        send(ex, 400, Map.of("error", "invalid_grant"));
        return;
      }
    }
    else
    {
      send(ex, 400, Map.of("error", "unsupported_grant_type"));
      return;
    }
    String refresh = UUID.randomUUID().toString();
    refreshTokens.put(refresh, user);
    Map<String, Object> answer = new LinkedHashMap<>();
    answer.put("access_token", issue(user));
    // The answer lacks fields Keycloak returns, such as refresh_expires_in and scope.
    answer.put("expires_in", tokenLifetime);
    answer.put("refresh_token", refresh);
    answer.put("token_type", "Bearer");
    send(ex, 200, answer);
  }

  private String issue(String user) throws IOException, GeneralSecurityException
  {
    long now = System.currentTimeMillis() / 1000;
    Map<String, Object> claims = new LinkedHashMap<>();
    claims.put("exp", now + tokenLifetime);
    claims.put("iat", now);
    claims.put("jti", UUID.randomUUID().toString());
    claims.put("iss", getUrl() + "/realms/" + realm);
    claims.put("sub", UUID.nameUUIDFromBytes(user.getBytes(StandardCharsets.UTF_8)).toString());
    claims.put("typ", "Bearer");
    claims.put("azp", clientId);
    claims.put("preferred_username", user);
    Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
    // The header carries no kid, unlike Keycloak's tokens, which name their signing key.
    String input = b64.encodeToString(JSON.writeValueAsBytes(Map.of("alg", "RS256", "typ", "JWT"))) + "."
                   + b64.encodeToString(JSON.writeValueAsBytes(claims));
    Signature sig = Signature.getInstance("SHA256withRSA");
    sig.initSign(keyPair.getPrivate());
    sig.update(input.getBytes(StandardCharsets.US_ASCII));
    return input + "." + b64.encodeToString(sig.sign());
  }

  private static void send(HttpExchange ex, int status, Object body) throws IOException
  {
    byte[] bytes = JSON.writeValueAsBytes(body);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream os = ex.getResponseBody())
    {
      os.write(bytes);
    }
  }

  /**
   * Checks a bearer token issued by a stand-in: signature and expiry.
   *
   * @param token the token
   * @param key the stand-in's public key
   * @return true if the token is valid
   */
  public static boolean verify(String token, PublicKey key)
  {
    try
    {
      String[] parts = token.split("\\.");
      if (parts.length != 3)
      {
        return false;
      }
      Signature sig = Signature.getInstance("SHA256withRSA");
      sig.initVerify(key);
      sig.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
      if (!sig.verify(Base64.getUrlDecoder().decode(parts[2])))
      {
        return false;
      }
      Map<?, ?> claims = JSON.readValue(Base64.getUrlDecoder().decode(parts[1]), Map.class);
      return ((Number) claims.get("exp")).longValue() > System.currentTimeMillis() / 1000;
    }
    catch (GeneralSecurityException | IOException | RuntimeException e)
    {
      return false;
    }
  }
}
