package de.dalrefen.version;

import de.drariren.CompInfo.ComponentInfo;

import java.text.DecimalFormat;

/**
 * Interface for versioned classes
 * 
 *
 */
public interface Versioned
{
	/*
	 * the version number packs <release>.<major>.<minor>.<build>, each part
	 * taking three decimal digits
	 */
	final static long VERSION_FRACTION_FACTOR = 1000;

	/*
	 * Each part must stay below 1000, else it spills into the next higher
	 * part.
	 */
	final static long MINOR_VERSION_FRACTION_FACTOR =
			VERSION_FRACTION_FACTOR;
	/**
	 * 1000000; a minor part times 1000 must stay below this.
	 */
	final static long MAJOR_VERSION_FRACTION_FACTOR =
			VERSION_FRACTION_FACTOR
					* VERSION_FRACTION_FACTOR;
	/**
	 * 1000000000; a major part times 1000000 must stay below this.
	 */
	final static long RELEASE_VERSION_FRACTION_FACTOR =
			VERSION_FRACTION_FACTOR * VERSION_FRACTION_FACTOR
					* VERSION_FRACTION_FACTOR;

	double getVersion();

	String getVersionAsString();

	/**
	 * Returns the major release part of the version.
	 * 
	 * @return the major release of the version
	 */
	int getRelease();

	/**
	 * Returns the major part of the version.
	 * 
	 * @return the major of the version
	 */
	int getMajor();

	/**
	 * Returns the minor part of the version.
	 * 
	 * @return the minor part of the version
	 */
	int getMinor();

	/**
	 * Returns the build part of the version.
	 * 
	 * @return the build of the version
	 */
	int getBuild();

	/**
	 * Helper class for working with version numbers
	 *
	 */
	public final class Util
	{
		private Util()
		{
			// prevent instance creation
		}

		/**
		 * Returns the version string e.g. 1.2.345 for the version number
		 * 1002345000; the build part is left out.
		 * 
		 * @param version the number to convert
		 * @return the dotted version String
		 */
		public static String getVersionString(double version)
		{
			// "##0" prints at least one digit, so a zero part shows as "0".
			DecimalFormat df = new DecimalFormat("##0");
			return df.format(Util.getRelease(version)) + "." + df.format(Util.getMajor(version)) + "."
					+ df.format(Util.getMinor(version));
		}

		/**
		 * Returns the release version part.
		 * 
		 * @param version the number to convert
		 * @return the release version part of the version number
		 */
		public static int getRelease(double version)
		{
			// The cast truncates, so any version below 1000000000 has release 0.
			return (int) (version / RELEASE_VERSION_FRACTION_FACTOR);
		}

		/**
		 * Returns the major version part.
		 * 
		 * @param version the number to convert
		 * @return the major version part of the version number
		 */
		public static int getMajor(double version)
		{
			return (int) ((version - (Util.getRelease(version) * RELEASE_VERSION_FRACTION_FACTOR)) / MAJOR_VERSION_FRACTION_FACTOR);
		}

		/**
		 * Returns the minor version part.
		 * 
		 * @param version the number to convert
		 * @return the minor version part of the version number
		 */
		public static int getMinor(double version)
		{
			return (int) ((version - (Util.getRelease(version) * RELEASE_VERSION_FRACTION_FACTOR) - Util.getMajor(
				version)
					* MAJOR_VERSION_FRACTION_FACTOR) / MINOR_VERSION_FRACTION_FACTOR);
		}

		/**
		 * Returns the build version part.
		 * 
		 * @param version the number to convert
		 * @return the build version part of the version number
		 */
		public static int getBuild(double version)
		{
			// Subtracts the higher parts in turn, so 1002345678 splits into release 1, major 2,
			// minor 345 and build 678.
			return (int) (version - (Util.getRelease(version) * RELEASE_VERSION_FRACTION_FACTOR) - Util.getMajor(
				version)
					* MAJOR_VERSION_FRACTION_FACTOR - Util.getMinor(version)
					* MINOR_VERSION_FRACTION_FACTOR);
		}

		public static double getComponentInfoVersion(String resource)
		{
			String componentVersion = new ComponentInfo(resource).getComponentVersion();

			if (componentVersion.contains("-"))
			{
				// Drops everything from the first hyphen on, so "1.2.3-x" is read as "1.2.3".
				componentVersion = componentVersion.substring(0, componentVersion.indexOf("-"));
			}

			// Missing parts count as zero and parts past the fourth are ignored; a part that is
			// not a plain integer, including an empty one, makes Long.parseLong throw
			// NumberFormatException.
			String[] versionParts = componentVersion.split("\\.");

			double version = 0;

			if (versionParts.length >= 1)
			{
				// Each part is scaled by its factor, e.g. "1.2.345" gives 1000000000 + 2000000 +
				// 345000 = 1002345000.
				version += Long.parseLong(versionParts[0]) * (double) RELEASE_VERSION_FRACTION_FACTOR;
			}
			if (versionParts.length >= 2)
			{
				version += Long.parseLong(versionParts[1]) * (double) MAJOR_VERSION_FRACTION_FACTOR;
			}
			if (versionParts.length >= 3)
			{
				version += Long.parseLong(versionParts[2]) * (double) MINOR_VERSION_FRACTION_FACTOR;
			}
			if (versionParts.length >= 4)
			{
				version += Long.parseLong(versionParts[3]);
			}

			return version;
		}
	}
}
