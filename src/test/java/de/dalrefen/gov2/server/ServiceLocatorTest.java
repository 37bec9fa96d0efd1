/*
 * Checks ServiceLocator lookups against the JNDI tree of the shared server. getInstance returns
 * the same locator for the same name, and a local and a remote view of the jobs bean see each
 * other's writes. An EJB home resolves once it is bound, and an entry of the wrong type is
 * rejected with a message naming the expected and the actual class. Bindings are made with rebind,
 * which replaces whatever an earlier run left under a name.
 */
package de.dalrefen.gov2.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrefen.gov2.server.jobs.JobsDto;
import de.dalrefen.gov2.server.jobs.ejb.JobsAOLocal;
import de.dalrefen.gov2.server.jobs.ejb.JobsAORemote;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.junit.jupiter.api.Test;

/**
 * ServiceLocator finds the beans the server start binds (local view, remote view narrowed
 * through the CORBA ORB) and EJB homes.
 */
class ServiceLocatorTest {

	/** A remote home as a container would bind it. */
	public interface TestHome extends EJBHome {
	}

	/**
	 * A home whose methods do nothing; only its identity matters, because the locator must hand
	 * back this very object.
	 */
	static final class Home implements TestHome {
		@Override
		public void remove(final Handle handle) {
		}

		@Override
		public void remove(final Object primaryKey) {
		}

		@Override
		public EJBMetaData getEJBMetaData() {
			return null;
		}

		@Override
		public HomeHandle getHomeHandle() {
			return null;
		}
	}

	@Test
	void findsLocalAndRemoteBeansAndHomes() throws Exception {
		ServerFixture.server();
		final ServiceLocator locator = ServiceLocator.getInstance("locatorTest", null);
		assertSame(locator, ServiceLocator.getInstance("locatorTest", null));

		final JobsAOLocal local = locator.getEJB3Local("05_GovServerCommon/DatabaseStore/JobsAOBean", JobsAOLocal.class);
		final JobsAORemote remote = locator.getEJB3Remote("java:global/05_GovServerCommon/DatabaseStore/JobsAOBean",
				JobsAORemote.class);
		// Writes through the remote view and reads through the local one, so both lookups must
		// reach the same bean and data.
		remote.updateCreateSingleJob(new JobsDto("OM_ManagerAdministration", "locator", 0));
		assertEquals("locator", local.findSingleJobsDto("OM_ManagerAdministration", "locator").getComponent());
		// Removes the job again so that a later run starts without this row.
		local.removeSingleJob("OM_ManagerAdministration", "locator");

		// Asking for the home before anything is bound under the name must throw
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> locator.getEjbHome("ejb/TestHome", TestHome.class));
		final Home home = new Home();
		new InitialContext().rebind("ejb/TestHome", home);
		// The same instance must come back, so the locator must not wrap or replace the bound
		// home.
		assertSame(home, locator.getEjbHome("ejb/TestHome", TestHome.class));
		assertThrows(NamingException.class, () -> locator.getEjbHome("ejb/Missing", TestHome.class));

		// The local lookup builds java:global/ plus the short name, "!" and the interface name,
		// here java:global/test/Wrong!java.lang.Runnable, so binding a String there gives it an
		// entry of the wrong type.
		new InitialContext().rebind("java:global/test/Wrong!" + Runnable.class.getName(), "no bean");
		final NamingException wrongType = assertThrows(NamingException.class,
				() -> locator.getEJB3Local("test/Wrong", Runnable.class));
		assertTrue(wrongType.getMessage().endsWith("Expected java.lang.Runnable but got java.lang.String"),
				wrongType.getMessage());
	}
}
