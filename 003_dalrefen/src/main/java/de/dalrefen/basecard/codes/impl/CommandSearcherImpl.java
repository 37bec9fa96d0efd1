/*
 * Decides whether command entries from the codes XML tree match a configured set of CommandRaw
 * types. The constructor validates the types once through checkTypes, and afterwards the object is
 * only read. Each matches overload handles one level of the tree (groups, group, command list,
 * choice, types) and delegates downward until a CommandRaw or CommandHeader reaches the private
 * match. That method compares four-byte headers as exact values, masked values or ranges. The
 * overloads return on the first hit, and a searcher built without types accepts every entry.
 */
package de.dalrefen.basecard.codes.impl;

import de.dalrefen.basecard.codes.CommandSearcher;
import de.dalrefen.basecard.codes.xml.ChoiceCommands;
import de.dalrefen.basecard.codes.xml.Command;
import de.dalrefen.basecard.codes.xml.CommandHeader;
import de.dalrefen.basecard.codes.xml.CommandQuality;
import de.dalrefen.basecard.codes.xml.CommandRaw;
import de.dalrefen.basecard.codes.xml.CommandTypes;
import de.dalrefen.basecard.codes.xml.Commands;
import de.dalrefen.basecard.codes.xml.GroupCommands;
import de.dalrefen.basecard.codes.xml.GroupsCommands;
import de.dalrefen.basecard.codes.xml.ObjectFactory;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementation of a CommandSearcher
 * 
 */
public class CommandSearcherImpl implements CommandSearcher {

	/**
	 * Null means no filter: every matches overload then returns true before looking at its
	 * argument.
	 */
	private CommandTypes commandTypes = null;

	/**
	 * Result when an argument is null or empty, or when no configured type fits.
	 */
	private static final boolean DEFAULT_MATCH = false;

	/**
	 * The cast selects the CommandTypes constructor, because a bare null would be ambiguous with
	 * the CommandRaw one.
	 */
	public CommandSearcherImpl() {
		this((CommandTypes) null);
	}

	public CommandSearcherImpl(CommandTypes commandTypes)
			throws IllegalArgumentException {
		// Validation runs before assignment, so a rejected list throws and no searcher is created.
		checkTypes(commandTypes);
		this.commandTypes = commandTypes;
	}

	public CommandSearcherImpl(CommandRaw command)
			throws IllegalArgumentException {
		this(createTypes(command));
	}

	/**
	 * Wraps one CommandRaw in a fresh CommandTypes so that a single command can serve as the whole
	 * filter.
	 */
	public static CommandTypes createTypes(CommandRaw command) {
		ObjectFactory of = new ObjectFactory();
		CommandTypes types = of.createCommandTypes();
		types.getType().add(command);
		return types;
	}

