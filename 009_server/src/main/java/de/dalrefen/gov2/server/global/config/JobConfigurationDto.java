/*
 * Carries one job entry between the JAXB job element and the server. The constructor copies key,
 * type, friendly name, interval and properties in, and toJaxB writes the same five back out. Class
 * name, load balancer interval and the single-timer flag exist only in this object, so a round
 * trip through toJaxB and the constructor resets them to null, 0 and false. Properties are held as
 * one string per key.
 */
package de.dalrefen.gov2.server.global.config;

import de.dalrefen.gov2.server.global.schema.GlobalServerConfiguration;
import de.dalrefen.gov2.server.global.schema.Property;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

/**
 * One job definition of the global configuration: key, type, interval and its properties.
 * Class name, load balancer interval and single timer are set by the code for built-in jobs only.
 */
public class JobConfigurationDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;
	private String type;
	private String classname;
	private String friendlyName;
	private int interval;
	private int loadBalancerInterval;
	private boolean singelTimer;
	/**
	 * Hashtable rejects null keys and values, so a property whose key or first value is null makes
	 * the constructor throw NullPointerException. Iteration order, and so toJaxB's output order,
	 * is the table's and not the XML's.
	 */
	private final Hashtable<String, String> properties = new Hashtable<String, String>();

	public JobConfigurationDto() {
	}

	public JobConfigurationDto(final GlobalServerConfiguration.JobList.Job job) {
		key = job.getKey();
		type = job.getType();
		friendlyName = job.getFriendlyName();
		// A missing interval becomes 0 and surrounding blanks are trimmed, so " 15 " gives 15. A
		// non-numeric value throws NumberFormatException.
		interval = job.getInterval() == null ? 0 : Integer.parseInt(job.getInterval().trim());
		for (final Property property : job.getProperty()) {
			// Only the first value of a multi-valued property is kept. A property with no values
			// is left out, so it is also absent from toJaxB's output.
			if (!property.getValue().isEmpty()) {
				properties.put(property.getKey(), property.getValue().get(0));
			}
		}
	}

	/**
	 * @return the job as stored in the XML
	 */
	public GlobalServerConfiguration.JobList.Job toJaxB() {
		final GlobalServerConfiguration.JobList.Job job = new GlobalServerConfiguration.JobList.Job();
		job.setKey(key);
		job.setType(type);
		job.setFriendlyName(friendlyName);
		// The interval is always written, so a job read without one comes back as "0".
		job.setInterval(Integer.toString(interval));
		for (final Map.Entry<String, String> entry : properties.entrySet()) {
			final Property property = new Property();
			property.setKey(entry.getKey());
			property.getValue().add(entry.getValue());
			job.getProperty().add(property);
		}
		return job;
	}

	public String getKey() {
		return key;
	}

	public void setKey(final String key) {
		this.key = key;
	}

	public String getType() {
		return type;
	}

	public void setType(final String type) {
		this.type = type;
	}

	public String getClassname() {
		return classname;
	}

	public void setClassname(final String classname) {
		this.classname = classname;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public void setFriendlyName(final String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(final int interval) {
		this.interval = interval;
	}

	public int getLoadBalancerInterval() {
		return loadBalancerInterval;
	}

	public void setLoadBalancerInterval(final int loadBalancerInterval) {
		this.loadBalancerInterval = loadBalancerInterval;
	}

	public boolean isSingelTimer() {
		return singelTimer;
	}

	public void setSingelTimer(final boolean singelTimer) {
		this.singelTimer = singelTimer;
	}

	public Hashtable<String, String> getProperties() {
		return properties;
	}
}
