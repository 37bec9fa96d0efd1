/*
 * Stand-in for the vendor Java API of the hardware security module (an outside library and device
 * that cannot be had here): written from the calls this project makes, with only the members it
 * uses. Keys are made and used in software (BouncyCastle) and kept in memory, or in a PKCS#12 file
 * when the system property eID.keyStore names one (password: eID.keyStorePassword).
 */
package eID;

/**
 * Names a key (name within an entity) and carries its attributes: algorithm (3 = RSA, 4 = EC), RSA
 * size in bits, EC curve (X9.62 parameters, DER), export flag (1 = exportable), state (0 =
 * deactivated, 1 = active) and expiry date (yyMMdd).
 */
public class KeyAttributes {

	public static final int ALGO_RSA = 3;
	public static final int ALGO_EC = 4;

	String name;
	String entity;
	int algo;
	int size;
	int export;
	int state = 1;
	String dateExp;
	byte[] ecCurve;

	public KeyAttributes() {
	}

	KeyAttributes copy() {
		KeyAttributes c = new KeyAttributes();
		c.name = name;
		c.entity = entity;
		c.algo = algo;
		c.size = size;
		c.export = export;
		c.state = state;
		c.dateExp = dateExp;
		c.ecCurve = ecCurve == null ? null : ecCurve.clone();
		return c;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public void setAlgo(int algo) {
		this.algo = algo;
	}

	public int getAlgo() {
		return algo;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setExport(int export) {
		this.export = export;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setDateExp(String dateExp) {
		this.dateExp = dateExp;
	}

	public void setECCurve(byte[] ecCurve) {
		this.ecCurve = ecCurve == null ? null : ecCurve.clone();
	}
}
