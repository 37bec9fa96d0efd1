package de.dalrefen.basecard.codes;

/**
 * This empty interface defines a searcher, no methods included. It will be a
 * placeholder for implementing the more specific searcher Interfaces depending
 * to their usage. The will be used in <b>different</b> methods to find and
 * comparer <b>with</b> entries in the related query XML file.
 * 
 */
public interface Searcher {

}
