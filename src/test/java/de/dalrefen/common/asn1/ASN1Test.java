/*
 * Exercises the project's ASN.1 element tree: parsing DER into nested elements, finding children
 * by tag or by ASN1Path, and changing a value deep inside and re-encoding it from the root. It
 * also checks that OID and DigestInfo encodings match BouncyCastle's. Short, long and indefinite
 * lengths are read, and malformed input must raise an exception.
 */
package de.dalrefen.common.asn1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrefen.common.HexUtil;
import de.dalrefen.common.StringUtil;

import java.io.IOException;
import java.security.MessageDigest;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.junit.jupiter.api.Test;

class ASN1Test
{
	// SEQUENCE { OID 0.4.0.127.0.7.2.2.4.2.2, INTEGER 2, INTEGER 13 } inside a SET
	private static final String SECURITY_INFOS = "3114 3012 060A04007F00070202040202 020102 02010D";

	private static final ASN1Path INFO = new ASN1Path("INFO", "30", 0, null);
	private static final ASN1Path PROTOCOL = new ASN1Path("PROTOCOL", "06", 0, INFO, OID.class);
	/**
	 * The index counts only children with tag 02. Index 1 is therefore the second INTEGER, 13, not
	 * the INTEGER 2 that is child 1 overall.
	 */
	private static final ASN1Path SECOND_INTEGER = new ASN1Path("PARAMETER", "02", 1, INFO);
	/**
	 * There are only two INTEGERs, so index 2 finds nothing and the lookup returns null.
	 */
	private static final ASN1Path THIRD_INTEGER = new ASN1Path("NONE", "02", 2, INFO);

	@Test
	void pathsFindChildrenAndDecodeWithTheirEncoder() throws IOException
	{
		ASN1 set = new ASN1(HexUtil.parse(SECURITY_INFOS));
		assertEquals(0x31, set.getTag().intValue());
		ASN1 info = set.getChildElementsByTag((short) 0x30)[0];
		ASN1 protocol = info.getChildElementByPath(PROTOCOL);
		assertTrue(protocol instanceof OID);
		assertEquals("0.4.0.127.0.7.2.2.4.2.2", ((OID) protocol).getOIDString());
		assertEquals(13, info.getChildElementByPath(SECOND_INTEGER).valueAsNumber().intValue());
		assertNull(info.getChildElementByPath(THIRD_INTEGER));
		assertArrayEquals(HexUtil.parse(SECURITY_INFOS), set.getEncoded());
	}

	@Test
	void changedValueDeepInsideIsEncodedIntoTheRoot() throws IOException
	{
		ASN1 set = new ASN1(HexUtil.parse(SECURITY_INFOS));
		ASN1 integer = set.getChildElementList().get(0).getChildElementList().get(2);
		// Passing the root lets the change reach every enclosing length. The INTEGER grows from 1
		// to 2 value bytes, so the SEQUENCE length goes from 0x12 to 0x13 and the SET length from
		// 0x14 to 0x15.
		integer.setValueBytes(HexUtil.parse("0100"), set);
		assertEquals("3115301306 0A04007F00070202040202020102020201 00".replace(" ", ""), HexUtil.hexify(set.getEncoded()));

		// Starts from an empty SEQUENCE. Each added INTEGER is 3 bytes, so the length ends at 6.
		ASN1 seq = new ASN1((byte) 0x30, new byte[0]);
		seq.addChildElement(new ASN1((byte) 0x02, new byte[] { 1 }), seq);
		seq.addChildElement(new ASN1((byte) 0x02, new byte[] { 2 }), seq);
		assertEquals("3006020101020102", HexUtil.hexify(seq.getEncoded()));
		assertEquals(2, seq.getChildElementCount());
	}

	@Test
	void longFormLengthZeroIsRead() throws IOException
	{
		// SEQUENCE { OCTET STRING of length 81 00, INTEGER 1 }
		ASN1 seq = new ASN1(HexUtil.parse("3006 048100 020101".replace(" ", "")));
		// 81 says one length byte follows, and that byte is 00. The OCTET STRING is therefore
		// empty and the INTEGER starts right after it.
		assertEquals(2, seq.getChildElementCount());
		assertEquals(0, seq.getChildElementList().get(0).getValue().length);
		assertEquals(1, seq.getChildElementList().get(1).valueAsNumber().intValue());
	}

