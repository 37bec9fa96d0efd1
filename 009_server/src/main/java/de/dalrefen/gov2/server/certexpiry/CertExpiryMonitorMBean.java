/*
 * Runs periodic certificate expiry checks as a JMX dynamic MBean: subclasses supply the
 * certificates and a component prefix, and each check sorts every certificate by whole days left
 * into expired, short-notice or soon, logging an error to the matching category only within
 * warnOffset days of that bucket's threshold. After a successful registration it finds or creates
 * a Timer MBean named from the prefix, listens to it and adds a repeating notification whose ID it
 * keeps; handleNotification runs the check only for that ID. The four attributes are read and
 * written by name, and changing timerInterval re-registers the notification. preRegister stores
 * the server that postRegister and preDeregister then use.
 */
package de.dalrefen.gov2.server.certexpiry;

import de.dalrefen.gov2.server.ApplicationServerTools;

import java.util.Date;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.JMException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.timer.Timer;
import javax.management.timer.TimerNotification;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for MBeans that perform certificate expiration checks.
 * 
 * 
 */
public abstract class CertExpiryMonitorMBean implements DynamicMBean,MBeanRegistration,NotificationListener {
    
    /**
     * Internal diagnostics only; the expiry reports themselves go to the three category loggers
     * below.
     */
    private static final Log LOG = LogFactory.getLog(CertExpiryMonitorMBean.class);
    /**
     * These logger categories must have the level set to error to enable the all corresponding messages.
     * These categories should have different appenders since sending mail or writing notifications should be controlled
     * by different levels.
     */
    protected static final Log LOG_WILL_EXPIRE_SOON = LogFactory.getLog("CertExpiry_soon");
    protected static final Log LOG_WILL_EXPIRE_ON_SHORT_NOTICE = LogFactory.getLog("CertExpiry_shortly");
    protected static final Log LOG_HAS_EXPIRED = LogFactory.getLog("CertExpiry_expired");
    
    /**
     * Thresholds in days. The short-notice bucket is tested before the soon bucket, so if
     * expiryOnShortNotice were 60 or more with expirySoon at 60, the soon bucket would never
     * match.
     */
    protected int expirySoon = 60;
    protected int expiryOnShortNotice = 7;
    /**
     * With the default of 1, a soon warning is logged only when 60 or 59 days remain, since the
     * check accepts remaining >= threshold - warnOffset.
     */
    protected int warnOffset = 1;
    /**
     * One day in milliseconds, 86,400,000.
     */
    protected long timerInterval = 1000l*60l*60l*24l;
    protected MBeanServer mBeanServer;
    /**
     * ID returned by the timer's addNotification; null means this instance has no notification
     * registered, which unregisterNotification and postRegister both test.
     */
    protected Integer timerNotificationId;
    protected ObjectName timerObjName;
    /**
     * Set only when this instance created the timer, so preDeregister removes the whole timer
     * instead of just this listener.
     */
    private boolean didRegisterTimer=false;

    /**
     * Maps the four names advertised in getMBeanInfo to fields; the ints autobox to Integer and
     * timerInterval to Long, matching the declared attribute types.
     */
    @Override
    public Object getAttribute(String name) throws AttributeNotFoundException, MBeanException, ReflectionException {
        if(name.equals("expirySoonThreshold")){
            return expirySoon;
        }else if(name.equals("expiryOnShortNoticeThreshold")){
            return expiryOnShortNotice;
        }else if(name.equals("warnOffset")){
            return warnOffset;
        }else if(name.equals("timerInterval")){
            return timerInterval;
        }else{
            LOG.debug("Unknown attribute: "+name);
            throw new AttributeNotFoundException(name);
        }
    }

