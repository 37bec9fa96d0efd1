/*
 * Runs validations by finding a plugin that parses a document and handing the parsed object to
 * that plugin's document validator. validate opens a TempDataManager for the whole run and stores
 * it in a field, so included files validated through validateIncludedFile during that run use the
 * same manager. If no plugin parses the document, validateData builds a result that holds only the
 * document name and a total result, which depends on whether the file was included.
 */
package de.drariren.csl.validation;

import de.drariren.csl.svp.SVPFactory;
import de.drariren.csl.uom.Document;
import de.drariren.csl.uom.InstanceProvider;
import de.drariren.csl.uom.Plugin;
import de.drariren.csl.uom.PluginType;
import de.drariren.csl.uom.SignedData;
import de.drariren.csl.uom.core.impl.SimpleSignedData;
import de.drariren.csl.uom.util.TempDataManager;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.uom.validate.commons.MinorResult;
import de.drariren.csl.uom.validate.commons.ObjectToValidate;
import de.drariren.csl.utils.MagicBytes;
import de.drariren.csl.validate.svp.ObjectValidationResult;
import de.drariren.csl.validation.policy.ValidationPolicyType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The validation core. The plugins are listed in META-INF/services/de.drariren.csl.uom.Plugin; each is
 * built through its no-argument constructor, registered under the id of its {@link PluginType}, given the
 * configuration and initialised. A document is offered to the validate plugins in the order of their
 * {@link PluginPriority} (plugins whose extension, MIME type or magic bytes fit the document first); the
 * first that parses it validates it.
 */
public class SignatureValidator implements InstanceProvider, IncludedFileValidator
{

  private static final Logger LOGGER = LoggerFactory.getLogger(SignatureValidator.class);

  /**
   * Holds every annotated plugin by id; getPlugin reads from it.
   */
  private final Configuration configuration;

  /**
   * Only validate plugins, sorted by descending priority once in the constructor.
   */
  private final List<AbstractDocumentPlugin<?, ?, ?, ?, ?>> validatePlugins = new ArrayList<>();

  /**
   * Set only while validate runs and null otherwise; plugins called through validateIncludedFile
   * outside a validate call receive null.
   */
  private TempDataManager tempDataManager;

  public SignatureValidator(Configuration configuration) throws Exception
  {
    this.configuration = configuration;
    // Plugins come from the ServiceLoader with this class's loader; one without a PluginType
    // annotation is skipped entirely and is not even registered.
    for (Plugin plugin : ServiceLoader.load(Plugin.class, SignatureValidator.class.getClassLoader()))
    {
      PluginType type = plugin.getClass().getAnnotation(PluginType.class);
      if (type == null)
      {
        continue;
      }
      // Every annotated plugin is registered, not only document plugins.
      configuration.addPlugin(plugin);
      if (plugin instanceof AbstractDocumentPlugin)
      {
        ((AbstractDocumentPlugin<?, ?, ?, ?, ?>)plugin).setConfiguration(configuration);
        if (ValidatePlugin.class.equals(type.type()))
        {
          validatePlugins.add((AbstractDocumentPlugin<?, ?, ?, ?, ?>)plugin);
        }
      }
    }
    // List.sort is stable, so plugins of equal priority keep the order in which the service file
    // lists them.
    validatePlugins.sort(Comparator.comparingLong(SignatureValidator::priority).reversed());
    // Initialisation runs only after the loop, so every plugin is registered and configured before
    // any plugin's initialize receives this validator.
    for (Plugin plugin : configuration.getPlugins())
    {
      if (plugin instanceof AbstractDocumentPlugin)
      {
        ((AbstractDocumentPlugin<?, ?, ?, ?, ?>)plugin).initialize(this);
      }
    }
  }

  /**
   * No annotation means priority 0, which sorts after positive and before negative priorities.
   */
  private static long priority(AbstractDocumentPlugin<?, ?, ?, ?, ?> plugin)
  {
    PluginPriority p = plugin.getClass().getAnnotation(PluginPriority.class);
    return p == null ? 0 : p.priority();
  }

  public Configuration getConfiguration()
  {
    return configuration;
  }

  /**
   * A plugin of another class under the id makes the cast throw ClassCastException; a missing
   * plugin stays null.
   */
  @Override
  public <T extends Plugin> T getPlugin(Plugin.PluginID id, Class<T> clazz)
  {
    return clazz.cast(configuration.getPlugin(id.getID()));
  }

