package de.dalrefen.common.crypto;

import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.asn1.ASN1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.provider.JCEECPublicKey;
import org.bouncycastle.util.Store;

/**
 * This converter class converts signature values computed with ECDSA between X.9-62 encoding ("ASN.1 ENCODING") and
 * plain encoding. It allows the use of signed CMS messages in which the ECDSA signature values are provided as plain
 * value.
 * <p>The plain format is the concatenation of two unsigned integers r and s of the same fixed length. All leading octets
 * must be present, even the value is zero!
 */
public final class ECDSASignatureConverter
{
    private static final Log LOG = LogFactory.getLog(ECDSASignatureConverter.class);


    private ECDSASignatureConverter()
    {
        // do not instantiate
    }


    /**
     * Returns the byte length of the big-endian octets-encoding of unsigned integer of the used elliptic curve domain
     * parameters of the specified public key.
     *
     * @param pk ECPublicKey - important are the curve domain parameters used
     * @return byte length
     * @throws IllegalArgumentException or NullPointerException on invalid public key objects
     */
    public static int getIntegerEncodingLength(ECPublicKey pk)
        throws IllegalArgumentException
    {
        // Only prime-field curves are handled: each branch casts the field to ECFieldFp, so a
        // binary-field curve ends in a ClassCastException.
        AssertUtil.notNull(pk, "public key");
        if (BCECPublicKey.class.isInstance(pk))
        {
            BCECPublicKey pkEC = BCECPublicKey.class.cast(pk);
            // Rounds the bit length of p up to whole octets, e.g. 256 bits gives (256 + 7) / 8 =
            // 32 and 521 bits gives 66.
            return (((ECFieldFp) pkEC.getParams().getCurve().getField()).getP().bitLength() + 7) / 8;
        }
        else
            if (ECPublicKey.class.isInstance(pk))
            {
                ECPublicKey pkEC = ECPublicKey.class.cast(pk);
                return (((ECFieldFp) pkEC.getParams().getCurve().getField()).getP().bitLength() + 7) / 8;
            }
            else
                if (JCEECPublicKey.class.isInstance(pk))
                {
                    JCEECPublicKey pkEC = JCEECPublicKey.class.cast(pk);
                    return (((ECFieldFp) pkEC.getParams().getCurve().getField()).getP().bitLength() + 7) / 8;
                }
                else
                    throw new IllegalArgumentException("not supported ECPublicKey: " + JCEECPublicKey.class.getName()
                        + " only supported");
    }


