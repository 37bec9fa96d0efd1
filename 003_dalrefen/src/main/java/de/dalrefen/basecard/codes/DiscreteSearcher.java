package de.dalrefen.basecard.codes;

/**
 * This interface specifies the methods required to work with multiple types of
 * entries related to a specific commandResponseCodes.xml which will be checked
 * to be fulfilled equal or not depending to the search scope.
 * 
 */
public interface DiscreteSearcher extends Searcher {

	/**
	 * Returns the ContextSearcher entry used to check the context for a
	 * fulfillment to return this search entry
	 * 
	 * @return context for a searched entry
	 */
	public ContextSearcher getContextSearcher();

	/**
	 * Returns the CommandSearcher entry used to check the ResponseCodes class
	 * respectively the associated command for a fulfillment to return this
	 * search entry
	 * 
	 * @return command for a searched entry
	 */
	public CommandSearcher getCommandSearcher();

	/**
	 * Returns the ResponseCodeSearcher entry used to check the query
	 * conditions(responseCode) for a fulfillment to return this search entry
	 * 
	 * @return query for a searched entry
	 */
	public ResponseCodeSearcher getResponseCodeSearcher();

}
