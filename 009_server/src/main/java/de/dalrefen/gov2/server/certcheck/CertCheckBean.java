/*
 * Keeps the components' certificate list in the CertificateCheck table and answers expiry queries
 * on it. Writes go through insert and delete on a connection the caller opens, so
 * replaceCertificateList can run both in one transaction. Reads go through select, which maps each
 * row back to an entry. SQL failures are logged and turned into IllegalStateException by failed.
 */
package de.dalrefen.gov2.server.certcheck;

import de.dalrefen.gov2.server.certcheck.client.CertCheckBeanLocal;
import de.dalrefen.gov2.server.certcheck.client.CertificateCheckEntryDto;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import javax.annotation.Resource;
import javax.ejb.Stateless;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Certificate registry in the table CertificateCheck (schema in
 * de/dalrefen/gov2/server/admin/VersionInformation.sql), over JDBC on the server's data source.
 */
@Stateless
public class CertCheckBean implements CertCheckBeanLocal {

	private static final Log LOG = LogFactory.getLog(CertCheckBean.class);
	/**
	 * The column order here fixes the positions select reads.
	 */
	private static final String COLUMNS = "select component, description, subjectDN, issuerDN, serialNumber, notAfter from CertificateCheck";

	@Resource
	private DataSource dataSource;

	public CertCheckBean() {
	}

	public CertCheckBean(final DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public void addCertificateList(final ArrayList<CertificateCheckEntryDto> checkedCertificateList) {
		try (Connection con = dataSource.getConnection()) {
			// Passing a null component keeps the component each entry already carries.
			insert(con, checkedCertificateList, null);
		} catch (final SQLException e) {
			throw failed("cannot add certificates", e);
		}
	}

	@Override
	public void replaceCertificateList(final ArrayList<CertificateCheckEntryDto> checkedCertificateList,
			final String componentName) {
		try (Connection con = dataSource.getConnection()) {
			// Auto-commit is off so the delete and the insert commit together. If an insert fails,
			// the rollback restores the component's old rows instead of leaving it with none.
			con.setAutoCommit(false);
			try {
				delete(con, componentName);
				insert(con, checkedCertificateList, componentName);
				con.commit();
			} catch (final SQLException e) {
				con.rollback();
				// Rethrown so that the outer handler logs it and wraps it unchecked.
				throw e;
			}
		} catch (final SQLException e) {
			throw failed("cannot replace the certificates of " + componentName, e);
		}
	}

	@Override
	public ArrayList<CertificateCheckEntryDto> getCheckedCertificates() {
		// A null limit binds no parameter, matching this query, which has no placeholder.
		return select(COLUMNS + " order by notAfter", null);
	}

	@Override
	public void resetCertificateList() {
		// Null deletes every row of every component.
		resetCertificateList(null);
	}

	@Override
	public void resetCertificateList(final String componentName) {
		try (Connection con = dataSource.getConnection()) {
			delete(con, componentName);
		} catch (final SQLException e) {
			throw failed("cannot reset the certificates of " + componentName, e);
		}
	}

	/**
	 * @return the certificates whose validity ends within the given number of days from now,
	 *         including those already expired
	 */
	@Override
	public ArrayList<CertificateCheckEntryDto> checkExpirationCertificates(final int daysTblAlert) {
		// The 24L makes the product long: 30 days are 2,592,000,000 ms, above the int maximum of
		// 2,147,483,647. The limit is now plus that span, and notAfter<=limit also includes
		// certificates already past their date, so zero days selects those expired by now.
		final Timestamp limit = new Timestamp(System.currentTimeMillis() + daysTblAlert * 24L * 3600 * 1000);
		return select(COLUMNS + " where notAfter<=? order by notAfter", limit);
	}

	/**
	 * @param componentName the component set on every entry, null to keep each entry's own
	 */
	private static void insert(final Connection con, final ArrayList<CertificateCheckEntryDto> entries,
			final String componentName) throws SQLException {
		try (PreparedStatement st = con.prepareStatement("insert into CertificateCheck (component, description, "
				+ "subjectDN, issuerDN, serialNumber, notAfter) values (?,?,?,?,?,?)")) {
			for (final CertificateCheckEntryDto entry : entries) {
				// One statement is reused and each entry is executed separately; an empty list
				// inserts nothing.
				st.setString(1, componentName != null ? componentName : entry.getComponent());
				st.setString(2, entry.getDescription());
				st.setString(3, entry.getSubjectDN());
				st.setString(4, entry.getIssuerDN());
				st.setString(5, entry.getSerialNumber());
				st.setTimestamp(6, new Timestamp(entry.getNotAfter().getTime()));
				st.executeUpdate();
			}
		}
	}

	private static void delete(final Connection con, final String componentName) throws SQLException {
		// Null chooses the statement without a placeholder, which empties the whole table.
		try (PreparedStatement st = con.prepareStatement(componentName == null ? "delete from CertificateCheck"
				: "delete from CertificateCheck where component=?")) {
			if (componentName != null) {
				st.setString(1, componentName);
			}
			st.executeUpdate();
		}
	}

	private ArrayList<CertificateCheckEntryDto> select(final String sql, final Timestamp limit) {
		final ArrayList<CertificateCheckEntryDto> result = new ArrayList<CertificateCheckEntryDto>();
		try (Connection con = dataSource.getConnection(); PreparedStatement st = con.prepareStatement(sql)) {
			if (limit != null) {
				st.setTimestamp(1, limit);
			}
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					final CertificateCheckEntryDto entry = new CertificateCheckEntryDto();
					entry.setComponent(rs.getString(1));
					entry.setDescription(rs.getString(2));
					entry.setSubjectDN(rs.getString(3));
					entry.setIssuerDN(rs.getString(4));
					entry.setSerialNumber(rs.getString(5));
					// The timestamp column is turned into a new plain Date for each entry.
					entry.setNotAfter(new Date(rs.getTimestamp(6).getTime()));
					result.add(entry);
				}
			}
		} catch (final SQLException e) {
			throw failed("cannot read the certificates", e);
		}
		return result;
	}

	/**
	 * Returns the exception instead of throwing it, so callers write throw failed(...) and the
	 * compiler sees that each catch ends the method.
	 */
	private static IllegalStateException failed(final String text, final SQLException e) {
		LOG.error(text, e);
		return new IllegalStateException(text, e);
	}
}
