/*
 * Holds what parsing learns about one S/MIME message: the name given at construction, which
 * getName returns, plus subject, message ID, size, sent date, S/MIME type and file extension,
 * which the parser sets when the headers provide them. It also holds a list of extra validation
 * results such as format failures or encrypted content. The CAdES documents found in the message
 * are kept by the base class.
 */
package de.drariren.csl.smime;

import de.drariren.csl.cades.CAdESDocument;
import de.drariren.csl.cades.CMSSignature;
import de.drariren.csl.core.impl.BaseContainerObjectToValidate;
import de.drariren.csl.validate.svp.ValidationResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SMIMEDocument extends BaseContainerObjectToValidate<CAdESDocument, CMSSignature>
{

  private Date sentDate;

  private String subject;

  private String messageId;

  /**
   * Stays 0 when the parser could not read a size from the message.
   */
  private int size;

  private String documentFileName;
  
  private SMIMEType smimeType;
  
  private SMIMEFileExtension smimeFileExtension;

  /**
   * Only addValidationResult appends to this list, and results keep the order in which they were
   * added.
   */
  private List<ValidationResult> additionalValidationResult = new ArrayList<>();

  public SMIMEDocument(String documentFileName)
  {
    this.documentFileName = documentFileName;
  }

  @Override
  public String getName()
  {
    return documentFileName;
  }

  public void setSubject(String subject)
  {
    this.subject = subject;
  }

  public String getSubject()
  {
    return subject;
  }

  public void setMessageId(String messageId)
  {
    this.messageId = messageId;
  }

  public String getMessageId()
  {
    return messageId;
  }

  public void setSize(int size)
  {
    this.size = size;
  }

  public int getSize()
  {
    return size;
  }

  public void setSentDate(Date sentDate)
  {
    this.sentDate = sentDate;
  }

  public Date getSentDate()
  {
    return sentDate;
  }

  public void setSMIMEType(SMIMEType smimeType)
  {
    this.smimeType = smimeType;
  }

  public SMIMEType getSMIMEType()
  {
    return smimeType;
  }

  public void setSMIMEFileExtension(SMIMEFileExtension smimeFileExtension)
  {
    this.smimeFileExtension = smimeFileExtension;
  }

  public SMIMEFileExtension getSMIMEFileExtension()
  {
    return smimeFileExtension;
  }

  public void addValidationResult(
    ValidationResult validationResult)
  {
    additionalValidationResult.add(validationResult);
  }

  public List<ValidationResult> getValidationResultList()
  {
    // Returns a copy, so adding to the returned list leaves the document unchanged. Callers must
    // use addValidationResult to record a result.
    return new ArrayList<>(additionalValidationResult);
  }

}
