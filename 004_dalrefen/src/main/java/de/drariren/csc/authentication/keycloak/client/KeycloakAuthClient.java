/*
 * Obtains and caches a Keycloak access token for one user by the OAuth2 password grant.
 * getAccessToken checks the cached parsed token; when there is none or it has expired, it calls
 * requestToken. requestToken builds a form that includes the client credentials the deployment
 * supplies, posts it to the token URL through the deployment's HTTP client, and extracts the token
 * string from the JSON reply. The raw string and its parsed AccessToken are kept in two fields
 * guarded by the synchronized getter. A server that cannot be reached, or one that refuses the
 * request, is reported as JWSInputException.
 */
package de.drariren.csc.authentication.keycloak.client;

import java.io.IOException;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.keycloak.OAuth2Constants;
import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.jose.jws.JWSInput;
import org.keycloak.jose.jws.JWSInputException;
import org.keycloak.protocol.oidc.client.authentication.ClientCredentialsProviderUtils;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.AccessTokenResponse;
import org.keycloak.util.JsonSerialization;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets an access token for a user from Keycloak (password grant, through the deployment's HTTP client)
 * and requests a new one when it has expired.
 */
public class KeycloakAuthClient
{
  private static final Logger LOG = LoggerFactory.getLogger(KeycloakAuthClient.class);

  /**
   * Supplies the token URL, the client authenticator and the HTTP client; this class never closes
   * any of them.
   */
  private final KeycloakDeployment deployment;

  private final String user;

  private final String password;

  /**
   * The raw token string returned to callers; it is replaced together with token.
   */
  private String accessToken;

  /**
   * The parsed form of accessToken, used here only for its expiry check; it is null until the
   * first request.
   */
  private AccessToken token;

  public KeycloakAuthClient(KeycloakDeployment deployment, String user, String password)
  {
    this.deployment = deployment;
    this.user = user;
    this.password = password;
  }

  /**
   * @return a valid access token
   * @throws JWSInputException if no token can be had (the message names the HTTP status of a refusal,
   *           the cause a sign-in server that can't be reached) or the token can't be read
   */
  public synchronized String getAccessToken() throws JWSInputException
  {
    // A null token means no request has been made yet; after that, a new token is fetched only
    // once the cached one has expired.
    if (token == null || token.isExpired())
    {
      // If parsing fails, accessToken has already been replaced but token has not, so the next
      // call requests a new token again.
      accessToken = requestToken();
      token = new JWSInput(accessToken).readJsonContent(AccessToken.class);
    }
    return accessToken;
  }

  private String requestToken() throws JWSInputException
  {
    List<NameValuePair> form = new ArrayList<>();
    // Password grant: the user's own credentials go into the form body.
    form.add(new BasicNameValuePair(OAuth2Constants.GRANT_TYPE, OAuth2Constants.PASSWORD));
    form.add(new BasicNameValuePair("username", user));
    form.add(new BasicNameValuePair("password", password));
    Map<String, String> headers = new HashMap<>();
    Map<String, String> params = new HashMap<>();
    // Lets the deployment's client authenticator add its credentials, either as headers or as
    // extra form parameters, collected in the two maps just created.
    ClientCredentialsProviderUtils.setClientCredentials(deployment.getAdapterConfig(),
        deployment.getClientAuthenticator(), headers, params);
    // Parameters from the authenticator are appended after the user fields.
    params.forEach((k, v) -> form.add(new BasicNameValuePair(k, v)));

    String tokenUrl = deployment.getTokenUrl();
    if (tokenUrl == null)
    {
      // the deployment takes its token URL from the sign-in server's discovery document
      JWSInputException ex = new JWSInputException("no token URL from the sign-in server " + deployment.getAuthServerBaseUrl());
      // The cause is set to a ConnectException, so callers can tell an unreachable server apart
      // from a refused request.
      ex.initCause(new ConnectException("sign-in server " + deployment.getAuthServerBaseUrl() + " not reachable"));
      throw ex;
    }
    HttpPost post = new HttpPost(tokenUrl);
    // Headers from the authenticator are placed on the request.
    headers.forEach(post::setHeader);
    post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
    try
    {
      HttpResponse response = deployment.getClient().execute(post);
      int status = response.getStatusLine().getStatusCode();
      // A missing entity is treated as an empty body, so the error message below can still be
      // built.
      String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
      // Any status other than exactly 200 counts as a refusal, and the response body is added to
      // the message.
      if (status != 200)
      {
        throw new JWSInputException("token request for user " + user + " failed with status: " + status + " " + body);
      }
      LOG.debug("got access token for user {}", user);
      // Parses the JSON reply and returns only its access token; any other fields in the reply are
      // ignored, because expiry is read from the token itself.
      return JsonSerialization.readValue(body, AccessTokenResponse.class).getToken();
    }
    catch (IOException e)
    {
      // Covers transport errors and JSON parsing failures alike, and keeps the original exception
      // as the cause.
      JWSInputException ex = new JWSInputException("token request to " + tokenUrl + " failed: " + e);
      ex.initCause(e);
      throw ex;
    }
  }
}
