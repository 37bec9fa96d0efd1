package de.dalrefen.gov2.server.global.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java-Klasse für anonymous complex type.
 *
 * <p>
 * Das folgende Schemafragment gibt den erwarteten Content an, der in dieser
 * Klasse enthalten ist.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{de.dalrefen.gov2.server.admin.global.configuration}WebAdmin"/>
 *         &lt;element ref="{de.dalrefen.gov2.server.admin.global.configuration}JobView"/>
 *         &lt;element name="EMail" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;attribute name="defaultSMTPServer" use="required" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *                 &lt;attribute name="AdministratorAddress" use="required" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *                 &lt;attribute name="SenderAddress" use="required" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *                 &lt;attribute name="Port" type="{http://www.w3.org/2001/XMLSchema}int" />
 *                 &lt;attribute name="Password" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *                 &lt;attribute name="Username" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="CertificateCheck" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="CertEscalationDays" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="Connections" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="DefaultProxy" type="ProxyType"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="JobList" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="Job" maxOccurs="unbounded">
 *                     &lt;complexType>
 *                       &lt;complexContent>
 *                         &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                           &lt;sequence>
 *                             &lt;element ref="{de.dalrefen.gov2.server.admin.global.configuration}Property" maxOccurs="unbounded" minOccurs="0"/>
 *                           &lt;/sequence>
 *                           &lt;attribute name="Key" use="required" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *                           &lt;attribute name="Type" use="required" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *                           &lt;attribute name="Interval" use="required" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *                           &lt;attribute name="FriendlyName" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *                         &lt;/restriction>
 *                       &lt;/complexContent>
 *                     &lt;/complexType>
 *                   &lt;/element>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "webAdmin",
    "jobView",
    "eMail",
    "certificateCheck",
    "connections",
    "jobList"
})
@XmlRootElement(name = "GlobalServerConfiguration")
public class GlobalServerConfiguration {

    // FIELD access binds these fields directly, so JAXB bypasses the getters and setters. Every
    // field name must appear in the propOrder list, and that list fixes the order elements are
    // written in. Renaming a field without updating the list makes JAXB context creation fail.
    // required = true only shapes the schema. Without a schema on the unmarshaller, a document
    // lacking WebAdmin still loads and this field stays null.
    @XmlElement(name = "WebAdmin", required = true)
    protected GlobalServerConfiguration.WebAdmin webAdmin;
    // Also required only by the schema. Unvalidated input can leave this null.
    @XmlElement(name = "JobView", required = true)
    protected GlobalServerConfiguration.JobView jobView;
    // Optional element. Null when EMail is absent, so callers must check before reading any mail
    // settings.
    @XmlElement(name = "EMail")
    protected GlobalServerConfiguration.EMail eMail;
    // Optional. Null when absent, which differs from a present block whose CertEscalationDays is
    // 0.
    @XmlElement(name = "CertificateCheck")
    protected GlobalServerConfiguration.CertificateCheck certificateCheck;
    // Optional. Null when absent, and then there is no default proxy to read.
    @XmlElement(name = "Connections")
    protected GlobalServerConfiguration.Connections connections;
    // Optional and null when absent. When present, the schema asks for at least one Job.
    @XmlElement(name = "JobList")
    protected GlobalServerConfiguration.JobList jobList;

    /**
     * Ruft den Wert der webAdmin-Eigenschaft ab.
     *
     * @return possible object is {@link GlobalServerConfiguration.WebAdmin }
     *
     */
    public GlobalServerConfiguration.WebAdmin getWebAdmin() {
        return webAdmin;
    }

    /**
     * Legt den Wert der webAdmin-Eigenschaft fest.
     *
     * @param value allowed object is {@link GlobalServerConfiguration.WebAdmin
     * }
     *
     */
    public void setWebAdmin(GlobalServerConfiguration.WebAdmin value) {
        // Passing null leaves WebAdmin out on marshal, and that output then fails schema
        // validation because the element is required.
        this.webAdmin = value;
    }

