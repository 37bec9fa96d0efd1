/*
 * Accepts a context string when the inherited accepted list is empty or contains that exact
 * string. The constructors only forward to AbstractStringListSearcher, which rejects null or empty
 * entries.
 */
package de.dalrefen.basecard.codes.impl;

import de.dalrefen.basecard.codes.ContextSearcher;

import java.util.Collections;
import java.util.List;

/**
 * This class implements a ContextSearcher.
 * 
 */
public class ContextSearcherImpl extends AbstractStringListSearcher implements
		ContextSearcher {

	public ContextSearcherImpl() {
		super();
	}

	public ContextSearcherImpl(List<String> acceptedValueList) {
		super(acceptedValueList);
	}

	public ContextSearcherImpl(String acceptedValue) {
		super(acceptedValue);
	}

	public ContextSearcherImpl(String[] acceptedValues) {
		super(acceptedValues);
	}

	@Override
	public boolean matches(String context) {
		// An empty list accepts every context, even null.
		return acceptedList == null || acceptedList.isEmpty()
				|| acceptedList.contains(context);
	}

	@Override
	public List<String> getContextList() {
		return Collections.unmodifiableList(acceptedList);
	}

}