    @Override
    public AttributeList getAttributes(String[] names) {
        // A null or empty request yields an empty list rather than an exception.
        if(names==null || names.length==0){
            return new AttributeList();
        }
        AttributeList res = new AttributeList(names.length);
        for (String attName : names) {
            // A failing name is logged and skipped, so the result can be shorter than the request.
            try {
                res.add(new Attribute(attName, getAttribute(attName)));
            } catch (Exception e) {
                LOG.error("Cannot retrieve attribute "+attName, e);
            }
        }
        return res;
    }

    @Override
    public MBeanInfo getMBeanInfo() {
        // All four attributes are readable and writable; the declared types must match what
        // getIntValue and getLongValue accept in setAttribute.
        MBeanAttributeInfo attributeInfo[] = {
                new MBeanAttributeInfo(
                        "expirySoonThreshold", 
                        Integer.class.getName(), 
                        "Threshold in days when a certificate is considered to expire soon. Must be greater zero", 
                        true, 
                        true, 
                        false
                        ),
                new MBeanAttributeInfo(
                        "expiryOnShortNoticeThreshold", 
                        Integer.class.getName(), 
                        "Threshold in days when a certificate is considered to expire on short notice. Must be greater zero", 
                        true, 
                        true, 
                        false
                        ),
                new MBeanAttributeInfo(
                        "warnOffset", 
                        Integer.class.getName(), 
                        "The offset in days for the warning.\n If this is set to 1, and a certificate expires in x+30 days,\n the "
                        + "warning is issued only on day 30. If set to 3, \n"
                        + "the warning is issued on days 30, 29, 28 and so on. \n"
                        + "Must be greater zero.", 
                        true, 
                        true, 
                        false
                        ),
                new MBeanAttributeInfo(
                        "timerInterval", 
                        Long.class.getName(), 
                        "The interval in milliseconds when the expiry check is run. Should be resonable long.",
                        true, 
                        true, 
                        false
                        )
        };
        // The operation name must equal the string that invoke compares against.
        MBeanOperationInfo checkNow = new MBeanOperationInfo(
                "runExpiryCheck", 
                "Run the expiry check now.", 
                new MBeanParameterInfo[] {}, 
                "void", 
                MBeanOperationInfo.ACTION);
        MBeanOperationInfo[] operationInfo={checkNow};
        
        
        String mBeanDescription = getClass().getSimpleName()+": Runs cyclic expiration checks for certificates used in "+getTimerPrefix()
            +". If a certificate matches one of the expiry criterias (see attributes) "
            + "a log message is issued. See the log4j configuration for details on the used categories and appenders.";
        // No constructors or notifications are advertised, and the reported class name is this
        // base class rather than the concrete subclass.
        MBeanInfo mBeanInfo= new MBeanInfo(
                CertExpiryMonitorMBean.class.getName(), 
                mBeanDescription, 
                attributeInfo, 
                null, 
                operationInfo, 
                null);

        return mBeanInfo;
    }
    
    /**
     * The state phrase follows the word "Certificate"; the remaining lines add the component
     * prefix, description, subject DN and notAfter date.
     */
    private String buildLogMessage(CertExpiryCheckData current, String state){
        StringBuilder buf = new StringBuilder();
        buf.append("Certificate ").append(state);
        buf.append(":\n\tComponent:           ").append(getTimerPrefix());
        buf.append("\n\tCertificate purpose: ").append(current.getCertDescription());
        buf.append("\n\tSubject:             ").append(current.getCertificate().getSubjectDN().getName());
        buf.append("\n\tValid until:         ").append(current.getCertificate().getNotAfter()).append('\n');
        return buf.toString();
    }

