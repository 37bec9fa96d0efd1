/*
 * Hooks ZIP containers into the validation framework: the plugin recognizes ZIP input by the "zip"
 * extension, the ZIP magic bytes or the MIME type "application/zip", and hands parsing to
 * ZipParser, which extracts the entries into temporary files of the given manager. The other
 * overrides supply the base class with an empty ZIP-specific result for the object, a plain result
 * per signature, and a context built from the policy.
 */
package de.drariren.csl.zip;

import de.drariren.csl.uom.Plugin;
import de.drariren.csl.uom.PluginType;
import de.drariren.csl.uom.SignedData;
import de.drariren.csl.uom.util.TempDataManager;
import de.drariren.csl.uom.validate.commons.ObjectToValidate;
import de.drariren.csl.uom.validate.commons.Signature;
import de.drariren.csl.utils.MagicBytes;
import de.drariren.csl.validate.svp.ObjectValidationResult;
import de.drariren.csl.validate.svp.SignatureValidationResult;
import de.drariren.csl.validate.svp.ZipDocumentValidationResult;
import de.drariren.csl.validation.AbstractDocumentPlugin;
import de.drariren.csl.validation.PluginPriority;
import de.drariren.csl.validation.ValidatePlugin;
import de.drariren.csl.validation.ValidatePluginException;
import de.drariren.csl.validation.context.SignatureValidationContext;
import de.drariren.csl.validation.policy.ValidationPolicyType;

/**
 * Validation plugin for ZIP data container.
 */
@PluginType(id = Plugin.PluginID.VALIDATE_ZIP, type = ValidatePlugin.class)
@PluginPriority(priority = -5000L)
public class ZipContainerValidatePlugin
  extends
  AbstractDocumentPlugin<ObjectToValidate<Signature>, Signature, ObjectValidationResult, SignatureValidationResult, SignatureValidationContext>
{

  /**
   * Compared by exact, case-sensitive equality in supportsMimeType, so "application/ZIP" or a MIME
   * type with parameters is not accepted.
   */
  private static final String SUPPORTED_MIME_TYPE = "application/zip";

  private static final String[] SUPPORTED_FILE_EXTENSIONS = new String[]
  { "zip" };

  public ZipContainerValidatePlugin()
  {
    // Passes the signature and context classes to the base class, matching the generic type
    // arguments declared above.
    super(Signature.class, SignatureValidationContext.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ObjectToValidate<Signature> parseDocument(SignedData doc, TempDataManager tempDataManager)
    throws ValidatePluginException
  {
    // A new parser is made per call and bound to the caller's temp data manager, so extracted
    // files go wherever that manager creates them.
    ZipParser parser = new ZipParser(tempDataManager);
    try
    {
      return parser.loadDocument(doc);
    }
    catch (Exception e)
    {
      // Any failure, including the parser's CoreException for a wrong extension, too many entries,
      // oversized content or non-ZIP data, is rethrown with this plugin as its source.
      throw new ValidatePluginException(this, "Can't parse document", e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected ObjectValidationResult createResultStructure(final ObjectToValidate<?> objectToValidate)
  {
    ZipDocumentValidationResult zipObjectValidationResult = new ZipDocumentValidationResult();
    // Tags the result with this plugin's ID as the object type.
    zipObjectValidationResult.setObjectTypeID(getID());
    return zipObjectValidationResult;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected SignatureValidationResult createSignatureValidationResultStructure()
  {
    return new SignatureValidationResult();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SignatureValidationContext createContext(Signature signature, ValidationPolicyType policy)
  {
    // The signature argument is not used; the context depends only on the policy.
    return new SignatureValidationContext(policy);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String[] getSupportedFileExtensions()
  {
    return SUPPORTED_FILE_EXTENSIONS;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public MagicBytes getMagicBytesOfDocumentFormat()
  {
    return MagicBytes.MAGIC_BYTES_ZIP;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean supportsMimeType(String mimeType)
  {
    // A null MIME type yields false.
    return SUPPORTED_MIME_TYPE.equals(mimeType);
  }

}
