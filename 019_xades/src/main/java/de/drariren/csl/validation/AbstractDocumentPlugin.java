/*
 * Drives validation for format-specific plugins: subclasses parse documents and build result and
 * context objects, and the validator from getDocumentValidator runs the loop. For each signature
 * of a parsed document it creates a context, hands it the plugin's configuration and calls
 * validateSignature. That runs SignatureChecks, validates time-stamps through the TSP plugin taken
 * from the configuration, applies the criteria found by getCustomCriteria and the data extractor,
 * then folds every check into the signature's total. Included files are validated afterwards, and
 * the document total aggregates additional, signature and included results. Without
 * setConfiguration, contexts get a null configuration, no certificate is trusted and time-stamps
 * are not validated.
 */
package de.drariren.csl.validation;

import de.drariren.csl.core.impl.BaseSignature;
import de.drariren.csl.svp.SVPFactory;
import de.drariren.csl.uom.Document;
import de.drariren.csl.uom.InstanceProvider;
import de.drariren.csl.uom.Plugin;
import de.drariren.csl.uom.PluginType;
import de.drariren.csl.uom.SignedData;
import de.drariren.csl.uom.util.TempDataManager;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.uom.validate.commons.MinorResult;
import de.drariren.csl.uom.validate.commons.ObjectToValidate;
import de.drariren.csl.uom.validate.commons.Signature;
import de.drariren.csl.uom.validate.commons.Timestamp;
import de.drariren.csl.uom.validate.commons.WritableTimestamp;
import de.drariren.csl.utils.MagicBytes;
import de.drariren.csl.utils.SignalAggregateUtil;
import de.drariren.csl.validate.svp.ObjectValidationResult;
import de.drariren.csl.validate.svp.SignatureValidationResult;
import de.drariren.csl.validation.context.SignatureValidationContext;
import de.drariren.csl.validation.dataExtractor.DataExtractor;
import de.drariren.csl.validation.policy.ValidationPolicyType;
import de.drariren.csl.validation.tsp.TSPPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the plugins that validate a document format: parsing is the plugin's, the validation loop
 * (signature checks, criteria, data extractors, results) is done here.
 *
 * @param <D> parsed document
 * @param <S> signature
 * @param <R> result of the document
 * @param <SR> result of a signature
 * @param <C> context of a signature
 */