    public void runExpiryCheck() {
        if(LOG.isInfoEnabled()){
            LOG.info("Running expiry Check: expirySoon="+this.expirySoon+" days, expiryOnShortNotice="
                +this.expiryOnShortNotice+" days, warnOffset="+this.warnOffset+" days");
        }
        List<CertExpiryCheckData> certsToCheck = getCertificates();
        LOG.debug("Got "+certsToCheck.size()+" to check");
        Date now = new Date();
        for (CertExpiryCheckData current : certsToCheck) {
            LOG.debug("Checking "+current.getCertDescription());
            Date expiryDate = current.getCertificate().getNotAfter();
            // Integer division truncates toward zero: 36 hours left gives 1, 36 hours past expiry
            // gives -1, and anything under one day on either side gives 0, which the next test
            // counts as expired.
            final int remainingValiditiy = (int)((expiryDate.getTime()-now.getTime())/(1000l*60l*60l*24l));
            if(LOG.isDebugEnabled()){
                if(remainingValiditiy>0){
                    LOG.debug("Certificate "+current.getCertDescription()+" has a remaining validity of "+remainingValiditiy+" days");
                }else{
                    LOG.debug("Certificate "+current.getCertDescription()+" has been expired for "+remainingValiditiy+" days");
                }
            }
            // The buckets are tested in the order expired, short notice, soon, so each certificate
            // matches at most one.
            if(remainingValiditiy<=0){
                // With warnOffset 1, values 0 and -1 are logged; -2 and older only produce a debug
                // line.
                if(remainingValiditiy >= -warnOffset){
                    LOG_HAS_EXPIRED.error(buildLogMessage(current, "has expired"));
                }else{
                    if(LOG.isDebugEnabled()){LOG.debug("Certificate "+current.getCertDescription()
                            +" has expired but is beyond warn offset. No message sent");}
                }
            }else if(remainingValiditiy <= expiryOnShortNotice){
                // With the defaults 7 and 1, remaining 7 or 6 is logged, while 5 down to 1 only
                // produce a debug line.
                if(remainingValiditiy >= expiryOnShortNotice-warnOffset){
                    LOG_WILL_EXPIRE_ON_SHORT_NOTICE.error(buildLogMessage(current, "will expire within the next "+expiryOnShortNotice+" days"));
                }else{
                    if(LOG.isDebugEnabled()){LOG.debug("Certificate "+current.getCertDescription()
                            +" will expire on short notice but is beyond warn offset. No message sent");}
                }
            }else if(remainingValiditiy <= expirySoon){
                // With the defaults 60 and 1, remaining 60 or 59 is logged, while 58 down to 8
                // only produce a debug line.
                if(remainingValiditiy >= expirySoon-warnOffset){
                    LOG_WILL_EXPIRE_SOON.error(buildLogMessage(current, "will expire within the next "+expirySoon+" days"));
                }else{
                    if(LOG.isDebugEnabled()){LOG.debug("Certificate "+current.getCertDescription()
                            +" will expire soon but is beyond warn offset. No message sent");}
                }
                
            }else{
                LOG.debug("Certificate will not expire in the near future: "+current.getCertDescription());
            }
        }

    }

    @Override
    public Object invoke(String operation, Object[] params, String[] paramTypeNames) throws MBeanException, ReflectionException {
        // Only this name triggers anything; parameters are not read, and null is returned for
        // every operation.
        if(operation.equals("runExpiryCheck")){
            runExpiryCheck();
        }
        return null;
    }

        /**
         * Rejects any value that is not an Integer or is not above mustBeGT; setAttribute passes
         * 0, so the thresholds and warnOffset must be at least 1.
         */
        protected int getIntValue(Attribute att, int mustBeGT ) throws InvalidAttributeValueException {
            final Object val = att.getValue();
            if(!(val instanceof Integer)){
                throw new InvalidAttributeValueException("Attribute "+att.getName()+" must be of type Integer");
            }
            int intVal = (Integer)val;
            if(intVal <= mustBeGT){
                throw new InvalidAttributeValueException("Attribute "+att.getName()+" must be greater than "+mustBeGT);
            }
            return intVal;
        }
        
