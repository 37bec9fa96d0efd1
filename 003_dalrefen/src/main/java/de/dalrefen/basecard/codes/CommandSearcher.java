package de.dalrefen.basecard.codes;

import de.dalrefen.basecard.codes.xml.ChoiceCommands;
import de.dalrefen.basecard.codes.xml.Command;
import de.dalrefen.basecard.codes.xml.CommandHeader;
import de.dalrefen.basecard.codes.xml.CommandRaw;
import de.dalrefen.basecard.codes.xml.CommandTypes;
import de.dalrefen.basecard.codes.xml.Commands;
import de.dalrefen.basecard.codes.xml.GroupCommands;
import de.dalrefen.basecard.codes.xml.GroupsCommands;

/**
 * This interface specifies the methods required for working with a searcher
 * based on miscellaneous XML Command entries.
 * 
 */
public interface CommandSearcher extends Searcher {

	/**
	 * Returns the list containing all types provided by this searcher
	 * 
	 * @return provided command type list or null
	 */
	public CommandTypes getCommandTypes();

	/**
	 * Returns true if the Groups type entry is complied else false
	 * 
	 * @param groupsCommands
	 *            types to check
	 * @return true if complied else false
	 */
	public boolean matches(GroupsCommands groupsCommands);

	/**
	 * Returns true if the Group type entry is complied else false
	 * 
	 * @param groupCommands
	 *            types to check
	 * @return true if complied else false
	 */
	public boolean matches(GroupCommands groupCommands);

	/**
	 * Returns true if the Commands type entry is complied else false
	 * 
	 * @param commands
	 *            types to check
	 * @return true if complied else false
	 */
	public boolean matches(Commands commands);

	/**
	 * Returns true if the Command type entry is complied else false
	 * 
	 * @param command
	 *            types to check
	 * @return true if complied else false
	 */
	public boolean matches(Command command);

	/**
	 * Returns true if the ChoiceCommands type entry is complied else false
	 * 
	 * @param choiceCommands
	 *            types to check
	 * @return true if complied else false
	 */
	public boolean matches(ChoiceCommands choiceCommands);

	/**
	 * Returns true if the CommandTypes type entry is complied else false
	 * 
	 * @param commandTypes
	 *            types to check
	 * @return true if complied else false
	 */
	public boolean matches(CommandTypes commandTypes);

	/**
	 * Returns true if the CommandRaw type entry is complied else false
	 * 
	 * @param commandRaw
	 *            types to check
	 * @return true if complied else false
	 */
	public boolean matches(CommandRaw commandRaw);

	/**
	 * Returns true if the CommandHeader type entry is complied else false
	 * 
	 * @param commandHeader
	 *            types to check
	 * @return true if complied else false
	 */
	public boolean matches(CommandHeader commandHeader);
}
