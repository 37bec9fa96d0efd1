/*
 * Reads and writes job rows with plain JDBC. Each public method builds one SQL statement and hands
 * it to update or select, which open their own connection, bind parameters by position and close
 * everything again. Whole-job writes go through updateOrInsert, which tries an update first and
 * inserts only when no row matched. Every SQLException is logged with its statement and rethrown
 * as IllegalStateException; heartBeatJob alone adds a checked JobsException when its row is
 * missing.
 */
package de.dalrefen.gov2.server.jobs.ejb;

import de.dalrefen.gov2.server.jobs.JobsDto;
import de.dalrefen.gov2.server.jobs.JobsException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.Stateless;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Job bookkeeping in the table Jobs (schema in de/dalrefen/gov2/server/admin/VersionInformation.sql),
 * over JDBC on the server's data source. A job is one row per type, component and server; a single
 * job is one row per type and component, whichever server runs it.
 */
@Stateless
public class JobsAOBean implements JobsAOLocal, JobsAORemote {

	private static final Log LOG = LogFactory.getLog(JobsAOBean.class);
	/**
	 * The column order here fixes the positions that select reads, from 1 typeOfJob to 9 progress.
	 */
	private static final String COLUMNS = "select typeOfJob, activeServer, component, nextUpdate, heartBeat, lastRun, "
			+ "lastMessage, lastDuration, progress from Jobs";
	/**
	 * Seven assigned columns are followed by the two key columns, and updateOrInsert fills the
	 * nine placeholders in exactly this order. A caller may append further conditions, whose
	 * values follow as the tenth and later parameters.
	 */
	private static final String SET = "update Jobs set activeServer=?, nextUpdate=?, heartBeat=?, progress=?, lastRun=?, "
			+ "lastMessage=?, lastDuration=? where typeOfJob=? and component=?";

	@Resource
	private DataSource dataSource;

	public JobsAOBean() {
	}