        /**
         * The same check for Long; timerInterval is passed a bound of 1, so the smallest accepted
         * value is 2 ms.
         */
        protected long getLongValue(Attribute att, long mustBeGT ) throws InvalidAttributeValueException {
            final Object val = att.getValue();
            if(!(val instanceof Long)){
                throw new InvalidAttributeValueException("Attribute "+att.getName()+" must be of type Long");
            }
            long longVal = (Long)val;
            if(longVal <= mustBeGT){
                throw new InvalidAttributeValueException("Attribute "+att.getName()+" must be greater than "+mustBeGT);
            }
            return longVal;
        }

    @Override
    public void setAttribute(Attribute att) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, 
        ReflectionException {
            // An invalid value throws before assignment, so the previous value stays in place.
            if(att.getName().equals("expirySoonThreshold")){
                expirySoon = getIntValue(att,0);
            }else if(att.getName().equals("expiryOnShortNoticeThreshold")){
                expiryOnShortNotice = getIntValue(att,0);
            }else if(att.getName().equals("warnOffset")){
                warnOffset = getIntValue(att,0);
            }else if(att.getName().equals("timerInterval")){
                try {
                    // setTimerInterval stores the field before calling the timer, so the new value
                    // remains even when a missing timer makes this branch throw.
                    setTimerInterval(getLongValue(att, 1));
                } catch (InstanceNotFoundException e) {
                    throw new MBeanException(e, "The timer is not registered");
                }
            }else{
                throw new AttributeNotFoundException(att.getName());
            }

    }

    @Override
    public AttributeList setAttributes(AttributeList atts) {
        if(atts==null || atts.isEmpty()){
            return new AttributeList(0);
        }
        // The result starts as a copy of the input and loses each attribute whose set fails, so it
        // lists only the applied values; earlier successes stay applied when a later one fails.
        AttributeList res = new AttributeList(atts.size());
        res.addAll(atts);
        // iterate over the input so failed attributes can be removed from the result
        for (Object object : atts) {
            Attribute att = (Attribute) object;
            try {
                setAttribute(att);
            } catch (Exception e) {
                LOG.error("", e);
                res.remove(att);
            } 
        }
        return res;
    }

    @Override
    public void postDeregister() {
        // ignore
    }
    
    /**
     * The ID is cleared only after removeNotification succeeds, so a failed call leaves it set for
     * the next attempt.
     */
    protected void unregisterNotification() throws InstanceNotFoundException, MBeanException, ReflectionException{
        if(timerNotificationId!=null){
            LOG.debug("Deregistering previously registered notification");
            Object[] param = {timerNotificationId};
            String[] signature={Integer.class.getName()};
            mBeanServer.invoke(timerObjName, "removeNotification", param, signature);
            LOG.debug("Successfully deregistered old notification");
            timerNotificationId=null;
        }
    }
    
    /**
     * Removing any earlier notification first keeps at most one notification per instance on the
     * timer.
     */
    protected void registerNotification() throws InstanceNotFoundException, MBeanException, ReflectionException{
        unregisterNotification();
        LOG.debug("Registering notification");
        // Arguments are the notification type, message, no user data, the start date and
        // timerInterval as the period, matching the signature array below.
        Object[] param={
            "CertificateExpirationMonitor",
            "checkExpiration",
            null,
            new Date(),
            timerInterval
            };
        String[] signature={
                String.class.getName(),
                String.class.getName(),
                Object.class.getName(),
                Date.class.getName(),
                long.class.getName()
                };
        // The stored ID is what handleNotification compares against to pick out this instance's
        // notifications.
        timerNotificationId = (Integer) mBeanServer.invoke(timerObjName, "addNotification", param, signature);
    }