  /**
   * Validates a signed document and everything it includes.
   */
  public ObjectValidationResult validate(SignedData signedData, ValidationPolicyType policy) throws IOException
  {
    // The manager is closed when the block ends, and the finally step then clears the field.
    try (TempDataManager tdm = new TempDataManager())
    {
      tempDataManager = tdm;
      return validateData(signedData, policy, false);
    }
    finally
    {
      tempDataManager = null;
    }
  }

  /**
   * Validates a file held in a validated object; a file no plugin takes is plain content and is not
   * validated.
   */
  @Override
  public ObjectValidationResult validateIncludedFile(Document document, ValidationPolicyType policy)
  {
    // included only changes the result built when no plugin takes the file.
    return validateData(new SimpleSignedData(document), policy, true);
  }

  private ObjectValidationResult validateData(SignedData signedData, ValidationPolicyType policy, boolean included)
  {
    // Only the signature document is probed and named in the results.
    Document doc = signedData.getSignature();
    for (AbstractDocumentPlugin<?, ?, ?, ?, ?> plugin : candidates(doc))
    {
      ObjectToValidate<?> parsed;
      try
      {
        // A ValidatePluginException means the plugin declines and the next candidate is tried; a
        // null result also moves on, and other exceptions propagate.
        parsed = plugin.parseDocument(signedData, tempDataManager);
      }
      catch (ValidatePluginException e)
      {
        LOGGER.debug("{} does not take {}: {}", plugin.getID(), doc.getName(), e.getMessage());
        continue;
      }
      if (parsed != null)
      {
        // The first plugin that parses the document validates it; later candidates are never
        // asked.
        return plugin.getDocumentValidator(parsed, this).validate(policy);
      }
    }
    ObjectValidationResult res = new ObjectValidationResult();
    res.setObjectName(doc.getName());
    // An included file no plugin takes is NOT_VALIDATED with no_signature_found; a top-level
    // document is INDETERMINATE with FORMAT_FAILURE and unknown_document_format.
    res.setTotalResult(included ? SVPFactory.create(MajorTotalResult.NOT_VALIDATED, "no_signature_found")
      : SVPFactory.create(MajorTotalResult.INDETERMINATE, MinorResult.FORMAT_FAILURE, "unknown_document_format"));
    return res;
  }

  /**
   * @return the validate plugins by priority; within a priority those whose extension, MIME type or
   *         magic bytes fit the document come first
   */
  private List<AbstractDocumentPlugin<?, ?, ?, ?, ?>> candidates(Document doc)
  {
    // Up to 8 bytes are read; a 3-byte document gives a 3-byte head. If reading fails, len stays
    // 0, and only the MIME type and the extension can make a plugin fit.
    byte[] start = new byte[8];
    int len = 0;
    try (InputStream in = doc.getInputStream())
    {
      len = Math.max(0, in.readNBytes(start, 0, start.length));
    }
    catch (IOException e)
    {
      LOGGER.debug("Can't read the start of {}", doc.getName());
    }
    byte[] head = java.util.Arrays.copyOf(start, len);
    List<AbstractDocumentPlugin<?, ?, ?, ?, ?>> list = new ArrayList<>(validatePlugins);
    // Priority comes first and fit only breaks ties. With A (10, no fit), B (10, fit) and C (0,
    // fit), the order is B, A, C.
    list.sort(Comparator.comparingLong((AbstractDocumentPlugin<?, ?, ?, ?, ?> p) -> -priority(p))
      .thenComparing(p -> fits(p, doc, head) ? 0 : 1));
    return list;
  }

  /**
   * Any one of magic bytes, MIME type or extension is enough.
   */
  private static boolean fits(AbstractDocumentPlugin<?, ?, ?, ?, ?> plugin, Document doc, byte[] head)
  {
    // A plugin without magic bytes is judged by MIME type and extension only.
    MagicBytes magic = plugin.getMagicBytesOfDocumentFormat();
    if (magic != null && magic.matches(head))
    {
      return true;
    }
    if (plugin.supportsMimeType(doc.getContentType()))
    {
      return true;
    }
    // Only the name is lower-cased, so "A.XML" fits the extension xml. A null name becomes empty
    // and fits no extension.
    String name = doc.getName() == null ? "" : doc.getName().toLowerCase(Locale.ENGLISH);
    for (String ext : plugin.getSupportedFileExtensions())
    {
      // The leading dot makes "archive.xml" fit the extension xml while "archivexml" does not.
      if (name.endsWith("." + ext))
      {
        return true;
      }
    }
    return false;
  }
}
