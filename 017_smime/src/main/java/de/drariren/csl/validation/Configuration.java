package de.drariren.csl.validation;

import de.drariren.csl.uom.Plugin;
import de.drariren.csl.uom.core.AlgorithmServiceFacade;
import de.drariren.csl.uom.validate.commons.AlgorithmManager;
import de.drariren.csl.uom.validate.commons.Signature;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings of the validation: algorithms, trusted certificates and the registered plugins.
 */
public class Configuration
{

  private AlgorithmManager algorithmManager = new AlgorithmServiceFacade();

  private final List<X509Certificate> trustedCertificates = new ArrayList<>();

  private final Map<String, Plugin> plugins = new LinkedHashMap<>();

  public AlgorithmManager getAlgorithmManager()
  {
    return algorithmManager;
  }

  public void setAlgorithmManager(AlgorithmManager algorithmManager)
  {
    this.algorithmManager = algorithmManager;
  }

  /**
   * @return the trust anchors of the certificate chains
   */
  public List<X509Certificate> getTrustedCertificates()
  {
    return trustedCertificates;
  }

  public Plugin getPlugin(String id)
  {
    return plugins.get(id);
  }

  /**
   * @return the validate plugin whose signature class fits the signature most closely
   */
  @SuppressWarnings("rawtypes")
  public AbstractDocumentPlugin getPluginForSignature(Signature signature)
  {
    AbstractDocumentPlugin best = null;
    for (Plugin p : plugins.values())
    {
      if (p instanceof AbstractDocumentPlugin)
      {
        Class<?> c = ((AbstractDocumentPlugin)p).getSignatureClass();
        if (c.isInstance(signature) && (best == null || best.getSignatureClass().isAssignableFrom(c)))
        {
          best = (AbstractDocumentPlugin)p;
        }
      }
    }
    return best;
  }

  void addPlugin(Plugin plugin)
  {
    plugins.put(plugin.getID(), plugin);
  }

  /**
   * @return the registered plugins in registration order
   */
  public List<Plugin> getPlugins()
  {
    return new ArrayList<>(plugins.values());
  }
}
