/*
 * Value describing one stored configuration version: its date, name, user, role and comment, plus
 * a change list and schema version that can be set after construction. Ordering, equality and hash
 * all depend on the version date, so sorted sets of entries list the youngest first.
 */
package de.dalrefen.gov2.server.admin;

import java.io.Serializable;
import java.util.Date;

/**
 * Identifies one stored version of a configuration. The natural order puts the youngest version
 * first.
 */
public class VersionInformationEntry implements Serializable, Comparable<VersionInformationEntry> {

	private static final long serialVersionUID = 1L;

	private final Date version;
	private final String configurationName;
	private final String user;
	private final String role;
	private final String comment;
	/**
	 * Defaults to an empty string and schema "1.0" until a setter replaces them; the database
	 * reader sets both from each row it reads.
	 */
	private String changeList = "";
	private String schemaVersion = "1.0";

	public VersionInformationEntry(final Date version, final String configurationName, final String user,
			final String role, final String comment) {
		this.version = version;
		this.configurationName = configurationName;
		this.user = user;
		this.role = role;
		this.comment = comment;
	}

	public Date getVersion() {
		return version;
	}

	public String getConfigurationName() {
		return configurationName;
	}

	public String getUser() {
		return user;
	}

	public String getRole() {
		return role;
	}

	public String getComment() {
		return comment;
	}

	public String getChangeList() {
		return changeList;
	}

	public void setChangeList(final String changeList) {
		this.changeList = changeList;
	}

	public String getSchemaVersion() {
		return schemaVersion;
	}

	public void setSchemaVersion(final String schemaVersion) {
		this.schemaVersion = schemaVersion;
	}

	@Override
	public int compareTo(final VersionInformationEntry other) {
		// Comparing other against this sorts descending, so an entry from 11:00 compared with one
		// from 10:00 gives a negative result and comes first. Equal dates fall back to ascending
		// name order, where String.valueOf turns a null name into "null".
		final int result = other.version.compareTo(version);
		if (result != 0) {
			return result;
		}
		return String.valueOf(configurationName).compareTo(String.valueOf(other.configurationName));
	}

	@Override
	public boolean equals(final Object obj) {
		// Equality means the same date and the same name, ignoring user, role and comment, so a
		// TreeSet keeps only the first of two such entries.
		return obj instanceof VersionInformationEntry && compareTo((VersionInformationEntry) obj) == 0;
	}

	@Override
	public int hashCode() {
		// Hashing only the date stays consistent with equals, because equal entries share a date.
		return version.hashCode();
	}

	@Override
	public String toString() {
		return configurationName + " " + version + " by " + user + " (" + role + "): " + comment;
	}
}
