package de.dalrefen.basecard.codes;

import de.dalrefen.basecard.codes.xml.ChoiceResponseCodes;
import de.dalrefen.basecard.codes.xml.GroupResponseCodes;
import de.dalrefen.basecard.codes.xml.GroupsResponseCodes;
import de.dalrefen.basecard.codes.xml.ResponseCode;
import de.dalrefen.basecard.codes.xml.ResponseCodeCode;
import de.dalrefen.basecard.codes.xml.ResponseCodeRaw;
import de.dalrefen.basecard.codes.xml.ResponseCodeTypes;
import de.dalrefen.basecard.codes.xml.ResponseCodes;

/**
 * This interface specifies the methods required for working with a searcher
 * based on miscellaneous XMl ResponseCode<i>s</i> entries.
 * 
 */
public interface ResponseCodeSearcher extends Searcher {

	/**
	 * Returns the list containing all responseCodeTypes provided by this
	 * searcher
	 * 
	 * @return provided responseCode type list or null
	 */
	public ResponseCodeTypes getResponseCodeTypes();

	/**
	 * Returns true if the GroupsResponseCodes type entry is complied else false
	 * 
	 * @param groupsResponseCodes
	 *            types to check
	 * @return true if complied else false
	 */
	public boolean matches(GroupsResponseCodes groupsResponseCodes);

	/**
	 * Returns true if the GroupResponseCodes type entry is complied else false
	 * 
	 * @param groupResponseCodes
	 *            types to check
	 * @return true if complied else false
	 */
	public boolean matches(GroupResponseCodes groupResponseCodes);

	/**
	 * Returns true if the ResponseCodes type entry is complied else false
	 * 
	 * @param responseCodes
	 *            types to check
	 * @return true if complied else false
	 */
	public boolean matches(ResponseCodes responseCodes);

	/**
	 * Returns true if the ResponseCode type entry is complied else false
	 * 
	 * @param responseCode
	 *            types to check
	 * @return true if complied else false
	 */
	public boolean matches(ResponseCode responseCode);

	/**
	 * Returns true if the ChoiceResponseCodes type entry is complied else false
	 * 
	 * @param choiceResponseCodes
	 *            types to check
	 * @return true if complied else false
	 */
	public boolean matches(ChoiceResponseCodes choiceResponseCodes);

	/**
	 * Returns true if the ResponseCodeTypes type entry is complied else false
	 * 
	 * @param responseCodeTypes
	 *            types to check
	 * @return true if complied else false
	 */
	public boolean matches(ResponseCodeTypes responseCodeTypes);

	/**
	 * Returns true if the ResponseCodeRaw type entry is complied else false
	 * 
	 * @param responseCodeRaw
	 *            types to check
	 * @return true if complied else false
	 */
	public boolean matches(ResponseCodeRaw responseCodeRaw);

	/**
	 * Returns true if the ResponseCodeCode type entry is complied else false
	 * 
	 * @param responseCodeCode
	 *            types to check
	 * @return true if complied else false
	 */
	public boolean matches(ResponseCodeCode responseCodeCode);

}