public abstract class AbstractDocumentPlugin<D extends ObjectToValidate<S>, S extends Signature, R extends ObjectValidationResult, SR extends SignatureValidationResult, C extends SignatureValidationContext>
  implements ValidatePlugin
{

  /**
   * Uses getClass(), so log entries are attributed to the concrete plugin subclass.
   */
  protected Logger logger = LoggerFactory.getLogger(getClass());

  protected Configuration configuration;

  /**
   * supportsMimeType consults only this set, so a subclass must fill it for MIME-type based
   * selection to match.
   */
  protected Set<String> supportedMimeTypes = new HashSet<>();

  /**
   * The signature and context classes are kept as Class objects because the generic types are
   * erased at run time.
   */
  private final Class<S> signatureClass;

  private final Class<C> contextClass;

  protected AbstractDocumentPlugin(Class<S> signatureClass, Class<C> contextClass)
  {
    this.signatureClass = signatureClass;
    this.contextClass = contextClass;
  }

  @Override
  public String getID()
  {
    // A plugin class annotated with PluginType reports the annotation's enum name as its id;
    // without the annotation the fully qualified class name is used.
    PluginType type = getClass().getAnnotation(PluginType.class);
    return type == null ? getClass().getName() : type.id().getID();
  }

  /**
   * Called by the core once all plugins are built.
   */
  public void initialize(InstanceProvider instanceProvider) throws Exception
  {
    // nothing to look up here
  }

  public Configuration getConfiguration()
  {
    return configuration;
  }

  public void setConfiguration(Configuration configuration)
  {
    this.configuration = configuration;
  }

  public Class<S> getSignatureClass()
  {
    return signatureClass;
  }

  public Class<C> getContextClass()
  {
    return contextClass;
  }

  /**
   * @throws ValidatePluginException if the document isn't of this plugin's format
   */
  public abstract D parseDocument(SignedData doc, TempDataManager tempDataManager) throws ValidatePluginException;

  /**
   * Called once per validation run to create the empty document result that the loop then fills.
   */
  protected abstract R createResultStructure(ObjectToValidate<?> objectToValidate);

  /**
   * Must return a new object on each call, since validateSignature fills and returns it for one
   * signature only.
   */
  protected abstract SR createSignatureValidationResultStructure();

  public abstract C createContext(S signature, ValidationPolicyType policy);

  /**
   * Defaults to no extensions, so a plugin that does not override this is never chosen by file
   * extension.
   */
  public String[] getSupportedFileExtensions()
  {
    return new String[0];
  }

  /**
   * A null default means the plugin declares no leading bytes for format detection.
   */
  public MagicBytes getMagicBytesOfDocumentFormat()
  {
    return null;
  }

  public boolean supportsMimeType(String mimeType)
  {
    // A null MIME type never matches, and matching is exact, case-sensitive set lookup.
    return mimeType != null && supportedMimeTypes.contains(mimeType);
  }

  /**
   * A null default means no data extractor runs for signatures; validateSignature checks for null.
   */
  public DataExtractor<? super S, ? super SR> getSignatureDataExtractor()
  {
    return null;
  }

  public DataExtractor<? super D, ? super R> getDocumentDataExtractor()
  {
    return null;
  }

  /**
   * @return the format-specific criteria: the result of a static getAllKnownCustomPlugins() of the
   *         plugin class, if it has one
   */
  @SuppressWarnings("unchecked")
  public List<ValidationCriterion<? super S, ? super SR, ? super C>> getCustomCriteria()
  {
    try
    {
      // getMethod finds only public methods, including inherited ones. The method is invoked with
      // a null target, so it is expected to be static and parameterless.
      Method m = getClass().getMethod("getAllKnownCustomPlugins");
      // The returned list is copied so callers, such as validateSignature adding time-stamp
      // criteria, can extend it without touching the subclass's list.
      return new ArrayList<>((List<ValidationCriterion<? super S, ? super SR, ? super C>>)m.invoke(null));
    }
    catch (NoSuchMethodException e)
    {
      // A plugin without such a method simply has no custom criteria.
      return new ArrayList<>();
    }
    catch (ReflectiveOperationException e)
    {
      // Failures of an existing method, such as access errors or exceptions it throws, are not
      // swallowed and surface with the plugin id.
      throw new IllegalStateException("Can't get the criteria of " + getID(), e);
    }
  }

  /**
   * Validator of a parsed document: its signatures, then its included files through the given
   * validator.
   */
  @SuppressWarnings("unchecked")
  public ObjectValidator getDocumentValidator(ObjectToValidate<?> objectToValidate,
                                              IncludedFileValidator includedFileValidator)
  {
    // Nothing runs until the returned validator is called with a policy, so parsing and validation
    // can happen at different times.
    return policy -> {
      // The unchecked cast assumes the object came from this plugin's parseDocument; an object of
      // another type fails here with a ClassCastException.
      D doc = (D)objectToValidate;
      R result = createResultStructure(doc);
      result.setObjectName(doc.getName());
      // The document extractor runs before any signature is validated, so at that point the result
      // holds only what createResultStructure put in.
      DataExtractor<? super D, ? super R> docExtractor = getDocumentDataExtractor();
      if (docExtractor != null)
      {
        docExtractor.extractData(doc, result);
      }
      for (S signature : doc.getSignatures())
      {
        // Each signature gets its own context from the same policy, so state gathered while
        // validating one signature does not carry over to the next.
        C context = createContext(signature, policy);
        // SignatureChecks takes the trusted certificates from the context's configuration, so this
        // line is what makes the plugin's trust list reach the chain check.
        context.setConfiguration(configuration);
        result.getSignatureValidationResult().add(validateSignature(signature, context));
      }
      // Included files are validated after all signatures, so their results come after the
      // signature results in the document result.
      validateContent(doc, result, includedFileValidator, policy);
      // Additional results come first, then the signature results (which aggregateCumulated
      // reduces to their totals), then the totals of included files.
      List<Object> parts = new ArrayList<>(result.getAdditonalValidationResult());
      parts.addAll(result.getSignatureValidationResult());
      for (ObjectValidationResult included : result.getIncludedObjectValidationResult())
      {
        parts.add(included.getTotalResult());
      }
      if (parts.isEmpty())
      {
        // A document with no additional checks, no signatures and no included results is reported
        // as not validated rather than passed.
        parts.add(SVPFactory.create(MajorTotalResult.NOT_VALIDATED, "no_signature_found"));
      }
      // A null target makes aggregateCumulated start a fresh result, and messages are kept.
      result.setTotalResult(SVPFactory.create(SignalAggregateUtil.aggregateCumulated(true, null, parts.toArray())));
      return result;
    };
  }

  /**
   * Validates the files the document includes.
   */
  protected void validateContent(D doc, R result, IncludedFileValidator includedFileValidator,
                                 ValidationPolicyType policy)
  {
    // No included-file validator, or a null list of included files, leaves the included results
    // empty.
    if (includedFileValidator == null || doc.getIncludedFilesToValidate() == null)
    {
      return;
    }
    for (Document included : doc.getIncludedFilesToValidate())
    {
      result.getIncludedObjectValidationResult().add(includedFileValidator.validateIncludedFile(included, policy));
    }
  }

  /**
   * Validates the signature, signed-data and archive time-stamps of a signature with the TSP plugin.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private void validateTimestamps(BaseSignature signature, SR result, C context)
  {
    // The TSP plugin is looked up by its enum id in the configuration; a missing configuration or
    // a plugin of another class skips time-stamp validation entirely, and no time-stamp results
    // are recorded.
    Plugin tsp = configuration == null ? null : configuration.getPlugin(Plugin.PluginID.VALIDATE_TSP.getID());
    if (!(tsp instanceof TSPPlugin))
    {
      return;
    }
    List<Timestamp> timestamps = new ArrayList<>();
    // Signature, signed-data and archive time-stamps are validated in that order; a null list of
    // any kind is skipped.
    for (List<? extends Timestamp> l : Arrays.asList(signature.getSignatureTimestamps(), signature.getSignedDataTimestamps(),
                                                     signature.getArchiveTimestamps()))
    {
      if (l != null)
      {
        timestamps.addAll(l);
      }
    }
    for (Timestamp ts : timestamps)
    {
      // A writable time-stamp gets a context derived from the parent signature's context, while
      // any other time-stamp gets one built from the policy alone.
      SignatureValidationContext tsContext = ts instanceof WritableTimestamp
        ? ((TSPPlugin)tsp).createContext((WritableTimestamp<?>)ts, context)
        : ((TSPPlugin)tsp).createContext(ts, context.getPolicy());
      result.getTimestampValidationResults().add(((TSPPlugin)tsp).validateSignature(ts, tsContext));
    }
  }

  /**
   * Validates one signature: signature value, signed content, signing certificate, then the criteria of
   * the plugin (and of a time-stamp), then the data extractor.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public SR validateSignature(S signature, C context)
  {
    // A fresh result per call; every check below writes into it.
    SR result = createSignatureValidationResultStructure();
    // Only BaseSignature instances get the built-in cryptographic checks and time-stamp
    // validation; other signatures are judged by criteria and extractors alone.
    if (signature instanceof BaseSignature)
    {
      SignatureChecks.check((BaseSignature)signature, result, context);
      validateTimestamps((BaseSignature)signature, result, context);
    }
    // getCustomCriteria returns a copy, so the time-stamp's own criteria can be appended here
    // without changing the plugin's list.
    List<ValidationCriterion> criteria = new ArrayList<>(getCustomCriteria());
    if (signature instanceof Timestamp && ((Timestamp)signature).getCustomPlugins() != null)
    {
      criteria.addAll(((Timestamp)signature).getCustomPlugins());
    }
    // Holds results created here for criteria that threw; they are aggregated together with the
    // checks read back from the result.
    List<Object> failures = new ArrayList<>();
    for (ValidationCriterion criterion : criteria)
    {
      try
      {
        // preconditionsFulfilled is asked only after isApplicable returns true, because of the
        // short-circuit. A criterion reports its outcome by writing into the result.
        if (criterion.isApplicable(signature, result, context) && criterion.preconditionsFulfilled(signature, result))
        {
          criterion.verify(signature, result, context);
        }
      }
      catch (RuntimeException e)
      {
        // A criterion that throws becomes one INDETERMINATE/GENERIC entry naming its class, and
        // the remaining criteria still run.
        logger.warn("Criterion " + criterion.getClass().getSimpleName() + " failed", e);
        failures.add(SVPFactory.create(MajorTotalResult.INDETERMINATE, MinorResult.GENERIC,
                                       SVPFactory.createMessageCode("criterion_failed",
                                                                    criterion.getClass().getSimpleName())));
      }
    }
    // The extractor runs after all checks, so it sees the fully filled result.
    DataExtractor<? super S, ? super SR> extractor = getSignatureDataExtractor();
    if (extractor != null)
    {
      extractor.extractData(signature, result);
    }
    // Every ValidationResult getter of the result is gathered, including those set by
    // SignatureChecks and criteria, plus the totals of embedded signature lists such as time-stamp
    // results. A previous total is not gathered.
    failures.addAll(SignatureChecks.collectChecks(result));
    // A null target starts a fresh aggregate; null checks in the list are skipped by
    // aggregateCumulated.
    result.setTotalResult(SVPFactory.create(SignalAggregateUtil.aggregateCumulated(true, null, failures.toArray())));
    return result;
  }
}
