package de.dalrefen.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * this class allows matches on binaries Strings.
 * 
 *
 */
public class ByteMatcher implements StringRepresentable {  
	  
	/**
	 * all byte patterns which should match with input data
	 * all patterns have same length, i.e. same number of bytes
	 */
	private byte[][] matches = null; 
	
	/**
	 * significant Signature bits
	 * the data, which should be match, will be bit by bit "and" prepared
	 * from a bit array with same number of bits
	 * when set to null than all bits must match
	 */
	private byte[] significantBitsMask = null;
	
	/**
	 * because all patterns have same number of bytes
	 */
	private int length = 0;  
	
	/**
	 * public constructor,
	 * 
	 * @param match   byte pattern which should match with input data
	 * 
	 * @throws IllegalArgumentException when parameters not valid
	 */
	public ByteMatcher(final byte[] match) throws IllegalArgumentException{
		this(new byte[][] { match }, null);
	}
	
	/**
	 * public constructor,
	 * 
	 * @param matches  array of byte patterns which should match with input data @see matches
	 * 
	 * @throws IllegalArgumentException when parameters not valid
	 */
	public ByteMatcher(final byte[][] matches) throws IllegalArgumentException{
		this(matches, null);
	}

	/**
	 * public constructor,
	 * 
	 * @param match                  byte pattern which should match with input data
	 * @param significantBitsMask    significant Signature bits @see significantBitsMask
	 * 
	 * @throws IllegalArgumentException when parameters not valid
	 */
	public ByteMatcher(final byte[] match, final byte[] significantBitsMask) throws IllegalArgumentException{
		this(new byte[][] { match }, significantBitsMask);
	}
	
	/**
	 * public constructor,
	 * 
	 * @param matches                array of byte patterns which should match with input data @see matches
	 * @param significantBitsMask    significant Signature bits @see significantBitsMask
	 * 
	 * @throws IllegalArgumentException when parameters not valid
	 */
	public ByteMatcher(final byte[][] matches, final byte[] significantBitsMask) throws IllegalArgumentException{
		super();
		
		if( matches == null) {
			throw new IllegalArgumentException("matches not permitted as null");
		}
		
		if( matches.length == 0) {
			throw new IllegalArgumentException("matches not permitted as empty array");
		}
		
		if( significantBitsMask != null && significantBitsMask.length == 0) {
			throw new IllegalArgumentException("when specified empty mask for significant bits not permitted as empty array");
		}
		
		// The first entry fixes the common length; every later entry and the mask must equal it,
		// so {CA FE} and {CA FE BA} are rejected together.
		this.length = 0;
		final List<byte[]> listMatches = new ArrayList<>();
		for(int i = 0; i < matches.length; i ++) {
			AssertUtil.notNullOrEmpty(matches[i], "matches entry");
			if( this.length == 0) {
				this.length = matches[i].length;
			}
			if( this.length != matches[i].length) {
				throw new IllegalArgumentException("entries with different length in matches not permitted");
			}
			listMatches.add(ByteUtil.copy(matches[i]));
		}
		
		this.matches = listMatches.toArray(new byte[0][0]);
		
		if( significantBitsMask != null ) {
		   if( significantBitsMask.length != this.length) {
		   	   throw new IllegalArgumentException("significant bit mask with different length as entries of  matches not permitted");
           }
		   this.significantBitsMask = ByteUtil.copy(significantBitsMask);
		}
	}

	/**
	 * method to compare input data with stored patterns (matches). 
	 * @see matches and @see significantBitsMask
	 * 
	 * @param inputData  byte String whose content should be compared
	 * 
	 * @return true - match, false - not match found or input data is not valid
	 */
	public boolean match(final byte[] inputData) {
		
		// Null or empty input returns false instead of throwing.
		if(ArrayUtil.isNullOrEmpty(inputData)) {
		   return false;	
		}
		
		boolean result = false;
		byte[] lInputData = null;
		
		// Only the first length bytes take part in the match, so longer input is a prefix match;
		// with 2-byte patterns, input CA FE 00 01 is compared as CA FE.
		if( inputData.length > this.length ) {
			lInputData = ByteUtil.subbytes(inputData, 0, this.length);
		} else {
			lInputData = ByteUtil.copy(inputData);
		}
		
		// Input shorter than the patterns can never match.
		if(lInputData == null || this.length != lInputData.length) {
		   return false;	
		}
		
		if( this.significantBitsMask != null ) {
			// Only the input is masked, never the patterns, so a pattern with bits set outside the
			// mask can never match; with mask F0, input 4A becomes 40 and pattern 4A fails.
			ByteUtil.and(lInputData, this.significantBitsMask);
		}
		
		byte[] search = lInputData;
		
		// Stops at the first equal pattern; the order of patterns does not change the result.
		for(int i = 0; i < this.matches.length; i ++) {
			if(Arrays.equals(search, this.matches[i])) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
    @Override
    public String toString() {
      final StringBuffer buffer = new StringBuffer();
      
      buffer.append( super.toString()+"\n");
      buffer.append("Matches:\n");
      for(final byte[] m: this.matches) {
    	  buffer.append("   "+HexUtil.hexify(m)+"\n");
      }
      buffer.append("Significant Bit Mask:\n");
      buffer.append("   "+HexUtil.hexify(this.significantBitsMask)+"\n");
      
      return buffer.toString();
    }	

}
