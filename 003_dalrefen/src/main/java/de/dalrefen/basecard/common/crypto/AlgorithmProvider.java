package de.dalrefen.basecard.common.crypto;

import java.util.List;

/**
 * Provides the algorithms a key of type K can execute.
 *
 * @param <K> the key type
 */
public interface AlgorithmProvider<K> extends UsageRelated {

	/**
	 * @return the name of the JCA provider the algorithms belong to
	 */
	public String getRelatedProviderName();

	public List<Algorithm<K, ?>> getAlgorithms();

	/**
	 * @throws IllegalArgumentException if usage is null
	 */
	public List<Algorithm<K, ?>> getAlgorithms(Usage usage) throws IllegalArgumentException;

	/**
	 * @return the algorithm of the given usage with the given (JCA or card) name, or null
	 * @throws IllegalArgumentException if usage or name is null
	 */
	public Algorithm<K, ?> getAlgorithm(Usage usage, String name) throws IllegalArgumentException;

	/**
	 * @return the first algorithm of the given usage, or null
	 * @throws IllegalArgumentException if usage is null
	 */
	public Algorithm<K, ?> getRecommendedAlgorithm(Usage usage) throws IllegalArgumentException;

	/**
	 * @return the first algorithm of the given usage whose parameters are of the given class, or null
	 * @throws IllegalArgumentException if usage or the class is null
	 */
	public <S extends CardExecutionParameterSpec> Algorithm<K, S> getRecommendedAlgorithm(Usage usage, Class<S> specClass) throws IllegalArgumentException;
}
