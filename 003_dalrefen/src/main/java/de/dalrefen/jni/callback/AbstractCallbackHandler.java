/*
 * Decides how far a native call's coordinates match this handler's lists. It checks system,
 * version, context, method and step in that order and stops at the first list that does not match.
 * Subclasses supply the lists and implement evaluate; the lists cannot change after construction.
 */
package de.dalrefen.jni.callback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Callback handler for the given systems, versions, contexts, methods and steps; 0 in a list
 * stands for all.
 */
public abstract class AbstractCallbackHandler implements CallbackHandler {

	private final List<Integer> systems;
	private final List<Integer> versions;
	private final List<Integer> contexts;
	private final List<Integer> methods;
	private final List<Integer> steps;

	public AbstractCallbackHandler(List<Integer> systems, List<Integer> versions, List<Integer> contexts, List<Integer> methods, List<Integer> steps) throws IllegalArgumentException {
		this.systems = copy(systems, "systems");
		this.versions = copy(versions, "versions");
		this.contexts = copy(contexts, "contexts");
		this.methods = copy(methods, "methods");
		this.steps = copy(steps, "steps");
	}

	/**
	 * Rejects a null list, an empty list or one holding null, and keeps an unmodifiable copy, so
	 * later changes to the caller's list have no effect.
	 */
	private static List<Integer> copy(List<Integer> list, String name) {
		if (list == null || list.isEmpty() || list.contains(null)) {
			throw new IllegalArgumentException("list of supported " + name + " must not be null, empty or contain null");
		}
		return Collections.unmodifiableList(new ArrayList<Integer>(list));
	}

	private static boolean matches(List<Integer> list, int value) {
		return list.contains(Support.ALL) || list.contains(value);
	}

	/**
	 * Returns the deepest level matched. For example, with systems [1], versions [Support.ALL] and
	 * contexts [2], the call (1, 5, 3, ...) passes system and version but fails on context, and
	 * gives VERSION.
	 */
	@Override
	public Support supports(int system, int version, int context, int method, int step) {
		if (!matches(systems, system)) {
			return Support.NOTHING;
		}
		if (!matches(versions, version)) {
			return Support.SYSTEM;
		}
		if (!matches(contexts, context)) {
			return Support.VERSION;
		}
		if (!matches(methods, method)) {
			return Support.CONTEXT;
		}
		if (!matches(steps, step)) {
			return Support.METHOD;
		}
		return Support.STEP;
	}
}