	@Test
	void indefiniteLengthAndLongTagsAreRead() throws IOException
	{
		// constructed [APPLICATION 33] (7F21) of indefinite length holding 42 01 AA, then EOC
		ASN1 cv = new ASN1(HexUtil.parse("7F2180 4201AA 0000"));
		// getDTagBytes keeps both tag bytes, while getTag gives only the number 0x21 from the
		// second byte.
		assertEquals("7F21", HexUtil.hexify(cv.getDTagBytes()));
		assertEquals(0x21, cv.getTag().intValue());
		// Re-encoding replaces the indefinite length with the definite length 03 and drops the
		// end-of-contents bytes.
		assertEquals("7F21034201AA", HexUtil.hexify(cv.getEncoded()));
		assertEquals(1, cv.getChildElementsByDTag(java.math.BigInteger.valueOf(0x42)).length);
		// The header claims 5 value bytes but only 3 follow, so the constructor itself fails.
		assertThrows(IOException.class, () -> new ASN1(HexUtil.parse("3005020101")));
	}

	@Test
	void truncatedChildIsAnErrorAndNoEmptyChildList() throws IOException
	{
		// SEQUENCE of four bytes holding an INTEGER that claims three value bytes but has two
		ASN1 seq = new ASN1(HexUtil.parse("3004 02030101"));
		// The outer length of 4 fits, so construction succeeds. The short child only fails once
		// children are parsed, and that raises IOException instead of giving an empty list.
		assertThrows(IOException.class, seq::getChildElementCount);
	}

	@Test
	void oidEncodingMatchesBouncyCastle() throws IOException
	{
		// 2.999.3 has a second arc above 39 under arc 2, so its first subidentifier, 2*40+999 =
		// 1079, needs two bytes.
		for (String oid : new String[] { "1.2.840.113549.1.1.11", "2.16.840.1.101.3.4.2.1", "2.999.3", "0.4.0.127.0.7.2.2.4.2.2" })
		{
			OID o = new OID(oid);
			assertArrayEquals(new ASN1ObjectIdentifier(oid).getEncoded(), o.getEncoded(), oid);
			assertEquals(oid, new OID(o.getEncoded()).getOIDString());
		}
		assertThrows(IOException.class, () -> new OID(HexUtil.parse("020101")));
		// Under arcs 0 and 1 the second arc must be below 40, so 1.40.3 is refused.
		assertThrows(IllegalArgumentException.class, () -> new OID("1.40.3"));
		assertEquals(HashAlgorithm.SHA256_ALGORITHM, HashAlgorithm.Algorithm.getAlgorithmByOID("2.16.840.1.101.3.4.2.1").getOID());
	}

	@Test
	void digestInfoIsThePkcs1Encoding() throws Exception
	{
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(new byte[] { 1, 2, 3 });
		byte[] expected = new org.bouncycastle.asn1.x509.DigestInfo(
				new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), hash).getEncoded();
		DigestInfo di = new DigestInfo(HashAlgorithm.Algorithm.SHA256, hash);
		assertArrayEquals(expected, di.getEncoded());
		String dump = ASN1Util.toString(null, di, 0);
		assertTrue(dump.contains("OID [06] length 9: 2.16.840.1.101.3.4.2.1 (sha256)"), dump);
		assertTrue(dump.contains("      Null [05] length 0"), dump);
	}

	@Test
	void hexAndFormatHelpers()
	{
		// hexify of an int pads to whole bytes, so 5 gives 05.
		assertEquals("9000", HexUtil.hexify(0x9000));
		assertEquals("05", HexUtil.hexify(5));
		assertArrayEquals(new byte[] { (byte) 0x80, (byte) 0x86, 0, 0, (byte) 0x80 }, HexUtil.parse("80 86 00 00 80"));
		assertEquals("pin expected to be equal, 4 <> 6, expected: 4",
				StringUtil.format("%1s expected to be equal, %2s <> %3s, expected: %4s", "pin", 4, 6, 4));
	}
}