    /**
     * Converts specified ECDSA signature value to X.9-62 encoding (ASN.1 encoding).
     *
     * @param signature - data to be converted
     * @return byte array with signature in the X.9-62 encoding
     * @throws IllegalArgumentException if <code>signature</code> is a wrong "plain" signature - field length cannot be
     *             odd
     * @throws IOException
     */
    public static byte[] toX9_62(byte[] signature)
        throws IllegalArgumentException, IOException
    {
        AssertUtil.notNullOrEmpty(signature, "signature");
        // The plain form is r followed by s at the same fixed length, so an odd total cannot be
        // split. A 64-byte input gives 32 bytes each for r and s.
        AssertUtil.isTrue(signature.length % 2 == 0, "signature length not even");
        int functionSizeLength = signature.length / 2;
        /*
         * split into component parts for r and s, these are not signed values (i.e. integers)
         * if highest bit set ensure leading zero is inserted; if bit set the ASN.1 INTEGER encoding will interpret
         * it as a negative INTEGER - just set MSB to zero in DER value of bytes
         */
        byte[] rDerByteArray = null;
        byte[] sDerByteArray = null;
        // R component
        int pos = 0;
        // The byte is sign-extended to int, so the masked result equals 0xFF << 7 exactly when the
        // top bit of the first octet is set, i.e. when the byte is negative.
        if ((signature[pos] & (0xFF << 7)) == (0xFF << 7))
        {
            // MSB set, add leading 0x00 value
            rDerByteArray = new byte[functionSizeLength + 1];
            // Without this 0x00 prefix, DER would read the INTEGER as negative.
            rDerByteArray[0] = 0x00;
            System.arraycopy(signature, pos, rDerByteArray, 1, functionSizeLength);
        }
        else
        {
            // Leading zeros are stripped only while the next octet keeps its top bit clear, giving
            // the minimal DER form. An all-zero r ends as a single 0x00.
            rDerByteArray = new byte[functionSizeLength];
            System.arraycopy(signature, pos, rDerByteArray, 0, functionSizeLength);
            // remove leading zero bytes
            while (rDerByteArray.length > 1 && rDerByteArray[0] == 0x00 && (rDerByteArray[1] & (1 << 7)) == 0)
                rDerByteArray = ByteUtil.removeLeadingZero(rDerByteArray);
        }
        // S component
        pos = functionSizeLength;
        // Same sign test as for r, applied to the first octet of s at offset functionSizeLength.
        if ((signature[pos] & (0xFF << 7)) == (0xFF << 7))
        {
            // MSB set, add leading 0x00 value
            sDerByteArray = new byte[functionSizeLength + 1];
            sDerByteArray[0] = 0x00;
            System.arraycopy(signature, pos, sDerByteArray, 1, functionSizeLength);
        }
        else
        {
            // Same minimal-form stripping as for r. An all-zero s ends as a single 0x00.
            sDerByteArray = new byte[functionSizeLength];
            System.arraycopy(signature, pos, sDerByteArray, 0, functionSizeLength);
            // remove leading zero bytes
            while (sDerByteArray.length > 1 && sDerByteArray[0] == 0x00 && (sDerByteArray[1] & (1 << 7)) == 0)
                sDerByteArray = ByteUtil.removeLeadingZero(sDerByteArray);
        }
        // fill SEQUENCE (INTEGER tag 0x02, SEQUENCE tag 0x30)
        ASN1 r = new ASN1((byte) 0x02, rDerByteArray);
        // Tag 0x02 is INTEGER. The empty tag 0x30 below is the SEQUENCE that receives r and then
        // s; the order must stay r, s.
        ASN1 s = new ASN1((byte) 0x02, sDerByteArray);
        ASN1 dsaSeq = new ASN1((byte) 0x30, new byte[] {});
        dsaSeq.addChildElement(r, dsaSeq);
        dsaSeq.addChildElement(s, dsaSeq);
        return dsaSeq.getEncoded();
    }


    /**
     * Converts specified ECDSA signature value from X.9-62 encoding (ASN.1 encoding) to plain encoding.
     *
     * @param signature - data to be converted
     * @param pk - public key, important are the elliptic curve domain parameters
     * @return byte array with signature in the plain encoding
     * @throws IllegalArgumentException if <code>signature</code> is no valid X.9-62 signature or does not fit the
     *             integer encoding length of the key
     * @throws IOException
     */
    public static byte[] toPlain(byte[] signature, ECPublicKey pk)
        throws IllegalArgumentException, IOException
    {
        return toPlain(signature, getIntegerEncodingLength(pk));
    }


    /**
     * Converts specified ECDSA signature value from X.9-62 encoding (ASN.1 encoding) to plain encoding.
     *
     * @param signature - data to be converted
     * @param len - length for the integer encoding, has to cover at least the significant octets of r and s
     * @return byte array with signature in the plain encoding
     * @throws IllegalArgumentException if <code>signature</code> is no valid X.9-62 signature or r or s would be cut
     *             off at the given length
     * @throws IOException
     */
    public static byte[] toPlain(byte[] signature, int len)
        throws IllegalArgumentException, IOException
    {
        AssertUtil.notNullOrEmpty(signature, "signature");
        AssertUtil.positive(len, "key length");
        // The input must be a SEQUENCE of exactly two INTEGERs, r and s. Anything else is rejected
        // with IllegalArgumentException.
        ASN1 seq = new ASN1(signature);
        if (!seq.isSequence())
            throw new IllegalArgumentException("ASN.1 structure is no sequence -> no signature");
        if (2 != seq.getChildElementCount())
            throw new IllegalArgumentException(
                "ASN.1 sequence contains unexpected number of children -> no signature");
        ASN1 rAsn = seq.getChildElementList().get(0);
        ASN1 sAsn = seq.getChildElementList().get(1);
        // ASN.1 INTEGER tag
        BigInteger intTag = new BigInteger(new byte[] {2});
        if (!intTag.equals(rAsn.getTag()) || !intTag.equals(sAsn.getTag()))
            throw new IllegalArgumentException("children of sequence are non-integer -> no signature");
        byte[] rByteArray = rAsn.getValue();
        byte[] sByteArray = sAsn.getValue();
        // only leading zero octets may be cut off
        if (rByteArray.length - len > 0)
            for (int i = 0; i < rByteArray.length - len; i++)
                if (rByteArray[i] != 0)
                    throw new IllegalArgumentException(
                        "signature will be corrupted when converting to given length");
        if (sByteArray.length - len > 0)
            for (int i = 0; i < sByteArray.length - len; i++)
                if (sByteArray[i] != 0)
                    throw new IllegalArgumentException(
                        "signature will be corrupted when converting to given length");
        // Shorter values are right-aligned and left-padded with the zeros of the new array, e.g.
        // for len 32 a 31-byte r goes to offset 1 with length 31, and a 33-byte r is copied from
        // offset 1 with length 32.
        byte[] plainArray = new byte[len * 2];
        System.arraycopy(rByteArray, Math.max(0, rByteArray.length - len), plainArray, Math.max(0, len
            - rByteArray.length), len - Math.max(0, len - rByteArray.length));
        // Same alignment as for r, but the target starts at len, so s fills the second half.
        System.arraycopy(sByteArray, Math.max(0, sByteArray.length - len), plainArray, len
            + Math.max(0, len - sByteArray.length), len - Math.max(0, len - sByteArray.length));
        return plainArray;
    }