	/**
	 * A non-null CommandTypes needs at least one entry and no null entries. Each header needs
	 * either a single value or both a min and a max, never both forms, and the mask is optional.
	 * For example, a header with a min but no max is rejected. A null CommandTypes passes
	 * unchecked and means accept everything.
	 */
	private static void checkTypes(CommandTypes commandTypes)
			throws IllegalArgumentException {
		if (commandTypes != null) {
			if (commandTypes.getType() == null || commandTypes.getType().isEmpty()) {
				throw new IllegalArgumentException(
						"types with at least one type expected");
			}
			if (commandTypes.getType().contains(null)) {
				throw new IllegalArgumentException(
						"types must not contain null entries");
			}
			// every path continues or throws, so each type is validated
			for(CommandRaw cr : commandTypes.getType()){
				// An entry needs either a quality list or a header; quality alone skips the header checks.
				if((cr.getQuality() == null || cr.getQuality().isEmpty()) && cr.getHeader() == null){
					throw new IllegalArgumentException(
							"header must be not null");
				}
				if(cr.getQuality() != null && !cr.getQuality().isEmpty() && cr.getHeader() == null){
					continue;
				}
				CommandHeader ch = cr.getHeader();
				byte[] header = ch.getHeader();
				byte[] mask = ch.getMask();
				byte[] min = ch.getMin();
				byte[] max = ch.getMax();
				// Each header field holds four bytes, so match reads it as one unsigned value cut
				// to an int. Values from 0x80000000 up turn negative there, which affects range
				// comparisons where the header passed to match is itself a range.
				if (header != null && header.length != 4) {
					throw new IllegalArgumentException(
							"illegal header: must be 4 bytes");
				}
				if (mask != null && mask.length != 4) {
					throw new IllegalArgumentException(
							"illegal mask: must be 4 bytes");
				}
				if (min != null && min.length != 4) {
					throw new IllegalArgumentException(
							"illegal minimum header: must be 4 bytes");
				}
				if (max != null && max.length != 4) {
					throw new IllegalArgumentException(
							"illegal maximum header: must be 4 bytes");
				}
				if (header != null && min == null && max == null) {
					continue;
				} else if (min != null && max != null && header == null) {
					continue;
				} else {
					throw new IllegalArgumentException(
							"illegal header used, use 'header' or 'minHeader and maxHeader', using mask is optional");
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see de.dalrefen.basecard.codes.CommandSearcher#getCommandTypes()
	 */
	@Override
	public CommandTypes getCommandTypes() {
		return commandTypes;
	}

	/* (non-Javadoc)
	 * @see de.dalrefen.basecard.codes.CommandSearcher#matches(de.dalrefen.basecard.codes.xml.GroupsCommands)
	 */
	@Override
	public boolean matches(GroupsCommands groupsCommands) {
		// Groups are tried in order and the first matching one ends the search; null groups yield
		// false.
		if (commandTypes == null) {
			return true;
		}
		boolean result = DEFAULT_MATCH;
		if (groupsCommands != null) {
			for (GroupCommands groupCommands : groupsCommands.getGroup()) {
				result = matches(groupCommands);
				if (result) {
					return result;
				}
			}
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see de.dalrefen.basecard.codes.CommandSearcher#matches(de.dalrefen.basecard.codes.xml.GroupCommands)
	 */
	@Override
	public boolean matches(GroupCommands groupCommand) {
		if (commandTypes == null) {
			return true;
		}
		boolean result = DEFAULT_MATCH;
		if (groupCommand != null && commandTypes != null) {
			// With neither a single type nor a types list, the group's command list decides; a
			// single type takes precedence over the list when both are set.
			if (groupCommand.getType() == null && groupCommand.getTypes() == null) {
				result = matches(groupCommand.getCommands());
			} else if (groupCommand.getType() != null) {
				result = matches(groupCommand.getType());
			} else if (groupCommand.getTypes() != null) {
				result = matches(groupCommand.getTypes());
			}
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see de.dalrefen.basecard.codes.CommandSearcher#matches(de.dalrefen.basecard.codes.xml.Commands)
	 */
	@Override
	public boolean matches(Commands commands) {
		if (commandTypes == null) {
			return true;
		}
		boolean result = DEFAULT_MATCH;
		if (commands != null && commands.getCommand() != null && !commands.getCommand().isEmpty()) {
			for (Command c : commands.getCommand()) {
				// A null command in the list is skipped instead of ending the search.
				if (c == null) {
					continue;
				}
				result = matches(c);
				if (result) {
					return result;
				}
			}
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see de.dalrefen.basecard.codes.CommandSearcher#matches(de.dalrefen.basecard.codes.xml.Command)
	 */
	@Override
	public boolean matches(Command command) {
		if (commandTypes == null) {
			return true;
		}
		boolean result = DEFAULT_MATCH;
		if (command != null) {
			// The cast routes to the CommandRaw overload, so a Command is judged by the same
			// header and quality rules as a raw type.
			result = matches((CommandRaw) command);
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see de.dalrefen.basecard.codes.CommandSearcher#matches(de.dalrefen.basecard.codes.xml.ChoiceCommands)
	 */
	@Override
	public boolean matches(ChoiceCommands commands) {
		if (commandTypes == null) {
			return true;
		}
		boolean result = DEFAULT_MATCH;
		if (commands != null) {
			// The base reference counts only when it holds exactly one object of the expected
			// class; a reference to any other class counts as no match.
			if (commands.getBase() != null
					&& commands.getBase().getRef() != null
					&& commands.getBase().getRef().size() == 1) {
				Object obj = commands.getBase().getRef().get(0);
				result = GroupCommands.class.isInstance(obj)
						&& matches((GroupCommands) obj);
			}
			// If the base does not match, only the first present alternative among command,
			// groupRef, groupRefs and refs is checked. Later alternatives are not consulted even
			// when the first one misses.
			if (!result) {
				if (commands.getCommand() != null
						&& commands.getCommand().getRef() != null
						&& commands.getCommand().getRef().size() == 1) {
					Object obj = commands.getCommand().getRef().get(0);
					result = Command.class.isInstance(obj)
							&& matches((Command) obj);
				} else if (commands.getGroupRef() != null
						&& commands.getGroupRef().getRef() != null
						&& commands.getGroupRef().getRef().size() == 1) {
					Object obj = commands.getGroupRef().getRef().get(0);
					result = GroupCommands.class.isInstance(obj)
							&& matches((GroupCommands) obj);
				} else if (commands.getGroupRefs() != null
						&& commands.getGroupRefs().getRefs() != null
						&& !commands.getGroupRefs().getRefs().isEmpty()) {
					for (Object obj : commands.getGroupRefs().getRefs()) {
						result = GroupCommands.class.isInstance(obj)
								&& matches((GroupCommands) obj);
						if (result) {
							return result;
						}
					}
				} else if (commands.getRefs() != null
						&& commands.getRefs().getRefs() != null
						&& !commands.getRefs().getRefs().isEmpty()) {
					for (Object obj : commands.getRefs().getRefs()) {
						result = Command.class.isInstance(obj)
								&& matches((Command) obj);
						if (result) {
							return result;
						}
					}
				}
			}
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see de.dalrefen.basecard.codes.CommandSearcher#matches(de.dalrefen.basecard.codes.xml.CommandTypes)
	 */
	@Override
	public boolean matches(CommandTypes types) {
		if (commandTypes == null) {
			return true;
		}
		boolean result = DEFAULT_MATCH;
		if (types != null && types.getType() != null
				&& !types.getType().isEmpty()) {
			for (CommandRaw cr : types.getType()) {
				result = matches(cr);
				if (result) {
					return result;
				}
			}
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see de.dalrefen.basecard.codes.CommandSearcher#matches(de.dalrefen.basecard.codes.xml.CommandRaw)
	 */
	@Override
	public boolean matches(CommandRaw type) {
		if (commandTypes == null) {
			return true;
		}
		boolean result = DEFAULT_MATCH;
		// An entry without a header yields false, even when its quality list alone would fit a
		// configured type.
		if (type != null && type.getHeader() != null) {
			CommandHeader h = type.getHeader();
			result = matches(h);
			for(CommandRaw cr : commandTypes.getType()){
				if((h == null || (h.getHeader() == null && h.getMin() == null))){
					continue;
				}
				// A configured type without qualities accepts any entry; otherwise the entry must
				// share at least one quality with it. Example: configured [A, B] and entry [B];
				// removeAll leaves [A], the size drops from 2 to 1, so the quality test holds. An
				// entry with no qualities fails against a type that lists some.
				List<CommandQuality> qualityList = new ArrayList<CommandQuality>(cr.getQuality());
				boolean quality = cr.getQuality() == null || cr.getQuality().isEmpty();
				if(!quality && type.getQuality() != null && !type.getQuality().isEmpty()){
					int s = qualityList.size();
					qualityList.removeAll(type.getQuality());
					quality = s != qualityList.size();
				}
				// A quality-only configured type matches on quality alone; otherwise the headers
				// must match as well.
				result = quality && (cr.getHeader() == null || match(h, cr.getHeader()));
				if(result){
					return result;
				}
			}
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see de.dalrefen.basecard.codes.CommandSearcher#matches(de.dalrefen.basecard.codes.xml.CommandHeader)
	 */
	@Override
	public boolean matches(CommandHeader header) {
		if (commandTypes == null) {
			return true;
		}
		boolean result = DEFAULT_MATCH;
		// A header with neither a value nor a min cannot be compared, so it never matches.
		if (header == null || (header.getHeader() == null && header.getMin() == null)) {
			return result;
		}
		for (CommandRaw cr : commandTypes.getType()) {
			// Configured types without a header are skipped here, so a header-only check ignores
			// quality-only types.
			result = cr.getHeader() != null && match(header, cr.getHeader());
			if (result) {
				return result;
			}
		}
		return result;
	}

	/**
	 * Compares an entry's header (xmlHeader) with one configured header (searchHeader). The branch
	 * is chosen by the entry's form: a value or a range, each with or without a mask. The mask is
	 * always taken from the entry. If the configured header has neither a value nor a full range,
	 * the result stays false.
	 */
	private boolean match(CommandHeader xmlHeader, CommandHeader searchHeader) {
		boolean result = DEFAULT_MATCH;
		if(xmlHeader.getHeader() != null && xmlHeader.getMask() == null){
			int xHeaderValue = new BigInteger(1, xmlHeader.getHeader()).intValue();
			if(searchHeader.getHeader() != null){
				// Without a mask, a configured value must equal the entry byte for byte. A
				// configured range must include the entry value by unsigned comparison; for
				// example, 0x00B00000 lies within 0x00A00000..0x00C00000.
				result = Arrays.equals(xmlHeader.getHeader(), searchHeader.getHeader());
			}else if(searchHeader.getMin() != null && searchHeader.getMax() != null){
				int sMin = new BigInteger(1, searchHeader.getMin()).intValue();
				int sMax = new BigInteger(1, searchHeader.getMax()).intValue();
				result = Integer.compareUnsigned(sMin, xHeaderValue) <= 0 && Integer.compareUnsigned(xHeaderValue, sMax) <= 0;
			}
		}else if(xmlHeader.getHeader() != null && xmlHeader.getMask() != null){
			int xHeaderValue = new BigInteger(1, xmlHeader.getHeader()).intValue();
			int xMask = new BigInteger(1, xmlHeader.getMask()).intValue();
			if(searchHeader.getHeader() != null){
				int sHeaderValue = new BigInteger(1, searchHeader.getHeader()).intValue();
				// The configured value ANDed with the entry's mask must equal the entry value. For
				// example, entry 0x00A40000 with mask 0xFFFF0000 accepts 0x00A40C00. For a
				// configured range the mask is not applied.
				result = (sHeaderValue & xMask) == xHeaderValue;
			}else if(searchHeader.getMin() != null && searchHeader.getMax() != null){
				int sMin = new BigInteger(1, searchHeader.getMin()).intValue();
				int sMax = new BigInteger(1, searchHeader.getMax()).intValue();
				result = Integer.compareUnsigned(sMin, xHeaderValue) <= 0 && Integer.compareUnsigned(xHeaderValue, sMax) <= 0;
			}
		}else if(xmlHeader.getMin() != null && xmlHeader.getMax() != null && xmlHeader.getMask() == null){
			int xMin = new BigInteger(1, xmlHeader.getMin()).intValue();
			int xMax = new BigInteger(1, xmlHeader.getMax()).intValue();
			if(searchHeader.getHeader() != null){
				int sHeaderValue = new BigInteger(1, searchHeader.getHeader()).intValue();
				// Entry ranges are compared as signed ints. A configured range matches when it
				// contains either end of the entry range; for example, entry 0x10..0x20 with
				// configured 0x18..0x30 matches through 0x20.
				result = xMin <= sHeaderValue && sHeaderValue <= xMax;
			}else if(searchHeader.getMin() != null && searchHeader.getMax() != null){
				int sMin = new BigInteger(1, searchHeader.getMin()).intValue();
				int sMax = new BigInteger(1, searchHeader.getMax()).intValue();
				result = (sMin <= xMin && xMin <= sMax) || (sMin <= xMax && xMax <= sMax);
			}
		}else if(xmlHeader.getMin() != null && xmlHeader.getMax() != null && xmlHeader.getMask() != null){
			int xMin = new BigInteger(1, xmlHeader.getMin()).intValue();
			int xMax = new BigInteger(1, xmlHeader.getMax()).intValue();
			int xMask = new BigInteger(1, xmlHeader.getMask()).intValue();
			int sHeaderValue;
			if(searchHeader.getHeader() != null){
				sHeaderValue = new BigInteger(1, searchHeader.getHeader()).intValue();
				// The configured value, or both ends of a configured range, is masked first and
				// then tested as in the unmasked range branch.
				sHeaderValue = sHeaderValue & xMask;
				result = xMin <= sHeaderValue && sHeaderValue <= xMax;
			}else if(searchHeader.getMin() != null && searchHeader.getMax() != null){
				int sMin = new BigInteger(1, searchHeader.getMin()).intValue();
				int sMax = new BigInteger(1, searchHeader.getMax()).intValue();
				sMin = sMin & xMask;
				sMax = sMax & xMask;
				result = (sMin <= xMin && xMin <= sMax) || (sMin <= xMax && xMax <= sMax);
			}
		}
		return result;
	}

}
