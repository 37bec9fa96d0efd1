/*
 * Parses a time-stamp token into one writable time-stamp object per CMS signer. Each object
 * carries the token's generation time, its message imprint and, when given, the time-stamped
 * content. The byte-array parse accepts a TimeStampResp, a ContentInfo or a bare SignedData. The
 * SignedData overload re-encodes its argument and delegates to it, logging any failure and
 * returning an empty list. The shared AlgorithmManager maps the imprint's hash OID to a digest
 * algorithm and is handed to CMSSignerUtil for the signer fields.
 */
package de.drariren.csl.validation.tsp;

import de.drariren.csl.uom.Document;
import de.drariren.csl.uom.validate.commons.AlgorithmManager;
import de.drariren.csl.uom.validate.commons.WritableSignature;
import de.drariren.csl.uom.validate.commons.WritableTimestamp;
import de.drariren.csl.utils.CMSSignerUtil;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.tsp.TSTInfo;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns an RFC 3161 time-stamp token (its CMS SignedData, or the time-stamp reply holding it) into time-stamp
 * objects, one per signer.
 */
public class TSPParser
{

  private static final Logger LOGGER = LoggerFactory.getLogger(TSPParser.class);

  private final AlgorithmManager algorithmManager;

  public TSPParser(AlgorithmManager algorithmManager)
  {
    this.algorithmManager = algorithmManager;
  }

  public List<TimestampedObject> parse(de.dalrefen.ci.asn1.cms.SignedData signedData, Document content)
  {
    // Uses TimestampedObject's constructor as the factory, so the results are plain
    // TimestampedObject instances.
    return parse(signedData, content, TimestampedObject::new);
  }

  public <T extends WritableTimestamp<S>, S extends WritableSignature> List<T> parse(de.dalrefen.ci.asn1.cms.SignedData signedData,
                                                                                     Document content,
                                                                                     TimestampFactory<T, S> factory)
  {
    try
    {
      // Failures of any kind, runtime ones included, are logged and give an empty list, so the
      // caller sees a broken token the same way as a token without signers.
      return parse(signedData.getEncoded(), content, factory);
    }
    catch (IOException | CMSException | CertificateException | java.text.ParseException | RuntimeException e)
    {
      LOGGER.error("Can't parse time-stamp token", e);
      return new ArrayList<>();
    }
  }

  /**
   * @param signedData DER encoding of the SignedData (or of a ContentInfo or TimeStampResp holding it)
   * @param content the time-stamped data; without it the message imprint counts as not compared
   */
  public <T extends WritableTimestamp<S>, S extends WritableSignature> List<T> parse(byte[] signedData,
                                                                                     Document content,
                                                                                     TimestampFactory<T, S> factory)
    throws IOException, CMSException, CertificateException, java.text.ParseException
  {
    // The parse tells the three encodings apart by the first element. A TimeStampResp starts with
    // its PKIStatusInfo, itself a SEQUENCE. A ContentInfo starts with an OID, and a bare
    // SignedData starts with its version INTEGER.
    ASN1Primitive p = ASN1Primitive.fromByteArray(signedData);
    ContentInfo ci;
    ASN1Sequence seq = ASN1Sequence.getInstance(p);
    if (seq.size() > 0 && seq.getObjectAt(0) instanceof ASN1Sequence)
    {
      // a TimeStampResp: the status, then the token (none if the request was rejected)
      ci = TimeStampResp.getInstance(seq).getTimeStampToken();
      if (ci == null)
      {
        throw new CMSException("Time-stamp reply without a token");
      }
    }
    else
    {
      try
      {
        // ContentInfo.getInstance throws IllegalArgumentException for a sequence whose first
        // element is not an OID, as with a bare SignedData; that sequence is then wrapped as
        // signedData content.
        ci = ContentInfo.getInstance(p);
      }
      catch (IllegalArgumentException e)
      {
        ci = new ContentInfo(CMSObjectIdentifiers.signedData, org.bouncycastle.asn1.cms.SignedData.getInstance(p));
      }
    }
    CMSSignedData cms = new CMSSignedData(ci);
    // The encapsulated content of a time-stamp token is the DER TSTInfo; it is read once and
    // shared by every signer of the token.
    TSTInfo tstInfo = TSTInfo.getInstance(ASN1Primitive.fromByteArray((byte[])cms.getSignedContent().getContent()));
    List<T> result = new ArrayList<>();
    for (SignerInformation signer : cms.getSignerInfos().getSigners())
    {
      T ts = factory.createNewTimestamp();
      // The cast requires the factory to produce TimestampedObject subclasses; any other
      // WritableTimestamp type fails here with ClassCastException.
      TimestampedObject to = (TimestampedObject)ts;
      CMSSignerUtil.fill(to, cms, signer, null, algorithmManager);
      to.setGenerationTime(tstInfo.getGenTime().getDate());
      // The imprint's hash OID, for example 2.16.840.1.101.3.4.2.1 for SHA-256, is looked up as a
      // JCA OID to name the digest algorithm of the stored hash.
      to.setMessageImprint(tstInfo.getMessageImprint().getHashedMessage(),
                           algorithmManager.getDigestAlgorithmByJcaOidOrUrl(null,
                                                                            tstInfo.getMessageImprint()
                                                                              .getHashAlgorithm()
                                                                              .getAlgorithm()
                                                                              .getId(),
                                                                            null));
      // The method reference delays reading: each use of the supplier opens a new stream from the
      // document instead of holding its bytes.
      to.setTimestampedContent(content == null ? null : content::getInputStream);
      result.add(ts);
    }
    return result;
  }
}