    /**
     * Ruft den Wert der jobView-Eigenschaft ab.
     *
     * @return possible object is {@link GlobalServerConfiguration.JobView }
     *
     */
    public GlobalServerConfiguration.JobView getJobView() {
        return jobView;
    }

    /**
     * Legt den Wert der jobView-Eigenschaft fest.
     *
     * @param value allowed object is {@link GlobalServerConfiguration.JobView }
     *
     */
    public void setJobView(GlobalServerConfiguration.JobView value) {
        // Null is accepted here too, with the same effect on validation as for WebAdmin.
        this.jobView = value;
    }

    /**
     * Ruft den Wert der eMail-Eigenschaft ab.
     *
     * @return possible object is {@link GlobalServerConfiguration.EMail }
     *
     */
    public GlobalServerConfiguration.EMail getEMail() {
        return eMail;
    }

    /**
     * Legt den Wert der eMail-Eigenschaft fest.
     *
     * @param value allowed object is {@link GlobalServerConfiguration.EMail }
     *
     */
    public void setEMail(GlobalServerConfiguration.EMail value) {
        this.eMail = value;
    }

    /**
     * Ruft den Wert der certificateCheck-Eigenschaft ab.
     *
     * @return possible object is
     * {@link GlobalServerConfiguration.CertificateCheck }
     *
     */
    public GlobalServerConfiguration.CertificateCheck getCertificateCheck() {
        return certificateCheck;
    }

    /**
     * Legt den Wert der certificateCheck-Eigenschaft fest.
     *
     * @param value allowed object is
     * {@link GlobalServerConfiguration.CertificateCheck }
     *
     */
    public void setCertificateCheck(GlobalServerConfiguration.CertificateCheck value) {
        this.certificateCheck = value;
    }

    /**
     * Ruft den Wert der connections-Eigenschaft ab.
     *
     * @return possible object is {@link GlobalServerConfiguration.Connections }
     *
     */
    public GlobalServerConfiguration.Connections getConnections() {
        return connections;
    }

    /**
     * Legt den Wert der connections-Eigenschaft fest.
     *
     * @param value allowed object is
     * {@link GlobalServerConfiguration.Connections }
     *
     */
    public void setConnections(GlobalServerConfiguration.Connections value) {
        this.connections = value;
    }

    /**
     * Ruft den Wert der jobList-Eigenschaft ab.
     *
     * @return possible object is {@link GlobalServerConfiguration.JobList }
     *
     */
    public GlobalServerConfiguration.JobList getJobList() {
        return jobList;
    }

    /**
     * Legt den Wert der jobList-Eigenschaft fest.
     *
     * @param value allowed object is {@link GlobalServerConfiguration.JobList }
     *
     */
    public void setJobList(GlobalServerConfiguration.JobList value) {
        this.jobList = value;
    }

