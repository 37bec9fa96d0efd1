/*
 * Builds a tree of PC/SC structures in which each node creates its children from definitions in
 * its constructor and keeps them by name in position order. Encoding, validity and destruction all
 * recurse through that tree. A node without children encodes through intGetEncoded; a node with
 * children joins its children's encodings, leaving out the skipped names. Subclasses supply the
 * four int* hooks that the public methods call, and the child map never changes after
 * construction.
 */
package de.dalrefen.basecard.terminal.pcsc.handler.structures;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the structures: its children are made from their definitions and kept in the order of
 * their positions. A simple structure (without children) encodes its own value.
 */
public abstract class AbstractPcscStructure implements PcscStructure {

	private final PcscStructure parent;
	private final String name;
	private final String description;
	private final int position;
	private final Map<String, PcscStructure> children;
	/**
	 * Set only by destroy and never cleared, so a destroyed structure stays invalid.
	 */
	private boolean destroyed = false;

	/**
	 * @throws IllegalArgumentException if name is null or a child cannot be made
	 */
	protected AbstractPcscStructure(PcscStructure parent, String name, String description, int position, List<PcscStructureDefinition> childDefinitions) throws IllegalArgumentException {
		if (name == null) {
			throw new IllegalArgumentException("name of structure expected, but null");
		}
		this.parent = parent;
		this.name = name;
		this.description = description;
		this.position = position;
		// The definitions are sorted in a copy, so the caller's list is not reordered; List.sort
		// is stable, so definitions with equal positions keep their given order.
		List<PcscStructureDefinition> definitions = new ArrayList<PcscStructureDefinition>(childDefinitions == null ? EMPTY_CHILD_STRUCTURE_DEFINITION_LIST : childDefinitions);
		definitions.sort(Comparator.comparingInt(PcscStructureDefinition::getPosition));
		Map<String, PcscStructure> map = new LinkedHashMap<String, PcscStructure>();
		for (PcscStructureDefinition definition : definitions) {
			// The child gets this structure as parent while children is still unassigned, so a
			// child constructor must not query this structure's children.
			PcscStructure child = definition.newInstance(this);
			if (child == null) {
				throw new IllegalArgumentException("child structure " + definition.getStructureClass() + " of " + name + " can not be created");
			}
			// A LinkedHashMap keeps a key in its first insertion slot, so a later child with the
			// same name replaces the earlier one's value but stays at the earlier one's position.
			map.put(child.getName(), child);
		}
		this.children = Collections.unmodifiableMap(map);
	}

	/** Clears the value of the structure. */
	public abstract void intDestroy();

	/** @return the encoding of a simple structure */
	public abstract byte[] intGetEncoded();

	/** @return whether the structure's own values are valid */
	public abstract boolean intValid();

	/** @return the names of the children left out of the encoding */
	public abstract List<String> intGetSkippedStructureNameList();

	@Override
	public PcscStructure getParent() {
		return parent;
	}

	@Override
	public PcscStructure getChildByName(String childName) {
		return children.get(childName);
	}

	@Override
	public <T extends PcscStructure> T getChildByName(String childName, Class<T> structureClass) {
		PcscStructure child = children.get(childName);
		if (!structureClass.isInstance(child)) {
			return null;
		}
		return structureClass.cast(child);
	}

	@Override
	public int getChildCount() {
		return children.size();
	}

	@Override
	public Collection<PcscStructure> getChildStructureCollection() {
		return children.values();
	}

	@Override
	public Map<String, PcscStructure> getChildStructureMap() {
		return children;
	}

	@Override
	public Collection<String> getChildNames() {
		return children.keySet();
	}

	@Override
	public byte[] getEncoded() {
		if (isSimpleStructure()) {
			byte[] encoded = intGetEncoded();
			// Callers get a copy of what intGetEncoded returns, and a null encoding becomes an
			// empty array.
			return encoded == null ? new byte[0] : encoded.clone();
		}
		// Example: children at positions 0, 1 and 2 that encode to 1, 2 and 4 bytes, with the
		// second one skipped, give 1 + 4 = 5 bytes; a null list skips nothing.
		List<String> skipped = getSkippedStructureNameList();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (PcscStructure child : children.values()) {
			if (skipped == null || !skipped.contains(child.getName())) {
				byte[] encoded = child.getEncoded();
				out.write(encoded, 0, encoded.length);
			}
		}
		return out.toByteArray();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public int getStructureLength() {
		// Encodes the whole subtree again on each call.
		return getEncoded().length;
	}

	@Override
	public int getPosition() {
		return position;
	}

	@Override
	public boolean isValid() {
		// A node is valid only if it is not destroyed, its own values pass intValid and every
		// child is valid, checked depth first.
		if (destroyed || !intValid()) {
			return false;
		}
		for (PcscStructure child : children.values()) {
			if (!child.isValid()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isSimpleStructure() {
		return children.isEmpty();
	}

	@Override
	public boolean isComplexStructure() {
		return !children.isEmpty();
	}

	@Override
	public boolean isChild() {
		// ROOT_PARENT is null, so any structure made with a null parent counts as root.
		return parent != ROOT_PARENT;
	}

	@Override
	public boolean isRoot() {
		return parent == ROOT_PARENT;
	}

	@Override
	public boolean isDestroyed() {
		return destroyed;
	}

	@Override
	public void destroy() {
		// Children are cleared before this node's own value, and the flag is set last, so if
		// intDestroy throws, the node is not marked destroyed.
		for (PcscStructure child : children.values()) {
			child.destroy();
		}
		intDestroy();
		destroyed = true;
	}

	@Override
	public List<String> getSkippedStructureNameList() {
		return intGetSkippedStructureNameList();
	}

	@Override
	public String toString() {
		return name + " (" + description + "), position " + position + ": ";
	}
}
