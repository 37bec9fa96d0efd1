package de.dalrefen.gov2.jca_provider.service.hsm;

import de.dalrefen.gov2.jca_provider.service.Service;
import de.dalrefen.gov2.jca_provider.service.ServiceRegistry;
import de.dalrefen.gov2.jca_provider.service.impl.hsm.EIDHSMService;
import de.dalrefen.gov2.jca_provider.service.impl.hsm.HSMException;
import de.dalrefen.gov2.jca_provider.service.impl.hsm.HSMService;
import de.dalrefen.gov2.jca_provider.service.impl.hsm.HSMUtimacoSimulatorService;

/**
 * Gives the HSM service of a kind: {@link HSMService#NO_HSM} the simulated HSM computing in
 * software, {@link HSMService#UTIMACO_EID_HSM} the eID HSM (to be initialised with its
 * configuration before use). Without a kind it gives the kind named by the system property
 * <code>hsm.kind</code>, else the simulated HSM.
 */
public class HSMServiceFactory implements Service
{
	public static final String PROPERTY_HSM_KIND = "hsm.kind";

	public HSMService getHSMService() throws HSMException
	{
		return getHSMService(Integer.getInteger(PROPERTY_HSM_KIND, HSMService.NO_HSM).intValue());
	}

	public HSMService getHSMService(int kind) throws HSMException
	{
		switch (kind)
		{
			case HSMService.NO_HSM:
				return ServiceRegistry.Util.getServiceRegistry().getService(HSMUtimacoSimulatorService.class);
			case HSMService.UTIMACO_EID_HSM:
				return EIDHSMService.getInstance();
			default:
				throw new HSMException("unknown HSM kind: " + kind);
		}
	}
}
