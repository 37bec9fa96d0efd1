/*
 * Turns a signed input into an SMIMEDocument whose contained CAdES documents come from the CAdES
 * plugin. The input may be a MIME message (multipart/signed or application/pkcs7-mime) or an
 * Outlook .msg file. loadDocument tries Jakarta Mail first, then the attachments found by Apache
 * POI, then the simplejavamail Outlook parser. Each path reads the Content-Type and
 * Content-Disposition parameters into a header map and chooses detached or embedded signature
 * handling. It copies the signature, and for detached signatures the signed content, into temp
 * files from the shared TempDataManager, then hands a SignedFileAccessor to parseSignature.
 * Encrypted content, certificate-only content and a wrong body-part structure are recorded as
 * validation results on the document, while other failures propagate as exceptions.
 */
package de.drariren.csl.smime;

import de.dalrefen.ci.BSource;
import de.dalrefen.ci.Run;
import de.dalrefen.ci.StreamUtil;
import de.dalrefen.ci.asn1.ANY;
import de.dalrefen.ci.asn1.ParseException;
import de.dalrefen.ci.asn1.cms.ContentType;
import de.dalrefen.ci.asn1.tsp.ContentInfo;
import de.drariren.csl.cades.CAdESDocument;
import de.drariren.csl.cades.CAdESPlugin;
import de.drariren.csl.svp.SVPFactory;
import de.drariren.csl.uom.SignedData;
import de.drariren.csl.uom.core.impl.SignedFileAccessor;
import de.drariren.csl.uom.util.TempDataManager;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.uom.validate.commons.MinorResult;
import de.drariren.csl.uom.validate.commons.ValidationMessageCode;
import de.drariren.csl.utils.AbstractDocumentParser;
import de.drariren.csl.validation.Configuration;
import de.drariren.csl.validation.ValidatePluginException;

