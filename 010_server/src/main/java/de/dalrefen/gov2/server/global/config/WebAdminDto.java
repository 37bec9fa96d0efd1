/*
 * Holds the web admin settings (global page size, session timeout, OSCI message page size and
 * system name) and converts them to and from the schema WebAdmin part. Defaults are 10, 15, 0 and
 * an empty name. The getter turns a null name into an empty one, which toJaxB goes through so it
 * never writes a null name. clone, equals, hashCode and diff each cover all four values.
 */
package de.dalrefen.gov2.server.global.config;

import de.dalrefen.gov2.server.ConfigurationLogEntry;
import de.dalrefen.gov2.server.DiffHelper;
import de.dalrefen.gov2.server.global.schema.GlobalServerConfiguration;

import java.util.List;

public class WebAdminDto implements Cloneable {

	private int defaultPagesSizeGlobal = 10;
	private String systemname = "";
	private int webAdminSessionTimeout = 15;
	/**
	 * Has no initializer, so it starts at 0, unlike the other settings.
	 */
	private int defaultPagesSizeOsciMessage;

	public WebAdminDto() {
	}

	/**
	 * The schema name may be null and is stored as is; only getSystemname hides it.
	 */
	public WebAdminDto(GlobalServerConfiguration.WebAdmin jaxb) {
		if (jaxb == null) {
			return;
		}
		setDefaultPagesSizeGlobal(jaxb.getDefaultPagesSizeGlobal());
		setWebAdminSessionTimeout(jaxb.getWebAdminSessionTimeout());
		setDefaultPagesSizeOsciMessage(jaxb.getDefaultPagesSizeOsciMessage());
		setSystemname(jaxb.getSystemname());
	}

	/**
	 * super.clone already copies all four fields, including the OSCI page size, which the setters
	 * below leave untouched.
	 */
	@Override
	public Object clone() {
		WebAdminDto config = null;
		try {
			config = (WebAdminDto) super.clone();
		} catch (CloneNotSupportedException e) {
			config = new WebAdminDto();
		}
		config.setDefaultPagesSizeGlobal(getDefaultPagesSizeGlobal());
		config.setWebAdminSessionTimeout(getWebAdminSessionTimeout());
		config.setSystemname(this.systemname);
		return config;
	}

	public String getSystemname() {
		if (systemname == null) {
			return "";
		}
		return systemname;
	}

	public void setSystemname(String systemname) {
		this.systemname = systemname;
	}

	public int getDefaultPagesSizeGlobal() {
		return defaultPagesSizeGlobal;
	}

	public void setDefaultPagesSizeGlobal(int defaultPagesSizeGlobal) {
		this.defaultPagesSizeGlobal = defaultPagesSizeGlobal;
	}

	public int getWebAdminSessionTimeout() {
		return webAdminSessionTimeout;
	}

	public void setWebAdminSessionTimeout(int webAdminSessionTimeout) {
		this.webAdminSessionTimeout = webAdminSessionTimeout;
	}

	public int getDefaultPagesSizeOsciMessage() {
		return defaultPagesSizeOsciMessage;
	}

	public void setDefaultPagesSizeOsciMessage(int defaultPagesSizeOsciMessage) {
		this.defaultPagesSizeOsciMessage = defaultPagesSizeOsciMessage;
	}

	public GlobalServerConfiguration.WebAdmin toJaxB() {
		GlobalServerConfiguration.WebAdmin jaxb = new GlobalServerConfiguration.WebAdmin();
		jaxb.setDefaultPagesSizeOsciMessage(getDefaultPagesSizeOsciMessage());
		jaxb.setDefaultPagesSizeGlobal(getDefaultPagesSizeGlobal());
		jaxb.setWebAdminSessionTimeout(getWebAdminSessionTimeout());
		jaxb.setSystemname(getSystemname());
		return jaxb;
	}

	/**
	 * Example with the defaults: (((31 + 10) * 31 + 15) * 31 + 0) * 31 + 0 = 1235846, since a null
	 * or empty name both add 0 and the OSCI message page size defaults to 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + defaultPagesSizeGlobal;
		result = prime * result + webAdminSessionTimeout;
		result = prime * result
				+ ((systemname == null) ? 0 : systemname.hashCode());
		result = prime * result + defaultPagesSizeOsciMessage;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes, unlike the instanceof checks in the other two classes, so a
		// subclass instance never equals a plain WebAdminDto.
		if (getClass() != obj.getClass())
			return false;
		WebAdminDto other = (WebAdminDto) obj;
		if (defaultPagesSizeGlobal != other.defaultPagesSizeGlobal)
			return false;
		if (webAdminSessionTimeout != other.webAdminSessionTimeout)
			return false;
		if (defaultPagesSizeOsciMessage != other.defaultPagesSizeOsciMessage)
			return false;
		// A null name and an empty name are unequal here, although getSystemname returns the same
		// empty string for both.
		if (systemname == null) {
			if (other.systemname != null)
				return false;
		} else if (!systemname.equals(other.systemname))
			return false;
		return true;
	}

	/**
	 * Gives a list of changes to configuration
	 * 
	 * @param dto the configuration to compare with
	 * @return list of changes
	 */
	public List<ConfigurationLogEntry> diff(WebAdminDto dto) {
		DiffHelper diffHelper = new DiffHelper("server.config");
		if (diffHelper.topLevelObjectsGiven(dto, this)) {
			diffHelper.addChange(dto.getDefaultPagesSizeGlobal(),
					this.defaultPagesSizeGlobal, "defaultPagesSizeGlobal");
			diffHelper.addChange(dto.getWebAdminSessionTimeout(),
					this.webAdminSessionTimeout, "webAdminSessionTimeout");
			diffHelper.addChange(dto.getDefaultPagesSizeOsciMessage(),
					this.defaultPagesSizeOsciMessage, "defaultPagesSizeOsciMessage");
			// The other side's name comes through getSystemname, so its null compares as empty,
			// while this side passes its raw field, which may be null.
			diffHelper.addChange(dto.getSystemname(), this.systemname, "systemname");
		}
		return diffHelper.getResult();
	}
}
