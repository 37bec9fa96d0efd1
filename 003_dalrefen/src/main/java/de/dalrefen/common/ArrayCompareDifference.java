package de.dalrefen.common;

/**
 * Class for storing data about a difference of two arrays.
 */
class ArrayCompareDifference<T> implements StringRepresentable {

	/**
	 * Members for entry at first array. If no entry exists the value is <code>null</code>.
	 */
	private T entryAtFirstArray = null;
	
	/**
	 * Members for entry at second array.  If no entry exists the value is <code>null</code>.
	 */
	private T entryAtSecondArray = null;
	
	/**
	 * The index of the array element. 
	 */
	private int index = -1;
	
	/**
	 * The type of the compared elements.
	 */
	private Class<T> typeClass = null;

	/**
	 * Creates a instance with a index of the difference and the entries at the
	 * different index of the compared arrays.
	 * 
	 * @param index >= 0 index of difference
	 * 
	 * @param entryAtFirstArray entry at first array and may be <code>null</code>
	 * 
	 * @param entryAtSecondArray entry at second array and may be <code>null</code>
	 * 
	 * @param typeClass type of the compared elements
	 * 
	 * @throws IllegalArgumentException - index < 0 or type class is a <code>null</code>
	 * 			or the elements of compared arrays are equals.
	 */
	public ArrayCompareDifference(int index, 
			T entryAtFirstArray, T entryAtSecondArray, Class<T> typeClass) throws IllegalArgumentException {
		
		// Negative indexes are rejected before the other checks.
		if (index < 0)
			throw new IllegalArgumentException("illegal index, index only greater equals zero permitted");
		
		AssertUtil.notNull(typeClass, "type class");
		
		// Per the constructor contract, equal entries are rejected, so an instance always records
		// a real difference. A null entry stands for a missing element of a shorter array.
		AssertUtil.notEquals(entryAtFirstArray, entryAtSecondArray, "values of arrays");
		
		this.index = index;
		this.entryAtFirstArray = entryAtFirstArray;
		this.entryAtSecondArray = entryAtSecondArray;
		this.typeClass = typeClass;
	}

	/**
	 * Getter for the entry at <code>index</code> of the first array. 
	 * 
	 * @return the entry at <code>index</code> of the first array 
	 */
	public T getEntryAtFirstArray() {
		return entryAtFirstArray;
	}

	/**
	 * Getter for the entry at <code>index</code> of the second array. 
	 * 
	 * @return the entry at <code>index</code> of the second array 
	 */
	public T getEntryAtSecondArray() {
		return entryAtSecondArray;
	}

	/**
	 * Returns the index of the difference of arrays.
	 * 
	 * @return the index of the difference of arrays.
	 */
	public int getIndex() {
		return index;
	}
	
	/**
	 * Getter for the type class of the compared elements of the arrays. 
	 * 
	 * @return type class of the compared elements of the arrays
	 */
	public final Class<T> getTypeClass() {
		return typeClass;
	}

	@Override
	public String toString() {
		// Starts from Object's class name and hash, then the index and both entries. Byte entries
		// are hexified and other entries use their own toString. A null entry prints as "null" by
		// string concatenation, e.g. "(3, 0A <> null)" for a missing second entry.
		return super.toString()
				+ " (" + index
				+ ", "	+ 
				(Byte.class.isInstance(entryAtFirstArray) ? HexUtil.hexify(((Byte) entryAtFirstArray)) : entryAtFirstArray)
				+ " <> " + 
				(Byte.class.isInstance(entryAtSecondArray) ? HexUtil.hexify(((Byte) entryAtSecondArray)) : entryAtSecondArray)
				+ ")";
	}
}
