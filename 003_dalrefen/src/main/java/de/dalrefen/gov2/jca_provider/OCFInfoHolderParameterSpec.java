/*
 * Lists the parameter spec classes that an OCFAlgorithmParametersSpi can return; the spec is
 * itself returned when a caller asks for its own class.
 */
package de.dalrefen.gov2.jca_provider;

import de.dalrefen.common.AssertUtil;

import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class OCFInfoHolderParameterSpec implements AlgorithmParameterSpec
{

	private final List<Class<? extends AlgorithmParameterSpec>> listParameterSpecClasses;

	OCFInfoHolderParameterSpec(List<Class<? extends AlgorithmParameterSpec>> listParameterSpecClasses)
			throws IllegalArgumentException, UnsupportedOperationException
	{
		AssertUtil.notNullOrEmptyOrContainsNull(listParameterSpecClasses, "list of parameter spec classes");
		// The list is copied, so later changes to the caller's list do not reach this spec; the
		// spec's own class is appended last if absent.
		List<Class<? extends AlgorithmParameterSpec>> tmp = new ArrayList<Class<? extends AlgorithmParameterSpec>>(listParameterSpecClasses);
		if (!tmp.contains(OCFInfoHolderParameterSpec.class))
		{
			tmp.add(OCFInfoHolderParameterSpec.class);
		}
		// Returned read-only; mutating calls on the getter's result throw
		// UnsupportedOperationException.
		this.listParameterSpecClasses = Collections.unmodifiableList(tmp);
	}

	public List<Class<? extends AlgorithmParameterSpec>> getSupportedAlgorithmParameterSpecClasses()
	{
		return this.listParameterSpecClasses;
	}

}