	public JobsAOBean(final DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public void updateCreateJob(final JobsDto jobsDto) {
		// Adds activeServer to the match, so each server keeps its own row. Its value goes in as
		// the tenth parameter.
		updateOrInsert(jobsDto, SET + " and activeServer=?", jobsDto.getActiveServer());
	}

	@Override
	public void updateCreateSingleJob(final JobsDto jobsDto) {
		// Matches on type and component only, so whichever server saves last becomes the row's
		// activeServer.
		updateOrInsert(jobsDto, SET);
	}

	@Override
	public JobsDto findJobsDto(final String typeOfJob, final String component, final String server) {
		final List<JobsDto> found = select(COLUMNS + " where typeOfJob=? and component=? and activeServer=?", typeOfJob,
				component, server);
		// Returns the first matching row, or null when none matches.
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public JobsDto findSingleJobsDto(final String typeOfJob, final String component) {
		final List<JobsDto> found = select(COLUMNS + " where typeOfJob=? and component=?", typeOfJob, component);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * @return the jobs whose last run or heart beat is at or after the given time, latest first
	 */
	@Override
	public List<JobsDto> findLastRunJobs(final Date time) {
		final Timestamp since = new Timestamp(time.getTime());
		// The same timestamp fills both placeholders, and a row qualifies when either column
		// reaches it.
		return select(COLUMNS + " where lastRun>=? or heartBeat>=? order by heartBeat desc", since, since);
	}

	@Override
	public void removeSingleJob(final String typeOfJob, final String component) {
		update("delete from Jobs where typeOfJob=? and component=?", typeOfJob, component);
	}

	@Override
	public void removeJob(final String typeOfJob, final String component, final String server) {
		update("delete from Jobs where typeOfJob=? and component=? and activeServer=?", typeOfJob, component, server);
	}

	/**
	 * Stamps the job's heart beat with the current time and stores its progress.
	 *
	 * @throws JobsException when this server holds no such job
	 */
	@Override
	public void heartBeatJob(final JobsDto jobsDto) throws JobsException {
		final Date now = new Date();
		// Zero updated rows means there is no row for this type, component and server. That is
		// reported as JobsException and no row is inserted.
		if (update("update Jobs set heartBeat=?, progress=? where typeOfJob=? and component=? and activeServer=?",
				new Timestamp(now.getTime()), jobsDto.getProgress(), jobsDto.getTypeOfJob(), jobsDto.getComponent(),
				jobsDto.getActiveServer()) == 0) {
			throw new JobsException("No job " + jobsDto.getTypeOfJob() + " of " + jobsDto.getComponent() + " on "
					+ jobsDto.getActiveServer());
		}
		// The DTO gets the same instant as the database, and only after the update has succeeded.
		jobsDto.setHeartBeat(now);
	}

	private void updateOrInsert(final JobsDto dto, final String sql, final Object... extra) {
		// For example, updateCreateJob passes one extra value, so the array has ten slots, the
		// last being activeServer for the added condition.
		final Object[] params = new Object[9 + extra.length];
		params[0] = dto.getActiveServer();
		params[1] = timestamp(dto.getNextUpdate());
		params[2] = timestamp(dto.getHeartBeat());
		params[3] = dto.getProgress();
		params[4] = timestamp(dto.getLastRun());
		params[5] = dto.getLastMessage();
		params[6] = dto.getLastDuration();
		params[7] = dto.getTypeOfJob();
		params[8] = dto.getComponent();
		System.arraycopy(extra, 0, params, 9, extra.length);
		// When no row matches, an insert follows. Arrays.copyOf drops the extra condition values
		// so that the nine values line up with the insert's column list, which repeats SET's
		// order.
		if (update(sql, params) == 0) {
			update("insert into Jobs (activeServer, nextUpdate, heartBeat, progress, lastRun, lastMessage, lastDuration, "
					+ "typeOfJob, component) values (?,?,?,?,?,?,?,?,?)", Arrays.copyOf(params, 9));
		}
	}

	private static Timestamp timestamp(final Date date) {
		// A null date stays null, so setParams binds SQL NULL.
		return date == null ? null : new Timestamp(date.getTime());
	}

	private static Date date(final Timestamp ts) {
		return ts == null ? null : new Date(ts.getTime());
	}

	private int update(final String sql, final Object... params) {
		// The connection and statement are closed on every path, including when executeUpdate
		// throws.
		try (Connection con = dataSource.getConnection(); PreparedStatement st = con.prepareStatement(sql)) {
			setParams(st, params);
			return st.executeUpdate();
		} catch (final SQLException e) {
			LOG.error("update failed: " + sql, e);
			throw new IllegalStateException(e);
		}
	}

	private List<JobsDto> select(final String sql, final Object... params) {
		final List<JobsDto> result = new ArrayList<JobsDto>();
		try (Connection con = dataSource.getConnection(); PreparedStatement st = con.prepareStatement(sql)) {
			setParams(st, params);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					// getLong and getInt return 0 when lastDuration or progress is SQL NULL, so
					// such rows read the same as a stored zero.
					result.add(new JobsDto(rs.getString(1), rs.getString(2), rs.getString(3), date(rs.getTimestamp(4)),
							date(rs.getTimestamp(5)), date(rs.getTimestamp(6)), rs.getString(7), rs.getLong(8),
							rs.getInt(9)));
				}
			}
		} catch (final SQLException e) {
			LOG.error("query failed: " + sql, e);
			throw new IllegalStateException(e);
		}
		return result;
	}

	private static void setParams(final PreparedStatement st, final Object[] params) throws SQLException {
		// JDBC parameter indices start at 1, hence i + 1. Null values are bound as SQL NULL of
		// type Types.NULL.
		for (int i = 0; i < params.length; i++) {
			if (params[i] == null) {
				st.setNull(i + 1, Types.NULL);
				continue;
			}
			st.setObject(i + 1, params[i]);
		}
	}
}
