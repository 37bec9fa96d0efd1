/*
 * Validates each SigAndRefsTimeStamp of a XAdES signature with the configured TSP plugin and
 * stores both per-timestamp and combined outcomes. Every timestamp gets its own context derived
 * from the signature context with certificate path references cleared, then is validated by a
 * recursive call. Its result is appended to the signature result's sig-and-refs list and merged
 * into a cumulated result that becomes the sig-and-refs timestamps check. A null list from the
 * signature leaves the check unset.
 */
package de.drariren.csl.xades.criteria;

import de.drariren.csl.core.impl.BaseSignature;
import de.drariren.csl.core.impl.CumulatedValidationResultImpl;
import de.drariren.csl.svp.SVPFactory;
import de.drariren.csl.uom.Plugin;
import de.drariren.csl.uom.validate.commons.Timestamp;
import de.drariren.csl.uom.validate.commons.WritableTimestamp;
import de.drariren.csl.utils.SignalAggregateUtil;
import de.drariren.csl.validate.svp.TimestampValidationResult;
import de.drariren.csl.validate.svp.XAdESSignatureValidationResult;
import de.drariren.csl.validation.AbstractDocumentPlugin;
import de.drariren.csl.validation.context.SignatureValidationContext;
import de.drariren.csl.validation.criteria.RecursiveValidationCriterion;
import de.drariren.csl.validation.tsp.TSPPlugin;
import de.drariren.csl.xades.XAdESSignature;
import de.drariren.csl.xades.XAdESTimestamp;

import java.util.List;

public class CheckSigAndRefsTimestamps
  extends
  RecursiveValidationCriterion<XAdESSignature, XAdESSignatureValidationResult, Timestamp, TimestampValidationResult, SignatureValidationContext>
{

  @Override
  public void verify(XAdESSignature pSignatureToValidate,
                     XAdESSignatureValidationResult pResult,
                     SignatureValidationContext pValContext)
  {
    List<XAdESTimestamp> timestamps = pSignatureToValidate.getSigAndRefsTimestamps();
    if (timestamps != null)
    {
      CumulatedValidationResultImpl vr = new CumulatedValidationResultImpl();
      // The TSP plugin must also be an AbstractDocumentPlugin for the recursive call below,
      // otherwise the cast throws ClassCastException.
      TSPPlugin plugin = ((TSPPlugin)pValContext.getConfiguration().getPlugin(Plugin.PluginID.VALIDATE_TSP.getID()));
      // Filled in place, so it must be a modifiable list held by the result.
      List<TimestampValidationResult> results = pResult.getSigAndRefsTimestampValidationResults();
      for (WritableTimestamp<BaseSignature> tsp : timestamps)
      {
        SignatureValidationContext tsContext = plugin.createContext(tsp, pValContext);
        tsContext.setCertificatePathReferences(null);
        TimestampValidationResult valResult = recursiveCall(tsp, (AbstractDocumentPlugin)plugin, tsContext);
        SignalAggregateUtil.aggregateCumulated(true, vr, valResult);
        results.add(valResult);
      }
      pResult.setSigAndRefsTimestampsCheck(SVPFactory.create(vr));
    }
  }

}
