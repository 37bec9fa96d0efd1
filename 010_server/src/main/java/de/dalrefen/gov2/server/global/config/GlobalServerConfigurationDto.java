/*
 * Holds the server-wide settings as five section objects plus a table of jobs keyed by job key,
 * and converts them to and from the JAXB schema type. Reading goes from a Reader through an
 * unmarshaller from the shared context into init. init builds each section from its schema part
 * and then adds one built-in job. Writing goes through toJaxB into a formatted marshaller. clone
 * copies each section and the job table, while equals, hashCode and diff look only at the five
 * sections and ignore the jobs.
 */
package de.dalrefen.gov2.server.global.config;

import de.dalrefen.gov2.server.ConfigurationLogEntry;
import de.dalrefen.gov2.server.global.schema.GlobalServerConfiguration;
import de.dalrefen.gov2.server.global.schema.ObjectFactory;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public class GlobalServerConfigurationDto implements Cloneable {

	private WebAdminDto webAdminDto;
	
	private EMailDto eMailDto;
	
	private CertificateCheckDto certCheckDto;
	
	private ConnectionsDto connectionsDto;
	
	private JobViewConfigDto jobViewConfigDto;
	
	/**
	 * Shared by all instances and filled lazily by getConfigJaxB; volatile so a context stored by
	 * one thread is visible to the others.
	 */
	private static volatile JAXBContext confJaxB;
	
	/**
	 * Maps job key to job settings; a put under an existing key replaces the earlier entry, and
	 * Hashtable throws NullPointerException for a null key.
	 */
	private Hashtable<String, JobConfigurationDto> jobList = new Hashtable<String, JobConfigurationDto>();
	
	/**
	 * Starts every section at its defaults; unlike init, it leaves the job list empty, without the
	 * built-in certificate job.
	 */
	public  GlobalServerConfigurationDto() {
		setWebAdminDto(new WebAdminDto());
		setEMailDto(new EMailDto());
		setCertCheckDto(new CertificateCheckDto());
		setConnectionsDto(new ConnectionsDto());
		setJobViewConfigDto(new JobViewConfigDto());
	}

	/**
	 * A reader whose root is not a GlobalServerConfiguration fails at the cast with a
	 * ClassCastException, and malformed XML fails in unmarshal, both before init runs.
	 */
	public GlobalServerConfigurationDto(Reader jaxbStream) throws JAXBException {
		Unmarshaller um = getConfigJaxB().createUnmarshaller();
		GlobalServerConfiguration jaxb = (GlobalServerConfiguration) um.unmarshal(jaxbStream);
		init(jaxb);
	}

	public GlobalServerConfigurationDto(GlobalServerConfiguration jaxb) {
		init(jaxb);
	}
	
	/**
	 * A schema part may be null when its element is absent; the shown WebAdminDto and
	 * JobViewConfigDto then keep their defaults.
	 */
	private void init(GlobalServerConfiguration jaxb) {
		setWebAdminDto(new WebAdminDto(jaxb.getWebAdmin()));
		setEMailDto(new EMailDto(jaxb.getEMail()));
		setCertCheckDto(new CertificateCheckDto(jaxb.getCertificateCheck()));
		setConnectionsDto(new ConnectionsDto(jaxb.getConnections()));
		setJobViewConfigDto(new JobViewConfigDto(jaxb.getJobView()));
		
		if (jaxb.getJobList() != null) {
			// Two stored jobs with the same key leave only the later one in the table.
			for (GlobalServerConfiguration.JobList.Job job :  jaxb.getJobList().getJob()) {
				JobConfigurationDto jobDto = new JobConfigurationDto(job);
				jobList.put(jobDto.getKey(), jobDto);
			}
		}
		
		//Add extra Keys to joblist (these are not stored in XML)
		
		//Certificate expire check:
		JobConfigurationDto jobDto = new JobConfigurationDto();
		// This job is put last, so it replaces any stored job keyed CertificateExpireCheck; its
		// non-null class name is what makes toJaxB leave it out when writing.
		jobDto.setClassname("de.dalrefen.gov2.server.jobs.timerimpl.CertificateEscaltionTimer");
		jobDto.setFriendlyName("Certificate expire check timer");
		jobDto.setInterval(1);
		jobDto.setKey("CertificateExpireCheck");
		jobDto.setLoadBalancerInterval(1440);
		jobDto.setSingelTimer(true);
		jobDto.setType("CertificateExpireCheck");
		jobList.put(jobDto.getKey(), jobDto);
	}

	/**
	 * Builds a fresh schema object from the five sections and the job list on every call.
	 */
	public GlobalServerConfiguration toJaxB() {
		GlobalServerConfiguration jaxb = new GlobalServerConfiguration();
		jaxb.setWebAdmin(getWebAdminDto().toJaxB());
		jaxb.setEMail(getEMailDto().toJaxB());
		jaxb.setCertificateCheck(getCertCheckDto().toJaxB());
		jaxb.setConnections(getConnectionsDto().toJaxB());
		jaxb.setJobView(getJobViewConfigDto().toJaxB());
		// Jobs with a class name are the built-in ones that init adds; they are not stored.
		GlobalServerConfiguration.JobList jobs = new GlobalServerConfiguration.JobList();
		// Hashtable iteration order is unspecified, so the written jobs may come out in any order.
		for (JobConfigurationDto job : getJobList().values()) {
			if (job.getClassname() == null) {
				jobs.getJob().add(job.toJaxB());
			}
		}
		// The list is attached only when it holds at least one stored job, so a configuration with
		// just the built-in job writes no job list.
		if (!jobs.getJob().isEmpty()) {
			jaxb.setJobList(jobs);
		}
		return jaxb;
	}

	@Override
	public Object clone() {
		GlobalServerConfigurationDto config = null;
		try {
			config = (GlobalServerConfigurationDto) super.clone();
		} catch (CloneNotSupportedException e) {
			config = new GlobalServerConfigurationDto();
		}
		config.setCertCheckDto((CertificateCheckDto) getCertCheckDto().clone());
		config.setConnectionsDto((ConnectionsDto) getConnectionsDto().clone());
		config.setEMailDto((EMailDto) getEMailDto().clone());
		config.setWebAdminDto((WebAdminDto) getWebAdminDto().clone());
		// The new table holds the same job objects, so adding or removing jobs on the clone leaves
		// this one unchanged, but edits to a job object show in both.
		config.setJobList(new Hashtable<String, JobConfigurationDto>(getJobList()));
		config.setJobViewConfigDto((JobViewConfigDto) getJobViewConfigDto().clone());
		return config;
	}
	
	public WebAdminDto getWebAdminDto() {
		return webAdminDto;
	}

	public void setWebAdminDto(WebAdminDto webAdminDto) {
		this.webAdminDto = webAdminDto;
	}

	public EMailDto getEMailDto() {
		return eMailDto;
	}

	public void setEMailDto(EMailDto eMailDto) {
		this.eMailDto = eMailDto;
	}

	public CertificateCheckDto getCertCheckDto() {
		return certCheckDto;
	}

	public void setCertCheckDto(CertificateCheckDto certCheckDto) {
		this.certCheckDto = certCheckDto;
	}

	public ConnectionsDto getConnectionsDto() {
		return connectionsDto;
	}

	public void setConnectionsDto(ConnectionsDto connectionsDto) {
		this.connectionsDto = connectionsDto;
	}

	/**
	 * Only the five sections count here, matching equals, so two configurations that differ only
	 * in jobs hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((jobViewConfigDto == null) ? 0 : jobViewConfigDto.hashCode());
		result = prime * result + ((certCheckDto == null) ? 0 : certCheckDto.hashCode());
		result = prime * result + ((connectionsDto == null) ? 0 : connectionsDto.hashCode());
		result = prime * result + ((eMailDto == null) ? 0 : eMailDto.hashCode());
		result = prime * result + ((webAdminDto == null) ? 0 : webAdminDto.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof GlobalServerConfigurationDto))
			return false;

		GlobalServerConfigurationDto other = (GlobalServerConfigurationDto) obj;
		if (certCheckDto == null) {
			if (other.certCheckDto != null)
				return false;
		} else if (!certCheckDto.equals(other.certCheckDto))
			return false;
		if (connectionsDto == null) {
			if (other.connectionsDto != null)
				return false;
		} else if (!connectionsDto.equals(other.connectionsDto))
			return false;
		if (eMailDto == null) {
			if (other.eMailDto != null)
				return false;
		} else if (!eMailDto.equals(other.eMailDto))
			return false;
		if (jobViewConfigDto == null) {
			if (other.jobViewConfigDto != null)
				return false;
		} else if (!jobViewConfigDto.equals(other.jobViewConfigDto))
			return false;
		if (webAdminDto == null) {
			if (other.webAdminDto != null)
				return false;
		} else if (!webAdminDto.equals(other.webAdminDto))
			return false;
		return true;
	}
	
	/**
	 * Builds the context from ObjectFactory while the cached field is null and returns the cached
	 * context afterwards.
	 */
	public static JAXBContext getConfigJaxB() throws JAXBException {
		if (confJaxB == null) {
			confJaxB = JAXBContext.newInstance(ObjectFactory.class);
		}
		return confJaxB;
	}
	
	/**
	 * The writer is closed after a successful marshal, so callers must not reuse it; if marshal
	 * throws, close is skipped and the caller still owns the writer.
	 */
	public void writeConfig(Writer writer) throws JAXBException, IOException {
		Marshaller marshaller = getConfigJaxB().createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		marshaller.marshal(toJaxB(), writer);
		writer.close();
	}

	public Hashtable<String, JobConfigurationDto> getJobList() {
		return jobList;
	}

	public void setJobList(Hashtable<String, JobConfigurationDto> jobList) {
		this.jobList = jobList;
	}

	/**
	 * A null argument yields an empty list; otherwise entries come in this order: certificate
	 * check, connections, e-mail, web admin, job view. Job list changes are never reported.
	 */
	public List<ConfigurationLogEntry> diff(GlobalServerConfigurationDto dto) {
		ArrayList<ConfigurationLogEntry> changes = new ArrayList<ConfigurationLogEntry>();
		if (dto != null) {
			changes.addAll(getCertCheckDto().diff(dto.getCertCheckDto()));
			changes.addAll(getConnectionsDto().diff(dto.getConnectionsDto()));
			changes.addAll(getEMailDto().diff(dto.getEMailDto()));
			changes.addAll(getWebAdminDto().diff(dto.getWebAdminDto()));
			changes.addAll(getJobViewConfigDto().diff(dto.getJobViewConfigDto()));
		}
		return changes;
	}

	public JobViewConfigDto getJobViewConfigDto() {
		return jobViewConfigDto;
	}

	public void setJobViewConfigDto(JobViewConfigDto jobViewConfigDto) {
		this.jobViewConfigDto = jobViewConfigDto;
	}
	
}
