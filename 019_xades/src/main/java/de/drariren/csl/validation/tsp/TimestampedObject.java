/*
 * Holds what is parsed from one time-stamp token on top of BaseSignature: the generation time, the
 * message imprint with its digest algorithm, and the time-stamped content. setTimestampedContent
 * turns the imprint and the content into a signed content part, so setMessageImprint must be
 * called first. The part takes the imprint and algorithm current at the time of the call, and a
 * later setMessageImprint does not update it.
 */
package de.drariren.csl.validation.tsp;

import de.dalrefen.algorithm_identifier.DigestAlgorithm;
import de.drariren.csl.core.impl.BaseSignature;
import de.drariren.csl.core.impl.BaseSignedContentPart;
import de.drariren.csl.uom.StreamProvider;
import de.drariren.csl.uom.docs.StreamProviderDocument;
import de.drariren.csl.uom.validate.commons.Timestamp;
import de.drariren.csl.uom.validate.commons.WritableTimestamp;
import de.drariren.csl.validate.svp.TimestampValidationResult;
import de.drariren.csl.validation.ValidationCriterion;
import de.drariren.csl.validation.context.SignatureValidationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * An RFC 3161 time-stamp token. Its signed content parts are the TSTInfo (against the message digest
 * attribute) and, once set, the time-stamped content (against the message imprint); set as null, the
 * time-stamped content is not available.
 */
public class TimestampedObject extends BaseSignature implements WritableTimestamp<BaseSignature>
{

  private Date generationTime;

  /**
   * Stored and returned as the same array, without a copy.
   */
  private byte[] messageImprint;

  private DigestAlgorithm messageImprintAlgorithm;

  private StreamProvider timestampedContent;

  @Override
  public Date getGenerationTime()
  {
    return generationTime;
  }

  public void setGenerationTime(Date generationTime)
  {
    this.generationTime = generationTime;
  }

  public byte[] getMessageImprint()
  {
    return messageImprint;
  }

  public void setMessageImprint(byte[] messageImprint, DigestAlgorithm algorithm)
  {
    this.messageImprint = messageImprint;
    this.messageImprintAlgorithm = algorithm;
  }

  public StreamProvider getTimestampedContent()
  {
    return timestampedContent;
  }

  @Override
  public void setTimestampedContent(StreamProvider content)
  {
    this.timestampedContent = content;
    // Rebuilds the list instead of appending to it. Calling this again replaces the earlier
    // time-stamped content part rather than adding a second one, while other parts, such as the
    // TSTInfo part, are kept in their order.
    List<BaseSignedContentPart> parts = new ArrayList<>();
    if (getSignedContentParts() != null)
    {
      for (BaseSignedContentPart p : getSignedContentParts())
      {
        if (!"timestamped_content".equals(p.getContentName()))
        {
          parts.add(p);
        }
      }
    }
    // Null content still yields a part, holding a null document, so the imprint stays recorded
    // while the content counts as unavailable.
    BaseSignedContentPart part = new BaseSignedContentPart(content == null ? null : new StreamProviderDocument(content),
                                                           messageImprint, messageImprintAlgorithm);
    part.setContentName("timestamped_content");
    parts.add(part);
    setSignedContentParts(parts);
  }

  @Override
  public List<ValidationCriterion<? super Timestamp, ? super TimestampValidationResult, ? super SignatureValidationContext>> getCustomPlugins()
  {
    // No custom criteria apply to time-stamps; the returned list is immutable.
    return Collections.emptyList();
  }
}
