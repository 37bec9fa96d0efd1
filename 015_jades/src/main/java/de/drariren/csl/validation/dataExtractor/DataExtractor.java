package de.drariren.csl.validation.dataExtractor;

/**
 * Copies parsed data into a result.
 */
public interface DataExtractor<S, D>
{

  void extractData(S source, D destination);
}