    @Override
    public void postRegister(Boolean succeeded) {
        // When registration failed, no timer, listener or notification is set up.
        if(succeeded){
            LOG.debug("MBean registered. Now initializing services");
            try {
                // The timer name comes only from the prefix, so monitors with the same prefix
                // share one timer.
                timerObjName = new ObjectName( getTimerPrefix()+":type=CertExpirationMonitorTimer");
                if(mBeanServer == null){
                    LOG.warn("No mbean server set by preregister");
                    // Reached only when preRegister did not receive a server.
                    mBeanServer = ApplicationServerTools.getCurrentMBeanServer();
                }
                if(!mBeanServer.isRegistered(timerObjName)){
                    if(LOG.isDebugEnabled()){LOG.debug("going to register TimerMBean "+timerObjName.getCanonicalName());}
                    mBeanServer.registerMBean(new Timer(), timerObjName);
                    // Set before the listener and notification steps, so if those fail,
                    // preDeregister still unregisters the timer.
                    didRegisterTimer=true;
                    mBeanServer.addNotificationListener(timerObjName, this, null, null);
                    LOG.debug("Starting timer");
                    registerNotification();
                    // The timer starts only after this instance's notification has been added; the
                    // null arguments select the no-argument start operation.
                    mBeanServer.invoke(timerObjName, "start", null, null);
                }else if(timerNotificationId==null){
                    LOG.debug("Timer is registered but no notification ID. Assuming redeployment end registering for notification.");
                    mBeanServer.addNotificationListener(timerObjName, this, null, null);
                    registerNotification();
                }
            } catch (JMException e) {
                // JMException is logged, not rethrown, so the MBean stays registered without a
                // working timer.
                LOG.error("Cannot install certificate expiration timer",e);
            }
        }else{
            LOG.warn("MBean was not registered. Post registration skipped.");
        }
    }

    @Override
    public void preDeregister() throws Exception {
        LOG.debug("PreDeregister");
        // The notification is removed first, while the timer still exists; this does nothing when
        // no ID is held.
        unregisterNotification();
        if(didRegisterTimer){
            // Unregistering the timer also discards the listener this instance added to it.
            mBeanServer.unregisterMBean(timerObjName);
        }else if(timerObjName!=null && mBeanServer.isRegistered(timerObjName)){
            // A monitor sharing another one's timer takes its listener off that timer.
            try {
                mBeanServer.removeNotificationListener(timerObjName, this);
            } catch (ListenerNotFoundException e) {
                LOG.debug("Not listening to the timer", e);
            }
        }
    }

    @Override
    public ObjectName preRegister(MBeanServer mBeanServer, ObjectName myName) throws Exception {
        // Kept for later timer calls in postRegister, setAttribute and preDeregister.
        this.mBeanServer = mBeanServer;
        if(myName==null){
            // Without a supplied name, the MBean is registered as "<prefix>:type=monitoring".
            String oname=getTimerPrefix()+":type=monitoring";
            LOG.warn("Preregister: No registration name provided. Registering as  "+oname);
            return new ObjectName(oname);
        }else{
            LOG.debug("Preregister "+myName.getCanonicalKeyPropertyListString());
            return myName;
        }
    }

    @Override
    public void handleNotification(Notification notification, Object object) {
        // The listener was added with a null filter, so every TimerNotification the timer emits
        // arrives here, including ones added by other instances sharing it. Only this instance's
        // own notification starts a check.
        if(notification instanceof TimerNotification
                && ((TimerNotification)notification).getNotificationID().equals(timerNotificationId)){
            LOG.debug("Starting periodical certificate expiry check");
            runExpiryCheck();
        }
    }

    /**
     * Returns the certificates to check
     */
    protected abstract List<CertExpiryCheckData> getCertificates();
    
    /**
     * Returns the prefix identifying the component for which the
     * certificates are checked.
     */
    protected abstract String getTimerPrefix();
    
    /**
     * The period is fixed when a notification is added, so a new interval only takes effect
     * through re-registration, and that throws when the timer is not registered.
     */
    protected void setTimerInterval(long timerInterval) throws InstanceNotFoundException, MBeanException, ReflectionException {
        this.timerInterval = timerInterval;
        // This will create an unregisterNotification and register a new one
        registerNotification();
    }
}
