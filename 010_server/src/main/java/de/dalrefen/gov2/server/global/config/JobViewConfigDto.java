/*
 * Holds the job view setting, the number of days of jobs to show (30 by default), and moves it to
 * and from the schema JobView part, with clone, equality and a change list.
 */
package de.dalrefen.gov2.server.global.config;

import de.dalrefen.gov2.server.ConfigurationLogEntry;
import de.dalrefen.gov2.server.DiffHelper;
import de.dalrefen.gov2.server.global.schema.GlobalServerConfiguration;

import java.util.List;

public class JobViewConfigDto implements Cloneable {

	private int showJobsIntervalDays = 30;

	public JobViewConfigDto() {
	}

	/**
	 * A null schema part leaves the 30-day default in place.
	 */
	public JobViewConfigDto(GlobalServerConfiguration.JobView jaxb) {
		if (jaxb == null) {
			return;
		}
		setShowJobsIntervalDays(jaxb.getShowJobsIntervalDays());
	}

	@Override
	public Object clone() {
		JobViewConfigDto config = null;
		try {
			config = (JobViewConfigDto) super.clone();
		} catch (CloneNotSupportedException e) {
			config = new JobViewConfigDto();
		}
		config.setShowJobsIntervalDays(getShowJobsIntervalDays());
		return config;
	}

	public int getShowJobsIntervalDays() {
		return showJobsIntervalDays;
	}

	/**
	 * No range check: zero or negative day counts are stored as given.
	 */
	public void setShowJobsIntervalDays(int showJobsIntervalDays) {
		this.showJobsIntervalDays = showJobsIntervalDays;
	}

	public GlobalServerConfiguration.JobView toJaxB() {
		GlobalServerConfiguration.JobView jaxb = new GlobalServerConfiguration.JobView();
		jaxb.setShowJobsIntervalDays(getShowJobsIntervalDays());
		return jaxb;
	}

	/**
	 * Gives a list of changes to configuration
	 * 
	 * @param dto the configuration to compare with
	 * @return list of changes
	 */
	public List<ConfigurationLogEntry> diff(JobViewConfigDto dto) {
		// The other object's value is passed first and this one's second, under the property name
		// showJobsIntervalDays.
		DiffHelper diffHelper = new DiffHelper("server.config");
		if (diffHelper.topLevelObjectsGiven(dto, this)) {
			diffHelper.addChange(dto.getShowJobsIntervalDays(), this.showJobsIntervalDays, "showJobsIntervalDays");
		}
		return diffHelper.getResult();
	}

	/**
	 * With the default of 30 the result is 31 * 1 + 30 = 61.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + showJobsIntervalDays;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof JobViewConfigDto))
			return false;
		JobViewConfigDto other = (JobViewConfigDto) obj;
		if (showJobsIntervalDays != other.showJobsIntervalDays)
			return false;
		return true;
	}
}
