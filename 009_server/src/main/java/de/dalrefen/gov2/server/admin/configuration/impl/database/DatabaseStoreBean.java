/*
 * Reads and writes rows of ConfigurationStore, each holding one configuration document with its
 * version metadata under a component key. Every read goes through query, which opens a connection
 * per call, binds the parameters in order and hands the open result set to a row handler. first
 * narrows a query to a single row, and toEntry builds entries by column position following
 * COLUMNS. Writes insert one row per call.
 */
package de.dalrefen.gov2.server.admin.configuration.impl.database;

import de.dalrefen.gov2.server.admin.VersionInformationEntry;
import de.dalrefen.gov2.server.admin.configuration.ComponentKey;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Resource;
import javax.ejb.Stateless;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Configuration versions in the table ConfigurationStore (schema in
 * de/dalrefen/gov2/server/admin/VersionInformation.sql), over JDBC on the server's data source.
 */
@Stateless
public class DatabaseStoreBean implements DatabaseStoreLocal, DatabaseStoreRemote {

	private static final Log LOG = LogFactory.getLog(DatabaseStoreBean.class);
	/**
	 * The column order here fixes the positions toEntry reads, so the two must change together.
	 */
	private static final String COLUMNS = "select version, configurationName, userName, userRole, comment, changeList, schemaVersion from ConfigurationStore";

	/**
	 * Filled by container injection when the server creates the bean; the constructor taking a
	 * data source sets it directly instead.
	 */
	@Resource
	private DataSource dataSource;

	public DatabaseStoreBean() {
	}

	public DatabaseStoreBean(final DataSource dataSource) {
		this.dataSource = dataSource;
	}

	private interface RowHandler<R> {
		R handle(ResultSet rs) throws SQLException;
	}

	/**
	 * Under JDBC a maxRows of 0 means no limit. Parameters bind to placeholders 1, 2 and so on in
	 * argument order. The handler runs while the result set is open, and the result set, statement
	 * and connection all close when it returns. Any SQLException is logged together with its SQL
	 * and rethrown unchecked.
	 */
	private <R> R query(final String sql, final int maxRows, final RowHandler<R> handler, final Object... params) {
		try (Connection con = dataSource.getConnection(); PreparedStatement st = con.prepareStatement(sql)) {
			st.setMaxRows(maxRows);
			for (int i = 0; i < params.length; i++) {
				st.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = st.executeQuery()) {
				return handler.handle(rs);
			}
		} catch (final SQLException e) {
			LOG.error("query failed: " + sql, e);
			throw new IllegalStateException(e);
		}
	}

	private static VersionInformationEntry toEntry(final ResultSet rs) throws SQLException {
		final VersionInformationEntry entry = new VersionInformationEntry(new Date(rs.getTimestamp(1).getTime()),
				rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5));
		entry.setChangeList(rs.getString(6));
		entry.setSchemaVersion(rs.getString(7));
		return entry;
	}

	private VersionInformationEntry first(final String sql, final Object... params) {
		// Fetches at most one row. The callers order by version descending, so that row is the
		// youngest match, or null when nothing matches.
		return query(sql, 1, rs -> rs.next() ? toEntry(rs) : null, params);
	}

	@Override
	public SortedSet<VersionInformationEntry> getConfigHistory(final ComponentKey key) {
		// The TreeSet sorts the entries youngest first and drops any row that shares both date and
		// name with one already added.
		return query(COLUMNS + " where componentKey=?", 0, rs -> {
			final SortedSet<VersionInformationEntry> result = new TreeSet<VersionInformationEntry>();
			while (rs.next()) {
				result.add(toEntry(rs));
			}
			return result;
		}, key.name());
	}

	@Override
	public SortedSet<String> getConfigNames(final ComponentKey key) {
		// The names come back sorted alphabetically, each one once.
		return query("select distinct configurationName from ConfigurationStore where componentKey=?", 0, rs -> {
			final SortedSet<String> result = new TreeSet<String>();
			while (rs.next()) {
				result.add(rs.getString(1));
			}
			return result;
		}, key.name());
	}

	@Override
	public VersionInformationEntry getLatestVersion(final ComponentKey key) {
		return first(COLUMNS + " where componentKey=? order by version desc", key.name());
	}

	@Override
	public VersionInformationEntry getLatestVersionByName(final ComponentKey key, final String name) {
		return first(COLUMNS + " where componentKey=? and configurationName=? order by version desc", key.name(), name);
	}

	@Override
	public VersionInformationEntry getVersionInformationByDate(final ComponentKey key, final Date date) {
		// Picks the youngest version stored at or before the date. With versions at 9:00 and 11:00
		// and a date of 10:00, the 9:00 entry is returned.
		return first(COLUMNS + " where componentKey=? and version<=? order by version desc", key.name(),
				new Timestamp(date.getTime()));
	}

	@Override
	public VersionInformationEntry getVersionInformationByNameAndDate(final ComponentKey key, final String name,
			final Date date) {
		return first(COLUMNS + " where componentKey=? and configurationName=? and version<=? order by version desc",
				key.name(), name, new Timestamp(date.getTime()));
	}

	@Override
	public String readFromDatabase(final ComponentKey key, final VersionInformationEntry entry) {
		// The row is found by component, exact version timestamp and name, so the entry must carry
		// the date it was stored with. Returns null when nothing matches.
		return query("select document from ConfigurationStore where componentKey=? and version=? and configurationName=?", 1,
				rs -> rs.next() ? rs.getString(1) : null, key.name(), new Timestamp(entry.getVersion().getTime()),
				entry.getConfigurationName());
	}

	@Override
	public void writeToDatabase(final ComponentKey key, final VersionInformationEntry entry, final String document) {
		try (Connection con = dataSource.getConnection();
				PreparedStatement st = con.prepareStatement("insert into ConfigurationStore (componentKey, version, "
						+ "configurationName, userName, userRole, comment, changeList, schemaVersion, document) values (?,?,?,?,?,?,?,?,?)")) {
			// Placeholder positions follow the column list of the insert, in the same order.
			st.setString(1, key.name());
			st.setTimestamp(2, new Timestamp(entry.getVersion().getTime()));
			st.setString(3, entry.getConfigurationName());
			st.setString(4, entry.getUser());
			st.setString(5, entry.getRole());
			st.setString(6, entry.getComment());
			st.setString(7, entry.getChangeList());
			st.setString(8, entry.getSchemaVersion());
			st.setString(9, document);
			st.executeUpdate();
		} catch (final SQLException e) {
			LOG.error("cannot store configuration " + key, e);
			throw new IllegalStateException(e);
		}
	}

	/**
	 * One server holds the table here; the calling store has already told its own listeners.
	 */
	@Override
	public void fireConfigurationStored(final ComponentKey key, final VersionInformationEntry entry) {
		// Only logs at debug level and has no other effect.
		LOG.debug("configuration stored: " + key + " " + entry);
	}
}
