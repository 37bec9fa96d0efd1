/*
 * Parses a time-stamp reply document into a BaseObjectToValidate holding TimestampedObject
 * instances. It also gives the inherited validation flow what it needs: an object result keyed by
 * this plugin's ID, a fresh result and context per time-stamp, and an extractor that copies each
 * token's data into its result. Time-stamps embedded in signatures get a context that inherits the
 * enclosing signature's policy and configuration.
 */
package de.drariren.csl.validation.tsp;

import de.drariren.csl.core.impl.BaseObjectToValidate;
import de.drariren.csl.svp.SVPFactory;
import de.drariren.csl.uom.Document;
import de.drariren.csl.uom.Plugin;
import de.drariren.csl.uom.PluginType;
import de.drariren.csl.uom.SignedData;
import de.drariren.csl.uom.util.TempDataManager;
import de.drariren.csl.uom.validate.commons.ObjectToValidate;
import de.drariren.csl.uom.validate.commons.Timestamp;
import de.drariren.csl.uom.validate.commons.WritableTimestamp;
import de.drariren.csl.validate.svp.ObjectValidationResult;
import de.drariren.csl.validate.svp.TimestampValidationResult;
import de.drariren.csl.validation.AbstractDocumentPlugin;
import de.drariren.csl.validation.ValidatePlugin;
import de.drariren.csl.validation.ValidatePluginException;
import de.drariren.csl.validation.context.SignatureValidationContext;
import de.drariren.csl.validation.dataExtractor.DataExtractor;
import de.drariren.csl.validation.dataExtractor.DefaultContentSignatureDataExtractor;
import de.drariren.csl.validation.policy.ValidationPolicyType;

import java.io.InputStream;
import java.util.List;

/**
 * Validates RFC 3161 time-stamp tokens, standing alone (with the time-stamped data as detached content)
 * or embedded in signatures.
 */
@PluginType(id = Plugin.PluginID.VALIDATE_TSP, type = ValidatePlugin.class)
public class TSPPlugin
  extends AbstractDocumentPlugin<ObjectToValidate<Timestamp>, Timestamp, ObjectValidationResult, TimestampValidationResult, SignatureValidationContext>
{

  public TSPPlugin()
  {
    // Hands the base class the signature type and context class it works with; the MIME type marks
    // time-stamp replies as documents for this plugin.
    super(Timestamp.class, SignatureValidationContext.class);
    supportedMimeTypes.add("application/timestamp-reply");
  }

  @Override
  public ObjectToValidate<Timestamp> parseDocument(SignedData doc, TempDataManager tempDataManager)
    throws ValidatePluginException
  {
    try (InputStream in = doc.getSignature().getInputStream())
    {
      List<? extends Document> contents = doc.getContents();
      // Only the first content counts as the detached time-stamped data, and further contents are
      // ignored. With no content, the tokens are parsed with null content.
      Document content = contents == null || contents.isEmpty() ? null : contents.get(0);
      // The whole token is read into memory before parsing. The constructor reference acts as the
      // TimestampFactory the parser uses to create each object it fills.
      List<TimestampedObject> timestamps = new TSPParser(configuration.getAlgorithmManager())
        .parse(in.readAllBytes(), content, TimestampedObject::new);
      BaseObjectToValidate<Timestamp> res = new BaseObjectToValidate<>();
      res.setName(doc.getSignature().getName());
      res.setSignatures(timestamps);
      return res;
    }
    catch (Exception e)
    {
      // Every exception in the block, whether from reading, parsing or a null configuration, is
      // reported the same way, with the cause attached.
      throw new ValidatePluginException(this, "Not a time-stamp token", e);
    }
  }

  @Override
  protected ObjectValidationResult createResultStructure(ObjectToValidate<?> objectToValidate)
  {
    return SVPFactory.createObjectValidationResult(getID());
  }

  @Override
  protected TimestampValidationResult createSignatureValidationResultStructure()
  {
    return new TimestampValidationResult();
  }

  @Override
  public SignatureValidationContext createContext(Timestamp signature, ValidationPolicyType policy)
  {
    return new SignatureValidationContext(policy);
  }

  /**
   * Context of a time-stamp embedded in a signature, taking the values of the signature's context.
   */
  public SignatureValidationContext createContext(WritableTimestamp<?> timestamp, SignatureValidationContext parent)
  {
    // copyValuesFrom sets the policy again and adds the configuration; certificate path references
    // are not inherited and stay null.
    SignatureValidationContext context = new SignatureValidationContext(parent.getPolicy());
    context.copyValuesFrom(parent);
    return context;
  }

  @Override
  public DataExtractor<? super Timestamp, ? super TimestampValidationResult> getSignatureDataExtractor()
  {
    return (Timestamp source, TimestampValidationResult destination) -> {
      // Only a TimestampedObject carries content that the default extractor reads. Any other
      // Timestamp still gets its generation time copied below.
      if (source instanceof TimestampedObject)
      {
        new DefaultContentSignatureDataExtractor<TimestampedObject, TimestampValidationResult>()
          .extractData((TimestampedObject)source, destination);
      }
      destination.setGenerationTime(source.getGenerationTime());
    };
  }
}
