package de.dalrefen.common.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;

import de.dalrefen.common.HexUtil;

import org.junit.jupiter.api.Test;

class ECDSASignatureConverterTest
{
	@Test
	void derAndPlainSignaturesConvertBothWays() throws Exception
	{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
		kpg.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair kp = kpg.generateKeyPair();
		byte[] data = "data".getBytes("UTF-8");
		for (int i = 0; i < 8; i++)
		{
			Signature s = Signature.getInstance("SHA256withECDSA");
			s.initSign(kp.getPrivate());
			s.update(data);
			byte[] der = s.sign();
			byte[] plain = ECDSASignatureConverter.toPlain(der, (ECPublicKey) kp.getPublic());
			assertEquals(64, plain.length);
			assertArrayEquals(der, ECDSASignatureConverter.toX9_62(plain));
			Signature v = Signature.getInstance("SHA256withECDSAinP1363Format");
			v.initVerify(kp.getPublic());
			v.update(data);
			assertTrue(v.verify(plain));
		}
	}

	@Test
	void wrongStructuresAreRejected()
	{
		assertThrows(IllegalArgumentException.class, () -> ECDSASignatureConverter.toPlain(HexUtil.parse("3003020101"), 32));
		assertThrows(IllegalArgumentException.class, () -> ECDSASignatureConverter.toPlain(HexUtil.parse("3006020101040101"), 32));
		// r needs two bytes, so it does not fit a length of one
		assertThrows(IllegalArgumentException.class, () -> ECDSASignatureConverter.toPlain(HexUtil.parse("300702020101020101"), 1));
	}
}