    /**
     * Converts signature inside a signed message in CMS format from "plain" encoding of the signature to X.9-62
     * encoding.
     *
     * @param cmsMessage - CMS message
     * @return CMS message with converted signature value, <code>null</code> if no signer certificate is found
     * @throws CMSException
     * @throws CertificateException
     * @throws IOException
     */
    public static byte[] cmsPlainToX9_62(byte[] cmsMessage)
        throws CMSException, CertificateException, IOException
    {
        // Only the first signer whose certificate is found in the message is converted, and the
        // method returns right after it. If no signer has a matching certificate, including when
        // there are no signers, the result is null.
        CMSSignedData sd = new CMSSignedData(new ByteArrayInputStream(cmsMessage));
        SignerInformationStore signers = sd.getSignerInfos();
        Store certs = sd.getCertificates();
        @SuppressWarnings("unchecked")
        Collection<SignerInformation> c = signers.getSigners();
        for (SignerInformation signer : c)
        {
            @SuppressWarnings("unchecked")
            Collection<X509CertificateHolder> certHolderCollection = certs.getMatches(signer.getSID());
            Iterator<X509CertificateHolder> certIt = certHolderCollection.iterator();
            if (certIt.hasNext())
            {
                X509CertificateHolder certHolder = certIt.next();
                LOG.debug(certHolder);
                // The certificate is parsed only for the debug output below; the conversion does
                // not use its key.
                Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(certHolder.getEncoded()));
                LOG.debug(cert);
                LOG.debug(cert.getPublicKey());
                LOG.debug(new BigInteger(1, signer.getSignature()).toString(16));
                // convert signature
                byte[] ecdsa = toX9_62(signer.getSignature());
                LOG.debug("converted: " + new BigInteger(1, ecdsa).toString(16));
                // create CMS
                ASN1 cms = new ASN1(cmsMessage);
                LOG.debug("CMS child count: " + cms.getChildElementCount());
                // The path takes child 1 of the outer structure, then its child 0, then that
                // element's last child, which holds the signer entries. The signature value is
                // the OCTET STRING of the signer entry that carries this signer's signature.
                ASN1 signedData = cms.getChildElementList().get(1);
                LOG.debug("CMS first child children count: " + signedData.getChildElementCount());
                ASN1 contentInfo = signedData.getChildElementList().get(0);
                LOG.debug("CMS first child first child children count:" +
                    contentInfo.getChildElementCount());
                ASN1 signerInfos = contentInfo.getChildElementList().get(
                    contentInfo.getChildElementCount() - 1);
                LOG.debug("CMS first child first child last child children count: " +
                    signerInfos.getChildElementCount());
                BigInteger octetStringTag = BigInteger.valueOf(4);
                ASN1 signatureValue = null;
                for (ASN1 signerInfo : signerInfos.getChildElementList())
                {
                    LOG.debug("CMS first child first child last child child children count: " +
                        signerInfo.getChildElementCount());
                    for (ASN1 element : signerInfo.getChildElementList())
                        if (octetStringTag.equals(element.getTag())
                            && Arrays.equals(element.getValue(), signer.getSignature()))
                            signatureValue = element;
                }
                // replace signature by encoding it
                signatureValue.setValueBytes(ecdsa, cms);
                LOG.debug("signature value: " + signatureValue);
                return cms.getEncoded();
            }
        }
        return null;
    }
}