    // The empty type name makes this an anonymous type. It exists only nested in
    // GlobalServerConfiguration and has no schema name for other types to refer to.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "certEscalationDays"
    })
    public static class CertificateCheck {

        // Primitive int, so a missing CertEscalationDays element leaves 0, indistinguishable from
        // an explicit 0. The schema requires the element, so this happens only with unvalidated
        // input.
        @XmlElement(name = "CertEscalationDays")
        protected int certEscalationDays;

        /**
         * Ruft den Wert der certEscalationDays-Eigenschaft ab.
         *
         */
        public int getCertEscalationDays() {
            return certEscalationDays;
        }

        /**
         * Legt den Wert der certEscalationDays-Eigenschaft fest.
         *
         */
        public void setCertEscalationDays(int value) {
            this.certEscalationDays = value;
        }

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "defaultProxy"
    })
    public static class Connections {

        // Without validation, a Connections block lacking DefaultProxy still loads and leaves this
        // null.
        @XmlElement(name = "DefaultProxy", required = true)
        protected ProxyType defaultProxy;

        /**
         * Ruft den Wert der defaultProxy-Eigenschaft ab.
         *
         * @return possible object is {@link ProxyType }
         *
         */
        public ProxyType getDefaultProxy() {
            return defaultProxy;
        }

        /**
         * Legt den Wert der defaultProxy-Eigenschaft fest.
         *
         * @param value allowed object is {@link ProxyType }
         *
         */
        public void setDefaultProxy(ProxyType value) {
            this.defaultProxy = value;
        }

    }

    // No propOrder is needed because all content is attributes, and attribute order in XML carries
    // no meaning.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class EMail {

        /**
         * This attribute and the next two are required only by the schema. Missing ones read as
         * null when input is not validated.
         */
        @XmlAttribute(name = "defaultSMTPServer", required = true)
        @XmlSchemaType(name = "anySimpleType")
        protected String defaultSMTPServer;
        @XmlAttribute(name = "AdministratorAddress", required = true)
        @XmlSchemaType(name = "anySimpleType")
        protected String administratorAddress;
        @XmlAttribute(name = "SenderAddress", required = true)
        @XmlSchemaType(name = "anySimpleType")
        protected String senderAddress;
        /**
         * Integer rather than int, so an absent Port is null and can be told apart from 0. No
         * default port is applied here.
         */
        @XmlAttribute(name = "Port")
        protected Integer port;
        /**
         * Optional, like Username. Both are null when absent.
         */
        @XmlAttribute(name = "Password")
        @XmlSchemaType(name = "anySimpleType")
        protected String password;
        @XmlAttribute(name = "Username")
        @XmlSchemaType(name = "anySimpleType")
        protected String username;

        /**
         * Ruft den Wert der defaultSMTPServer-Eigenschaft ab.
         *
         * @return possible object is {@link String }
         *
         */
        public String getDefaultSMTPServer() {
            return defaultSMTPServer;
        }

        /**
         * Legt den Wert der defaultSMTPServer-Eigenschaft fest.
         *
         * @param value allowed object is {@link String }
         *
         */
        public void setDefaultSMTPServer(String value) {
            this.defaultSMTPServer = value;
        }

        /**
         * Ruft den Wert der administratorAddress-Eigenschaft ab.
         *
         * @return possible object is {@link String }
         *
         */
        public String getAdministratorAddress() {
            return administratorAddress;
        }

        /**
         * Legt den Wert der administratorAddress-Eigenschaft fest.
         *
         * @param value allowed object is {@link String }
         *
         */
        public void setAdministratorAddress(String value) {
            this.administratorAddress = value;
        }

        /**
         * Ruft den Wert der senderAddress-Eigenschaft ab.
         *
         * @return possible object is {@link String }
         *
         */
        public String getSenderAddress() {
            return senderAddress;
        }

        /**
         * Legt den Wert der senderAddress-Eigenschaft fest.
         *
         * @param value allowed object is {@link String }
         *
         */
        public void setSenderAddress(String value) {
            this.senderAddress = value;
        }

        /**
         * Ruft den Wert der port-Eigenschaft ab.
         *
         * @return possible object is {@link Integer }
         *
         */
        public Integer getPort() {
            return port;
        }

        /**
         * Legt den Wert der port-Eigenschaft fest.
         *
         * @param value allowed object is {@link Integer }
         *
         */
        public void setPort(Integer value) {
            this.port = value;
        }

        /**
         * Ruft den Wert der password-Eigenschaft ab.
         *
         * @return possible object is {@link String }
         *
         */
        public String getPassword() {
            return password;
        }

        /**
         * Legt den Wert der password-Eigenschaft fest.
         *
         * @param value allowed object is {@link String }
         *
         */
        public void setPassword(String value) {
            this.password = value;
        }

        /**
         * Ruft den Wert der username-Eigenschaft ab.
         *
         * @return possible object is {@link String }
         *
         */
        public String getUsername() {
            return username;
        }

        /**
         * Legt den Wert der username-Eigenschaft fest.
         *
         * @param value allowed object is {@link String }
         *
         */
        public void setUsername(String value) {
            this.username = value;
        }

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "job"
    })
    public static class JobList {

        // getJob creates this list lazily, so the field is null until first access or until JAXB
        // fills it. Code here should go through getJob rather than the field.
        @XmlElement(name = "Job", required = true)
        protected List<GlobalServerConfiguration.JobList.Job> job;

        /**
         * Gets the value of the job property.
         *
         * <p>
         * This accessor method returns a reference to the live list, not a
         * snapshot. Therefore any modification you make to the returned list
         * will be present inside the JAXB object. This is why there is not a
         * <CODE>set</CODE> method for the job property.
         *
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getJob().add(newItem);
         * </pre>
         *
         *
         * <p>
         * Objects of the following type(s) are allowed in the list {@link GlobalServerConfiguration.JobList.Job }
         *
         *
         */
        public List<GlobalServerConfiguration.JobList.Job> getJob() {
            // Never returns null. The returned list is the stored one, so adding to it changes
            // what is marshalled. An empty list writes a JobList with no Job, which the schema
            // rejects because Job must occur at least once.
            if (job == null) {
                job = new ArrayList<GlobalServerConfiguration.JobList.Job>();
            }
            return this.job;
        }

        // Only Property is element content, so only it is listed in propOrder. The four string
        // fields are attributes.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "property"
        })
        public static class Job {

            @XmlElement(name = "Property")
            protected List<Property> property;
            // Key, Type and Interval are required attributes kept as plain strings. Interval is
            // not parsed here, so its format is only checked by whoever reads it.
            @XmlAttribute(name = "Key", required = true)
            @XmlSchemaType(name = "anySimpleType")
            protected String key;
            @XmlAttribute(name = "Type", required = true)
            @XmlSchemaType(name = "anySimpleType")
            protected String type;
            @XmlAttribute(name = "Interval", required = true)
            @XmlSchemaType(name = "anySimpleType")
            protected String interval;
            // Optional. Null when the attribute is absent.
            @XmlAttribute(name = "FriendlyName")
            @XmlSchemaType(name = "anySimpleType")
            protected String friendlyName;

            /**
             * Gets the value of the property property.
             *
             * <p>
             * This accessor method returns a reference to the live list, not a
             * snapshot. Therefore any modification you make to the returned
             * list will be present inside the JAXB object. This is why there is
             * not a <CODE>set</CODE> method for the property property.
             *
             * <p>
             * For example, to add a new item, do as follows:
             * <pre>
             *    getProperty().add(newItem);
             * </pre>
             *
             *
             * <p>
             * Objects of the following type(s) are allowed in the list {@link Property }
             *
             *
             */
            public List<Property> getProperty() {
                // Same lazy creation as getJob. An empty list writes no Property elements, which
                // the schema allows.
                if (property == null) {
                    property = new ArrayList<Property>();
                }
                return this.property;
            }

            /**
             * Ruft den Wert der key-Eigenschaft ab.
             *
             * @return possible object is {@link String }
             *
             */
            public String getKey() {
                return key;
            }

            /**
             * Legt den Wert der key-Eigenschaft fest.
             *
             * @param value allowed object is {@link String }
             *
             */
            public void setKey(String value) {
                this.key = value;
            }

            /**
             * Ruft den Wert der type-Eigenschaft ab.
             *
             * @return possible object is {@link String }
             *
             */
            public String getType() {
                return type;
            }

            /**
             * Legt den Wert der type-Eigenschaft fest.
             *
             * @param value allowed object is {@link String }
             *
             */
            public void setType(String value) {
                this.type = value;
            }

            /**
             * Ruft den Wert der interval-Eigenschaft ab.
             *
             * @return possible object is {@link String }
             *
             */
            public String getInterval() {
                return interval;
            }

            /**
             * Legt den Wert der interval-Eigenschaft fest.
             *
             * @param value allowed object is {@link String }
             *
             */
            public void setInterval(String value) {
                this.interval = value;
            }

            /**
             * Ruft den Wert der friendlyName-Eigenschaft ab.
             *
             * @return possible object is {@link String }
             *
             */
            public String getFriendlyName() {
                return friendlyName;
            }

            /**
             * Legt den Wert der friendlyName-Eigenschaft fest.
             *
             * @param value allowed object is {@link String }
             *
             */
            public void setFriendlyName(String value) {
                this.friendlyName = value;
            }

        }

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "showJobsIntervalDays"
    })
    public static class JobView {

        // defaultValue is applied only when the element is present but empty. An absent
        // ShowJobsIntervalDays leaves the int at 0, not 30.
        @XmlElement(name = "ShowJobsIntervalDays", defaultValue = "30")
        protected int showJobsIntervalDays;

        /**
         * Ruft den Wert der showJobsIntervalDays-Eigenschaft ab.
         *
         */
        public int getShowJobsIntervalDays() {
            return showJobsIntervalDays;
        }

        /**
         * Legt den Wert der showJobsIntervalDays-Eigenschaft fest.
         *
         */
        public void setShowJobsIntervalDays(int value) {
            this.showJobsIntervalDays = value;
        }

    }

    // propOrder writes DefaultPagesSizeOsciMessage, WebAdminSessionTimeout,
    // DefaultPagesSizeGlobal, Systemname in that order. The list must match the schema sequence
    // for output to validate.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "defaultPagesSizeOsciMessage",
        "webAdminSessionTimeout",
        "defaultPagesSizeGlobal",
        "systemname"
    })
    public static class WebAdmin {

        // This field has no defaultValue, so a missing element and an empty element both give 0.
        @XmlElement(name = "DefaultPagesSizeOsciMessage")
        protected int defaultPagesSizeOsciMessage;
        // 15 is used only for a present but empty element. An absent one gives 0.
        @XmlElement(name = "WebAdminSessionTimeout", defaultValue = "15")
        protected int webAdminSessionTimeout;
        // The same rule applies here: 10 only for a present but empty element, otherwise 0.
        @XmlElement(name = "DefaultPagesSizeGlobal", defaultValue = "10")
        protected int defaultPagesSizeGlobal;
        // The only object field in WebAdmin. It is null when Systemname is absent.
        @XmlElement(name = "Systemname")
        protected String systemname;

        /**
         * Ruft den Wert der defaultPagesSizeOsciMessage-Eigenschaft ab.
         *
         */
        public int getDefaultPagesSizeOsciMessage() {
            return defaultPagesSizeOsciMessage;
        }

        /**
         * Legt den Wert der defaultPagesSizeOsciMessage-Eigenschaft fest.
         *
         */
        public void setDefaultPagesSizeOsciMessage(int value) {
            this.defaultPagesSizeOsciMessage = value;
        }

        /**
         * Ruft den Wert der webAdminSessionTimeout-Eigenschaft ab.
         *
         */
        public int getWebAdminSessionTimeout() {
            return webAdminSessionTimeout;
        }

        /**
         * Legt den Wert der webAdminSessionTimeout-Eigenschaft fest.
         *
         */
        public void setWebAdminSessionTimeout(int value) {
            this.webAdminSessionTimeout = value;
        }

        /**
         * Ruft den Wert der defaultPagesSizeGlobal-Eigenschaft ab.
         *
         */
        public int getDefaultPagesSizeGlobal() {
            return defaultPagesSizeGlobal;
        }

        /**
         * Legt den Wert der defaultPagesSizeGlobal-Eigenschaft fest.
         *
         */
        public void setDefaultPagesSizeGlobal(int value) {
            this.defaultPagesSizeGlobal = value;
        }

        /**
         * Ruft den Wert der systemname-Eigenschaft ab.
         *
         * @return possible object is {@link String }
         *
         */
        public String getSystemname() {
            return systemname;
        }

        /**
         * Legt den Wert der systemname-Eigenschaft fest.
         *
         * @param value allowed object is {@link String }
         *
         */
        public void setSystemname(String value) {
            this.systemname = value;
        }

    }

}