import jakarta.mail.BodyPart;
import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hsmf.MAPIMessage;
import org.apache.poi.hsmf.datatypes.AttachmentChunks;
import org.apache.poi.hsmf.datatypes.Chunk;
import org.apache.poi.hsmf.exceptions.ChunkNotFoundException;
import org.eclipse.angus.mail.util.LineOutputStream;
import org.simplejavamail.outlookmessageparser.OutlookMessageParser;
import org.simplejavamail.outlookmessageparser.model.OutlookAttachment;
import org.simplejavamail.outlookmessageparser.model.OutlookFileAttachment;
import org.simplejavamail.outlookmessageparser.model.OutlookMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMIMEParser extends AbstractDocumentParser<SMIMEDocument>
{

  private static final Logger LOGGER = LoggerFactory.getLogger(SMIMEParser.class);

  /**
   * Key under which extractMimeType stores the bare media type. The other keys are parameter names
   * as written in the headers, so they match what the extract methods put into the map.
   */
  private static final String MIME_TYPE = "mime-type";

  private static final String ENCODING = "encoding";

  private static final String CONTENT_SMIME_TYPE = "smime-type";

  private static final String CONTENT_NAME = "name";

  private static final String PROTOCOL = "protocol";

  /**
   * Key for the part of Content-Disposition that has no '=', such as "attachment".
   */
  private static final String CONTENT_DISPOSITION_TYPE = "content-disposition-type";



  private CAdESPlugin cadesPlugin;

  private TempDataManager tempDataManager;

  /**
   * cadesPlugin and tempDataManager serve every parse path; all temp files are created through
   * tempDataManager.
   */
  public SMIMEParser(CAdESPlugin cadesPlugin, TempDataManager tempDataManager,
    Configuration configuration)
  {
    this.cadesPlugin = cadesPlugin;
    this.tempDataManager = tempDataManager;
  }

  @Override
  public SMIMEDocument loadDocument(SignedData sda)
    throws ValidatePluginException,
    IOException,
    MessagingException,
    ParseException
  {
    SMIMEDocument docToValidate = null;

    // An exception from any of the three calls is caught, and the Outlook message parser then runs
    // once more. An exception from that last run propagates to the caller.
    try
    {
      docToValidate = loadSMIMEDocument(sda);
      if (docToValidate == null)
      {
        docToValidate = loadMicrosoftOutlookMessage(sda);
      }
      if (docToValidate == null)
      {
        docToValidate = loadMicrosoftOutlookMessageWithOutlookMessageParser(sda);
      }
    }
    catch (Exception e)
    {
      docToValidate = loadMicrosoftOutlookMessageWithOutlookMessageParser(sda);
    }

    if (docToValidate == null)
    {
      throw new ParseException("Can not parse document");
    }
    return docToValidate;
  }

  /**
   * Returns null when the header map is neither multipart/signed nor pkcs7-mime, which lets
   * loadDocument go on to the Outlook readers.
   */
  public SMIMEDocument loadSMIMEDocument(SignedData sda)
    throws Exception
  {
    Session session = Session.getDefaultInstance(System.getProperties());
    try (InputStream is = sda.getSignature().getInputStream())
    {
      MimeMessage message = new MimeMessage(session, is);

      SMIMEDocument smimeDocument = new SMIMEDocument(sda.getSignature().getName());

      Map<String, String> headerDataMap = extractHeaderData(message, smimeDocument);

      // extract data
      if (isMultipartSMIME(headerDataMap))
      {
        // A failed multipart parse usually leaves its reason as a validation result on
        // smimeDocument. Only the body-part count failure on a name ending in ".msg" is re-read as
        // a MAPI message.
        if (!parseMultiPartMessage(message, smimeDocument))
        {
          // Takes the first message of each recorded result and looks for the code that
          // checkBodyParts adds when the message does not have two non-empty body parts.
          ValidationMessageCode formatFailure = smimeDocument.getValidationResultList()
            .stream()
            .map(v -> v.getMessages().get(0))
            .filter(m -> m.getMessageCode()
              .equals("multipart_message_not_two_bodyparts"))
            .findAny()
            .orElse(null);
          if (formatFailure != null && smimeDocument.getName().endsWith(".msg"))
          {

            // The MAPI reader builds a new document, so results already recorded on smimeDocument
            // are not carried over.
            return loadMicrosoftOutlookMessage(sda);

          }
        }
      }
      else if (isPKCS7SMIME(headerDataMap))
      {
        parsePKCS7Message(message, smimeDocument);
      }
      else
      {
        return null;
      }
      // Returned even when parsing stopped early, in which case its validation results explain
      // why.
      return smimeDocument;

    }

  }

  /**
   * Reads an Outlook .msg file with Apache POI and parses the single attachment that
   * isMAPIMessageProcessible requires. If that check fails, the document is returned with whatever
   * result the check recorded, which may be none.
   */
  public SMIMEDocument loadMicrosoftOutlookMessage(SignedData sda)
    throws IOException,
    ParseException,
    MessagingException,
    ValidatePluginException
  {
    SMIMEDocument smimeDocument = null;
    Session session = Session.getDefaultInstance(System.getProperties());
    try (InputStream is = new BufferedInputStream(sda.getSignature().getInputStream()))
    {

      MAPIMessage mapiMessage = new MAPIMessage(is);
      smimeDocument = new SMIMEDocument(sda.getSignature().getName());
      if (!isMAPIMessageProcessible(mapiMessage, smimeDocument))
      {
        return smimeDocument;
      }

      parseAttachments(smimeDocument, session, mapiMessage);

    }
    return smimeDocument;
  }

  /**
   * Only attachments whose file name starts with "smime.p7" (for example smime.p7m or smime.p7s)
   * are read, each as an embedded MIME message. Header data from each one is written into the same
   * document.
   */
  private void parseAttachments(SMIMEDocument smimeDocument, Session session, MAPIMessage mapiMessage)
    throws MessagingException,
    IOException,
    ValidatePluginException,
    ParseException
  {

    AttachmentChunks[] attachmentFiles = mapiMessage.getAttachmentFiles();
    for ( AttachmentChunks attachmentChunks : attachmentFiles )
    {
      String signatureFileName = attachmentChunks.getAttachFileName() == null ? null
        : attachmentChunks.getAttachFileName().toString();
      if (signatureFileName != null && signatureFileName.startsWith("smime.p7"))
      {
        byte[] attachment = attachmentChunks.getEmbeddedAttachmentObject();
        MimeMessage message = new MimeMessage(session, new ByteArrayInputStream(attachment));

        Map<String, String> headerDataMap = extractHeaderData(message, smimeDocument);
        // When the embedded message gives no media type, the string form of the attachment's third
        // chunk is used instead. An empty string is used when there are fewer than three chunks,
        // and it matches neither check below.
        if (headerDataMap.get(MIME_TYPE) == null)
        {
          String mimeType = attachmentChunks.getChunks().length >= 3 ? attachmentChunks.getChunks()[2].toString() : "";
          headerDataMap.put(MIME_TYPE, mimeType);
        }

        if (isMultipartSMIME(headerDataMap))
        {
          parseMultiPartMessage(message, smimeDocument);
        }
        else if (isPKCS7SMIME(headerDataMap))
        {
          parsePKCS7Message(message, smimeDocument);
        }
        else
        {
          // This ParseException reaches loadDocument, which then falls back to the Outlook message
          // parser.
          throw new ParseException("Not a valid attachment");
        }

      }
    }

  }

  /**
   * Attachments other than file attachments are skipped. Every file attachment is parsed, from a
   * temporary file of its own, as a MIME message and passed on to the CAdES parser.
   */
  public SMIMEDocument loadMicrosoftOutlookMessageWithOutlookMessageParser(SignedData sda)
    throws IOException,
    ValidatePluginException,
    MessagingException,
    ParseException
  {

    OutlookMessageParser outlookMessageParser = new OutlookMessageParser();
    SMIMEDocument smimeDocument = null;
    try (InputStream is = sda.getSignature().getInputStream())
    {
      OutlookMessage outlookMsg = outlookMessageParser.parseMsg(is);
      smimeDocument = new SMIMEDocument(sda.getSignature().getName());
      // Every file attachment adds to this one document.
      parsePKCS7OutlookMessage(outlookMsg, smimeDocument);
    }
    return smimeDocument;

  }

  private boolean isMAPIMessageProcessible(MAPIMessage mapiMessage, SMIMEDocument smimeDocument)
  {
    try
    {
      // Used only as a probe: a message without a message-class chunk is reported as not
      // processible, and no result is added.
      mapiMessage.getMessageClassEnum();
    }
    catch (ChunkNotFoundException e)
    {
      return false;
    }

    // Exactly one attachment is required. Zero, two or more attachments are recorded as a format
    // failure.
    if (mapiMessage.getAttachmentFiles().length != 1)
    {
      smimeDocument.addValidationResult(SVPFactory.create(MajorTotalResult.TOTAL_FAILED, MinorResult.FORMAT_FAILURE,
        SVPFactory.createMessageCode("mapi_not_one_message_file", new Object[] {smimeDocument.getName()})));
      return false;
    }

    // Finds the first main chunk whose text contains "smime-type", then the ';'-separated segment
    // holding it with whitespace removed. For "application/pkcs7-mime; smime-type=signed-data" the
    // segment becomes "smime-type=signed-data" and pos = 0 + 10 + 1 = 11, which leaves
    // "signed-data".
    Chunk[] chunks = mapiMessage.getMainChunks().getChunks();
    String smimeType = Arrays.stream(chunks)
      .map(Object::toString)
      .filter(s -> s.contains(CONTENT_SMIME_TYPE))
      .findAny()
      .orElse(null);
    if (smimeType != null)
    {
      String[] split = smimeType.split(";");
      smimeType = Arrays.stream(split)
        .filter(s -> s.contains(CONTENT_SMIME_TYPE))
        .map(x -> x.replaceAll("\\s+", ""))
        .findAny()
        .orElse(null);
      if (smimeType != null)
      {
        int pos = smimeType.indexOf(CONTENT_SMIME_TYPE + "=") + CONTENT_SMIME_TYPE.length() + 1;
        String type = smimeType.substring(pos, smimeType.length());
        smimeDocument.setSMIMEType(SMIMEType.fromTypeName(type));
      }
      return isSMIMETypeProcessible(smimeDocument);
    }

    // With no smime-type in any chunk, the message counts as processible without a type check.
    return true;
  }

  private boolean isMultipartSMIME(Map<String, String> headerDataMap)
  {
    String mimeType = headerDataMap.get(MIME_TYPE);
    String protocol = headerDataMap.get(PROTOCOL);
    // Both values are compared case-sensitively and exactly. Only multipart/signed with a
    // pkcs7-signature or x-pkcs7-signature protocol qualifies.
    if (mimeType != null
      && protocol != null
      && mimeType.equals("multipart/signed")
      && (protocol.equals("application/pkcs7-signature") || protocol.equals("application/x-pkcs7-signature")))
    {
      return true;
    }
    else
    {
      LOGGER.debug("Not a multipart MIME message or bad protocol '{}' / '{}'!", mimeType, protocol);
      return false;
    }
  }

  private boolean checkBodyParts(MimeMessage message, SMIMEDocument smimeDocument)
  {
    try
    {
      MimeMultipart content = (MimeMultipart)message.getContent();
      // getSize gives -1 when a part's size is unknown, so such a part fails this check just like
      // an empty one.
      if (content.getCount() == 2 && content.getBodyPart(0).getSize() > 0 && content.getBodyPart(1).getSize() > 0)
      {
        return true;
      }
    }
    catch (IOException | MessagingException | ClassCastException e)
    {
      LOGGER.error("Error parsing MIME message body parts!", e);
      return false;
    }

    smimeDocument.addValidationResult(SVPFactory.create(MajorTotalResult.TOTAL_FAILED, MinorResult.FORMAT_FAILURE,
      SVPFactory.createMessageCode("multipart_message_not_two_bodyparts", new Object[] {smimeDocument.getName()})));
    return false;
  }

  private boolean isPKCS7SMIME(Map<String, String> headerDataMap)
  {
    String[] allowedMimeTypes = {"application/pkcs7-mime", "application/x-pkcs7-mime"};
    // A null or differently cased media type does not match.
    return Arrays.asList(allowedMimeTypes).contains(headerDataMap.get(MIME_TYPE));
  }

  private boolean isSMIMETypeProcessible(SMIMEDocument smimeDocument)
  {
    // Encrypted content is checked first, so a message gets at most one of these two INDETERMINATE
    // results. Either one stops parsing before any temp file is written.
    if (SMIMEType.ENVELOPED_DATA.equals(smimeDocument.getSMIMEType()))
    {
      smimeDocument.addValidationResult(SVPFactory.create(MajorTotalResult.INDETERMINATE, MinorResult.GENERIC,
        SVPFactory.createMessageCode("smime_contains_encrypted_data", new Object[] {smimeDocument.getName()})));
      return false;
    }
    // Certificate-only content is recognised from the smime-type parameter or from a .p7c file
    // name.
    if (SMIMEType.CERTS_ONLY.equals(smimeDocument.getSMIMEType())
      || SMIMEFileExtension.CERTS_ONLY.equals(smimeDocument.getSMIMEFileExtension()))
    {
      smimeDocument.addValidationResult(SVPFactory.create(MajorTotalResult.INDETERMINATE, MinorResult.GENERIC,
        SVPFactory
          .createMessageCode("smime_contains_only_certificates", new Object[] {smimeDocument.getName()})));
      return false;
    }
    return true;
  }

  private boolean parseMultiPartMessage(MimeMessage message, SMIMEDocument smimeDocument)
    throws IOException,
    MessagingException,
    ValidatePluginException,
    ParseException
  {

    // The order matters: the type check and the structure check both come before the content is
    // read as a MimeMultipart, and checkBodyParts guarantees that parts 0 and 1 exist.
    if (!isSMIMETypeProcessible(smimeDocument))
    {
      return false;
    }

    if (!checkBodyParts(message, smimeDocument))
    {
      return false;
    }

    // retrieve multipart
    MimeMultipart content = (MimeMultipart)message.getContent();



    // Part 1 holds the detached signature, and getInputStream gives its bytes with the transfer
    // encoding removed.
    BodyPart bodyPartSig = content.getBodyPart(1);

    File signatureFile = tempDataManager.createTempFile("", ".signature");
    try (OutputStream os = new FileOutputStream(signatureFile); InputStream ris = bodyPartSig.getInputStream())
    {
      StreamUtil.read(ris, os);
    }

    String sigFilename;
    try
    {
      // The name comes from the part's headers; if they cannot be read, the temp file's name is
      // used instead.
      sigFilename = bodyPartSig.getFileName();
    }
    catch (MessagingException ex)
    {
      sigFilename = signatureFile.getName();
    }

    File contentFile = tempDataManager.createTempFile("", ".content");
    BodyPart bodyPart0 = content.getBodyPart(0);

    try (OutputStream os = new LineOutputStream(new FileOutputStream(contentFile)))
    {
      // writeTo writes part 0 with its own MIME headers. In multipart/signed the signature covers
      // that whole first part, headers included.
      bodyPart0.writeTo(os);
    }

    // Passes the signature file and its name together with the detached content file and the
    // message name.
    SignedData signedData = new SignedFileAccessor(signatureFile, sigFilename, contentFile, smimeDocument.getName());
    parseSignature(bodyPartSig, smimeDocument, signatureFile, signedData);
    return true;
  }

  private boolean parsePKCS7Message(MimeMessage message,
    SMIMEDocument smimeDocument)
    throws MessagingException,
    IOException,
    ValidatePluginException,
    ParseException
  {

    if (!isSMIMETypeProcessible(smimeDocument))
    {
      return false;
    }

    File signatureFile = tempDataManager.createTempFile("", ".smime");
    // In application/pkcs7-mime the decoded body is the whole CMS structure with the content
    // embedded, so no content file is passed.
    try (InputStream mis = message.getInputStream(); OutputStream os = new FileOutputStream(signatureFile))

    {
      StreamUtil.read(mis, os);
    }

    String sigFilename;
    try
    {
      sigFilename = message.getFileName();
    }
    catch (MessagingException ex)
    {
      sigFilename = signatureFile.getName();
    }

    SignedData signedData = new SignedFileAccessor(signatureFile, sigFilename, null, null);
    parseSignature(message, smimeDocument, signatureFile, signedData);
    // Returns true even when parseSignature only recorded encrypted content.
    return true;
  }

  private void parsePKCS7OutlookMessage(OutlookMessage message, SMIMEDocument smimeDocument)
    throws MessagingException,
    IOException,
    ValidatePluginException,
    ParseException
  {
    List<OutlookAttachment> outlookAttachments = message.getOutlookAttachments();

    for ( OutlookAttachment outlookAttachment : outlookAttachments )
    {
      // Attachments that are not file attachments are skipped.
      if (!(outlookAttachment instanceof OutlookFileAttachment))
      {
        continue;
      }
      File signatureFile = tempDataManager.createTempFile("", ".smime");
      String sigFilename = null;

      if (outlookAttachment instanceof OutlookFileAttachment)
      {
        byte[] attachmentData = ((OutlookFileAttachment)outlookAttachment).getData();

        try (InputStream mis = new ByteArrayInputStream(attachmentData);
          OutputStream os = new FileOutputStream(signatureFile))
        {
          StreamUtil.read(mis, os);
        }
        sigFilename = ((OutlookFileAttachment)outlookAttachment).getFilename();
      }

      // An attachment without a file name takes the message's name.
      if (sigFilename == null)
      {
        sigFilename = smimeDocument.getName();
      }

      SignedData signedData = new SignedFileAccessor(signatureFile, sigFilename, null, null);
      final Session session = Session.getDefaultInstance(System.getProperties());
      // The temp file is reopened as a MIME message only so that parseSignature can read the
      // content type if CAdES parsing fails.
      try (InputStream is = signedData.getSignature().getInputStream())
      {
        MimeMessage mimeMessage = new MimeMessage(session, is);
        parseSignature(mimeMessage, smimeDocument, signatureFile, signedData);
      }
    }
  }

  private <T extends Part> void parseSignature(T message, SMIMEDocument smimeDocument,
    File signatureFile, SignedData signedData)
    throws ParseException,
    IOException,
    ValidatePluginException,
    MessagingException
  {
    CAdESDocument parsedCAdESDocument = null;
    try
    {
      // On success exactly one CAdES document is appended below. On failure the part's decoded
      // body is read as a CMS ContentInfo to tell encrypted content from other errors.
      parsedCAdESDocument = cadesPlugin.parseDocument(signedData, tempDataManager);

    }
    catch (ValidatePluginException pe)
    {
      try (InputStream ris = message.getInputStream())
      {
        ContentInfo info = getContentInfo(ris);
        // A content type other than enveloped data rethrows the plugin's original exception. A
        // ParseException from reading the ContentInfo propagates in its place.
        if (!ContentType.id_pkcs7_enveloped_data.equals(info.getContentType()))
        {
          throw pe;
        }
        else
        {
          smimeDocument.addValidationResult(SVPFactory.create(MajorTotalResult.INDETERMINATE, MinorResult.GENERIC,
            SVPFactory.createMessageCode("smime_contains_encrypted_data",
              new Object[] {smimeDocument.getName()})));
          // Encrypted content adds an INDETERMINATE result and no CAdES document.
          return;
        }
      }
    }
    // The list is created on first use, so a message with several parsed attachments ends up with
    // one entry per attachment.
    List<CAdESDocument> containedDocumentList = smimeDocument.getContainedObjectsToValidate();
    if (containedDocumentList == null)
    {
      containedDocumentList = new ArrayList<>();
      smimeDocument.setContainedObjectsToValidate(containedDocumentList);
    }
    containedDocumentList.add(parsedCAdESDocument);
  }

  private ContentInfo getContentInfo(InputStream is)
    throws ParseException, IOException
  {

    // only the content type is needed, so the content itself is not generated
    return new ContentInfo(Run.create(new BSource(is)))
    {

      @Override
      protected ANY generateContent(ContentType contentType, Run run)
        throws ParseException
      {

        return null;
      }
    };

  }

  /**
   * Both header parsers write into one map, the disposition after the content type, so a key found
   * in both headers keeps the Content-Disposition value. Each optional header that cannot be read
   * leaves its field as it was.
   */
  private Map<String, String> extractHeaderData(MimeMessage message, SMIMEDocument smimeDocument)
  {
    Map<String, String> dataMap = new HashMap<>();

    // extract mime type
    extractMimeType(message, dataMap);

    // extract content disposition type and its parameters
    extractContentDispositionType(message, dataMap);

    // extract encoding
    extractEncoding(message, dataMap);

    try
    {
      smimeDocument.setSubject(message.getSubject());
    }
    catch (MessagingException e)
    {
      // optional header, ignored
    }

    try
    {
      smimeDocument.setMessageId(message.getMessageID());
    }
    catch (MessagingException e)
    {
      // optional header, ignored
    }

    try
    {
      smimeDocument.setSentDate(message.getSentDate());
    }
    catch (MessagingException e)
    {
      // optional header, ignored
    }

    try
    {
      smimeDocument.setSize(message.getSize());
    }
    catch (MessagingException e)
    {
      // optional header, ignored
    }

    try
    {
      smimeDocument.setSMIMEType(SMIMEType.fromTypeName(dataMap.get(CONTENT_SMIME_TYPE)));
    }
    catch (NullPointerException | IllegalArgumentException e)
    {
      // missing or unknown smime-type, ignored
    }

    try
    {
      // Uses the text after the last dot. "smime.p7m" gives "p7m", and a name without a dot gives
      // pos -1, so the whole name is used.
      final String name = dataMap.get(CONTENT_NAME);
      final int pos = name.lastIndexOf('.');
      smimeDocument.setSMIMEFileExtension(SMIMEFileExtension.fromExtension(name.substring(pos + 1)));
    }
    catch (NullPointerException | IllegalArgumentException e)
    {
      // missing name or unknown extension, ignored
    }
    return dataMap;
  }

  private void extractEncoding(MimeMessage message, Map<String, String> dataMap)
  {
    try
    {
      String encoding = message.getEncoding();
      // A missing or unreadable Content-Transfer-Encoding is recorded as "7bit".
      dataMap.put(ENCODING, encoding == null ? "7bit" : encoding);
    }
    catch (MessagingException me)
    {
      dataMap.put(ENCODING, "7bit");
    }
  }

  private void extractContentDispositionType(MimeMessage message, Map<String, String> dataMap)
  {
    try
    {
      // A missing Content-Disposition header ends in the caught NullPointerException and leaves
      // the map unchanged. For example, "attachment; filename=\"smime.p7s\"" stores
      // content-disposition-type=attachment and filename=smime.p7s.
      String[] types = message.getDisposition().split(";");
      for ( String type : types )
      {
        int pos = type.indexOf('=');
        // A segment that starts with '=' has pos 0 and is stored as the disposition type.
        if (pos > 0)
        {
          dataMap.put(type.substring(0, pos).trim(), type.substring(pos + 1).trim().replaceAll("\"", ""));
        }
        else
        {
          dataMap.put(CONTENT_DISPOSITION_TYPE, type.trim());
        }
      }

    }
    catch (MessagingException | NullPointerException e)
    {
      // no content disposition, ignored
    }

  }

  private void extractMimeType(MimeMessage message, Map<String, String> dataMap)
  {
    try
    {
      String contentType = message.getContentType();
      // Each key=value segment is stored with quotes removed and keys kept as written.
      // "protocol=\"application/pkcs7-signature\"" becomes protocol → application/pkcs7-signature,
      // but "Protocol=" would not be found under "protocol".
      String[] types = contentType.split(";");
      for ( String type : types )
      {
        int pos = type.indexOf('=');
        if (pos > 0)
        {
          dataMap.put(type.substring(0, pos).trim(), type.substring(pos + 1).trim().replaceAll("\"", ""));
        }
        else
        {
          type = type.trim();

          // A bare segment counts as the media type only when it has at least three characters
          // from the allowed sets on each side of the slash, as in "multipart/signed". Its case is
          // kept, and the later comparisons are case-sensitive.
          if (type.matches("^[\\p{IsAlphabetic}-]{3,}/[\\p{IsAlphabetic}\\p{Digit}-.]{3,}$"))
          {
            dataMap.put(MIME_TYPE, type);
          }

        }
      }
    }
    catch (MessagingException | NullPointerException e)
    {
      // no content type, ignored
    }
  }
}
