package de.dalrefen.gov2.jca_provider.ocf.channel.util;

import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.constants.Constants;

import java.math.BigInteger;

import javax.crypto.spec.IvParameterSpec;

/**
 * The IV is the SSC as an unsigned big-endian value as wide as the constructor array, wrapping at
 * 2^(8*length).
 */
public class SSCIvParameterSpecImpl extends IvParameterSpec implements SSCIvParameterSpec{
	/**
	 * Default increment value is 1.
	 */
	public static final BigInteger DEFAULT_INCREMENT = BigInteger.valueOf(1);
	
	/**
	 * Default setting is true.
	 */
	public static final boolean DEFAULT_INITIAL_INCREASE = true;
	
	/**
	 * Default increment value in case of batch signature is 2.
	 */
	public static final BigInteger DEFAULT_BATCH_INCREMENT = BigInteger.valueOf(2);
	
	private BigInteger increment = SSCIvParameterSpecImpl.DEFAULT_INCREMENT;
	private int ivLength = -1;
	private BigInteger ssc = null;
	private BigInteger base = null;
	private BigInteger overflow = null;
	private BigInteger marker = null;
	private boolean firstUse = true;
	private byte[] iv = null;
	
	/**
	 * Creates instance with initial increase of SSC.
	 * @param ssc initial value
	 * @throws IllegalArgumentException ssc is null or empty
	 */
	public SSCIvParameterSpecImpl(byte[] ssc) throws IllegalArgumentException{
		this(ssc, DEFAULT_INITIAL_INCREASE, null);
	}
	
	public SSCIvParameterSpecImpl(byte[] ssc, boolean initialIncrease) throws IllegalArgumentException{
		this(ssc, initialIncrease, null);
	}
	
	public SSCIvParameterSpecImpl(byte[] ssc, boolean initialIncrease, BigInteger increment) throws IllegalArgumentException{
		// The parent holds an empty array; the real IV lives in iv, and getIV returns that array
		// itself, not a copy.
		super(Constants.EMPTY_PRIMITIVE_BYTE_ARRAY);
		AssertUtil.notNullOrEmpty(ssc, "SSC");
		this.ssc = new BigInteger(1,ssc);
		// base is -2^(8n+1), so base + ssc always encodes in n+1 bytes with leading byte 0xFE,
		// keeping leading zero bytes; e.g. n=1, ssc=5: -512+5=-507 gives FE 05, IV 05.
		base = BigInteger.valueOf(2).pow(8 * ssc.length).multiply(BigInteger.valueOf(2)).negate();
		// Exclusive upper bound of the counter, 2^(8n); n=2 gives 65536.
		overflow = BigInteger.valueOf(2).pow(8 * ssc.length);
		// Increments below 1 are rejected; null falls back to 1.
		if(increment != null && increment.compareTo(BigInteger.valueOf(1)) == -1){
			throw new IllegalArgumentException("increment expected greater equals than 1");
		}
		this.increment = increment != null ? increment : SSCIvParameterSpecImpl.DEFAULT_INCREMENT;
		if(initialIncrease){
			increaseSSC();
		}else{
			createIV();
		}
		ivLength = ssc.length;
	}
	
	/**
	 * getter for IV
	 * @return IV byte array
	 */
	public synchronized byte[] getIV(){
		return iv;
	}
	
	/**
	 * increases SSC value in thread save manner
	 */
	public synchronized void increaseSSC(){
		// The first step after construction or mark always adds 1; only later steps use increment,
		// e.g. increment 2 from 10 gives 11, 13, 15.
		if(firstUse){
			ssc = ssc.add(SSCIvParameterSpecImpl.DEFAULT_INCREMENT);
			firstUse = false;
		}else{
			ssc = ssc.add(increment);
		}
		int comparison = overflow.compareTo(ssc);
		// Reaching overflow wraps once, e.g. n=1: 255+1 becomes 0.
		if(comparison < 1){
			ssc = ssc.subtract(overflow);
		}
		createIV();
	}
	
	private void createIV(){
		iv = base.add(ssc).toByteArray();
		// Drops the leading 0xFE byte, leaving exactly n bytes.
		iv = ByteUtil.subbytes(iv, 1);
	}
	
	/**
	 * gives back length of SSC field
	 */
	public final int getLength(){
		return ivLength;
	}
	
	/**
	 * marks current state for later reset
	 */
	public synchronized void mark(){
		// Also re-arms the single step of 1 for the next increase.
		marker = ssc;
		firstUse = true;
	}
	
	/**
	 * resets marked position and recalculates IV
	 */
	public synchronized void reset(){
		// marker is null until mark has been called, so mark must come first.
		ssc = marker;
		createIV();
	}
}
