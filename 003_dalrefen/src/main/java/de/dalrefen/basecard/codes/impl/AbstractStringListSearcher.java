package de.dalrefen.basecard.codes.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This class is used for representing a String list searching whereas
 * this list will be accept as "matching" if it will be <u>contained</u> in the
 * provided List or accept <b>all</b> Strings if null or an empty List has been
 * provided.
 * 
 * @throws IllegalArgumentException
 *             if the list <u>contains</u> a null or empty String object
 */

public class AbstractStringListSearcher {

	/**
	 * The List of accepted values
	 */
	protected List<String> acceptedList = null;

	public AbstractStringListSearcher() {
		this.acceptedList = Collections
				.unmodifiableList(new ArrayList<String>());
	}

	public AbstractStringListSearcher(List<String> acceptedValueList)
			throws IllegalArgumentException {
		if (acceptedValueList != null) {
			// Null is checked first so the length test below never dereferences a null entry.
			if (acceptedValueList.contains(null)) {
				throw new IllegalArgumentException(
						"list not permitted to contain null");
			}
			for (String string : acceptedValueList) {
				if (string.length() == 0) {
					throw new IllegalArgumentException(
							"list not permitted to contain empty String");
				}
			}
		}
		// The caller's list is copied, so later changes to it do not alter the accepted values.
		acceptedList = new ArrayList<String>();
		if (acceptedValueList != null) {
			acceptedList.addAll(acceptedValueList);
		}
		acceptedList = Collections.unmodifiableList(acceptedList);
	}

	public AbstractStringListSearcher(String acceptedValue)
			throws IllegalArgumentException {
		// A null value becomes a one-element list holding null and is rejected.
		this(Arrays.asList(acceptedValue));
	}

	public AbstractStringListSearcher(String[] acceptedValues) {
		// A null array is passed on as a null list, which accepts all values.
		this(acceptedValues == null ? null : Arrays.asList(acceptedValues));
	}
}
