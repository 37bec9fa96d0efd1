/*
 * Starts, in one process, the services an application server would otherwise provide, and keeps
 * handles to stop them. start runs in a fixed order: JNDI factory, message broker, JNDI bindings,
 * data source and schema, the three beans, monitoring, Jetty, and last the job timer. Later steps
 * look up what earlier ones bound. The instance owns the broker, Jetty and the single job thread,
 * and stop shuts them down with the jobs first. Scheduled jobs and outside callers of runJob share
 * the map of job timers.
 */
package de.dalrefen.gov2.server;

import de.dalrefen.gov2.server.admin.configuration.impl.database.DatabaseStoreBean;
import de.dalrefen.gov2.server.admin.configuration.impl.database.DatabaseStoreLocal;
import de.dalrefen.gov2.server.admin.configuration.impl.database.DatabaseStoreRemote;
import de.dalrefen.gov2.server.admin.mbean.RegisterMBeanServlet;
import de.dalrefen.gov2.server.certcheck.CertCheckBean;
import de.dalrefen.gov2.server.certcheck.client.CertCheckBeanLocal;
import de.dalrefen.gov2.server.fastsoap.SimpleSoapServlet;
import de.dalrefen.gov2.server.filter.ServiceFilter;
import de.dalrefen.gov2.server.global.config.GlobalServerConfigHolder;
import de.dalrefen.gov2.server.global.config.JobConfigurationDto;
import de.dalrefen.gov2.server.host.MonitoringRegistrator;
import de.dalrefen.gov2.server.jobs.TimerParent;
import de.dalrefen.gov2.server.jobs.ejb.JobsAOBean;
import de.dalrefen.gov2.server.jobs.ejb.JobsAOLocal;
import de.dalrefen.gov2.server.jobs.ejb.JobsAORemote;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.interceptor.InvocationContext;
import javax.servlet.DispatcherType;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Does the application server's part for this library: an embedded ActiveMQ broker, a
 * PostgreSQL data source and the beans DatabaseStoreBean, JobsAOBean and CertCheckBean bound in
 * JNDI, the platform MBean server with the monitoring registrator, a timer for the jobs of the global configuration, and embedded
 * Jetty with
 * RegisterMBeanServlet (registering MainMBean) under /commons_mbeanloader and, when
 * soap.delegate-classname is set, SimpleSoapServlet behind ServiceFilter under /soap.
 * <p>
 * System properties: drariren.httpPort (8080), server.jdbc.url (jdbc:postgresql://localhost:5432/gov),
 * server.jdbc.user and server.jdbc.password (gov), server.webapp (directory holding WEB-INF/wsdl),
 * soap.&lt;init parameter&gt; for the SOAP servlet and filter.&lt;init parameter&gt; for the filter.
 */
public final class ServerStart {

	private static final Log LOG = LogFactory.getLog(ServerStart.class);
	private static final String SCHEMA = "de/dalrefen/gov2/server/admin/VersionInformation.sql";

	private final BrokerService broker;
	private final Server jetty;
	/**
	 * Filled by scheduleJobs under each job's key and read by runJob, both from the job thread and
	 * from other callers; a concurrent map lets both sides use it.
	 */
	private final Map<String, TimerParent> timers = new ConcurrentHashMap<String, TimerParent>();
	/**
	 * One daemon thread runs all jobs, so jobs never overlap and a long one delays the next.
	 * Because it is a daemon, it does not keep the JVM alive.
	 */
	private final ScheduledExecutorService jobs = Executors.newSingleThreadScheduledExecutor(r -> {
		final Thread t = new Thread(r, "server-jobs");
		t.setDaemon(true);
		return t;
	});

	private ServerStart(final BrokerService broker, final Server jetty) {
		this.broker = broker;
		this.jetty = jetty;
	}

	/**
	 * @param port the HTTP port, 0 for any free one
	 */
	public static ServerStart start(final int port) throws Exception {
		// A factory chosen by the host is kept; this must be set before the InitialContext below
		// is created.
		if (System.getProperty(Context.INITIAL_CONTEXT_FACTORY) == null) {
			System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "de.dalrefen.gov2.server.host.LocalContextFactory");
		}
		// The class path also holds the jakarta mail implementation, whose mailcap entries javax
		// activation would pick; the javax handler for the plain text mails of MailSender is set first.
		if (CommandMap.getDefaultCommandMap() instanceof MailcapCommandMap) {
			((MailcapCommandMap) CommandMap.getDefaultCommandMap())
					.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
		}
		final BrokerService broker = new BrokerService();
		broker.setBrokerName("gov");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();

		final InitialContext ctx = new InitialContext();
		// create=false makes the factory connect only to the broker started above instead of
		// starting its own embedded one, so the broker must be running first.
		final ActiveMQConnectionFactory cf = new ActiveMQConnectionFactory("vm://gov?create=false");
		// ActiveMQ deserializes object message bodies only from these packages; a body of a class
		// from any other package can't be read.
		cf.setTrustedPackages(Arrays.asList("java.lang", "java.util", "de.dalrefen"));
		ctx.rebind(ApplicationServerTools.getDefaultConnnectionFactoryName(), cf);
		ctx.rebind(ApplicationServerTools.getDefaultTopicConnnectionFactoryName(), cf);
		ctx.rebind("topic/WebAdminEvents", new ActiveMQTopic("WebAdminEvents"));
		ctx.rebind("queue/WebAdminFeedback", new ActiveMQQueue("WebAdminFeedback"));

		final PGSimpleDataSource ds = new PGSimpleDataSource();
		// Each setting falls back to its default when the system property is missing.
		ds.setUrl(System.getProperty("server.jdbc.url", "jdbc:postgresql://localhost:5432/gov"));
		ds.setUser(System.getProperty("server.jdbc.user", "gov"));
		ds.setPassword(System.getProperty("server.jdbc.password", "gov"));
		ctx.rebind(RegisterMBeanServlet.getJDBCdatasourceJNDI(), ds);
		// A database that can't be reached only logs a warning here, so the server still starts;
		// the beans below get the same data source either way.
		createSchema(ds);
		// Each bean gets a proxy bound once per view interface, e.g.
		// java:global/05_GovServerCommon/DatabaseStore/JobsAOBean!<full name of JobsAOLocal>.
		bindBean(ctx, "DatabaseStoreBean", new DatabaseStoreBean(ds), DatabaseStoreLocal.class, DatabaseStoreRemote.class);
		bindBean(ctx, "JobsAOBean", new JobsAOBean(ds), JobsAOLocal.class, JobsAORemote.class);
		bindBean(ctx, "CertCheckBean", new CertCheckBean(ds), CertCheckBeanLocal.class);

		MonitoringRegistrator.register(ApplicationServerTools.getCurrentMBeanServer());

		final Server jetty = new Server();
		final ServerConnector connector = new ServerConnector(jetty);
		// Only the loopback interface is bound, so only local clients reach these servlets; port 0
		// lets the OS pick, and getPort reports the real port.
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		jetty.addConnector(connector);
		final ContextHandlerCollection contexts = new ContextHandlerCollection();

		final ServletContextHandler admin = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		admin.setContextPath("/commons_mbeanloader");
		final ServletHolder register = new ServletHolder(RegisterMBeanServlet.class);
		register.setInitParameter("mbean-classname", "de.dalrefen.gov2.server.global.admin.MainMBean");
		register.setInitParameter("mbean-objectname", "Gov_GlobalConfig:service=main");
		// Init order 1 makes Jetty initialise the servlet during start rather than on its first
		// request.
		register.setInitOrder(1);
		admin.addServlet(register, "/RegisterMBeanServlet");
		contexts.addHandler(admin);

		// Without this property there is no /soap context at all.
		if (System.getProperty("soap.delegate-classname") != null) {
			final ServletContextHandler soap = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
			soap.setContextPath("/soap");
			if (System.getProperty("server.webapp") != null) {
				soap.setBaseResource(Resource.newResource(System.getProperty("server.webapp")));
			}
			final ServletHolder soapServlet = new ServletHolder(SimpleSoapServlet.class);
			soapServlet.setInitParameter("url-pattern", "/service");
			final FilterHolder filter = new FilterHolder(ServiceFilter.class);
			// Prefixes are cut off: soap.delegate-classname becomes the servlet's init parameter
			// delegate-classname, and filter.x becomes the filter's x. Other properties are
			// ignored, and a soap.url-pattern property replaces the value set above.
			for (final Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
				final String key = e.getKey().toString();
				if (key.startsWith("soap.")) {
					soapServlet.setInitParameter(key.substring(5), e.getValue().toString());
				} else if (key.startsWith("filter.")) {
					filter.setInitParameter(key.substring(7), e.getValue().toString());
				}
			}
			soapServlet.setInitOrder(1);
			soap.addServlet(soapServlet, "/service");
			soap.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
			contexts.addHandler(soap);
		}
		jetty.setHandler(contexts);
		jetty.start();
		final ServerStart server = new ServerStart(broker, jetty);
		// Jobs are scheduled only after Jetty has started, and nothing in scheduling stops the
		// server from running.
		server.scheduleJobs();
		return server;
	}

	/**
	 * Binds a bean under java:global/05_GovServerCommon/DatabaseStore/&lt;name&gt;!&lt;view&gt; for
	 * each of its views, each call passing through LogInterceptor as the container would do.
	 */
	private static void bindBean(final Context ctx, final String name, final Object bean, final Class<?>... views)
			throws Exception {
		final LogInterceptor interceptor = new LogInterceptor();
		// One proxy implements all views. Each call wraps method and arguments in a BeanInvocation
		// for the interceptor, whose proceed calls the bean reflectively.
		final Object proxy = Proxy.newProxyInstance(ServerStart.class.getClassLoader(), views,
				(p, method, args) -> {
					try {
						return interceptor.logMethodEntry(new BeanInvocation(bean, method, args));
					} catch (final InvocationTargetException e) {
						// Reflection wraps the bean's exception; unwrapping it lets callers of the
						// view catch the bean's own exception type.
						throw e.getCause();
					}
				});
		for (final Class<?> view : views) {
			ctx.rebind("java:global/05_GovServerCommon/DatabaseStore/" + name + "!" + view.getName(), proxy);
		}
	}

	/** One call of a bean method as the interceptor sees it. */
	private static final class BeanInvocation implements InvocationContext {
		private final Object target;
		private final Method method;
		private Object[] parameters;
		private final Map<String, Object> contextData = new HashMap<String, Object>();

		BeanInvocation(final Object target, final Method method, final Object[] parameters) {
			this.target = target;
			this.method = method;
			this.parameters = parameters;
		}

		@Override
		public Object getTarget() {
			return target;
		}

		@Override
		public Object getTimer() {
			return null;
		}

		@Override
		public Method getMethod() {
			return method;
		}

		@Override
		public Constructor<?> getConstructor() {
			return null;
		}

		@Override
		public Object[] getParameters() {
			return parameters;
		}

		@Override
		public void setParameters(final Object[] params) {
			this.parameters = params;
		}

		@Override
		public Map<String, Object> getContextData() {
			return contextData;
		}

		@Override
		public Object proceed() throws Exception {
			return method.invoke(target, parameters);
		}
	}

	/**
	 * Does the part of the host's timer service: each job of the global configuration that names a
	 * class (a TimerParent with a (Log, JobConfigurationDto) constructor) runs every "interval"
	 * days, the first time one interval after the start.
	 */
	private void scheduleJobs() {
		final Collection<JobConfigurationDto> jobList;
		try {
			// Without a global configuration no job runs; the failure is only logged.
			jobList = GlobalServerConfigHolder.getInstance().getCurrentConfiguration().getJobList().values();
		} catch (final Exception e) {
			LOG.error("no global configuration, no jobs started", e);
			return;
		}
		for (final JobConfigurationDto job : jobList) {
			if (job.getClassname() == null) {
				continue;
			}
			try {
				// A class without that constructor, or one that is not a TimerParent, skips only
				// this job, logged in the catch below.
				final TimerParent timer = (TimerParent) Class.forName(job.getClassname())
						.getConstructor(Log.class, JobConfigurationDto.class)
						.newInstance(LogFactory.getLog(job.getClassname()), job);
				timer.setRegisteredTimerName(job.getKey());
				timers.put(job.getKey(), timer);
				// The interval counts days, at least one: interval 0 gives 86,400,000 ms and
				// interval 7 gives 604,800,000 ms. The long literal keeps the product in long
				// arithmetic.
				final long period = Math.max(1, job.getInterval()) * 24L * 3600 * 1000;
				// The task looks the timer up by key on every run; the first run comes one full
				// period after start, not at start.
				jobs.scheduleAtFixedRate(() -> runJob(job.getKey()), period, period, TimeUnit.MILLISECONDS);
				LOG.info("job " + job.getKey() + " (" + job.getFriendlyName() + ") scheduled");
			} catch (final ReflectiveOperationException | ClassCastException e) {
				LOG.error("cannot start job " + job.getKey() + " of class " + job.getClassname(), e);
			}
		}
	}

	/**
	 * Runs a scheduled job now with the current global configuration, as its timer does.
	 *
	 * @return false if no job of that key is scheduled
	 */
	public boolean runJob(final String key) {
		final TimerParent timer = timers.get(key);
		if (timer == null) {
			return false;
		}
		try {
			// Each run gets the configuration current at that moment, not the one the job was
			// built with.
			timer.doProcessParent(GlobalServerConfigHolder.getInstance().getCurrentConfiguration());
		} catch (final Exception e) {
			// Catching here keeps the fixed-rate schedule alive, since a task that throws gets no
			// further runs. A failed run still returns true.
			LOG.error("job " + key + " failed", e);
		}
		return true;
	}

	/**
	 * Runs the schema shipped with the code; its statements create only what is missing.
	 */
	private static void createSchema(final PGSimpleDataSource ds) {
		try (InputStream in = ServerStart.class.getClassLoader().getResourceAsStream(SCHEMA);
				Connection con = ds.getConnection();
				Statement st = con.createStatement()) {
			// Blank pieces, such as text after the last ';', are skipped. A failing statement ends
			// the loop, and the statements before it stay executed.
			for (final String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
				if (!sql.trim().isEmpty()) {
					st.execute(sql);
				}
			}
		} catch (final Exception e) {
			// Any failure, including a missing resource or a database that can't be reached, ends
			// up here as a warning.
			LOG.warn("database not reachable, schema not created: " + e);
		}
	}

	public int getPort() {
		// Reads the bound port from the one connector, which is the real port when 0 was asked
		// for.
		return ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
	}

	public void stop() throws Exception {
		// Jobs stop first, interrupting a running one, so none runs while Jetty and the broker go
		// down. waitUntilStopped makes stop return only once the broker is down.
		jobs.shutdownNow();
		jetty.stop();
		broker.stop();
		broker.waitUntilStopped();
	}

	public static void main(final String[] args) throws Exception {
		final ServerStart server = start(Integer.parseInt(ApplicationServerTools.getHttpPortNumber()));
		LOG.info("server started on port " + server.getPort());
		// Blocks the main thread until Jetty stops; the job thread is a daemon and would not keep
		// the process alive by itself.
		server.jetty.join();
	}
}
