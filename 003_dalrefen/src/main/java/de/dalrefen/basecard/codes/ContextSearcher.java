package de.dalrefen.basecard.codes;

import java.util.List;

/**
 * This interface specifies the methods required for working with a searcher
 * based on miscellaneous Strings.
 * 
 */
public interface ContextSearcher extends Searcher {

	/**
	 * Returns the list containing all contexts or an empty List if not present.
	 * 
	 * @return provided context list or empty list
	 */
	public List<String> getContextList();

	/**
	 * Returns true if the context is complied else false
	 * 
	 * @param context
	 *            context to check
	 * @return true if complied else false
	 */
	public boolean matches(String context);

}
