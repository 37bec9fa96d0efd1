/*
 * Selects the algorithms of a key by usage from a fixed, unmodifiable list, keeping list order, so
 * the first algorithm listed for a usage is the recommended one. The first constructor requires
 * each algorithm's provider name to be null or equal to this provider's, and collects the union of
 * their usages in first-seen order. The second takes the usages directly and no algorithms, so
 * every lookup then yields an empty list or null. getAlgorithm and both getRecommendedAlgorithm
 * overloads filter through getAlgorithms(Usage), which rejects a null usage.
 */
package de.dalrefen.basecard.common.crypto;

import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An algorithm provider over a fixed list of algorithms. Without algorithms it only names the
 * usages it is related to.
 *
 * @param <K> the key type
 */
public class BaseAlgorithmProvider<K> implements AlgorithmProvider<K> {

	private final String providerName;
	private final List<Algorithm<K, ?>> algorithms;
	private final List<Usage> usageList;

	/**
	 * @throws NoSuchProviderException if an algorithm belongs to another provider
	 */
	public BaseAlgorithmProvider(String providerName, List<Algorithm<K, ?>> algorithms) throws NoSuchProviderException {
		// The null checks run first, so a null argument gives IllegalArgumentException before any
		// provider check can throw NoSuchProviderException.
		if (providerName == null || algorithms == null || algorithms.contains(null)) {
			throw new IllegalArgumentException("provider name and algorithms not permitted as null");
		}
		List<Usage> usages = new ArrayList<Usage>();
		for (Algorithm<K, ?> algorithm : algorithms) {
			// An algorithm whose provider name is null is accepted under any provider.
			if (algorithm.getProviderName() != null && !providerName.equals(algorithm.getProviderName())) {
				throw new NoSuchProviderException("algorithm " + algorithm.getName() + " belongs to provider " + algorithm.getProviderName() + ", not to " + providerName);
			}
			for (Usage usage : algorithm.getUsageList()) {
				// Example: usages [SIGNATURE, AUTHENTICATION] and [AUTHENTICATION, CIPHER] give
				// [SIGNATURE, AUTHENTICATION, CIPHER], with no duplicates.
				if (!usages.contains(usage)) {
					usages.add(usage);
				}
			}
		}
		this.providerName = providerName;
		// Copied, so later changes to the caller's list do not show here; unmodifiable, so
		// getAlgorithms() can return it as it is.
		this.algorithms = Collections.unmodifiableList(new ArrayList<Algorithm<K, ?>>(algorithms));
		this.usageList = Collections.unmodifiableList(usages);
	}

	public BaseAlgorithmProvider(List<Usage> usageList, String providerName) {
		if (providerName == null || usageList == null || usageList.contains(null)) {
			throw new IllegalArgumentException("provider name and usages not permitted as null");
		}
		this.providerName = providerName;
		this.algorithms = Collections.emptyList();
		this.usageList = Collections.unmodifiableList(new ArrayList<Usage>(usageList));
	}

	@Override
	public String getRelatedProviderName() {
		return providerName;
	}

	@Override
	public List<Algorithm<K, ?>> getAlgorithms() {
		return algorithms;
	}

	@Override
	public List<Algorithm<K, ?>> getAlgorithms(Usage usage) throws IllegalArgumentException {
		checkUsage(usage);
		// A new modifiable list on each call, in the order of the algorithms, and empty when none
		// has the usage.
		List<Algorithm<K, ?>> result = new ArrayList<Algorithm<K, ?>>();
		for (Algorithm<K, ?> algorithm : algorithms) {
			if (algorithm.getUsageList().contains(usage)) {
				result.add(algorithm);
			}
		}
		return result;
	}

	@Override
	public Algorithm<K, ?> getAlgorithm(Usage usage, String name) throws IllegalArgumentException {
		if (name == null) {
			throw new IllegalArgumentException("algorithm name not permitted as null");
		}
		// The first match wins; matching ignores case and tries the JCA name and then the card
		// name, so a later algorithm with the same name is never returned.
		for (Algorithm<K, ?> algorithm : getAlgorithms(usage)) {
			if (algorithm.isNamed(name)) {
				return algorithm;
			}
		}
		return null;
	}

	@Override
	public Algorithm<K, ?> getRecommendedAlgorithm(Usage usage) throws IllegalArgumentException {
		List<Algorithm<K, ?>> list = getAlgorithms(usage);
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <S extends CardExecutionParameterSpec> Algorithm<K, S> getRecommendedAlgorithm(Usage usage, Class<S> specClass) throws IllegalArgumentException {
		if (specClass == null) {
			throw new IllegalArgumentException("parameter spec class not permitted as null");
		}
		for (Algorithm<K, ?> algorithm : getAlgorithms(usage)) {
			// isInstance is false for a null spec, so algorithms without parameters are skipped;
			// the instance check is what makes the unchecked cast below hold for S.
			if (specClass.isInstance(algorithm.getAlgorithmParameterSpec())) {
				return (Algorithm<K, S>) algorithm;
			}
		}
		return null;
	}

	@Override
	public List<Usage> getUsageList() {
		return usageList;
	}

	@Override
	public boolean isSignatureRelated() {
		return usageList.contains(Usage.SIGNATURE);
	}

	@Override
	public boolean isAuthenticationRelated() {
		return usageList.contains(Usage.AUTHENTICATION);
	}

	@Override
	public boolean isDecryptionRelated() {
		return usageList.contains(Usage.CIPHER);
	}

	@Override
	public boolean isKeyAgreementRelated() {
		return usageList.contains(Usage.KEYAGREEMENT);
	}

	private static void checkUsage(Usage usage) {
		if (usage == null) {
			throw new IllegalArgumentException("usage not permitted as null");
		}
	}

	@Override
	public String toString() {
		return "BaseAlgorithmProvider[" + providerName + ", " + usageList + ", " + algorithms + "]";
	}
}
