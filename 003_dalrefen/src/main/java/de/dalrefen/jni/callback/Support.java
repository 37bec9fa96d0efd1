package de.dalrefen.jni.callback;

import de.dalrefen.common.ListUtil;

import java.util.Collections;
import java.util.List;

/**
 * Declaration order ranks support levels from none to full step match. The factory compares
 * ordinals, so NOTHING must stay first and STEP last.
 */
public enum Support {
	NOTHING, SYSTEM, VERSION, CONTEXT, METHOD, STEP;

	/** Any value for any enum using this {@link Support} */
	public static final int ALL = 0;
	
	/** Any system not distinguished */
	public static final int ALL_SYSTEMS = ALL;
	
	/** Any version */
	public static final int ALL_VERSIONS = ALL;
	
	/** Any context distinguished */
	public static final int ALL_CONTEXTS = ALL;

	/** Any method distinguished */
	public static final int ALL_METHODS = ALL;
	
	/** Any step */
	public static final int ALL_STEPS = ALL;
	
	/** any value list */
	public static final List<Integer> ALL_LIST = Collections.unmodifiableList(ListUtil.toList(new int[] { ALL }));
	/** any system not distinguished list */
	public static final List<Integer> ALL_SYSTEMS_LIST = ALL_LIST;
	/** any version list */
	public static final List<Integer> ALL_VERSIONS_LIST = ALL_LIST;
	/** any context distinguished list */
	public static final List<Integer> ALL_CONTEXTS_LIST = ALL_LIST;
	/** any method distinguished list */
	public static final List<Integer> ALL_METHODS_LIST = ALL_LIST;
	/** any step distinguished list */
	public static final List<Integer> ALL_STEPS_LIST = ALL_LIST;
	
	
}
