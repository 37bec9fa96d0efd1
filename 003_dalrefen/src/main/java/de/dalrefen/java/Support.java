package de.dalrefen.java;

import de.dalrefen.common.ListUtil;

import java.util.Collections;
import java.util.List;

/**
 * Enumeration is representing the support of {@link JUno}, based on system id
 * (operating system) and version number (major, revision, or bugfix)
 */
public enum Support
{

	/** nothing supported */
	NOTHING,

	/** system supported, but not the version */
	SYSTEM,

	/** both system and version supported */
	VERSION;

	/** system and version supported */
	public final static int ALL = 0;
	/** all system id (operating system) supported */
	public final static int ALL_SYSTEMS = Support.ALL;
	/** all version supported */
	public final static int ALL_VERSIONS = Support.ALL;
	/**
	 * All three lists are the same unmodifiable one-element list holding only ALL (0). The system
	 * and version lists alias it rather than copy it.
	 */
	public final static List<Integer> ALL_LIST;
	public final static List<Integer> ALL_SYSTEMS_LIST;
	public final static List<Integer> ALL_VERSIONS_LIST;

	static
	{
		ALL_LIST = Collections.unmodifiableList(
				ListUtil.toList(new int[] { Support.ALL }));
		ALL_SYSTEMS_LIST = Support.ALL_LIST;
		ALL_VERSIONS_LIST = Support.ALL_LIST;
	}
}
