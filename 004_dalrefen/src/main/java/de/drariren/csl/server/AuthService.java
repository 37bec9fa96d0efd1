package de.drariren.csl.server;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.KeycloakDeploymentBuilder;
import org.keycloak.representations.adapters.config.AdapterConfig;

/**
 * The configured authentication service (Keycloak) for the sign service, with the credentials of the
 * user.
 */
public class AuthService
{
  private final String url;

  private final String realm;

  private final String clientId;

  private String username;

  private String password;

  /**
   * @param url base URL of the Keycloak server
   * @param realm the realm
   * @param clientId the (public) client the signer logs in with
   */
  public AuthService(String url, String realm, String clientId)
  {
    this.url = url;
    this.realm = realm;
    this.clientId = clientId;
  }

  public String getUsername()
  {
    return username;
  }

  public void setUsername(String username)
  {
    this.username = username;
  }

  public String getPassword()
  {
    return password;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  /**
   * Asks the user for user name and password.
   *
   * @return false if the user cancelled
   */
  public boolean requestUsernamePassword()
  {
    JTextField user = new JTextField(20);
    JPasswordField pw = new JPasswordField(20);
    JPanel panel = new JPanel(new GridLayout(2, 2));
    panel.add(new JLabel("Benutzer:"));
    panel.add(user);
    panel.add(new JLabel("Passwort:"));
    panel.add(pw);
    int answer = JOptionPane.showConfirmDialog(null, panel, "Anmeldung " + url, JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.PLAIN_MESSAGE);
    if (answer != JOptionPane.OK_OPTION || user.getText().isEmpty())
    {
      return false;
    }
    username = user.getText();
    password = new String(pw.getPassword());
    return true;
  }

  /**
   * @return the Keycloak deployment of the configured server, realm and client
   */
  public KeycloakDeployment getKeycloakDeployment()
  {
    AdapterConfig config = new AdapterConfig();
    config.setAuthServerUrl(url);
    config.setRealm(realm);
    config.setResource(clientId);
    config.setPublicClient(true);
    config.setSslRequired("external");
    return KeycloakDeploymentBuilder.build(config);
  }

  @Override
  public String toString()
  {
    return "AuthService " + url + " realm " + realm;
  }
}
